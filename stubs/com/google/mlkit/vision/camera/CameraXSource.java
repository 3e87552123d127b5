package com.google.mlkit.vision.camera;

import android.util.Size;

import androidx.camera.view.PreviewView;

import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for ML Kit's CameraXSource (the camera is a device, not served). It shows nothing;
 * while started it is the camera's current source, and whoever plays the camera (a test, or the
 * start) hands it what a frame shows with {@link #showFrame}, which reaches the detector callback
 * as a completed play-services Task. Frames are 1280x720.
 */
public class CameraXSource {

    private static final Size PREVIEW_SIZE = new Size(1280, 720);
    private static CameraXSource current;

    private final CameraSourceConfig config;
    private final PreviewView previewView;

    public CameraXSource(CameraSourceConfig config, PreviewView previewView) {
        this.config = config;
        this.previewView = previewView;
    }

    /** The started source, or null when no screen has the camera. */
    public static CameraXSource getCurrent() {
        return current;
    }

    public void start() {
        // Unlike ML Kit, this opens no camera. A later start by another source makes that source
        // current, and this one's frames are then ignored.
        current = this;
    }

    public void stop() {
        if (current == this) {
            current = null;
        }
    }

    public void close() {
        stop();
    }

    public Size getPreviewSize() {
        return PREVIEW_SIZE;
    }

    public PreviewView getPreviewView() {
        return previewView;
    }

    /** A frame in which the detector found {@code result}; ignored while the source is stopped. */
    @SuppressWarnings("unchecked")
    public <ResultT> void showFrame(ResultT result) {
        if (current == this) {
            ((CameraSourceConfig.DetectionTaskCallback<ResultT>) config.getCallback()).onDetectionTaskReceived(Tasks.forResult(result));
        }
    }
}
