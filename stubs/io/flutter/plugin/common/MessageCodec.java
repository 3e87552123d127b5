package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's MessageCodec (the Flutter engine is the host program, not
 * served). Values pass between the sides as they are, so a codec only names the type of a
 * channel's messages.
 */
public interface MessageCodec<T> {
}
