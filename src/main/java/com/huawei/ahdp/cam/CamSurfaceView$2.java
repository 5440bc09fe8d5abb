package com.huawei.ahdp.cam;

import android.hardware.Camera;

import com.huawei.ahdp.utils.Log;

import java.nio.ByteBuffer;

/**
 * Copies each preview frame into a free encoder input buffer. A frame is dropped when no buffer
 * frees up in time.
 */
class CamSurfaceView$2 implements Camera.PreviewCallback {
    final CamSurfaceView surfaceView;

    final ByteBuffer[] inputBuffers;

    CamSurfaceView$2(CamSurfaceView view, ByteBuffer[] buffers) {
        this.surfaceView = view;
        this.inputBuffers = buffers;
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Timeouts are in microseconds. At 10 fps one frame lasts 100000 us, so the wait is 25000
        // us.
        int timeout = (1000 * 1000) / this.surfaceView.frameRate;
        int quarterTimeout = timeout / 4;
        int bufferIndex = this.surfaceView.encoder.dequeueInputBuffer(quarterTimeout);
        if (bufferIndex >= 0) {
            // 4:2:0 frames are width*height*1.5 bytes; 640x480 gives 460800.
            if (data.length != this.surfaceView.width * this.surfaceView.height * 3 / 2) {
                Log.e("CamSurfaceView", "Data length != width*height*1.5, maybe not NV21 format.");
                return;
            }
            // Swap the interleaved chroma bytes (NV21 -> NV12) for the encoder
            int dataSize = this.surfaceView.width * this.surfaceView.height;
            int uvSize = dataSize / 2;
            for (int i = 0; i < uvSize; i += 2) {
                byte temp = data[dataSize + i];
                data[dataSize + i] = data[dataSize + i + 1];
                data[dataSize + i + 1] = temp;
            }
            this.inputBuffers[bufferIndex].clear();
            this.inputBuffers[bufferIndex].put(data, 0, data.length);
            // Presentation time in microseconds, taken from the monotonic clock.
            this.surfaceView.encoder.queueInputBuffer(bufferIndex, 0, data.length, System.nanoTime() / 1000L, 0);
        } else {
            Log.e("CamSurfaceView",
                    new StringBuilder().append("No buffer available! bufferIndex=").append(bufferIndex).toString());
        }
    }
}
