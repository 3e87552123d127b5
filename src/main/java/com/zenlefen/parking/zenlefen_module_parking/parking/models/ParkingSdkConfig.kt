/*
 * Base class for the gateway configs. Both fields are mutable, and shoppingCode is nullable.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

open class ParkingSdkConfig(
    var gatewayType: String,
    var shoppingCode: String?
)
