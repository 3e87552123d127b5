/*
 * Holds the category, action and type of one analytics event, and converts them into a fresh
 * mutable map under those same keys.
 */
package com.zenlefen.parking.zenlefen_module_parking.analytics

data class AnalyticsConfig(
    val action: String,
    val category: String,
    val type: String
) {
    fun toJson(): MutableMap<String, Any> {
        val sendEvent = mutableMapOf<String, Any>()
        sendEvent["category"] = category
        sendEvent["action"] = action
        sendEvent["type"] = type
        return sendEvent
    }
}
