package com.huawei.ahdp.impl.wi.bs;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.MainActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.session.SessionActivity;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.impl.wi.UserLoginActivity;
import com.huawei.ahdp.impl.wi.UserLoginInfo;
import com.huawei.ahdp.impl.wi.WiFlow;
import com.huawei.ahdp.impl.wi.cs.Sessions;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.wi.EditServerListActivity;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.VmLogonRsp;
import com.huawei.ahdp.wi.cs.VmModel;
import com.huawei.ahdp.wi.cs.WIInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import stubs.engine.ShadowLibHDP;
import stubs.wi.LocalAuthAgent;
import stubs.wi.WiStandIn;

import static com.huawei.ahdp.impl.wi.WiFlow.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: the browser-style portal. A server in BS mode opens the portal screen on the server's page
 * with the local-auth header; the page (whose script Robolectric's WebView does not run) calls the
 * bridge as its script would: tokens, the saved server list, a hwcloud:// link that opens a session;
 * a browser's link without a ticket shows the connect error; a page that fails to load shows the
 * error page, which retries or returns to the server editor.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalJobTest {
    private WiStandIn wi;
    private LocalAuthAgent agent;

    @Before
    public void setUp() throws Exception {
        wi = new WiStandIn().start();
        wi.setClientAcType("bs");
        wi.addUser("alice", "secret");
        wi.addDesktop("alice", "vm-1", "Office");
        agent = new LocalAuthAgent().start();
        // The ANDROID policy group names the local-auth agent, so the portal fetches alice's token
        // and sends it in the Auth-Token header.
        wi.addPolicyGroup("ANDROID", "AUTH-LOCAL-REST", agent.rule("auth-token", "Auth-Token", "alice"));
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
        wi.stop();
        agent.stop();
    }

    private static JSONArray servers(Object bridge) throws Exception {
        return new JSONObject((String) js(bridge, "getServerList")).getJSONArray("serversList");
    }

    private static String dialogText() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View text = d.findViewById(R.id.message);
            if (d.isShowing() && text instanceof TextView) {
                return ((TextView) text).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void portalDrivesTheAppThroughTheBridge() throws Exception {
        // the launcher opens an old server's portal (before 1.5.30), whose page logs in to the
        // chosen server through the login form
        MainActivity launcher = WiFlow.launcher(wi, "alice", null);
        WIActivity first = WiFlow.oldServerPortal(launcher, wi);
        // saveServer stored the user's server id under this key, so this is the row the tests work
        // on.
        int id = launcher.getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE).getInt("ID_LAST_USER_ID", -1);
        js(shadowOf((CustomWebView) first.findViewById(R.id.web_view)).getJavascriptInterface("mobileclient"),
                "startLoginWi", "{\"serverId\":\"" + id + "\"}");
        UserLoginActivity form = WiFlow.next(first, UserLoginActivity.class);
        WiFlow.type(form, R.id.edit_passwd, "secret");
        form.findViewById(R.id.user_login).performClick();
        WIActivity portal = WiFlow.next(form, WIActivity.class);

        // the server's page, with the token of the local-auth agent the server's policy names
        CustomWebView web = portal.findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(web);
        assertEquals(wi.url(), page.getLastLoadedUrl());
        String header = page.getLastAdditionalHttpHeaders().get("Auth-Token");
        // The header is Base64 of the agent's token followed by a newline.
        assertEquals(agent.tokenOf("alice") + "\n", new String(Base64.decode(header, Base64.DEFAULT), StandardCharsets.UTF_8));
        Object bridge = page.getJavascriptInterface("mobileclient");
        // The bridge returns the header value still encoded, not the decoded token.
        assertEquals(header, js(bridge, "retrieveToken", "auth-token"));

        // the page lists the saved servers (the guest server first), adds one (password in Base64)
        // and deletes it
        assertEquals(wi.url(), servers(bridge).getJSONObject(1).getString("serverUrl"));
        // The page sends the password in Base64: "cHc=" comes back as "pw" below.
        assertEquals(true, js(bridge, "setServerList", "{\"serversList\":[{\"serverName\":\"lab\","
                + "\"serverUrl\":\"https://127.0.0.1:9\",\"userName\":\"bob\",\"password\":\"cHc=\"}]}"));
        // The new server is appended after the guest and user servers.
        JSONObject lab = servers(bridge).getJSONObject(2);
        assertEquals("bob", lab.getString("userName"));
        assertEquals("pw", new String(Base64.decode(lab.getString("passwd"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(true, js(bridge, "deleteOneServer", "{\"serverId\":\"" + lab.getString("serverId") + "\"}"));
        // Only the guest and user servers remain.
        assertEquals(2, servers(bridge).length());
        // the page keeps the domain the user logged in with for this server
        js(bridge, "saveUserDomain", "CORP", "alice");
        assertEquals("CORP", servers(bridge).getJSONObject(1).getString("domain"));

        // the page logs in, hands over its token, logs on to the desktop and opens the hwcloud:// link
        // of the logon answer (built here as the desktop list builds it)
        AtomicReference<LoginRSP> login = new AtomicReference<>();
        // The test logs in directly to obtain the token the page would hand over. The callback
        // comes from another thread, hence the wait.
        WIInterface.loginWi(wi.url(), null, "alice", "secret".toCharArray(), null, null, null, null, 0, false, login::set);
        WiFlow.waitUntil("login", () -> login.get() != null);
        js(bridge, "setRestToken", wi.url(), login.get().getTokenId(), "undefined");
        VmModel vm = new VmModel();
        vm.setSid("vm-1");
        AtomicReference<VmLogonRsp> logon = new AtomicReference<>();
        WIInterface.vmLogon(wi.url(), vm, "alice", null, "secret".toCharArray(), null, null, null, null, null, null, 0,
                logon::set);
        WiFlow.waitUntil("logon", () -> logon.get() != null);
        WebViewClient client = page.getWebViewClient();
        client.shouldOverrideUrlLoading(web, Sessions.desktopUrl(wi.lastTicket("vm-1")));
        Intent[] session = new Intent[1];
        WiFlow.waitUntil("session", () -> (session[0] = shadowOf(portal).getNextStartedActivity()) != null);
        assertEquals(SessionActivity.class.getName(), session[0].getComponent().getClassName());
        assertEquals(wi.lastTicket("vm-1"), ShadowLibHDP.last().params.get("loginTicket"));
        // The token reaches the session screen encrypted in the token_id extra.
        assertEquals(login.get().getTokenId(), KmcEncrypter.decrypt(session[0].getStringExtra("token_id")));

        // a browser opens a link without a ticket (in a session process started anew, as leaving a
        // session ends its process): the portal shows the connect error
        Application app = RuntimeEnvironment.getApplication();
        // A fresh bind stands for the new session process the link arrives in.
        AppServices.bind(new Intent(app, VmService.class).setAction(IVmService.class.getName()), VmService.class);
        // desktopUrl("") builds the link with an empty ticket.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Sessions.desktopUrl("")))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        ActivityInfo target = app.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(WIActivity.class.getName(), target.name);
        // The portal is built from the resolved component, so the manifest's browsable filter is
        // what routes the link.
        Robolectric.buildActivity(WIActivity.class, link.setClassName(target.packageName, target.name)).setup();
        WiFlow.waitUntil("connect error", () -> dialogText() != null);
        assertTrue(dialogText(), dialogText().startsWith("Failed to connect to the desktop."));
        assertTrue(dialogText(), dialogText().contains("The session ticket is invalid."));

        // the page fails to load: the error page; retry loads it again, return opens the server editor
        View errorPage = portal.findViewById(R.id.wi_error_page);
        // The error must fall between page start and finish; the error page is decided when the
        // page finishes.
        client.onPageStarted(web, wi.url(), null);
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", wi.url());
        client.onPageFinished(web, wi.url());
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        errorPage.findViewById(R.id.btn_page_retry).performClick();
        assertEquals(wi.url(), page.getLastLoadedUrl());
        // A finish with no error in between hides the error page again.
        client.onPageFinished(web, wi.url());
        assertEquals(View.GONE, errorPage.getVisibility());
        errorPage.findViewById(R.id.btn_return_main).performClick();
        Intent editor = shadowOf(portal).getNextStartedActivity();
        assertEquals(EditServerListActivity.class.getName(), editor.getComponent().getClassName());
        // The editor opens on the server the portal was opened for.
        assertEquals(id, editor.getIntExtra("_id", -1));
        assertTrue(portal.isFinishing());
    }

    @Test
    public void leavingThePortalSavesThePasswordItsPageFilledIn() throws Exception {
        // the page of an old server's portal hands back the user and password the user logged in
        // with there; leaving the portal saves them for the chosen server (saved without a password)
        MainActivity launcher = WiFlow.launcher(wi, "alice", null);
        WIActivity portal = WiFlow.oldServerPortal(launcher, wi);
        int id = launcher.getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE).getInt("ID_LAST_USER_ID", -1);
        js(shadowOf((CustomWebView) portal.findViewById(R.id.web_view)).getJavascriptInterface("mobileclient"),
                "setuserandpwd", "1", "alice", "secret");
        portal.onBackPressed();
        // button1 confirms leaving the portal.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // The portal's result goes back to the launcher as the platform would deliver it; the
        // launcher saves the user and password from it.
        shadowOf(launcher).receiveResult(portal.getIntent(), shadowOf(portal).getResultCode(),
                shadowOf(portal).getResultIntent());

        ServerListAdapter table = new ServerListAdapter(launcher);
        table.openDatabase();
        UserLoginInfo saved = table.readUserLoginInfo(table.getServerById(id));
        table.close();
        assertEquals("alice", saved.userName);
        assertEquals("secret", KmcEncrypter.decrypt(saved.password));
    }
}
