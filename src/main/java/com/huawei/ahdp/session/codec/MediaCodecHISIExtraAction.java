/*
 * Creates a named vendor AVC decoder and, while that succeeds, adds vendor extension keys to the
 * decode format and later reads a ready flag back from the decoder's output format. A static flag
 * shared by all three methods turns the extension work off once creation fails, so
 * getHISIMediaCode has to run before the other two calls reflect that outcome.
 */
package com.huawei.ahdp.session.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.huawei.ahdp.utils.Log;

import java.io.IOException;

public class MediaCodecHISIExtraAction {
    /**
     * Starts true, so the format keys and the ready check act as enabled until a creation attempt
     * fails; nothing sets it back to true.
     */
    private static boolean hisiEnabled = true;

    public static boolean useThreadToRender() {
        return true;
    }

    public static MediaCodec getHISIMediaCode() {
        try {
            return MediaCodec.createByCodecName("OMX.hisi.video.decoder.avc");
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // After a failed creation the vendor keys and the ready check stay off for the rest of
            // the process, and the caller gets null and must pick another decoder.
            hisiEnabled = false;
        }
        return null;
    }

    public static void setExtraFormatProp(MediaFormat format) {
        if (!hisiEnabled) {
            return;
        }
        format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-req", 1);
        // The ready key goes in as -1; HISICodecReady later expects the decoder to report 1 for it
        // in the output format.
        format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy", -1);
        format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-frm-stride", 0);
        format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-frm-scan-lines", 0);
        format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-frm-chroma-offset", 0);
        format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-frm-num-min", 0);
    }

    public static boolean HISICodecReady(MediaCodec mediaCodec) {
        if (!hisiEnabled) {
            return false;
        }
        MediaFormat format = mediaCodec.getOutputFormat();
        int CodecReady = format.getInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy");
        // Only exactly 1 counts as ready; -1 as sent, or any other value, returns false.
        if (CodecReady == 1) {
            Log.i("VideoDecoder", "onein one out MediaCodec Init Success");
            return true;
        }else {
            Log.e("VideoDecoder", "MediaCodec can not support on in one out");
            return false;
        }
    }
}
