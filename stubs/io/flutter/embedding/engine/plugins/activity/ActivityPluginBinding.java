package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Stand-in for the Flutter engine's ActivityPluginBinding (the Flutter engine is the host
 * program, not served): the activity the engine is attached to.
 */
public interface ActivityPluginBinding {
    /**
     * Unlike the engine's binding, this has only getActivity, with no result, permission or
     * lifecycle listeners.
     */
    @NonNull
    Activity getActivity();
}
