/*
 * Open holder for a mutable API key, so subclasses can extend it.
 */
package com.velnolix.base.zenlefen_mobile.qrcode_nfce.models

open class QRCodeConfig (
    var apiKey: String
)
