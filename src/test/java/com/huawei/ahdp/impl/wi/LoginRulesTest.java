package com.huawei.ahdp.impl.wi;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.wi.bs.WIActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWiLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.wi.WiStandIn;

import static com.huawei.ahdp.impl.wi.WiFlow.next;
import static com.huawei.ahdp.impl.wi.WiFlow.openLogin;
import static com.huawei.ahdp.impl.wi.WiFlow.toast;
import static com.huawei.ahdp.impl.wi.WiFlow.type;
import static com.huawei.ahdp.impl.wi.WiFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the login rests on: which screen the server's settings lead to, policy lists, error texts. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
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
        TestDevice.tearDown();
        wi.stop();
    }

    private UserLoginActivity submit(String user, String password) {
        UserLoginActivity form = openLogin(wi, user);
        type(form, R.id.edit_passwd, password);
        form.findViewById(R.id.user_login).performClick();
        return form;
    }

    /** The text of the error dialog shown last. */
    private static String errorDialog() {
        // The dialog shows only after the check runs, so this waits for it.
        waitUntil("the error", () -> message() != null);
        return message();
    }

    private static String message() {
        // Returns the first dialog that is showing and has a message TextView, or null if there is
        // none.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View text = d.findViewById(R.id.message);
            if (d.isShowing() && text instanceof TextView) {
                return ((TextView) text).getText().toString();
            }
        }
        return null;
    }

    private static String started(UserLoginActivity form) {
        Intent[] intent = new Intent[1];
        // The one-element array lets the lambda hand out the intent. getNextStartedActivity takes
        // it off the queue, so a later call sees the next one.
        waitUntil("next screen", () -> (intent[0] = shadowOf(form).getNextStartedActivity()) != null);
        return intent[0].getComponent().getClassName();
    }

    @Test
    public void serverSettingsChooseTheLoginScreen() {
        // dynamic token (logintype 5): the code form with a code field and no "get code" button
        wi.setServerInfo("logintype", 5);
        // The server's settings persist on wi between steps, so each step sets the ones it relies
        // on.
        LocalWiLoginActivity codeForm = next(submit("alice", "secret"), LocalWiLoginActivity.class);
        assertEquals(View.VISIBLE, codeForm.findViewById(R.id.loginDynamiCodeLayout).getVisibility());
        assertEquals(View.INVISIBLE, codeForm.findViewById(R.id.logingetDenamiCode).getVisibility());
        // The code form opens before any login request is sent.
        assertEquals(0, wi.requestCount("/services/api/auth/login"));

        // SMS code (logintype 6 with smsOTPAuth): "get code" makes the server send one
        wi.setServerInfo("logintype", 6);
        wi.setServerInfo("smsOTPAuth", 1);
        codeForm = next(submit("alice", "secret"), LocalWiLoginActivity.class);
        codeForm.findViewById(R.id.logingetDenamiCode).performClick();
        // The server creates the code only on the "get code" request, so this waits for it.
        waitUntil("the SMS", () -> wi.dynamicCode("alice") != null);
        type(codeForm, R.id.loginIndentiCode, wi.dynamicCode("alice"));
        WiFlow.touch(codeForm.findViewById(R.id.loginButton));
        next(codeForm, LocalWIActivity.class);

        // a browser-mode server opens the portal; a plain one logs in straight away
        wi.setServerInfo("logintype", 0);
        // logintype is reset to 0 so that neither code form opens.
        wi.setClientAcType("bs");
        assertEquals(WIActivity.class.getName(), started(submit("alice", "secret")));
        wi.setClientAcType("cs");
        assertEquals(LocalWIActivity.class.getName(), started(submit("alice", "secret")));
    }

    @Test
    public void serverPolicyListsStopTheLogin() {
        // Installs an app labelled "Screen Recorder". The error names the label, not the rule's
        // name "Recorder", and skips entries that are not installed.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.recorder";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.nonLocalizedLabel = "Screen Recorder";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        // an installed app on the black list: named in the error, no login
        wi.addPolicyGroup("ANDROID", "APP_BLACK_LIST", "Recorder=com.example.recorder;Other=com.example.none");
        submit("alice", "secret");
        String text = errorDialog();
        assertTrue(text, text.contains("Close these apps before logging in: Screen Recorder"));
        assertTrue(text, !text.contains("Other"));
        // The list is checked before the login request: zero requests.
        assertEquals(0, wi.requestCount("/services/api/auth/login"));
    }

    @Test
    public void serverPolicyWhiteListNamesMissingApps() {
        // a white-listed app that is missing: named (by the rule's name) in the error, no login
        wi.addPolicyGroup("ANDROID", "APP_WHITE_LIST", "Mail=com.example.mail");
        // A missing white-listed app is named by its rule's name.
        submit("alice", "secret");
        String text = errorDialog();
        assertTrue(text, text.contains("Only these apps are allowed to run: Mail"));
        assertEquals(0, wi.requestCount("/services/api/auth/login"));
    }

    @Test
    public void errorTexts() {
        // the server's own text for a code wins over the client's
        wi.setCodeMessage(410101, "Account or password wrong (server)");
        // A message the server gives for a code replaces the client's text for that code.
        submit("alice", "wrong");
        toast("Error code: 410101,Message: Account or password wrong (server)");

        // several domains and none given: the client's own code for it, before any login
        wi.addUser("dave", "pw", "CORP");
        // With several domains and none given, the client raises 410242 without contacting the
        // server. The single request counted is the first submit's.
        wi.addUser("erin", "pw", "LAB");
        submit("alice", "secret");
        toast("Error code: 410242,Message: Select or enter a domain.");
        assertEquals(1, wi.requestCount("/services/api/auth/login"));
    }
}
