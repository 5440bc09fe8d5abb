/*
 * Drains H.264 output from a MediaCodec encoder on its own worker thread and forwards each chunk
 * through SessionState.sendCameraBuffer2Server, tagged with the camera index. start launches the
 * thread once, and stop interrupts it and waits up to one second. run also holds a second path,
 * taken only when inputStream is non-null: it skips to the mdat box, sends stored SPS and PPS, and
 * then sends each length-prefixed NAL unit behind a four-byte start code. Both paths copy into the
 * shared frameBuffer before sending.
 */
package com.huawei.ahdp.cam;

import android.media.MediaCodec;

import app.util.text.StringLogUtils;

import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class H264StreamSender implements Runnable {
    private int cameraId = -1;

    private Thread worker = null;

    /**
     * Capacity of frameBuffer at three bytes per pixel; encoder chunks or NAL units larger than
     * this are not sent.
     */
    private int bufferSize = 0;

    /**
     * Reused for every send; the length passed with it says how many leading bytes are valid, and
     * the next chunk overwrites it.
     */
    protected byte[] frameBuffer = null;


    private byte[] sps = null;


    private byte[] pps = null;

    private InputStream inputStream = null;

    private MediaCodec encoder = null;

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private ByteBuffer[] outputBuffers = null;

    private ByteBuffer outputBuffer = null;

    /**
     * Loops because InputStream.read may return fewer bytes than requested; returns length on
     * success and throws if the stream ends early.
     */
    private int readFully(byte[] buffer, int offset, int length) throws IOException {
        int bytesRead = 0;
        while (bytesRead < length) {
            int count = inputStream.read(buffer, offset + bytesRead, length - bytesRead);
            if (count < 0) {
                throw new IOException("End of stream");
            }
            bytesRead += count;
        }
        return bytesRead;
    }

    private void readAndSendNalUnit() throws IOException {
        byte[] nalHeader = new byte[5];
        readFully(nalHeader, 0, 4);
        // The four bytes are a big-endian length: 00 00 01 2C gives 300.
        int nalUnitSize = (nalHeader[3] & 0xFF) | ((nalHeader[2] & 0xFF) << 8) | ((nalHeader[1] & 0xFF) << 16) | ((nalHeader[0] & 0xFF) << 24);
        if (nalUnitSize > 100000 || nalUnitSize < 0) {
            // Scan forward until a plausible length prefix followed by a slice NAL unit appears
            while (true) {
                nalHeader[0] = nalHeader[1];
                nalHeader[1] = nalHeader[2];
                nalHeader[2] = nalHeader[3];
                nalHeader[3] = nalHeader[4];
                nalHeader[4] = (byte) inputStream.read();
                // The low five bits of the byte after a candidate length give the NAL unit type;
                // only types 5 and 1 can end the scan.
                int nalType = nalHeader[4] & 0x1F;
                if (nalType != 5 && nalType != 1) {
                    continue;
                }
                int candidateSize = (nalHeader[3] & 0xFF) | ((nalHeader[2] & 0xFF) << 8) | ((nalHeader[1] & 0xFF) << 16) | ((nalHeader[0] & 0xFF) << 24);
                if (candidateSize > 0 && candidateSize < 100000) {
                    Log.e("H264StreamSender", "A NAL unit may have been found in the bit stream !");
                    break;
                }
            }
        }

        // The unit is written behind an Annex B start code, so the sent length is nalUnitSize plus
        // 4; a unit larger than bufferSize is neither read nor sent.
        if (nalUnitSize <= bufferSize) {
            frameBuffer[0] = 0;
            frameBuffer[1] = 0;
            frameBuffer[2] = 0;
            frameBuffer[3] = 1;
            int length = readFully(frameBuffer, 4, nalUnitSize) + 4;
            SessionState.getInstance().sendCameraBuffer2Server(cameraId, length, frameBuffer);
        }
    }

    public H264StreamSender(MediaCodec encoder, int cameraIndex, int width, int height) {
        this.encoder = encoder;
        cameraId = cameraIndex;
        // For 640x480 this is 921600 bytes.
        bufferSize = width * height * 3;
        frameBuffer = new byte[bufferSize];
    }

    public void start() {
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Relies on both run loops checking Thread.interrupted on each pass; the encoder loop waits at
     * most 100 ms per dequeue, so it reaches that check again soon after the interrupt.
     */
    public void stop() {
        if (worker != null) {
            worker.interrupt();
            try {
                worker.join(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            worker = null;
        }
    }


    @Override
    public void run() {
        int count;
        if (inputStream != null) {
            Log.d("H264StreamSender", "H264 packetizer started !");
            System.nanoTime();
            try {
                byte[] header = new byte[4];
                // Skip ahead to the "mdat" box
                while (!Thread.interrupted()) {
                    while (header[0] != 109) {
                        header[0] = (byte) inputStream.read();
                    }
                    int offset = 0;
                    while (offset < 3) {
                        offset += inputStream.read(header, offset, 3 - offset);
                    }
                    if (header[0] == 100 && header[1] == 97 && header[2] == 116) {
                        break;
                    }
                }
            } catch (IOException e) {
                StringLogUtils.logIoErrorToBuilder(e, new StringBuilder().append("Couldn't skip mp4 header(io): "), "H264StreamSender");
                return;
            }
            // The parameter sets go out first, each behind the same four-byte start code, ahead of
            // the NAL units that depend on them.
            if (sps != null && pps != null) {
                byte[] newSPS = new byte[sps.length + 4];
                byte[] newPPS = new byte[pps.length + 4];
                newPPS[0] = 0;
                newSPS[0] = 0;
                newPPS[1] = 0;
                newSPS[1] = 0;
                newPPS[2] = 0;
                newSPS[2] = 0;
                newPPS[3] = 1;
                newSPS[3] = 1;
                System.arraycopy(sps, 0, newSPS, 4, sps.length);
                System.arraycopy(pps, 0, newPPS, 4, pps.length);
                SessionState.getInstance().sendCameraBuffer2Server(cameraId, newSPS.length, newSPS);
                SessionState.getInstance().sendCameraBuffer2Server(cameraId, newPPS.length, newPPS);
            }

            while (!Thread.interrupted()) {
                long now = System.nanoTime();
                try {
                    readAndSendNalUnit();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                long newavg = (System.nanoTime() - now) / 1000000;
            }
            Log.d("H264StreamSender", "H264 packetizer stopped !");
        } else if (encoder != null) {
            Log.d("H264StreamSender", "H264 packetizer started !");
            outputBuffers = encoder.getOutputBuffers();
            while (!Thread.interrupted()) {
                count = 0;
                // Waits up to 100000 microseconds, that is 100 ms, for encoded output.
                int bufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 100000L);
                if (bufferIndex >= 0) {
                    outputBuffer = outputBuffers[bufferIndex];
                    outputBuffer.position(0);
                    if (bufferInfo.size <= bufferSize) {
                        outputBuffer.get(frameBuffer, 0, bufferInfo.size);
                        encoder.releaseOutputBuffer(bufferIndex, false);
                        count = bufferInfo.size;
                    }
                } else if (bufferIndex == -3) {
                    outputBuffers = encoder.getOutputBuffers();
                } else if (bufferIndex != -1) {
                    Log.e("H264StreamSender",
                            new StringBuilder().append("sendCodec failed! bufferIndex=")
                                    .append(bufferIndex).toString());
                }
                // count stays 0 unless a buffer was copied, so nothing is sent after an empty
                // wait, a buffer change or an oversized chunk.
                if (count > 0) {
                    SessionState.getInstance().sendCameraBuffer2Server(cameraId, count, frameBuffer);
                }
            }
            Log.d("H264StreamSender", "H264 packetizer stopped !");
        }
    }
}
