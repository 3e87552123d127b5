/*
 * Wraps a single response string and exposes it as a one-entry map under the key response.
 */
package com.zenlefen.parking.zenlefen_module_parking.parking.models

data class ParkingResponseConfig(
    val response: String
) {
    fun toJson(): MutableMap<String, Any> {
        val sendEvent = mutableMapOf<String, Any>()
        sendEvent["response"] = response
        return sendEvent
    }
}
