/*
 * Feeds H.264 byte arrays from the CodecListener callback into one shared MediaCodec and renders
 * decoded frames to a Surface from a background thread. The expected order is configureDecoder
 * with a surface, then startDecoder, which starts the codec, caches its input buffers and launches
 * RenderRunnable; stopDecoder undoes this and resets the codec, so it must be configured again
 * before restarting. onH264Data and the start and stop paths coordinate through stateLock and the
 * started flag, while the render thread calls drainOutput until renderStopRequested is set.
 * drainOutput also keeps a two-second window of frame times to report a frame rate to the UI
 * listener.
 */
package com.huawei.ahdp.session.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.support.annotation.RequiresApi;
import android.view.Surface;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

@RequiresApi
public class MediaCodecProxy implements LibHDP.CodecListener{
    private MediaCodec decoder = null;
    /**
     * Both timeouts are in microseconds and passed straight to the dequeue calls, so 5000 waits at
     * most 5 ms per attempt.
     */
    private int inputTimeoutUs = 5000;
    private int outputTimeoutUs = 5000; // 0 means no wait

    /**
     * configureDecoder compares each new format with this one before reconfiguring.
     */
    private MediaFormat format = null;
    private boolean started;
    private boolean stopped;
    private Thread renderThread = null;

    /**
     * Starts true; startDecoder clears it before creating the render thread and stopDecoder sets
     * it to end the render loop.
     */
    private boolean renderStopRequested = true;
    private final Object stateLock = new Object();

    /**
     * Tries the vendor decoder first and falls back to the platform AVC decoder only when that
     * returns null.
     */
    private MediaCodecProxy() {
        if (decoder != null) {
            Log.w("MediaCodecProxy", "MediaCodec Init Already");
            return;
        }

        try {
            decoder = MediaCodecHISIExtraAction.getHISIMediaCode();
            if (decoder == null) {
                // fall back to the default AVC decoder
                decoder = MediaCodec.createDecoderByType("video/avc");
            }
        } catch (IOException e) {
            // If the fallback throws, decoder stays null; configureDecoder and startDecoder then
            // refuse, and onH264Data keeps waiting until its retries run out.
            e.printStackTrace();
        }

        Log.v("MediaCodecProxy", "create the decoder success.");

        // placeholder format until configureDecoder is called
        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                3840, 2160);
        started = false;
        stopped = true;
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static MediaCodecProxy getInstance() {
        if (null == instance)
            instance = new MediaCodecProxy();
        return instance;
    }

    @Override
    public void onH264Data(final byte[] array, final int length) {
        // Each attempt either waits up to inputTimeoutUs for an input buffer or, when not started,
        // sleeps 50 ms, so 1000 attempts cover about 5 s of buffer timeouts or about 50 s of
        // waiting for startDecoder.
        for (int count = 0; count < 1000; ++count) {
            boolean b = false;
            if (null == decoder)
                b = false;
            else {
                synchronized (MediaCodecProxy.this.stateLock) {
                    b = MediaCodecProxy.this.started;
                }
            }
            if (b) {
                if (length == 0){
                    Log.e("MediaCodecProxy", "submit data len = 0");
                    return;
                }
                synchronized (MediaCodecProxy.this.stateLock) {
                    // Rechecked under the lock because stopDecoder may have cleared it since the
                    // first read; holding the lock also makes stopDecoder's first step wait until
                    // this buffer is queued.
                    if (!MediaCodecProxy.this.started)
                        continue;
                    final int dequeueInputBuffer = MediaCodecProxy.this.decoder
                            .dequeueInputBuffer((long) MediaCodecProxy.this.inputTimeoutUs);

                    if (dequeueInputBuffer >= 0) {
                        ((Buffer) this.inputBuffers[dequeueInputBuffer]).clear();
                        this.inputBuffers[dequeueInputBuffer].put(array, 0, length);
                        // The presentation time is the current monotonic clock in microseconds,
                        // not a time taken from the stream.
                        long timeUs = System.nanoTime() / 1000;
                        MediaCodecProxy.this.decoder.queueInputBuffer(
                                dequeueInputBuffer, 0, length,
                                timeUs, 0);
                        return;
                    }
                }
                // A negative index means no input buffer freed up within the timeout, so the loop
                // tries again.
                Log.e("MediaCodecProxy", "decoder dequeueInputBuffer timeout");
            }
            else {
                Log.i("MediaCodecProxy", "submit data decoderNotReady ");
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                }
            }
        }
        // Every attempt failed, so the whole process is ended here.
        Log.e("MediaCodecProxy", "++++++++++++FATAL decodeVideo discard timeout+++++++++++++");
        System.exit(0);
    }

    public boolean configureDecoder(final Surface surface, final int width, final int height) {
        Log.i("MediaCodecProxy", "configure width " + width + " height " + height);
        final MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        MediaCodecHISIExtraAction.setExtraFormatProp(videoFormat);
        if (null == surface){
            Log.e("MediaCodecProxy", "surface is null, return false");
            return false;
        }
        if (null == this.decoder) {
            Log.e("MediaCodecProxy", "mDecoder is null, return false");
            return false;
        }

        if (videoFormat.equals(this.format)) {
            Log.i("MediaCodecProxy", "MediaFormat is same configure return true");
            return true;
        }

        this.format = videoFormat;
        // A running decoder is stopped first; stopDecoder resets it, which returns the codec to
        // the state where configure is accepted.
        if (this.started)
            this.stopDecoder();

        this.decoder.configure(videoFormat, surface, null, 0);
        MediaCodecHISIExtraAction.HISICodecReady(this.decoder);
        return true;
    }

    /**
     * The listener receives the frame rate that drainOutput computes for each rendered frame.
     */
    public void setUiEventListener(final LibHDP.UIEventListener uiEventListener) {
        this.uiEventListener = uiEventListener;
        Log.i("MediaCodecProxy", "fps listener " + uiEventListener);
    }

    public void startDecoder() {
        if (null == this.decoder) {
            Log.e("MediaCodecProxy", "mDeocder is null, when startDecoder");
            return;
        }

        if (this.started) {
            Log.w("MediaCodecProxy", "mDecoder already start");
            return;
        }

        this.decoder.start();
        // Fetched only after start, and onH264Data indexes this array with the index that
        // dequeueInputBuffer returns.
        this.inputBuffers = this.decoder.getInputBuffers();
        // drain and render the output on a dedicated thread
        if (MediaCodecHISIExtraAction.useThreadToRender()) {
            // Cleared before the thread starts so its loop does not exit on its first check.
            renderStopRequested = false;
            this.renderThread = new Thread(new RenderRunnable());
            this.renderThread.start();
            Log.i("MediaCodecProxy", "render thread start success");
        }

        // Set last, after the codec, buffers and render thread exist, so onH264Data begins
        // queueing only once all of them are ready.
        synchronized (this.stateLock) {
            this.started = true;
            this.stopped = false;
        }
        Log.i("MediaCodecProxy", "MediaCodec Start success");
    }

    public void stopDecoder() {
        // Cleared first so onH264Data stops queueing before the codec is flushed and reset.
        synchronized (MediaCodecProxy.this.stateLock) {
            MediaCodecProxy.this.started = false;
        }

        if (null == this.decoder) {
            Log.e("MediaCodecProxy", "mDeocder is null, when stopDecoder");
            return;
        }

        if (this.stopped) {
            Log.w("MediaCodecProxy", "mDecoder already stop");
            return;
        }

        // The loop sees the flag after its current dequeue, which waits at most outputTimeoutUs;
        // the interrupt and a join of up to 500 ms give it time to leave before the codec is
        // flushed.
        this.renderStopRequested = true;
        try {
            this.renderThread.interrupt();
            this.renderThread.join(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i("MediaCodecProxy", "stop render thread success");
        // Flush drops pending buffers, and reset then returns the codec to the unconfigured state,
        // so configureDecoder must run before the next startDecoder.
        this.decoder.flush();
        this.decoder.reset();
        this.started = false;
        this.stopped = true;
        Log.i("MediaCodecProxy", "MediaCodec Stop success");
    }

    /**
     * Takes at most one output buffer per call, waiting up to outputTimeoutUs, renders it and
     * updates the frame rate; the index is returned unchanged, including -1 when nothing was ready
     * in time.
     */
    static int drainOutput(final MediaCodecProxy mediaCodecProxy, final boolean b) {
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = mediaCodecProxy.decoder.dequeueOutputBuffer(bufferInfo,
                (long) mediaCodecProxy.outputTimeoutUs);

        if (outputBufferIndex >= 0) {
            // render the frame to the surface
            mediaCodecProxy.decoder.releaseOutputBuffer(outputBufferIndex, true);
            if (mediaCodecProxy.frameTimestamps == null)
                mediaCodecProxy.frameTimestamps = new LinkedList<Long>();
            final long currentTimeMillis = System.currentTimeMillis();
            // The newest time goes to the head, so the tail always holds the oldest frame still
            // counted.
            mediaCodecProxy.frameTimestamps.addFirst(currentTimeMillis);
            Long peekLast = mediaCodecProxy.frameTimestamps.peekLast();
            if (peekLast != null) {
                // keep only the frames of the last two seconds
                while (currentTimeMillis - peekLast > 2000L) {
                    mediaCodecProxy.frameTimestamps.removeLast();
                    peekLast = mediaCodecProxy.frameTimestamps.peekLast();
                    if (peekLast == null) {
                        break;
                    }
                }
                final int fps = (mediaCodecProxy.frameTimestamps.size() + 1) / 2;
                if (mediaCodecProxy.uiEventListener != null) {
                    mediaCodecProxy.uiEventListener.updateFps(fps);
                }
            }
        }
        else if (outputBufferIndex == -3) {
            // Negative indexes are MediaCodec info codes: -3 means the output buffers changed and
            // -2 means the output format changed; both are only logged.
            Log.i("MediaCodecProxy", "releaseOutputBuffer INFO_OUTPUT_BUFFERS_CHANGED");
        }
        else if (outputBufferIndex == -2) {
            Log.i("MediaCodecProxy", "format changed: " + mediaCodecProxy.decoder.getOutputFormat().toString());
        }
        else if (outputBufferIndex == 4) {
            Log.i("MediaCodecProxy", "releaseOutputBuffer BUFFER_FLAG_END_OF_STREAM");
        }
        return outputBufferIndex;
    }

    private static MediaCodecProxy instance = null;
    /**
     * Filled by startDecoder and indexed by the result of dequeueInputBuffer in onH264Data.
     */
    private ByteBuffer[] inputBuffers;
    private LibHDP.UIEventListener uiEventListener = null;
    /**
     * Created on the first rendered frame and used only from drainOutput, which only the render
     * thread calls.
     */
    private LinkedList<Long> frameTimestamps = null;

    /**
     * Loops on drainOutput until stopDecoder sets renderStopRequested; since each call waits at
     * most outputTimeoutUs, the flag is seen within about 5 ms.
     */
    class RenderRunnable implements Runnable {
        @Override
        public void run() {
            while (!MediaCodecProxy.this.renderStopRequested) {
                MediaCodecProxy.drainOutput(MediaCodecProxy.this, true);
            }
            Log.i("MediaCodecProxy", "RenderRunnable exit success");
        }
    }
}
