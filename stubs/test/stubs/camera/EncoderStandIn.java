package stubs.camera;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Stand-in for the device's video/avc encoder (Robolectric's MediaCodec needs one to be given):
 * each raw frame becomes one unit behind an Annex-B start code - a coded-slice header byte, the
 * configured width and height (two bytes each) and the frame compressed with Deflate. It keeps the
 * format it was configured with.
 */
public class EncoderStandIn implements ShadowMediaCodec.CodecConfig.Codec {
    private static final byte[] START = {0, 0, 0, 1, 0x65};
    private static final int MAX_FRAME = 1920 * 1080 * 3 / 2;
    private static volatile MediaFormat configured;

    /** Makes "video/avc" encoders available. */
    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(MAX_FRAME, MAX_FRAME + 1024, new EncoderStandIn()));
    }

    /** The format the last encoder was configured with. */
    public static MediaFormat configured() {
        return configured;
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        configured = format;
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        byte[] frame = new byte[in.remaining()];
        in.get(frame);
        Deflater deflater = new Deflater();
        deflater.setInput(frame);
        deflater.finish();
        byte[] packed = new byte[frame.length + 64];
        int size = deflater.deflate(packed);
        deflater.end();
        int width = configured.getInteger(MediaFormat.KEY_WIDTH);
        int height = configured.getInteger(MediaFormat.KEY_HEIGHT);
        // Unlike a real H.264 encoder, this writes no parameter sets ahead of the frames, and its
        // payload is Deflate data that only frame() can read back.
        out.put(START);
        out.put(new byte[]{(byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height});
        out.put(packed, 0, size);
    }

    /** Width and height carried by a unit. */
    public static int[] size(byte[] unit) {
        ByteBuffer b = ByteBuffer.wrap(unit, START.length, 4);
        return new int[]{b.getShort() & 0xFFFF, b.getShort() & 0xFFFF};
    }

    /** The raw frame carried by a unit. */
    public static byte[] frame(byte[] unit) throws DataFormatException {
        if (!Arrays.equals(START, Arrays.copyOf(unit, START.length))) {
            throw new DataFormatException("no start code");
        }
        Inflater inflater = new Inflater();
        inflater.setInput(unit, START.length + 4, unit.length - START.length - 4);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(chunk);
            if (n == 0 && inflater.needsInput()) {
                break;
            }
            frame.write(chunk, 0, n);
        }
        inflater.end();
        return frame.toByteArray();
    }
}
