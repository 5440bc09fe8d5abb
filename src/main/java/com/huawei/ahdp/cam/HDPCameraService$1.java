package com.huawei.ahdp.cam;

import android.hardware.Camera;

import com.huawei.ahdp.utils.Log;

/**
 * Only logs camera errors; unlike CamSurfaceView.ReleaseOnServerDeath, it releases nothing.
 */
class HDPCameraService$1 implements Camera.ErrorCallback {
    /**
     * Used only in the log message.
     */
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
