package io.flutter.embedding.engine.plugins.activity;

import androidx.annotation.NonNull;

/**
 * Stand-in for the Flutter engine's ActivityAware (the Flutter engine is the host program, not
 * served): a plugin told when the engine is attached to an activity and detached from it.
 */
public interface ActivityAware {
    void onAttachedToActivity(@NonNull ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
