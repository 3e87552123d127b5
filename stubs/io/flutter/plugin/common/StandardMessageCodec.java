package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's StandardMessageCodec (the Flutter engine is the host program,
 * not served): messages are null, booleans, numbers, strings, lists and maps.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
