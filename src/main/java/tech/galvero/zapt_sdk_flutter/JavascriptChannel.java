/*
 * Bridges a web page's JavaScript to Dart. An instance is exposed to a WebView under a channel
 * name, and each string the page passes to postMessage goes to Dart as a string message on a
 * Flutter channel of that same name.
 */
package tech.galvero.zapt_sdk_flutter;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StringCodec;

public class JavascriptChannel {

    private final String channelName;
    private final Handler platformThreadHandler;
    private final BinaryMessenger binaryMessenger;

    public JavascriptChannel(String channelName,  BinaryMessenger binaryMessenger, Handler platformThreadHandler) {
        this.platformThreadHandler = platformThreadHandler;
        this.binaryMessenger = binaryMessenger;
        this.channelName = channelName;
    }

    @JavascriptInterface
    public void postMessage(String msg) {
        Runnable postMessageRunnable = () -> {
            BasicMessageChannel<String> messageChannel = new BasicMessageChannel<>(binaryMessenger, channelName, StringCodec.INSTANCE);
            messageChannel.send(msg);
        };
        // The WebView calls JavaScript interface methods on its own background thread, while
        // Flutter channel messages must be sent on the platform thread. Calls made off that thread
        // are therefore posted to its handler.
        if (platformThreadHandler.getLooper() == Looper.myLooper()) {
            postMessageRunnable.run();
        } else {
            platformThreadHandler.post(postMessageRunnable);
        }
    }

}
