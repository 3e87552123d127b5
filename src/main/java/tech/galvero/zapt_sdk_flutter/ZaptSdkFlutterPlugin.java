/*
 * Registers the plugin with a Flutter engine. A method channel named zapt_sdk_flutter dispatches
 * Dart calls to a single ZaptSDKModule, and a platform-view factory supplies the web view. The
 * module and messenger are created on engine attach, and the activity lifecycle callbacks keep the
 * module's activity current. Apart from getMapLink, which replies with the link, each known method
 * replies true once the module call returns, even if the module skipped the work or logged a
 * failure. Unknown method names get notImplemented.
 */
package tech.galvero.zapt_sdk_flutter;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Objects;

public class ZaptSdkFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private MethodChannel channel;
    private ZaptSDKModule zaptSDKModule;
    private BinaryMessenger binaryMessenger;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Context context = flutterPluginBinding.getApplicationContext();
        this.zaptSDKModule = new ZaptSDKModule(context);
        this.binaryMessenger = flutterPluginBinding.getBinaryMessenger();
        // The channel name must match the one the Dart side uses.
        channel = new MethodChannel(this.binaryMessenger, "zapt_sdk_flutter");
        channel.setMethodCallHandler(this);
        flutterPluginBinding
                .getPlatformViewRegistry()
                .registerViewFactory(
                        "zapt_web_view", new ZaptWebViewFactory(this.binaryMessenger));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        switch (call.method){
            case "initialize":
                // The argument is the bare id string, not a map.
                String id = call.arguments();
                this.zaptSDKModule.initializeZaptSDK(id);
                result.success(true);
                break;
            case "stop":
                this.zaptSDKModule.stop();
                result.success(true);
                break;
            case "setVisitable":
                String visitableId = call.arguments();
                this.zaptSDKModule.setVisitable(visitableId);
                result.success(true);
                break;
            case "getMapLink":
                // Arguments arrive as a map with a placeId and optional options. If placeId is
                // missing, requireNonNull throws.
                Map<String, String> options = call.argument("options");
                String mapLink = this.zaptSDKModule.getMapLink(Objects.requireNonNull(call.argument("placeId")), options);
                result.success(mapLink);
                break;
            case "requestPermissions":
                this.zaptSDKModule.requestPermissions();
                result.success(true);
                break;
            case "requestPermissionsBackground":
                Map<String, String> texts = call.arguments();
                this.zaptSDKModule.requestPermissionsBackground(texts);
                result.success(true);
                break;
            case "addListener":
                String eventName = call.arguments();
                // eventName must match the EventChannel name that Dart listens on. The shared
                // messenger keeps the channel on this engine.
                this.zaptSDKModule.addListener(eventName, this.binaryMessenger);
                result.success(true);
                break;
            case "removeLocationListener":
                // Removes every beacon listener, not just the listener of one event channel.
                this.zaptSDKModule.removeListeners();
                result.success(true);
                break;
            case "setDisableSyncingForPositioning":
                Boolean disableForPositioning = call.arguments();
                this.zaptSDKModule.setDisableSyncingForPositioning(disableForPositioning);
                result.success(true);
                break;
            case "setDisableSyncingForAnalytics":
                Boolean disableForAnalytics = call.arguments();
                this.zaptSDKModule.setDisableSyncingForAnalytics(disableForAnalytics);
                result.success(true);
                break;
            case "setDebug":
                // The value is unboxed into a primitive, so Dart must send a bool.
                boolean debug = call.arguments();
                this.zaptSDKModule.setDebug(debug);
                result.success(true);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the method handler is cleared; the SDK is not stopped here.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The activity is needed for initialization and permission requests. onDetachedFromActivity
        // clears it from the module.
        this.zaptSDKModule.setActivity(binding.getActivity());
    }

    /**
     * Nothing is cleared here, so the old activity stays in the module until
     * onReattachedToActivityForConfigChanges replaces it.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.zaptSDKModule.setActivity(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivity() {
        this.zaptSDKModule.setActivity(null);
    }
}
