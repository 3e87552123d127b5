/*
 * Holds the method names that the Flutter side sends on the plugin's method channel.
 * ZenlefenModuleParkingPlugin.onMethodCall compares call.method against these strings, so each
 * value must match the Dart caller character for character.
 */
package com.zenlefen.parking.zenlefen_module_parking

object MethodChannelFunctionsName {

    const val SHOW_QRCODE_NFCE = "open_qrcode_nfce"

    const val IS_CONNECTED_GET_CONTACT_KEY = "getIsConnectedAndContactKey"
    const val SET_CONTACT_KEY = "setContactKey"
    const val SET_FIRST_NAME = "setFirstName"
    const val CHECK_OPEN_APP_FOR_NOTIFICATION = "checkOpenAppForNotification"
    const val UNLINK_USER_FROM_MARKETING_CLOUD = "unlinkUserFromMarketingCloud"

    // Opens a native screen
    const val ACTIVITY_METHOD = "open_native_screen"

    // Show parking pay
    const val PARKING_PAY_METHOD = "open_paking_pay"

    // Show receipt
    const val SHOW_RECEIPT_METHOD = "open_receipt"
}
