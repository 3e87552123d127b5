/*
 * Settings for the linkc gateway. The base class receives the linkc tag and an empty shopping
 * code.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

class ParkingLinkcConfig(
    val urlGateway: String,
    val username: String,
    val password: String,
    val trackingId: String,
    val idGarage: String,
    val logoHidden: String
): ParkingSdkConfig(gatewayType = GatewayType.linkc, shoppingCode = "")
