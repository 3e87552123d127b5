package io.flutter.embedding.engine;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;

/**
 * Stand-in for the Flutter engine's FlutterEngine (the Flutter engine is the host program, not
 * served): an in-process engine with its messenger, plugin registry and platform views, which
 * are made in the context the engine is built with.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController;
    private final PluginRegistry plugins;

    public FlutterEngine(@NonNull Context context) {
        // No native engine or Dart VM is started here. Plugins get the application context, while
        // platform views get the context passed in.
        platformViewsController = new PlatformViewsController(context);
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), dartExecutor, platformViewsController));
    }

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    @NonNull
    public PluginRegistry getPlugins() {
        return plugins;
    }

    @NonNull
    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /** Detaches every plugin and disposes the platform views. */
    public void destroy() {
        plugins.removeAll();
        platformViewsController.disposeViews();
    }
}
