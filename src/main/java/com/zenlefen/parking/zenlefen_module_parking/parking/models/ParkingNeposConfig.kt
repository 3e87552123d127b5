/*
 * Settings for the nepos gateway, with a garage id and name. The base class gets the nepos tag and
 * an empty shopping code.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

class ParkingNeposConfig(
    val urlGateway: String,
    val password: String,
    val trackingId: String,
    val idGarage: String,
    val nameGarage: String,
    val logoHidden: String
): ParkingSdkConfig(gatewayType = GatewayType.nepos, shoppingCode = "")
