/*
 * Follows the same pattern for QR code responses. The sink exists only between onListen and
 * onCancel, and sendEventResponse silently drops maps sent while it is null.
 */
package com.velnolix.base.zenlefen_mobile.qrcode_nfce.stream

import io.flutter.plugin.common.EventChannel

class QRCodeStream: EventChannel.StreamHandler{
    var sink: EventChannel.EventSink? = null

    fun sendEventResponse(event: Map<String, Any>){
        sink?.success(event)
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }
}
