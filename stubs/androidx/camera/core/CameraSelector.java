package androidx.camera.core;

/**
 * Stand-in for CameraX's CameraSelector (the camera is a device, not served): names a camera by
 * the way its lens faces.
 */
public final class CameraSelector {

    /**
     * Unlike CameraX's selectors, these hold no lens filter, and they differ only by identity.
     */
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
