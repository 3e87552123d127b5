package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's MethodCall (the Flutter engine is the host program, not
 * served): a method name and its arguments.
 */
public final class MethodCall {
    @NonNull public final String method;
    @Nullable public final Object arguments;

    public MethodCall(@NonNull String method, @Nullable Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The value under key when the arguments are a map; null when there are no arguments. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T argument(@NonNull String key) {
        // A JSONObject argument throws ClassCastException here, unlike Flutter, which reads it
        // with opt(key).
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
