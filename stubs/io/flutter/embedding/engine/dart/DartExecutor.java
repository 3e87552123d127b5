package io.flutter.embedding.engine.dart;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for the Flutter engine's DartExecutor (the Flutter engine is the host program, not
 * served): the platform side's messenger. Its peer, {@link #getDartMessenger}, is the Dart side's
 * end; what one end sends reaches the handlers registered on the other, on the calling thread.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final DartExecutor peer;

    public DartExecutor() {
        peer = new DartExecutor(this);
    }

    private DartExecutor(DartExecutor peer) {
        this.peer = peer;
    }

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The messenger the Dart side (a test, or the start) uses with the channel classes. */
    @NonNull
    public BinaryMessenger getDartMessenger() {
        return peer;
    }

    @Override
    public void send(@NonNull String channel, @Nullable Object message, @Nullable BinaryReply callback) {
        // Unlike the engine, the handler is looked up on the peer and runs on the same thread
        // before send returns, with the message object itself instead of a ByteBuffer.
        BinaryMessageHandler handler = peer.handlers.get(channel);
        BinaryReply reply = callback != null ? callback : r -> { };
        if (handler != null) {
            try {
                handler.onMessage(message, reply);
            } catch (Exception e) {
                // As the engine does with an exception its handler lets out: logged, empty reply.
                Log.e("DartExecutor", "Uncaught exception in binary message listener", e);
                reply.reply(null);
            }
        } else {
            reply.reply(null);
        }
    }

    @Override
    public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
