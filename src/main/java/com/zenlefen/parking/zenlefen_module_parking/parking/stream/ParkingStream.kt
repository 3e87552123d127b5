package com.zenlefen.parking.zenlefen_module_parking.parking.stream

import io.flutter.plugin.common.EventChannel

class ParkingStream: EventChannel.StreamHandler {
    var sink: EventChannel.EventSink? = null

    /**
     * While no listener is attached, sink is null and the event is dropped.
     */
    fun sendEventResponse(event: Map<String, Any>) {
        sink?.success(event)
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }
}
