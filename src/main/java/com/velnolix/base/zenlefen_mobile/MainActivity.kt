package com.velnolix.base.zenlefen_mobile

import com.velnolix.base.zenlefen_mobile.notification.MarketingCloudNotification
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.QRCodeNFCE
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.models.QRCodeConfig
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.stream.QRCodeAnalyticsStream
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.stream.QRCodeStream
import com.zenlefen.parking.zenlefen_module_parking.MethodChannelFunctionsName

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

/**
 * The app's start: registers the plugins, the QR reader's streams and the app's own channel.
 */
class MainActivity: FlutterActivity() {

  // Method channel
  private val CHANNEL = "com.zenlefen.base.zenlefen_mobile/method"

  // Events channels
  private val CHANNEL_QRCODE = "com.zenlefen.base.zenlefen_mobile/qrcode"
  private val CHANNEL_QRCODE_ANALYTICS = "com.zenlefen.base.zenlefen_mobile/qrcode_analytics"

  private val qrCodeStream = QRCodeStream()
  private val qrCodeAnalyticsStream = QRCodeAnalyticsStream()

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    GeneratedPluginRegistrant.registerWith(flutterEngine)
    val messenger = flutterEngine.dartExecutor.binaryMessenger

    EventChannel(messenger, CHANNEL_QRCODE).setStreamHandler(qrCodeStream)
    EventChannel(messenger, CHANNEL_QRCODE_ANALYTICS).setStreamHandler(qrCodeAnalyticsStream)

    MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
      when (call.method) {
        MethodChannelFunctionsName.SHOW_QRCODE_NFCE -> {
          QRCodeNFCE(this, qrCodeAnalyticsStream, QRCodeConfig(call.argument<String>("apiKey") ?: ""), qrCodeStream).showQRCode()
          result.success(null)
        }
        MethodChannelFunctionsName.SET_CONTACT_KEY -> {
          MarketingCloudNotification.setContactKey(call.argument<String>("contactKey")!!)
          result.success(null)
        }
        MethodChannelFunctionsName.SET_FIRST_NAME -> {
          MarketingCloudNotification.setFirstName(call.argument<String>("firstName")!!)
          result.success(null)
        }
        else -> result.notImplemented()
      }
    }
  }
}
