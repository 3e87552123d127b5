package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the Flutter engine's BinaryMessenger (the Flutter engine is the host program, not
 * served). In-process: channels register handlers by name, and messages and replies are passed
 * as they are, not as bytes.
 */
public interface BinaryMessenger {

    /** Sends message to the other side's handler for channel; a channel with none replies null. */
    void send(@NonNull String channel, @Nullable Object message, @Nullable BinaryReply callback);

    /** Handles this side's messages on channel; null removes the handler. */
    void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(@Nullable Object message, @NonNull BinaryReply reply);
    }

    interface BinaryReply {
        void reply(@Nullable Object reply);
    }
}
