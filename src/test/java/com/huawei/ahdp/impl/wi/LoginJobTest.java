package com.huawei.ahdp.impl.wi;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWiLoginActivity;
import com.huawei.ahdp.impl.wi.view.DomainSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.Arrays;
import java.util.HashSet;

import stubs.wi.WiStandIn;

import static com.huawei.ahdp.impl.wi.WiFlow.desktopNames;
import static com.huawei.ahdp.impl.wi.WiFlow.loginIntent;
import static com.huawei.ahdp.impl.wi.WiFlow.next;
import static com.huawei.ahdp.impl.wi.WiFlow.openLogin;
import static com.huawei.ahdp.impl.wi.WiFlow.toast;
import static com.huawei.ahdp.impl.wi.WiFlow.touch;
import static com.huawei.ahdp.impl.wi.WiFlow.type;
import static com.huawei.ahdp.impl.wi.WiFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in to a WI server from the user login form, against the WI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private WiStandIn wi;

    @Before
    public void setUp() throws Exception {
        wi = new WiStandIn().start();
        wi.addUser("alice", "secret");
        wi.addDesktop("alice", "vm-1", "Office");
        wi.addDesktop("alice", "vm-2", "Lab");
    }

    @After
    public void tearDown() {
        wi.stop();
    }

    private UserLoginActivity submit(String user, String password) {
        UserLoginActivity form = openLogin(wi, user);
        type(form, R.id.edit_passwd, password);
        form.findViewById(R.id.user_login).performClick();
        return form;
    }

    @Test
    public void userLogsInFromTheForm() {
        // the form's own check: no request without a user name
        submit("", "secret");
        toast("Enter the user name and the password.");
        assertEquals(0, wi.requestCount("/services/api/auth/login"));

        // a wrong password: the server's code with the text mapped to it; the form stays
        UserLoginActivity form = submit("alice", "wrong");
        toast("Error code: 410101,Message: The user name or password is incorrect.");
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(form.isFinishing());

        LocalWIActivity desktops = next(submit("alice", "secret"), LocalWIActivity.class);
        assertEquals(new HashSet<>(Arrays.asList("Office", "Lab")), desktopNames(desktops));
    }

    @Test
    public void userPicksADomain() {
        wi.addUser("dave", "pw", "CORP");
        wi.addUser("erin", "pw2", "LAB");
        wi.addDesktop("erin", "vm-e", "Lab desk");
        wi.addDesktop("erin", "vm-f", "Lab spare");
        UserLoginActivity form = openLogin(loginIntent(wi, "erin")
                .putExtra("ui_style", 1).putExtra("is_multiple_domain", true));
        DomainSpinner domains = form.findViewById(R.id.spinner_multiple_domain);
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
        wi.setVerifyCodeRequired(true);
        LocalWiLoginActivity codeForm = next(submit("alice", "secret"), LocalWiLoginActivity.class);
        ImageView image = codeForm.findViewById(R.id.verifyimage);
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
        GuestLoginActivity guest = next(submit(WiStandIn.GUEST, "any"), GuestLoginActivity.class);
        ImageView image = guest.findViewById(R.id.verifyimage);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);

        type(guest, R.id.loginUser, wi.verifyCode(null));
        touch(guest.findViewById(R.id.loginButton));
        assertEquals(new HashSet<>(Arrays.asList("Kiosk")), desktopNames(next(guest, LocalWIActivity.class)));
    }

    @Test
    public void passwordTheServerWantsChanged() {
        wi.setPasswordMustChange("alice", true);
        UserLoginActivity form = submit("alice", "secret");
        toast("Error code: 410112,Message: The password must be changed before you log in.");
        ChangeUserPwdActivity change = next(form, ChangeUserPwdActivity.class);
        type(change, R.id.oldpwd, "secret");
        type(change, R.id.newpwdfir, "n3w-pass");
        type(change, R.id.newpwdsec, "n3w-pass");
        touch(change.findViewById(R.id.changePassword));
        waitUntil("the change screen to close", change::isFinishing);

        submit("alice", "secret");
        toast("Error code: 410101,Message: The user name or password is incorrect.");
        next(submit("alice", "n3w-pass"), LocalWIActivity.class);
    }
}
