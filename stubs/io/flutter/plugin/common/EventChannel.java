package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the Flutter engine's EventChannel (the Flutter engine is the host program, not
 * served). The Dart side listens with {@link #receiveBroadcastStream}; the stream handler's sink
 * then sends each event to it in the envelopes of {@link MethodChannel}, null ending the stream.
 * What a sink sends once its stream is cancelled or listened to again is dropped.
 */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(@Nullable StreamHandler handler) {
        AtomicReference<EventSink> activeSink = new AtomicReference<>();
        new MethodChannel(messenger, name).setMethodCallHandler(handler == null ? null : (call, result) -> {
            if (call.method.equals("listen")) {
                EventSink sink = new EventSink() {
                    @Override
                    public void success(Object event) {
                        send(Collections.singletonList(event));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        send(Arrays.asList(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void endOfStream() {
                        send(null);
                    }

                    private void send(List<?> envelope) {
                        if (activeSink.get() == this) {
                            messenger.send(name, envelope, null);
                        }
                    }
                };
                // A second listen replaces the earlier sink without calling onCancel, unlike the
                // engine, which cancels the earlier stream first.
                activeSink.set(sink);
                handler.onListen(call.arguments, sink);
            } else {
                // Any method other than listen counts as a cancel, and the cancel succeeds even
                // with no stream active, where the engine replies with an error.
                activeSink.set(null);
                handler.onCancel(call.arguments);
            }
            // A sink here keeps sending after endOfStream, unlike the engine's sink, which drops
            // events after the end.
            result.success(null);
        });
    }

    /**
     * The Dart side's receiveBroadcastStream(arguments).listen(...): called on the Dart side's
     * messenger, it starts the stream and hands each event to events.
     */
    public void receiveBroadcastStream(@Nullable Object arguments, @NonNull EventSink events) {
        messenger.setMessageHandler(name, (message, reply) -> {
            List<?> envelope = (List<?>) message;
            if (envelope == null) {
                events.endOfStream();
            } else if (envelope.size() == 1) {
                events.success(envelope.get(0));
            } else {
                events.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
            }
        });
        new MethodChannel(messenger, name).invokeMethod("listen", arguments, null);
    }

    public interface StreamHandler {
        void onListen(@Nullable Object arguments, @Nullable EventSink events);

        void onCancel(@Nullable Object arguments);
    }

    public interface EventSink {
        void success(@Nullable Object event);

        void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

        void endOfStream();
    }
}
