package io.flutter.plugin.platform;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * Stand-in for the Flutter engine's PlatformView (the Flutter engine is the host program, not
 * served): an Android view shown inside the Flutter screen.
 */
public interface PlatformView {
    @Nullable
    View getView();

    void dispose();
}
