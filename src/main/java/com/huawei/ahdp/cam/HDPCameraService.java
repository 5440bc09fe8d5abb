package com.huawei.ahdp.cam;

public class HDPCameraService {
    /**
     * Index of the camera in use, shared by all instances; -1 means none.
     */
    public static int activeCameraIndex = -1;

    public int cameraState = 0;

    public int frontCameraIndex = 1;

    public String cameraName = "";

    public String cameraDescription = "";
}
