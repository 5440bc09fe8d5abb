/*
 * Drives one shared H.264 encoder kept in a static field. initMediaCodec creates, configures and
 * starts it. runH264Encode feeds one raw frame and drains any encoded output that is ready to
 * LibHDP.sendUsbEncoderBuffer. releaseMediaCodec stops and frees the encoder. Calls must go init,
 * then encode as often as needed, then release; a second init without a release is ignored.
 * createFileWithByte is a separate helper that appends bytes to a file under external storage.
 */
package com.huawei.ahdptc.session;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.huawei.ahdp.service.LibHDP;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbEncode {
    private static final String MIME = "Video/AVC";
    private static final String TAG = "UsbEncode";
    /**
     * Shared by all static methods; null means no encoder exists, and releaseMediaCodec resets it
     * so initMediaCodec can build a new one.
     */
    private static MediaCodec mCodec = null;

    /**
     * The stream opens in append mode, so repeated calls with the same name add to the file
     * instead of replacing it; errors are only printed, never passed to the caller.
     */
    public static void createFileWithByte(byte[] data, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file, true);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bufferedOutputStream.write(data);
            bufferedOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void initMediaCodec(int width, int height, int bitRate, int frameRate) {
        // Guard keeps one encoder at a time, so callers must release before changing width, height
        // or rates.
        if (mCodec != null) {
            Log.i("UsbEncode", "initMediaCodec fail.");
            return;
        }
        try {
            mCodec = MediaCodec.createEncoderByType("Video/AVC");
            MediaFormat createVideoFormat = MediaFormat.createVideoFormat("Video/AVC", width, height);
            createVideoFormat.setInteger("bitrate", bitRate);
            createVideoFormat.setInteger("frame-rate", frameRate);
            createVideoFormat.setInteger("color-format", 21);
            createVideoFormat.setInteger("i-frame-interval", 100);
            mCodec.configure(createVideoFormat, null, null, 1);
            mCodec.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void releaseMediaCodec() {
        if (mCodec != null) {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
    }

    /**
     * Returns without work when no encoder exists or when length disagrees with data.length, e.g.
     * a 10-byte array passed with length 12 is rejected.
     */
    @RequiresApi
    public static void runH264Encode(byte[] data, int length) {
        if (mCodec == null) {
            Log.i("UsbEncode", "runH264Encode fail.");
        } else if (data == null || data.length != length) {
            Log.i("UsbEncode", "invaild inpute data to run h264 encode");
        } else {
            try {
                // A negative timeout makes the call wait until an input buffer frees up, so this
                // can block the caller.
                int dequeueInputBuffer = mCodec.dequeueInputBuffer(-1);
                if (dequeueInputBuffer >= 0) {
                    ByteBuffer inputBuffer = mCodec.getInputBuffer(dequeueInputBuffer);
                    inputBuffer.clear();
                    inputBuffer.put(data);
                    mCodec.queueInputBuffer(dequeueInputBuffer, 0, data.length, System.currentTimeMillis(), 0);
                }
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // The drain uses a zero timeout and stops on any negative index, including
                // format-change notices, so output that is not ready yet is sent on a later call.
                for (dequeueInputBuffer = mCodec.dequeueOutputBuffer(bufferInfo, 0); dequeueInputBuffer >= 0; dequeueInputBuffer = mCodec.dequeueOutputBuffer(bufferInfo, 0)) {
                    ByteBuffer outputBuffer = mCodec.getOutputBuffer(dequeueInputBuffer);
                    int remaining = outputBuffer.remaining();
                    // Copies the encoded bytes out so the codec buffer can be handed back right
                    // after the send.
                    byte[] encoded = new byte[remaining];
                    outputBuffer.get(encoded, 0, remaining);
                    LibHDP.sendUsbEncoderBuffer(encoded, remaining);
                    mCodec.releaseOutputBuffer(dequeueInputBuffer, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
