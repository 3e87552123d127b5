package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the Flutter engine's BasicMessageChannel (the Flutter engine is the host program,
 * not served): messages of the codec's type pass to the other side's handler as they are.
 */
public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(@NonNull BinaryMessenger messenger, @NonNull String name, @NonNull MessageCodec<T> codec) {
        // The codec is ignored and messages pass unencoded, unlike the engine, which encodes them
        // with it.
        this.messenger = messenger;
        this.name = name;
    }

    public void send(@Nullable T message) {
        messenger.send(name, message, null);
    }

    @SuppressWarnings("unchecked")
    public void setMessageHandler(@Nullable MessageHandler<T> handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : (message, reply) -> handler.onMessage((T) message, reply::reply));
    }

    public interface MessageHandler<T> {
        void onMessage(@Nullable T message, @NonNull Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(@Nullable T reply);
    }
}
