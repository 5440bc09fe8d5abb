package stubs.engine;

import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.model.HdpPluginNatives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    // --- Clipboard and file redirection (V2 plug-ins): what the plug-in library passes between the
    // desktop and HdpPluginNativeCall's callbacks, and what it got back. ---
    private static final List<String> clipboardReceived = new CopyOnWriteArrayList<>();
    private static final List<String> fileAnswers = new CopyOnWriteArrayList<>();

    @Resetter
    public static void reset() {
        clipboardReceived.clear();
        fileAnswers.clear();
    }

    @Implementation
    protected static void nHdpClipboardChanged(byte[] data, int length) {
        clipboardReceived.add(new String(data, 0, length, StandardCharsets.UTF_8));
    }

    /** Texts the device's clipboard sent to the desktop, in order. */
    public static List<String> clipboardReceived() {
        return clipboardReceived;
    }

    /** The desktop copies text: it reaches the clipboard listener the plug-in registered. */
    public static void desktopCopies(String text) {
        ReflectionHelpers.callStaticMethod(HdpPluginNativeCall.class, "onSetClipboardData",
                ClassParameter.from(byte[].class, text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A file request of the desktop through the callback of that name (onRequestStoragePermission,
     * onCreateFile, onOpenFileDescriptor, onRenameFile, onDeleteFile), with String arguments; the
     * answer is kept and returned.
     */
    public static int fileRequest(String callback, String... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = ClassParameter.from(String.class, args[i]);
        }
        int answer = ReflectionHelpers.<Integer>callStaticMethod(HdpPluginNativeCall.class, callback, params);
        fileAnswers.add(callback + "=" + answer);
        return answer;
    }

    /** Writes text into a file the desktop opened (the descriptor onOpenFileDescriptor gave) and closes it. */
    public static void writeOpenedFile(int fd, String text) throws IOException {
        FileDescriptor descriptor = new FileDescriptor();
        ReflectionHelpers.setField(descriptor, "fd", fd);
        try (OutputStream out = new FileOutputStream(descriptor)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
