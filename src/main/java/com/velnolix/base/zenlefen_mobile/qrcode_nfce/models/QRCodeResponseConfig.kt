/*
 * Wraps a response string; toJson returns it as a one-entry map under the key "response".
 */
package com.velnolix.base.zenlefen_mobile.qrcode_nfce.models

data class QRCodeResponseConfig(
    val response: String
) {
    fun toJson(): Map<String, Any> {
        return mutableMapOf(
            "response" to response
        )
    }
}
