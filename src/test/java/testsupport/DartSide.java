/*
 * Drives a Flutter engine's channels from the Dart end, for tests. It takes the engine's Dart-end
 * messenger, from an activity or an engine, and on it invokes methods and listens to event
 * channels. call turns the one reply into a single value that a test can compare with an expected
 * object or string. listen returns a list that keeps growing as the platform end sends events.
 * Both see only what arrives through the messenger, and call sees only a reply given before
 * invokeMethod returns.
 */
package testsupport;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side of a Flutter screen: calls methods and listens to event channels. */
public final class DartSide {

    private final BinaryMessenger dart;

    public DartSide(FlutterActivity activity) {
        // The activity must already be created, since its engine is null before onCreate.
        this(activity.getFlutterEngine());
    }

    public DartSide(FlutterEngine engine) {
        // Keeps the Dart end of the engine's messenger, so channels built on it act as Dart would:
        // what they send reaches the handlers the app registers on the platform end.
        dart = engine.getDartExecutor().getDartMessenger();
    }

    /** invokeMethod: the reply's value, "error <code>: <message>" or "notImplemented". */
    public Object call(String channel, String method, Object arguments) {
        // Collects whichever of the three callbacks fires. It is a list because the anonymous
        // class can't assign a local variable.
        List<Object> reply = new ArrayList<>();
        new MethodChannel(dart, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.add("error " + code + ": " + message);
            }

            @Override
            public void notImplemented() {
                reply.add("notImplemented");
            }
        });
        // If no callback ran before invokeMethod returned, the result is "no reply". A reply that
        // comes later goes into a list that nothing reads any more.
        return reply.isEmpty() ? "no reply" : reply.get(0);
    }

    /** receiveBroadcastStream().listen(): the events that arrive, as they arrive. */
    public List<Object> listen(String channel) {
        // Returned to the caller at once and filled by the sink afterwards, so a test can read
        // events that arrive after listen returns.
        List<Object> events = new ArrayList<>();
        new EventChannel(dart, channel).receiveBroadcastStream(null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String code, String message, Object details) {
                // Errors use the same "error <code>: <message>" text as call, and the details are
                // dropped.
                events.add("error " + code + ": " + message);
            }

            @Override
            public void endOfStream() {
                // "end" marks endOfStream in the list.
                events.add("end");
            }
        });
        return events;
    }
}
