package com.huawei.ahdp.impl.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.MainActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.utils.FileDialog;
import com.huawei.ahdp.impl.wi.WiFlow;
import com.huawei.ahdp.impl.wi.bs.CustomWebView;
import com.huawei.ahdp.impl.wi.bs.WIActivity;
import com.huawei.ahdp.permission.PermissionsActivity;
import com.huawei.ahdp.utils.KmcEncrypter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;

import okhttp3.tls.HeldCertificate;
import stubs.wi.WiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's settings, help, SSL: the storage permission asked for, a PKCS12 client certificate
 * picked in the file picker with its passphrase, shown to the WI server until it is forgotten.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateImportTest {
    /**
     * The .p12 file the picker is walked to; its absolute path is what the keychain must store.
     */
    private File cert;
    private HeldCertificate held;
    private WiStandIn wi;

    @Before
    public void setUp() throws Exception {
        AppServices.memCache();
        TestDevice.androidId();
        // Granted up front so Import goes straight to the picker; the permission test denies them
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "certs");
        folder.mkdirs();
        cert = new File(folder, "client.p12");
        held = new HeldCertificate.Builder().commonName("client").build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The key and the store both use "right", the passphrase the tests type for a successful
        // import.
        store.setKeyEntry("client", held.keyPair().getPrivate(), "right".toCharArray(),
                new Certificate[]{held.certificate()});
        try (FileOutputStream out = new FileOutputStream(cert)) {
            store.store(out, "right".toCharArray());
        }
        // An empty file the picker can select, for the import that fails before any passphrase is
        // asked.
        new File(folder, "notes.txt").createNewFile();
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
        if (wi != null) {
            wi.stop();
        }
    }

    @Test
    public void importRefuseAndClear() throws Exception {
        SSLHelpActivity screen = sslScreen(Robolectric.buildActivity(MainActivity.class).setup().get()).get();

        pick(screen, "notes.txt");
        // A file that is not PKCS12 fails at once with the failure toast, with no passphrase
        // dialog.
        assertEquals(screen.getString(R.string.SslCertImportFailedMsg), ShadowToast.getTextOfLatestToast());

        pick(screen, "client.p12");
        passphrase("wrong");
        assertEquals(screen.getString(R.string.SslCertImportFailedMsg), ShadowToast.getTextOfLatestToast());
        // A wrong passphrase leaves no path stored.
        assertFalse(keychain().contains("filepath"));

        pick(screen, "client.p12");
        passphrase("right");
        assertEquals(screen.getString(R.string.SslCertImportSuccessMsg), ShadowToast.getTextOfLatestToast());
        assertEquals(cert.getAbsolutePath(), keychain().getString("filepath", null));
        // The passphrase is not kept as typed; KmcEncrypter.decrypt of the stored value gives back
        // "right".
        assertEquals("right", KmcEncrypter.decrypt(keychain().getString("filepass", null)));

        Screens.tap(screen, "SSLCertClear");
        assertEquals(screen.getString(R.string.SslCertClearMsg), ShadowToast.getTextOfLatestToast());
        // Clearing removes both keys rather than leaving empty values.
        assertNull(keychain().getString("filepath", null));
        assertNull(keychain().getString("filepass", null));
    }

    @Test
    public void importAsksForTheStoragePermission() {
        // Denied so that tapping Import goes through PermissionsActivity first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SSLHelpActivity screen = sslScreen(Robolectric.buildActivity(MainActivity.class).setup().get()).get();
        Screens.tap(screen, "SSLCertImport");
        // Denying ends with the warning toast; allowing on the second tap leads on to FileDialog.
        answer(screen, false);
        assertEquals(screen.getString(R.string.logfile_permission_lack_warning), ShadowToast.getTextOfLatestToast());

        Screens.tap(screen, "SSLCertImport");
        answer(screen, true);
        Screens.next(screen, FileDialog.class);
    }

    @Test
    public void serverIsShownTheCertificateUntilItIsForgotten() throws Exception {
        wi = new WiStandIn().start();
        // From here on, wi.clientCertificate() reports what the app presented, or null when it
        // presented none, which the last assert relies on.
        wi.askClientCertificate();
        TestDevice.trusts(wi.certificate());
        MainActivity launcher = WiFlow.launcher(wi, "alice", null);
        ActivityController<SSLHelpActivity> ssl = sslScreen(launcher);
        // SSL authentication is switched on before the import, so the portal connection later
        // presents the certificate.
        Screens.tap(ssl.get(), "ssl_enable");
        pick(ssl.get(), "client.p12");
        passphrase("right");
        ssl.pause();

        WIActivity portal = WiFlow.oldServerPortal(launcher, wi);
        // The portal connection presented exactly the imported certificate.
        assertEquals(held.certificate(), wi.clientCertificate());

        // Calls the page's mobileclient JavaScript bridge as the portal page would, which opens
        // the certificate settings.
        WiFlow.js(shadowOf((CustomWebView) portal.findViewById(R.id.web_view)).getJavascriptInterface("mobileclient"),
                "startCertSetting");
        CertSettingActivity certs = WiFlow.next(portal, CertSettingActivity.class);
        Screens.tap(certs, "set_ssl_auth");
        ActivityController<SslAuthActivity> auth = Robolectric.buildActivity(SslAuthActivity.class,
                shadowOf(certs).getNextStartedActivity()).setup();
        // Clearing from SslAuthActivity, the screen the portal reaches, must forget the same
        // certificate the launcher's SSL help imported.
        Screens.touch(Screens.row(auth.get(), "SSLCertClear"));
        assertEquals(auth.get().getString(R.string.SslCertClearMsg), ShadowToast.getTextOfLatestToast());
        auth.pause();

        // A new launcher and a new connection; with the certificate forgotten, the server must
        // receive none.
        launcher = WiFlow.launcher();
        WiFlow.choose(launcher);
        WiFlow.next(launcher, WIActivity.class);
        assertNull(wi.clientCertificate());
    }

    /** From the launcher: its settings button, help, SSL. */
    private static ActivityController<SSLHelpActivity> sslScreen(MainActivity launcher) {
        // Path to the screen: settings button, Help, SSL. SSLHelpActivity is built from the intent
        // that help started, because Robolectric records started activities without launching
        // them.
        Screens.touch(launcher.findViewById(R.id.settings_btn));
        UserIntSettings settings = Screens.next(launcher, UserIntSettings.class);
        Screens.tap(settings, "Help");
        HelperActivity help = Screens.next(settings, HelperActivity.class);
        Screens.tap(help, "SSL");
        return Robolectric.buildActivity(SSLHelpActivity.class, shadowOf(help).getNextStartedActivity()).setup();
    }

    /** The system's permission dialog, answered; the screen that asked gets the answer. */
    private static void answer(Activity asking, boolean allow) {
        // PermissionsActivity plays the system dialog; the request it made is read back from its
        // shadow.
        PermissionsActivity dialog = Screens.next(asking, PermissionsActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(dialog).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        // One result per requested permission, all carrying the same answer.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granting also updates the application's permissions, so checks made after the answer
            // see them.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        dialog.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // Idling runs whatever the result handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Import, walks the picker to certs/name and hands its answer back to the screen. */
    private void pick(SSLHelpActivity screen, String name) {
        Screens.tap(screen, "SSLCertImport");
        FileDialog picker = Screens.next(screen, FileDialog.class);
        // Rows are tapped by their text: first the certs/ folder, then the file inside it.
        Screens.tapRow(picker.getListView(), "certs/");
        Screens.tapRow(picker.getListView(), name);
        Intent answer = shadowOf(picker).getResultIntent();
        // Delivers the picker's result code and intent to the screen together with the intent that
        // started the picker, as onActivityResult receives them.
        shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void passphrase(String text) {
        // The passphrase prompt is the latest AlertDialog, and its view is the EditText the text
        // goes into.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences keychain() {
        // The preferences file in which the import keeps filepath and filepass.
        return RuntimeEnvironment.getApplication().getSharedPreferences("keychain", Context.MODE_PRIVATE);
    }
}
