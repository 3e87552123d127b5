/*
 * Registers one method channel and two event channels when the engine attaches, then turns each
 * receipt or payment call into a gateway config and a Parking object that does the work.
 * getParkingModel reads the call arguments into a ParkingSdkConfig subclass chosen by gatewayType,
 * and getParkingClass picks the matching Parking subclass from that same value. Both method
 * branches reply with a null result. The two shared stream objects are handed to every Parking
 * object created, and the Activity field, kept by the ActivityAware callbacks, may be null when a
 * call arrives.
 */
package com.zenlefen.parking.zenlefen_module_parking

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log

import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsStream
import com.zenlefen.parking.zenlefen_module_parking.parking.Parking
import com.zenlefen.parking.zenlefen_module_parking.parking.ParkingLinkc
import com.zenlefen.parking.zenlefen_module_parking.parking.ParkingNepos
import com.zenlefen.parking.zenlefen_module_parking.parking.ParkingWPS
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingLinkcConfig
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingNeposConfig
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingSdkConfig
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingWPSConfig
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingWPSCupomConfig
import com.zenlefen.parking.zenlefen_module_parking.parking.stream.ParkingStream

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import org.json.JSONArray

/**
 * Bridges the "zenlefen_module_parking" method channel to the parking flow for each gateway. The
 * Activity is tracked apart from the engine because it can detach and reattach while the engine
 * stays attached.
 */
class ZenlefenModuleParkingPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * Assigned in onAttachedToEngine and read again in onDetachedFromEngine, so the engine must
   * attach before any of its use.
   */
  private lateinit var channel : MethodChannel
  private lateinit var context: Context
  /**
   * Null between a detach and the next attach or reattach. It is passed unchanged into every
   * Parking constructor.
   */
  private var activity:Activity? = null

  // Events channel
  private val CHANNEL_PARKING_ANALYTICS = "com.zenlefen.base.zenlefen_mobile/event"
  /**
   * These names must equal the EventChannel names on the Dart side, or the streams never get a
   * listener.
   */
  private val CHANNEL_PARKING_RESPONSE = "com.zenlefen.base.zenlefen_mobile/parking"

  // Method channel
  private val CHANNEL = "zenlefen_module_parking"


  /**
   * One instance lives for the whole plugin and is shared by every Parking object built in
   * getParkingClass. It is registered as a stream handler in onAttachedToEngine.
   */
  var parkingStream = ParkingStream()

  // Event channels
  var parkingAnalyticsStream = AnalyticsStream()

  override fun onDetachedFromActivity() {
    Log.d("ZenlefenModuleParkingP", "plugin: onDetachedFromActivity")
    activity = null
  }

  /**
   * The configuration-change pair of callbacks clears and then restores the field, just as the
   * plain attach and detach callbacks do.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    Log.d("ZenlefenModuleParkingP", "plugin: onReattachedToActivityForConfigChanges")
    activity = binding.activity;
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    Log.d("ZenlefenModuleParkingP", "plugin: onAttachedToActivity")
    activity = binding.activity;
  }

  override fun onDetachedFromActivityForConfigChanges() {
    Log.d("ZenlefenModuleParkingP", "plugin: onDetachedFromActivityForConfigChanges")
    activity = null
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d("ZenlefenModuleParkingP", "plugin: onAttachedToEngine")
    context = flutterPluginBinding.applicationContext

    EventChannel(flutterPluginBinding.binaryMessenger, CHANNEL_PARKING_ANALYTICS)
      .setStreamHandler(parkingAnalyticsStream)
    EventChannel(flutterPluginBinding.binaryMessenger, CHANNEL_PARKING_RESPONSE)
      .setStreamHandler(parkingStream)

    channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL)
    channel.setMethodCallHandler(this)
  }

  /**
   * A missing required argument makes a !! throw a NullPointerException that leaves this method
   * without any result call.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.d("ZenlefenModuleParkingP", "plugin: onMethodCall")
    when (call.method) {
      "getPlatformVersion" -> {
       result.success("Android ${Build.VERSION.RELEASE}")
      }

      MethodChannelFunctionsName.SHOW_RECEIPT_METHOD -> {
        // A receipt takes no coupons, so an empty list is passed whatever the gateway.
        val userId = call.argument<String>("userId")!!
        getParkingClass(getParkingModel(call), userId, ArrayList()).showExtract()
        // The reply is sent as soon as showExtract returns and carries no data.
        result.success(null)
      }

      MethodChannelFunctionsName.PARKING_PAY_METHOD -> {
        val userId = call.argument<String>("userId")!!
        val parkingModel = getParkingModel(call)

        // The value is a JSON array text. "[]" yields an empty list, and one object with all six
        // keys yields one ParkingWPSCupomConfig. A missing key throws JSONException, and a
        // non-string value, such as a number, fails the as String cast.
        val coupons = call.argument<String>("coupons")!!
        val jsonCoupons = JSONArray(coupons)
        var listOfParkingCoupons: ArrayList<ParkingWPSCupomConfig> = ArrayList()

        val jsonCouponsLength = jsonCoupons.length()
        var i = 0;
        while(i < jsonCouponsLength) {
          val element = jsonCoupons.getJSONObject(i)

          listOfParkingCoupons.add(ParkingWPSCupomConfig(
            element.get("title") as String,
            element.get("idCupom") as String,
            element.get("description") as String,
            element.get("idPromo") as String,
            element.get("endDate") as String,
            element.get("urlPicture") as String,
          ))

          i++;
        }

        // The coupon list is built for every gateway, but only the ParkingWPS constructor receives
        // it.
        getParkingClass(parkingModel,userId, listOfParkingCoupons).payTicket()
        result.success(null)
      }

      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Log.d("ZenlefenModuleParkingP", "plugin: onDetachedFromEngine")
    // Only the method handler is cleared here; the two event channel handlers stay registered.
    channel.setMethodCallHandler(null)
  }

  /**
   * Each gateway needs its own set of keys, and every one must be present as a String. Flags such
   * as isLogoHidden stay strings rather than booleans.
   */
  private fun getParkingModel(call: MethodCall): ParkingSdkConfig {
    Log.d("ZenlefenModuleParkingP", "plugin: getParkingModel")
    return when (call.argument<String>("gatewayType")!!) {
      "nepos" -> {
        ParkingNeposConfig(
          call.argument<String>("urlGateway")!!,
          call.argument<String>("passwordGateway")!!,
          call.argument<String>("trackingId")!!,
          call.argument<String>("idGarage")!!,
          call.argument<String>("nameGarage")!!,
          call.argument<String>("isLogoHidden")!!
        ).apply {
          // getParkingClass dispatches on this field. It is set from the same argument this when
          // switched on, so the two dispatches always agree.
          gatewayType = call.argument<String>("gatewayType")!!
          shoppingCode = call.argument<String>("shoppingCode")!!
        }
      }


      "linkc" -> {
        ParkingLinkcConfig(
          call.argument<String>("urlGateway")!!,
          call.argument<String>("userGateway")!!,
          call.argument<String>("passwordGateway")!!,
          call.argument<String>("trackingId")!!,
          call.argument<String>("idGarage")!!,
          call.argument<String>("isLogoHidden")!!
        ).apply {
          gatewayType = call.argument<String>("gatewayType")!!
          shoppingCode = call.argument<String>("shoppingCode")!!
        }
      }


      "wps" -> {
        ParkingWPSConfig(
          call.argument<String>("urlGateway")!!,
          call.argument<String>("passwordGateway")!!,
          call.argument<String>("trackingId")!!,
          call.argument<String>("isPixOn")!!,
          call.argument<String>("isLogoHidden")!!,
          call.argument<String>("paymentZero")!!,
          call.argument<String>("minValuePromo")!!,
          call.argument<String>("idCupom")!!,
          call.argument<String>("idPromo")!!,
          call.argument<String>("titlePromo")!!,
          call.argument<String>("showAddCupom")!!,
          call.argument<String>("idGarage")!!.toInt()
        ).apply {
          gatewayType = call.argument<String>("gatewayType")!!
          shoppingCode = call.argument<String>("shoppingCode")!!
        }
      }

      else -> {
        // An unknown gatewayType fails here, before any Parking object is created or any result is
        // sent.
        throw Exception("not implemented getParkingModel")
      }
    }
  }

  /**
   * Each cast matches because getParkingModel built the config under the same gatewayType string.
   */
  private fun getParkingClass(parkingModel: ParkingSdkConfig, userId:String, coupons:ArrayList<ParkingWPSCupomConfig>): Parking {
    Log.d("ZenlefenModuleParkingP", "plugin: getParkingClass")
    return when (parkingModel.gatewayType) {
      "nepos" -> {
        ParkingNepos(activity, userId, parkingAnalyticsStream, parkingModel as ParkingNeposConfig, parkingStream)
      }

      "linkc" -> {
        ParkingLinkc(activity, userId, parkingAnalyticsStream, parkingModel as ParkingLinkcConfig, parkingStream)
      }

      "wps" -> {
        ParkingWPS(activity, userId, parkingAnalyticsStream, parkingModel as ParkingWPSConfig, parkingStream, coupons)
      }

      else -> {
        throw Exception("not implemented getParkingClass")
      }
    }
  }
}
