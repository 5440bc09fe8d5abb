package com.huawei.ahdp.cam;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.session.SessionActivity;
import com.huawei.ahdp.impl.wi.cs.Sessions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.Collections;

import stubs.camera.EncoderStandIn;
import stubs.engine.EngineSession;
import stubs.engine.ShadowLibHDP;
import stubs.wi.WiStandIn;

import static com.huawei.ahdp.impl.wi.cs.Sessions.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: camera redirection. In a session opened from the start, the desktop asks for the cameras and
 * for one at a size: it is captured, encoded and sent to the desktop until the desktop stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRedirectionTest {
    /**
     * Set only by frameSizing; startCamera adds its views to this activity.
     */
    private Activity host;
    private WiStandIn wi;

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // With indexes 0 and 1 registered this way, the camera list the engine receives reads
        // "0:back;1:front;".
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        EncoderStandIn.install();
        wi = new WiStandIn().start();
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
        wi.stop();
    }

    @Test
    public void desktopCameraGetsEncodedFramesUntilStopped() throws Exception {
        SessionActivity screen = Sessions.desktopFromStart(wi);
        EngineSession engine = ShadowLibHDP.last();
        // Index 1 is the front camera registered in setUp.
        ShadowLibHDP.requestCamera(1, 320, 240);
        // The camera view is added asynchronously after the request, so the test polls for it.
        waitFor(() -> find(screen.getWindow().getDecorView()) != null);
        assertEquals(Collections.singletonList("0:back;1:front;"), engine.cameras);

        CamSurfaceView view = find(screen.getWindow().getDecorView());
        // Robolectric never creates the surface by itself; created fires the holder callbacks so
        // the preview can start.
        created(view);
        assertTrue(view.previewing);
        assertEquals(1, HDPCameraService.activeCameraIndex);
        byte[] frame = nv21(320, 240);
        // Passes a copy so that frame keeps its original bytes for the chroma comparisons below.
        shadowOf(view.camera).invokePreviewCallback(frame.clone());
        waitFor(() -> !engine.cameraData.isEmpty());

        // Each cameraFrames entry holds the camera index at position 0 and the unit's byte length
        // at position 1.
        assertEquals(1, engine.cameraFrames.get(0)[0]);
        byte[] unit = engine.cameraData.get(0);
        assertEquals(unit.length, engine.cameraFrames.get(0)[1]);
        assertArrayEquals(new int[]{320, 240}, EncoderStandIn.size(unit));
        // the camera's NV21 chroma reaches the encoder as NV12
        byte[] sent = EncoderStandIn.frame(unit);
        // 320 x 240 x 3 / 2 = 115200 bytes: 76800 luma bytes followed by 38400 interleaved chroma
        // bytes.
        assertEquals(320 * 240 * 3 / 2, sent.length);
        // NV21 stores each chroma pair as V then U and NV12 as U then V, so the pair swaps. Here
        // sent[76800] equals frame[76801], which is 0x20, and sent[76801] equals frame[76800],
        // which is 0x10.
        assertEquals(frame[320 * 240 + 1], sent[320 * 240]);
        assertEquals(frame[320 * 240], sent[320 * 240 + 1]);

        // The camera is held here so its release can be checked after the view has left the tree.
        Camera camera = view.camera;
        ShadowLibHDP.stopCamera(1);
        waitFor(() -> find(screen.getWindow().getDecorView()) == null);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(view.previewing);
        // After the stop, -1 marks that no camera is active.
        assertEquals(-1, HDPCameraService.activeCameraIndex);
    }

    /** Bit rate is two bits a pixel up to 1 Mbit/s; the preview runs at the size asked and 10 frames a second. */
    @Test
    public void frameSizing() {
        // A bare activity with no session, so only the view and the encoder setup are exercised.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        CamSurfaceView view = startCamera(1, 640, 480);
        MediaFormat format = EncoderStandIn.configured();
        // 640 x 480 x 2 = 614400 bits a second, below the 1000000 cap, so the full two bits a
        // pixel apply.
        assertEquals(640 * 480 * 2, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(10, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(640, view.camera.getParameters().getPreviewSize().width);
        // The first view is stopped before a second view opens the same camera index.
        view.stopCamera();

        view = startCamera(1, 1280, 720);
        // 1280 x 720 x 2 = 1843200 would exceed the cap, so the bit rate is held at 1000000.
        assertEquals(1000 * 1000, EncoderStandIn.configured().getInteger(MediaFormat.KEY_BIT_RATE));
        view.stopCamera();
    }

    private CamSurfaceView startCamera(int index, int width, int height) {
        CamSurfaceView view = new CamSurfaceView(host, index, width, height);
        // A 1 x 1 size is enough; the view only has to be attached for its surface callbacks to
        // matter.
        host.addContentView(view, new ViewGroup.LayoutParams(1, 1));
        created(view);
        return view;
    }

    /** The platform creates the view's surface. */
    private static void created(CamSurfaceView view) {
        // Each registered callback is called with the view's own holder, as the platform would
        // when the surface appears.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** The camera view in the tree, or null. */
    private static CamSurfaceView find(View view) {
        // Depth-first search that returns the first CamSurfaceView found, or null once every
        // branch has been searched.
        if (view instanceof CamSurfaceView) {
            return (CamSurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CamSurfaceView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A frame whose V and U bytes differ. */
    private static byte[] nv21(int width, int height) {
        // Allocates width x height luma bytes plus half as many chroma bytes, for example 115200
        // bytes at 320 x 240.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 0x80);
        // Chroma pairs alternate 0x10 in V and 0x20 in U, so a swap of the two planes is visible
        // in the output. The loop writes i + 1, so the chroma length (width x height / 2) must be
        // even.
        for (int i = width * height; i < frame.length; i += 2) {
            frame[i] = 0x10;
            frame[i + 1] = 0x20;
        }
        return frame;
    }
}
