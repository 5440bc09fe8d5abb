/*
 * Confirm handler for the certificate password prompt. It checks that the chosen PKCS#12 file
 * opens with the typed password, and only then saves the file path and the KMC-encrypted password
 * to the "keychain" preferences that the clear handler removes. Any failure ends in a toast, with
 * a separate message for a bad password.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.KmcEncrypter;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

class PassphraseConfirmListener implements DialogInterface.OnClickListener {
    final EditText editText;
    final SSLHelpActivity activity;
    final String filePath;
    
    PassphraseConfirmListener(SSLHelpActivity activity,EditText editText, String filePath) {
        this.activity = activity;
        this.editText = editText;
        this.filePath = filePath;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String certPassword = editText.getEditableText().toString();
        boolean success = false;
        String message = activity.getString(R.string.SslCertImportSuccessMsg);
        try {
            // Encrypting first means an encryption failure also lands in the catch blocks, and
            // nothing is saved.
            String encrptPassword = KmcEncrypter.encrypt(certPassword);
            // Check if the certificate is valid.
            SSLHelpActivity.loadPkcs12KeyStore(activity, filePath, certPassword);
            // Store path and password of certificate.
            SharedPreferences sslSettings = activity.getSharedPreferences(
                    "keychain", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sslSettings.edit();
            editor.putString("filepass", encrptPassword);
            editor.putString("filepath", filePath);
            editor.commit();
            
            // Reached only when loading and saving threw nothing; every exception leaves success
            // false and puts its text in message.
            success = true;
        } catch (IOException e) {
            message = e.toString();
        } catch (CertificateException e) {
            message = e.toString();
        } catch (KeyStoreException e) {
            message = e.toString();
        } catch (NoSuchAlgorithmException e) {
            message = e.toString();
        } catch (Exception e) {
            message = e.toString();
        }
        
        if (success) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        } else {
            // The exception text is searched for this phrase to tell a wrong password from other
            // failures; any other text gets the generic failure toast.
            if (message.contains("wrong password or corrupted file")) {
                activity.showToast(R.string.SslCertImportPassFailedMsg);
            } else {
                activity.showToast(R.string.SslCertImportFailedMsg);
            }
        }
    }
}
