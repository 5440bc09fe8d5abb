package com.huawei.ahdp.cam;

import android.hardware.Camera;

import com.huawei.ahdp.utils.Log;

/**
 * On a media server death the whole session is released; other errors are only logged.
 */
class CamSurfaceView$1 implements Camera.ErrorCallback {
    final CamSurfaceView surfaceView;

    CamSurfaceView$1(CamSurfaceView view) {
        this.surfaceView = view;
    }


    @Override
    public void onError(int error, Camera camera) {
        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
            Log.e("CamSurfaceView",
                    new StringBuilder().append("Camera Media server died! cameraIndex=")
                            .append(this.surfaceView.cameraId).toString());
            // After this the camera stays closed until surfaceCreated opens it again.
            this.surfaceView.stopCamera();
        } else {
            Log.e("CamSurfaceView", "Error unknown with the camera: " + error);
        }
    }
}
