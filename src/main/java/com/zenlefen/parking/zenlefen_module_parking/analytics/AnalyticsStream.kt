/*
 * Forwards analytics maps to a Flutter event channel, holding the sink only between onListen and
 * onCancel.
 */
package com.zenlefen.parking.zenlefen_module_parking.analytics

import io.flutter.plugin.common.EventChannel

class AnalyticsStream: EventChannel.StreamHandler {

    var sink: EventChannel.EventSink? = null


    override fun onCancel(arguments: Any?) {
        sink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    fun sendEventAnalytics(event: Map<String,Any>) {
        // Events sent with no listener attached are dropped.
        sink?.success(event)
    }

}
