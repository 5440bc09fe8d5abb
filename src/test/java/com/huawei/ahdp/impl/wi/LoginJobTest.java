package com.huawei.ahdp.impl.wi;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.huawei.ahdp.MainActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWiLoginActivity;
import com.huawei.ahdp.impl.wi.view.DomainSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import stubs.wi.WiStandIn;

import static com.huawei.ahdp.impl.wi.WiFlow.choose;
import static com.huawei.ahdp.impl.wi.WiFlow.dragUp;
import static com.huawei.ahdp.impl.wi.WiFlow.fingerOn;
import static com.huawei.ahdp.impl.wi.WiFlow.desktopNames;
import static com.huawei.ahdp.impl.wi.WiFlow.launcher;
import static com.huawei.ahdp.impl.wi.WiFlow.loginIntent;
import static com.huawei.ahdp.impl.wi.WiFlow.next;
import static com.huawei.ahdp.impl.wi.WiFlow.openLogin;
import static com.huawei.ahdp.impl.wi.WiFlow.toast;
import static com.huawei.ahdp.impl.wi.WiFlow.touch;
import static com.huawei.ahdp.impl.wi.WiFlow.type;
import static com.huawei.ahdp.impl.wi.WiFlow.waitUntil;
import static com.huawei.ahdp.impl.wi.WiFlow.whole;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Logging in to a WI server against the WI stand-in: from the launcher's saved server and its
 * login form, guest and password change; the user form (LoginUtil) with its field check, domain
 * list and picture code.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private WiStandIn wi;

    @Before
    public void setUp() throws Exception {
        // The default user's two desktops, Office and Lab, are the set that several tests expect
        // to see in the desktop list.
        wi = new WiStandIn().start();
        wi.addUser("alice", "secret");
        wi.addDesktop("alice", "vm-1", "Office");
        wi.addDesktop("alice", "vm-2", "Lab");
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
        wi.stop();
    }

    /**
     * Opens UserLoginActivity for the user and clicks its login button. This button reacts to a
     * click, while the code-form buttons below need WiFlow.touch.
     */
    private UserLoginActivity submit(String user, String password) {
        UserLoginActivity form = openLogin(wi, user);
        type(form, R.id.edit_passwd, password);
        form.findViewById(R.id.user_login).performClick();
        return form;
    }

    @Test
    public void userLogsInFromTheLauncher() {
        // a server of several domains, the user's saved with the server; the saved password is
        // wrong: the server's code with the text mapped to it, then the form
        wi.addUser("zoltan", "secret", "SOUTHWING");
        wi.addUser("yann", "pw", "NORTHWING");
        wi.addDesktop("zoltan", "vm-z", "Office");
        wi.addDesktop("zoltan", "vm-y", "Lab");
        // Does by hand what WiFlow.launcher(wi, user, password) does: a first start, then the
        // server saved, then a second start. Doing it here lets the domain be saved with the
        // server.
        launcher();
        // Saves the wrong password with the domain and marks this server as chosen last, so choose
        // taps it.
        WiFlow.saveServer(wi, "zoltan", "wrong", "SOUTHWING");
        MainActivity launcher = launcher();
        choose(launcher);
        toast("Error code: 410101,Message: The user name or password is incorrect.");
        // After the error the launcher opens LocalWiLoginActivity, with the saved user name
        // already filled in.
        LocalWiLoginActivity form = next(launcher, LocalWiLoginActivity.class);
        assertEquals("zoltan", ((EditText) form.findViewById(R.id.loginUser)).getText().toString());

        // wrong again: the same error, the password is cleared and the form stays
        ShadowToast.reset();
        type(form, R.id.loginPass, "wrong again");
        // These login buttons act on a touch, so a performClick would send nothing.
        touch(form.findViewById(R.id.loginButton));
        toast("Error code: 410101,Message: The user name or password is incorrect.");
        waitUntil("the password cleared", () -> ((EditText) form.findViewById(R.id.loginPass)).length() == 0);
        assertFalse(form.isFinishing());

        type(form, R.id.loginPass, "secret");
        touch(form.findViewById(R.id.loginButton));
        // Names are compared as a set, so the tile order does not matter. Only the second user's
        // two desktops may appear.
        assertEquals(new HashSet<>(Arrays.asList("Office", "Lab")), desktopNames(next(form, LocalWIActivity.class)));
    }

    @Test
    public void userFormChecksItsFields() {
        // the user form the portal opens: no request without a user name
        submit("", "secret");
        toast("Enter the user name and the password.");
        // A request count of zero proves the field check stopped the login on the client.
        assertEquals(0, wi.requestCount("/services/api/auth/login"));
    }

    @Test
    public void userPicksADomain() {
        wi.addUser("dave", "pw", "CORP");
        wi.addUser("erin", "pw2", "LAB");
        wi.addDesktop("erin", "vm-e", "Lab desk");
        wi.addDesktop("erin", "vm-f", "Lab spare");
        // The ui_style and is_multiple_domain extras make the form show the domain spinner. The
        // spinner starts at CORP, and picking popup item 0 switches it to LAB.
        UserLoginActivity form = openLogin(loginIntent(wi, "erin")
                .putExtra("ui_style", 1).putExtra("is_multiple_domain", true));
        DomainSpinner domains = form.findViewById(R.id.spinner_multiple_domain);
        // The spinner becomes visible only after the WI request made on another thread returns, so
        // the test polls the main looper for it.
        waitUntil("the domain list", () -> domains.getVisibility() == View.VISIBLE);
        assertEquals("CORP", domains.getText().toString());
        touch(domains);
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        assertEquals("LAB", domains.getText().toString());

        type(form, R.id.edit_passwd, "pw2");
        form.findViewById(R.id.user_login).performClick();
        assertEquals(new HashSet<>(Arrays.asList("Lab desk", "Lab spare")),
                desktopNames(next(form, LocalWIActivity.class)));
    }

    @Test
    public void serverAsksForAPictureCode() {
        // When the server demands a picture code, a correct password still leads to
        // LocalWiLoginActivity and not to the desktop list.
        wi.setVerifyCodeRequired(true);
        LocalWiLoginActivity codeForm = next(submit("alice", "secret"), LocalWiLoginActivity.class);
        ImageView image = codeForm.findViewById(R.id.verifyimage);
        // A bitmap wider than zero shows that the picture the server sent was decoded and set on
        // the image view.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);

        type(codeForm, R.id.loginVerifyCode, wi.lastVerifyCode());
        touch(codeForm.findViewById(R.id.loginButton));
        assertEquals(new HashSet<>(Arrays.asList("Office", "Lab")),
                desktopNames(next(codeForm, LocalWIActivity.class)));
    }

    @Test
    public void guestLogsInWithThePictureCode() {
        wi.setServerInfo("anonymousFlag", "1");
        wi.addUser(WiStandIn.GUEST, "unused");
        wi.addDesktop(WiStandIn.GUEST, "vm-g", "Kiosk");
        // A null password saves the server with an empty password and a remembered flag of 0, so
        // no password is sent.
        MainActivity launcher = launcher(wi, WiStandIn.GUEST, null);
        choose(launcher);
        GuestLoginActivity guest = next(launcher, GuestLoginActivity.class);
        ImageView image = guest.findViewById(R.id.verifyimage);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);

        // On the guest form the picture code goes into the loginUser field.
        type(guest, R.id.loginUser, wi.verifyCode(null));
        touch(guest.findViewById(R.id.loginButton));
        assertEquals(new HashSet<>(Arrays.asList("Kiosk")), desktopNames(next(guest, LocalWIActivity.class)));
    }

    /** The form on a 360x640dp screen: the three fields and the button show whole, a finger on the button changes the password. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void passwordTheServerWantsChanged() {
        ChangeUserPwdActivity change = passwordChangeForm();
        for (int id : new int[]{R.id.oldpwd, R.id.newpwdfir, R.id.newpwdsec, R.id.changePassword}) {
            // The resource entry name is the failure message, so a clipped view is reported by its
            // name.
            assertTrue(change.getResources().getResourceEntryName(id), whole(change.findViewById(id)));
        }
        // fingerOn dispatches through the root view, so the tap reaches the button only where it
        // is actually on screen.
        fingerOn(change.findViewById(R.id.changePassword));
        waitUntil("the change screen to close", change::isFinishing);

        // the new password (kept for the saved server) works, the old one fails
        MainActivity again = WiFlow.launcher();
        choose(again);
        next(again, LocalWIActivity.class);
        assertEquals("Elm#5150w", wi.password("alice"));
        ShadowToast.reset();
        // Submits the old password through the user form to show it is rejected.
        submit("alice", "secret");
        toast("Error code: 410101,Message: The user name or password is incorrect.");
    }

    /** In landscape the button lies below the window's end until the form is scrolled. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void passwordChangeFormScrollsToItsButton() {
        ChangeUserPwdActivity change = passwordChangeForm();
        View button = change.findViewById(R.id.changePassword);
        // On the landscape 640x360dp screen the button starts partly or fully off the window.
        assertFalse(whole(button));
        // A 400-pixel drag in ten moves, starting 40 pixels above the window's bottom, scrolls the
        // form far enough to show the whole button.
        dragUp(change, 400);
        assertTrue(whole(button));
        fingerOn(button);
        waitUntil("the change screen to close", change::isFinishing);
        assertEquals("Elm#5150w", wi.password("alice"));
    }

    /** The launcher's saved server, whose password the server wants changed, chosen; the form filled in. */
    private ChangeUserPwdActivity passwordChangeForm() {
        // The change flag must be set before the launcher chooses the server, so that login
        // answers with the must-change error.
        wi.setPasswordMustChange("alice", true);
        MainActivity launcher = launcher(wi, "alice", "secret");
        choose(launcher);
        toast("Error code: 410112,Message: The password must be changed before you log in.");
        ChangeUserPwdActivity change = next(launcher, ChangeUserPwdActivity.class);
        type(change, R.id.oldpwd, "secret");
        type(change, R.id.newpwdfir, "Elm#5150w");
        type(change, R.id.newpwdsec, "Elm#5150w");
        return change;
    }
}
