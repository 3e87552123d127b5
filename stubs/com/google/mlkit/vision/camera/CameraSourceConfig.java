package com.google.mlkit.vision.camera;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.interfaces.Detector;

/**
 * Stand-in for ML Kit's CameraSourceConfig (the camera is a device, not served): the detector a
 * camera source feeds, the callback that gets each frame's detection task, and the lens facing.
 */
public class CameraSourceConfig {

    /** Gets the detection task of each frame. */
    public interface DetectionTaskCallback<ResultT> {
        void onDetectionTaskReceived(Task<ResultT> task);
    }

    private final Detector<?> detector;
    private final DetectionTaskCallback<?> callback;
    private final int facing;

    private CameraSourceConfig(Builder builder) {
        this.detector = builder.detector;
        this.callback = builder.callback;
        this.facing = builder.facing;
    }

    DetectionTaskCallback<?> getCallback() {
        return callback;
    }

    public static class Builder {
        private final Detector<?> detector;
        private final DetectionTaskCallback<?> callback;
        private int facing;

        /**
         * Unlike ML Kit, the context is dropped and nothing is checked. Of the stored values, only
         * the callback is ever read back, by CameraXSource.
         */
        public <ResultT> Builder(Context context, Detector<ResultT> detector, DetectionTaskCallback<ResultT> callback) {
            this.detector = detector;
            this.callback = callback;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public CameraSourceConfig build() {
            return new CameraSourceConfig(this);
        }
    }
}
