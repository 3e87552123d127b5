package io.flutter.plugin.platform;

import androidx.annotation.NonNull;

/**
 * Stand-in for the Flutter engine's PlatformViewRegistry (the Flutter engine is the host program,
 * not served).
 */
public interface PlatformViewRegistry {
    /** False when a factory is already registered for viewTypeId. */
    boolean registerViewFactory(@NonNull String viewTypeId, @NonNull PlatformViewFactory factory);
}
