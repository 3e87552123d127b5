package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Stand-in for CameraX's ProcessCameraProvider (the camera is a device, not served): the device
 * here has one camera, on its back.
 */
public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {
    }

    public static Future<ProcessCameraProvider> getInstance(Context context) {
        return CompletableFuture.completedFuture(INSTANCE);
    }

    public boolean hasCamera(CameraSelector cameraSelector) throws CameraInfoUnavailableException {
        // Unlike CameraX, which asks the device, this is true only for the DEFAULT_BACK_CAMERA
        // object itself, and it never throws.
        return cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA;
    }
}
