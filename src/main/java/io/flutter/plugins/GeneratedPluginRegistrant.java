package io.flutter.plugins;

import androidx.annotation.NonNull;

import com.zenlefen.parking.zenlefen_module_parking.ZenlefenModuleParkingPlugin;

import io.flutter.embedding.engine.FlutterEngine;

import tech.galvero.zapt_sdk_flutter.ZaptSdkFlutterPlugin;

/**
 * Registers the app's Flutter plugins with the engine.
 */
public final class GeneratedPluginRegistrant {

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new ZenlefenModuleParkingPlugin());
        flutterEngine.getPlugins().add(new ZaptSdkFlutterPlugin());
    }
}
