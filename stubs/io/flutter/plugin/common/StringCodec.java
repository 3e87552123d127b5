package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's StringCodec (the Flutter engine is the host program, not
 * served): messages are strings.
 */
public final class StringCodec implements MessageCodec<String> {
    public static final StringCodec INSTANCE = new StringCodec();

    private StringCodec() {
    }
}
