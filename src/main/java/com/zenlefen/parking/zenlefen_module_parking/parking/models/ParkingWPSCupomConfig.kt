/*
 * Describes one wps coupon. This class keeps endDate and urlPicture as plain, unparsed strings.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

class ParkingWPSCupomConfig(
    val title: String,
    val idCupom: String,
    val description: String,
    val idPromo: String,
    val endDate: String,
    val urlPicture: String,
)
