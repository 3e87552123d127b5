package androidx.camera.core;

/**
 * Stand-in for CameraX's CameraInfoUnavailableException (the camera is a device, not served).
 */
public class CameraInfoUnavailableException extends Exception {

    public CameraInfoUnavailableException(String message) {
        super(message);
    }
}
