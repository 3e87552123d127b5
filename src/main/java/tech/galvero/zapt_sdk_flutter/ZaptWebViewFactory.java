package tech.galvero.zapt_sdk_flutter;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Makes the "zapt_web_view" platform views; the creation arguments are the map of params that
 * ZaptWebViewPlatFormView reads.
 */
public class ZaptWebViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public ZaptWebViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PlatformView create(Context context, int id, Object args) {
        return new ZaptWebViewPlatFormView(context, messenger, id, (Map<String, Object>) args);
    }
}
