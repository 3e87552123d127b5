/*
 * Holds an analytics event's category, action and type, and toJson returns them in a map keyed by
 * the same names.
 */
package com.velnolix.base.zenlefen_mobile.parking.models

data class AnalyticsConfig(
    val action: String,
    val category: String,
    val type: String,
) {
    fun toJson(): Map<String, Any> {
        return mutableMapOf(
            "category" to category,
            "action" to action,
            "type" to type,
        )
    }
}
