package com.huawei.ahdp.impl.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.utils.FileDialog;
import com.huawei.ahdp.utils.KmcEncrypter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import okhttp3.tls.HeldCertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Settings, help, SSL: pick a PKCS12 client certificate in the file picker, give its passphrase, clear it. */
@RunWith(RobolectricTestRunner.class)
public class CertificateImportTest {
    private File cert;

    @Before
    public void setUp() throws Exception {
        AppServices.memCache();
        TestDevice.androidId();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "certs");
        folder.mkdirs();
        cert = new File(folder, "client.p12");
        HeldCertificate held = new HeldCertificate.Builder().commonName("client").build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("client", held.keyPair().getPrivate(), "right".toCharArray(),
                new Certificate[]{held.certificate()});
        try (FileOutputStream out = new FileOutputStream(cert)) {
            store.store(out, "right".toCharArray());
        }
        new File(folder, "notes.txt").createNewFile();
    }

    @Test
    public void importRefuseAndClear() throws Exception {
        UserIntSettings settings = Robolectric.buildActivity(UserIntSettings.class).setup().get();
        Screens.tap(settings, "Help");
        HelperActivity help = Screens.next(settings, HelperActivity.class);
        Screens.tap(help, "SSL");
        SSLHelpActivity screen = Screens.next(help, SSLHelpActivity.class);

        pick(screen, "notes.txt");
        assertEquals(screen.getString(R.string.SslCertImportFailedMsg), ShadowToast.getTextOfLatestToast());

        pick(screen, "client.p12");
        passphrase("wrong");
        assertEquals(screen.getString(R.string.SslCertImportFailedMsg), ShadowToast.getTextOfLatestToast());
        assertFalse(keychain().contains("filepath"));

        pick(screen, "client.p12");
        passphrase("right");
        assertEquals(screen.getString(R.string.SslCertImportSuccessMsg), ShadowToast.getTextOfLatestToast());
        assertEquals(cert.getAbsolutePath(), keychain().getString("filepath", null));
        assertEquals("right", KmcEncrypter.decrypt(keychain().getString("filepass", null)));

        Screens.tap(screen, "SSLCertClear");
        assertEquals(screen.getString(R.string.SslCertClearMsg), ShadowToast.getTextOfLatestToast());
        assertNull(keychain().getString("filepath", null));
        assertNull(keychain().getString("filepass", null));
    }

    /** Taps Import, walks the picker to certs/name and hands its answer back to the screen. */
    private void pick(SSLHelpActivity screen, String name) {
        Screens.tap(screen, "SSLCertImport");
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        FileDialog picker = Robolectric.buildActivity(FileDialog.class, request.intent).setup().get();
        Screens.tapRow(picker.getListView(), "certs/");
        Screens.tapRow(picker.getListView(), name);
        Intent answer = shadowOf(picker).getResultIntent();
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void passphrase(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences keychain() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("keychain", Context.MODE_PRIVATE);
    }
}
