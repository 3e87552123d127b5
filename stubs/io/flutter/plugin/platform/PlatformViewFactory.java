package io.flutter.plugin.platform;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.MessageCodec;

/**
 * Stand-in for the Flutter engine's PlatformViewFactory (the Flutter engine is the host program,
 * not served): makes the platform views of one type from their creation arguments.
 */
public abstract class PlatformViewFactory {
    private final MessageCodec<Object> createArgsCodec;

    public PlatformViewFactory(@Nullable MessageCodec<Object> createArgsCodec) {
        this.createArgsCodec = createArgsCodec;
    }

    @NonNull
    public abstract PlatformView create(@NonNull Context context, int viewId, @Nullable Object args);

    @Nullable
    public final MessageCodec<Object> getCreateArgsCodec() {
        return createArgsCodec;
    }
}
