/*
 * String tags naming each parking gateway, assigned to ParkingSdkConfig.gatewayType.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

object GatewayType {
    const val nepos = "nepos"
    const val wps = "wps"
    const val linkc = "linkc"
}
