/*
 * Connects the invoice QR-code reader to the app's event streams. The constructor takes the API
 * key from the config and builds one listener. showQRCode reports that the reader is opening,
 * attaches that listener to the instance from getInstance, and starts it with the key. When a code
 * is read, the listener sends an analytics event with the raw content, logs it, and pushes the
 * content as a response on the QR-code stream.
 */
package com.velnolix.base.zenlefen_mobile.qrcode_nfce;

import android.content.Context;
import android.util.Log;

import br.com.ralratro.mbleitornf.MBLeitorNF;
import br.com.ralratro.mbleitornf.MBLeitorNFListener;

import com.velnolix.base.zenlefen_mobile.qrcode_nfce.models.QRCodeAnalyticsStreamConfig;
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.models.QRCodeConfig;
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.models.QRCodeResponseConfig;
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.stream.QRCodeAnalyticsStream;
import com.velnolix.base.zenlefen_mobile.qrcode_nfce.stream.QRCodeStream;

public class QRCodeNFCE {
    Context context;
    String apiKey;
    QRCodeAnalyticsStream qrCodeAnalyticsStream;
    QRCodeStream qrCodeStream;
    QRCodeConfig qrCodeConfig;

    MBLeitorNFListener mbLeitorNFListener;

    public QRCodeNFCE(Context context, QRCodeAnalyticsStream qrCodeAnalyticsStream, QRCodeConfig qrCodeConfig, QRCodeStream qrCodeStream) {
        this.context = context;
        this.qrCodeAnalyticsStream = qrCodeAnalyticsStream;
        this.qrCodeConfig = qrCodeConfig;
        this.qrCodeStream = qrCodeStream;

        // The key is copied once here, so later changes to the config object don't reach
        // showQRCode.
        this.apiKey = qrCodeConfig.getApiKey();

        // Built once and reused by every showQRCode call, so each scan result goes to the streams
        // given to this constructor.
        mbLeitorNFListener = new MBLeitorNFListener() {
            @Override
            public void completouLeituraComQrCode(String conteudoLido) {
                QRCodeAnalyticsStreamConfig qrCodeAnalyticsStreamConfig =
                        new QRCodeAnalyticsStreamConfig("sdk: completouLeituraComQrCode", "Type: QRCode conteudoLido: " + conteudoLido, "screen");
                qrCodeAnalyticsStream.sendEventAnalytics(qrCodeAnalyticsStreamConfig.toJson());

                Log.e("MBLeitor", String.format("completouLeituraComQrCode:%s", conteudoLido));

                // The response carries only the read content. The analytics event above wraps the
                // same content with a prefix, so content X gives "Type: QRCode conteudoLido: X".
                QRCodeResponseConfig qrCodeResponseConfig = new QRCodeResponseConfig(conteudoLido);
                qrCodeStream.sendEventResponse(qrCodeResponseConfig.toJson());
            }
        };
    }

    public void showQRCode() {
        QRCodeAnalyticsStreamConfig qrCodeAnalyticsStreamConfig = new QRCodeAnalyticsStreamConfig("sdk: showQRCode", "Type: QRCode ", "screen");
        qrCodeAnalyticsStream.sendEventAnalytics(qrCodeAnalyticsStreamConfig.toJson());

        MBLeitorNF mbLeitorNF = MBLeitorNF.getInstance(context);
        // The listener is set before iniciarLeitor, so it is in place when the reader starts.
        mbLeitorNF.setMBLeitorNFListener(mbLeitorNFListener);
        mbLeitorNF.iniciarLeitor(apiKey);
    }
}
