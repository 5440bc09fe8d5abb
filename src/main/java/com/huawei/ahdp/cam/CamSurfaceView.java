/*
 * Captures camera preview frames and encodes them to H.264 for the session. The constructor only
 * records the camera index, size and a clamped bitrate, then registers for surface callbacks.
 * surfaceCreated opens and configures the camera, creates and starts an AVC encoder, and attaches
 * PreviewFrameFeeder, which pushes each preview frame into the encoder's input buffers on the
 * camera callback thread. It then starts an H264StreamSender that drains the encoder output on its
 * own thread. stopCamera undoes all of this and is reached from surface destruction, failed
 * startup and the error callback; the feeder reads encoder, frameRate, width and height from this
 * view while the camera runs.
 */
package com.huawei.ahdp.cam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.util.text.StringLogUtils;

import com.huawei.ahdp.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class CamSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public Camera camera = null;

    int width = 640;

    int height = 480;

    // Requested preview and encoder frame rate; selectSupportedFrameRate may replace it with the
    // closest rate the camera lists, and PreviewFrameFeeder divides by it to size its input wait,
    // so it must stay above zero.
    int frameRate = 10;

    private int maxBitrate = 1000 * 1000;

    private int bitrate = 500 * 1000;

    // Set only after the encoder, sender thread and preview have all started; surfaceCreated
    // checks it to tear down a running session before opening a new one.
    public boolean previewing = false;

    private H264StreamSender streamSender = null;

    MediaCodec encoder = null;

    public int cameraId = -1;


    public CamSurfaceView(Context context, int cameraIndex, int width, int height) {
        super(context);
        cameraId = cameraIndex;
        this.width = width;
        this.height = height;

        // Bitrate starts at two bits per pixel and is capped: 640x480 gives 614400, which is under
        // the cap, while 1280x720 gives 1843200, which is cut to 1000000.
        bitrate = width * height * 2;
        if (bitrate > maxBitrate) {
            bitrate = maxBitrate;
        }
        StringLogUtils.logInfoAppendInt(
                new StringBuilder().append("cameraDeviceID=").append(this.cameraId).append(", width=")
                        .append(this.width).append(", height=").append(this.height).append(", bitrate"), bitrate,
                "CamSurfaceView");
        // Publishes which camera this view drives through the shared static; stopCamera and
        // surfaceDestroyed reset it to -1.
        HDPCameraService.activeCameraIndex = cameraId;
        getHolder().setFixedSize(1, 1);
        // Camera startup waits for surfaceCreated, which this registration delivers once the
        // surface exists; the surface itself is pinned to 1x1 pixels.
        getHolder().addCallback(this);
    }


    // Logs the supported preview sizes and frame rates, then keeps frameRate if the camera lists
    // it and otherwise replaces it with the closest listed rate; the sizes are only logged, and
    // width and height are later applied as given.
    private void selectSupportedFrameRate(Camera.Parameters parameters) {
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        String supportedResolutionsStr = "Supported resolutions: ";
        Iterator<Camera.Size> iterator = supportedPreviewSizes.iterator();
        while (iterator.hasNext()) {
            Camera.Size size = iterator.next();
            supportedResolutionsStr =
                    new StringBuilder().append(supportedResolutionsStr).append(size.width).append("x").append(size.height)
                            .append(iterator.hasNext() ? ", " : "").toString();
        }
        Log.i("CamSurfaceView", new StringBuilder().append("getSupportedPreviewSizes: ")
                .append(supportedResolutionsStr).toString());
        List<Integer> supportedPreviewFrameRates = parameters.getSupportedPreviewFrameRates();
        String supportedFrameRatesStr = "Supported frame rates: ";
        Iterator<Integer> it1 = supportedPreviewFrameRates.iterator();
        while (it1.hasNext()) {
            Integer value = it1.next();
            supportedFrameRatesStr = new StringBuilder().append(supportedFrameRatesStr).append(value).append("fps")
                    .append(it1.hasNext() ? ", " : "").toString();
        }
        Log.i("CamSurfaceView", "supportedFrameRatesStr: " + supportedFrameRatesStr);
        int bestFrameRate = frameRate;
        int minDiff = Integer.MAX_VALUE;
        if (!supportedPreviewFrameRates.contains(frameRate)) {
            Iterator<Integer> it2 = supportedPreviewFrameRates.iterator();
            while (it2.hasNext()) {
                Integer candidate = it2.next();
                int candidateValue = candidate.intValue();
                int diff = Math.abs(candidateValue - frameRate);
                // Strict less-than keeps the first of equally close rates: with frameRate 10 and a
                // list of 8, 12, 30 the diffs are 2, 2, 20, so 8 wins.
                if (diff < minDiff) {
                    minDiff = diff;
                    bestFrameRate = candidateValue;
                }
            }
            Log.i("CamSurfaceView",
                    new StringBuilder().append("Frame rate modified: ").append(frameRate).append("->")
                            .append(bestFrameRate).toString());
            frameRate = bestFrameRate;
        }
    }


    // Tears down in dependency order: first the sender thread that drains the encoder, then the
    // encoder, then the camera, each behind a null check, so repeated calls from surfaceCreated,
    // surfaceDestroyed or the error callback are harmless.
    public void stopCamera() {
        Log.i("CamSurfaceView", "onStopCamera");
        if (streamSender != null) {
            streamSender.stop();
            streamSender = null;
        }

        // Failures while stopping or releasing the encoder are ignored so that the camera below is
        // still released.
        try {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
        } catch (Exception e) {
        }
        if (camera != null) {
            // Detaching the preview callback stops further frames from reaching
            // PreviewFrameFeeder.
            camera.setPreviewCallback(null);
            camera.stopPreview();

            HDPCameraService.activeCameraIndex = -1;
            try {
                camera.release();
            } catch (Exception e) {
                Log.e("CamSurfaceView", e.getMessage() != null ? e.getMessage() : "unknown error");
            }
            camera = null;
        }
        previewing = false;
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("CamSurfaceView",
                new StringBuilder().append("surfaceChanged begin.").append(" width=").append(width)
                        .append(", height=").append(height).toString());
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("CamSurfaceView", "surfaceCreated begin.");
        Log.i("CamSurfaceView", "on startCamera");
        ByteBuffer[] inputBuffers;
        // A new surface while a session is running restarts everything from scratch.
        if (previewing && camera != null) {
            stopCamera();
        }
        boolean cameraReady = (camera != null);
        if (!cameraReady) {
            try {
                Log.i("CamSurfaceView", new StringBuilder().append("Open camera ").append(cameraId).toString());
                camera = Camera.open(cameraId);
                camera.setErrorCallback(new ReleaseOnServerDeath(this));
                Camera.Parameters parameters = camera.getParameters();
                // The frame rate is settled before the parameters are applied, because the same
                // frameRate also goes into the encoder format and the feeder's timeout.
                selectSupportedFrameRate(parameters);
                parameters.setPreviewSize(width, height);
                parameters.setPreviewFormat(17);
                parameters.setPreviewFrameRate(frameRate);
                camera.setParameters(parameters);
                camera.setPreviewDisplay(getHolder());
                cameraReady = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("CamSurfaceView", "Can not open camera");
                cameraReady = false;
            }
        }
        // A camera that could not be opened or configured ends startup here, before any encoder is
        // created.
        if (!cameraReady) {
            return;
        }

        // From here on, any encoder failure ends in stopCamera, which also releases the camera
        // opened above.
        boolean encoderReady = true;
        try {
            encoder = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException e2) {
            StringLogUtils.logIoErrorToBuilder(e2,
                    new StringBuilder().append("Create encoder type: video/avc exception: "),
                    "CamSurfaceView");
            encoderReady = false;
        }
        if (encoderReady) {
            try {
                MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
                mediaFormat.setInteger("bitrate", bitrate);
                mediaFormat.setInteger("frame-rate", frameRate);
                mediaFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                // The key frame interval is given in seconds, so with 100 key frames are rare.
                mediaFormat.setInteger("i-frame-interval", 100);
                encoder.configure(mediaFormat, (Surface) null, (MediaCrypto) null, 1);
                encoder.start();
            } catch (Exception e3) {
                Log.i("CamSurfaceView",
                        new StringBuilder().append("MediaCodec start exception: ").append(e3.getMessage()).toString());
                encoderReady = false;
            }
            if (encoderReady) {
                // The feeder keeps this input buffer array and indexes it with the indices
                // dequeueInputBuffer returns.
                inputBuffers = encoder.getInputBuffers();
                camera.setPreviewCallback(new PreviewFrameFeeder(this, inputBuffers));
            }
        }
        if (!encoderReady) {
            stopCamera();
            return;
        }

        // The sender thread starts before the preview so encoder output is already being drained
        // when the first frames are queued.
        streamSender = new H264StreamSender(encoder, cameraId, width, height);
        streamSender.start();
        camera.startPreview();
        previewing = true;
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("CamSurfaceView", "surfaceDestroyed begin. ");
        stopCamera();
        HDPCameraService.activeCameraIndex = -1;
    }

    // Set as the camera's error callback: a media server death triggers a full stopCamera, while
    // any other error is only logged.
    private class ReleaseOnServerDeath implements Camera.ErrorCallback {
        final CamSurfaceView surfaceView;

        ReleaseOnServerDeath(CamSurfaceView view) {
            this.surfaceView = view;
        }


        @Override
        public void onError(int error, Camera camera) {
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                Log.e("CamSurfaceView",
                        new StringBuilder().append("Camera Media server died! cameraIndex=")
                                .append(this.surfaceView.cameraId).toString());
                this.surfaceView.stopCamera();
            } else {
                Log.e("CamSurfaceView", "Error unknown with the camera: " + error);
            }
        }
    }

    // Called for each preview frame; converts the frame in place and queues it to the encoder,
    // dropping it if no input buffer becomes free in time.
    private class PreviewFrameFeeder implements Camera.PreviewCallback {
        final CamSurfaceView surfaceView;

        final ByteBuffer[] inputBuffers;

        PreviewFrameFeeder(CamSurfaceView view, ByteBuffer[] buffers) {
            this.surfaceView = view;
            this.inputBuffers = buffers;
        }


        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The wait is a quarter of one frame period in microseconds: at 10 fps, 1000000 / 10 =
            // 100000, so dequeueInputBuffer waits at most 25000 microseconds.
            int timeout = (1000 * 1000) / this.surfaceView.frameRate;
            int quarterTimeout = timeout / 4;
            int bufferIndex = this.surfaceView.encoder.dequeueInputBuffer(quarterTimeout);
            if (bufferIndex >= 0) {
                // A 640x480 frame must be exactly 640*480*3/2 = 460800 bytes: 307200 luma bytes
                // followed by 153600 interleaved chroma bytes.
                if (data.length != this.surfaceView.width * this.surfaceView.height * 3 / 2) {
                    Log.e("CamSurfaceView", "Data length != width*height*1.5, maybe not NV21 format.");
                    return;
                }
                // Swap the interleaved chroma bytes (NV21 -> NV12) for the encoder
                int dataSize = this.surfaceView.width * this.surfaceView.height;
                int uvSize = dataSize / 2;
                // For 640x480, dataSize is 307200 and uvSize is 153600, so the loop swaps 76800
                // byte pairs starting right after the luma plane.
                for (int i = 0; i < uvSize; i += 2) {
                    byte temp = data[dataSize + i];
                    data[dataSize + i] = data[dataSize + i + 1];
                    data[dataSize + i + 1] = temp;
                }
                this.inputBuffers[bufferIndex].clear();
                this.inputBuffers[bufferIndex].put(data, 0, data.length);
                // The presentation time is the monotonic clock converted from nanoseconds to
                // microseconds, the unit MediaCodec expects.
                this.surfaceView.encoder.queueInputBuffer(bufferIndex, 0, data.length, System.nanoTime() / 1000L, 0);
            } else {
                Log.e("CamSurfaceView",
                        new StringBuilder().append("No buffer available! bufferIndex=").append(bufferIndex).toString());
            }
        }
    }
}
