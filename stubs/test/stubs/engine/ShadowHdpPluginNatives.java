package stubs.engine;

import com.huawei.ahdp.model.HdpPluginNatives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the native plug-in library behind model/HdpPluginNatives (part of the native engine).
 * The codec is real: AES-GCM under a key kept in the "keystore" file of the folder given by
 * nHdpSetKeystorePath, created on first use; text it did not encrypt, or encrypted under a key that
 * was since deleted, decodes to null.
 */
@Implements(HdpPluginNatives.class)
public class ShadowHdpPluginNatives {
    private static final byte[] MAGIC = "KMC1".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile File keyDir;

    @Implementation
    protected static void nHdpSetKeystorePath(String keystorePathValue) {
        keyDir = new File(keystorePathValue);
    }

    @Implementation
    protected static byte[] nHdpCbbEncode(String cbbData, int clientChangeTypeValue) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
            byte[] sealed = cipher.doFinal(cbbData.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.allocate(MAGIC.length + iv.length + sealed.length)
                    .put(MAGIC).put(iv).put(sealed).array();
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    @Implementation
    protected static String nHdpCbbDecode(byte[] cbbData, int clientChangeTypeValue) {
        int head = MAGIC.length + 12;
        if (cbbData == null || cbbData.length <= head
                || !Arrays.equals(Arrays.copyOf(cbbData, MAGIC.length), MAGIC)) {
            return null;
        }
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(cbbData, MAGIC.length, head));
            return new String(cipher.doFinal(cbbData, head, cbbData.length - head), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException, IOException {
        File dir = keyDir;
        if (dir == null) {
            throw new IOException("keystore path not set");
        }
        File file = new File(dir, "keystore");
        if (!file.exists()) {
            byte[] key = new byte[16];
            RANDOM.nextBytes(key);
            dir.mkdirs();
            Files.write(file.toPath(), key);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
