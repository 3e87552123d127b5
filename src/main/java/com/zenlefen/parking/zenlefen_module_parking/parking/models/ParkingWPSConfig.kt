/*
 * Settings for the wps gateway, including promo and coupon fields. Flags such as pixOn arrive as
 * strings, and idGarage alone is an Int.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

class ParkingWPSConfig(
    val urlGateway: String,
    val passwordGateway: String,
    val trackingId: String,
    val pixOn: String,
    val logoHidden: String,
    val paymentZero: String,
    val minValuePromo: String,
    val idCupom: String,
    val idPromo: String,
    val titlePromo: String,
    val showAddCupom: String,
    val idGarage: Int
): ParkingSdkConfig(gatewayType = GatewayType.wps, shoppingCode = "")
