/*
 * Probes the camera by opening it and letting finally release it, which runs after the return
 * value is computed.
 */
package com.galdedex.splant.SystemDefinedLevel.Permission;

import android.hardware.Camera;

/**
 * Permission checks.
 */
public class PermissionUtils {

    /**
     * @return true if the camera can be opened (permission granted and camera free).
     */
    @SuppressWarnings("deprecation")
    public static boolean cameraIsCanUse() {
        Camera camera = null;
        try {
            // Camera.open() gives null when there is no back-facing camera and throws when the
            // camera is busy or access is denied.
            camera = Camera.open();
            return camera != null;
        } catch (Exception e) {
            return false;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }
}
