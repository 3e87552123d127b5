/*
 * Hosts a web view inside Flutter as a platform view, one instance per view id. Dart drives it
 * over a method channel named zapt_web_view_<id> (loadURL and runJavascript). The page replies
 * through JavaScript channels that forward postMessage strings, and every finished page load sends
 * its URL on on-page_finished_<id>. Creation params are applied once, in initWebView, and set the
 * injected script, the JavaScript channel names and the first URL.
 */
package tech.galvero.zapt_sdk_flutter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.Map;

import tech.galvero.sdk.webapp.ZaptWebView;

public class ZaptWebViewPlatFormView implements PlatformView, MethodChannel.MethodCallHandler {

    private ZaptWebView webView;
    protected static final String BLANK_URL = "about:blank";
    private BinaryMessenger messenger;
    private int instanceId;
    private Context context;

    ZaptWebViewPlatFormView(
            Context context,
            BinaryMessenger messenger,
            int id,
            Map<String, Object> params) {
        this.messenger = messenger;
        this.context = context;
        this.instanceId = id;
        // Putting the view id in the channel name lets several views coexist without their calls
        // crossing.
        new MethodChannel(messenger, "zapt_web_view_" + id).setMethodCallHandler(this);
        initWebView(context, params);
    }

    @Override
    public View getView() {
        return this.webView;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "loadURL":
                // Replies null as soon as the load starts, not when the page finishes; completion
                // is reported on the page-finished channel.
                webView.loadUrl((String) methodCall.arguments);
                result.success(null);
                break;
            case "runJavascript":
                // The reply waits until the script's value comes back through this callback.
                webView.evaluateJavaScriptWithFallback((String) methodCall.arguments, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        result.success(value);
                    }
                });
                break;
            default:
                result.notImplemented();
        }
    }

    @Override
    public void dispose() {
        // Creating a MethodChannel with the same name is enough to clear the handler, because
        // handlers on a messenger are keyed by channel name.
        new MethodChannel(messenger, "zapt_web_view_" + instanceId).setMethodCallHandler(null);
        webView.destroy();
    }

    void initWebView(Context context, Map<String, Object> params) {

        webView = new ZaptWebView(context);
        loadInitialSettingsWebView(webView.getSettings());
        // The page-finished hook is installed before params are read, so it is in place even when
        // params are empty.
        startChannelOnPageFinished();
        // Without params, nothing is loaded until Dart sends loadURL.
        if (params == null || params.isEmpty()) {
            return;
        }

        if (params.containsKey("injectedJavaScript")) {
            String injectedJavaScript = (String) params.get("injectedJavaScript");
            // A null or empty script is ignored.
            if (!TextUtils.isEmpty(injectedJavaScript)) {
                webView.setInjectedJS(injectedJavaScript);
            }
        }

        if (params.containsKey("javascriptChannels")) {
            // Each name becomes a window object of that name in the page, and also names the
            // Flutter message channel that receives its messages.
            ArrayList<String> javascriptChannelNames = (ArrayList<String>) params.get("javascriptChannels");
            if (!javascriptChannelNames.isEmpty()) {
                addJavaScriptChannels(javascriptChannelNames);
            }
        }

        if (params.containsKey("initialURL")) {
            String url = (String) params.get("initialURL");
            // Loaded last, so the channels above are in place for the first page. A null or empty
            // initialURL loads about:blank. If the key is absent, nothing is loaded.
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl(BLANK_URL);
            }
        }
    }

    void loadInitialSettingsWebView(WebSettings webSettings) {
        // Compatibility mode lets an HTTPS page load some HTTP content instead of blocking all of
        // it.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    void startChannelOnPageFinished() {
        // Messages are sent on the main looper: directly if the callback is already running on it,
        // otherwise posted to it.
        final Handler platformThreadHandler = new Handler(this.context.getMainLooper());
        this.webView.setOnPageFinished(url -> {
            Runnable postMessageRunnable = () -> {
                BasicMessageChannel<String> messageChannel =
                        new BasicMessageChannel<>(messenger,
                                "on-page_finished_" + this.instanceId,
                                StringCodec.INSTANCE
                        );
                messageChannel.send(url);
            };
            if (platformThreadHandler.getLooper() == Looper.myLooper()) {
                postMessageRunnable.run();
            } else {
                platformThreadHandler.post(postMessageRunnable);
            }
        });
    }

    void addJavaScriptChannels(ArrayList<String> javascriptChannelNames) {
        for (String channelName : javascriptChannelNames) {
            JavascriptChannel channel = createJavascriptChannel(channelName);
            webView.addJavascriptInterface(channel, channelName);
        }
    }

    private JavascriptChannel createJavascriptChannel(String javascriptChannelName) {
        // Each channel gets its own handler, bound to the main looper.
        Handler platformThreadHandler = new Handler(this.context.getMainLooper());
        return new JavascriptChannel(javascriptChannelName, messenger, platformThreadHandler);
    }
}
