/*
 * Lists the two parking analytics kinds: screen and event.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

enum class ParkingAnalyticsType {
    screen, event
}
