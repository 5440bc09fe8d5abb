/*
 * Holds camera state for the session; the static activeCameraIndex is shared with CamSurfaceView,
 * which sets it to its camera index on construction and resets it to -1 when the camera stops or
 * the surface is destroyed.
 */
package com.huawei.ahdp.cam;

import android.hardware.Camera;

import com.huawei.ahdp.utils.Log;

public class HDPCameraService {
    public static int activeCameraIndex = -1;

    public int cameraState = 0;

    public int frontCameraIndex = 1;

    public String cameraName = "";

    public String cameraDescription = "";

    /**
     * Only logs camera errors; unlike CamSurfaceView.ReleaseOnServerDeath, it releases nothing.
     */
    private static class LogOnlyErrorCallback implements Camera.ErrorCallback {
        int cameraIndex;

        @Override
        public void onError(int error, Camera camera) {
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                Log.e("HDPCameraService",
                        new StringBuilder().append("Camera Media server died! cameraIndex=").append(cameraIndex).toString());
            } else {
                Log.e("HDPCameraService", "Error unknown with the camera: " + error);
            }
        }
    }
}
