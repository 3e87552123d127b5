/*
 * Holds one process-wide instance that keeps the API key and the listener read by the reader
 * screens, and starts the barcode screen. The first Context passed to getInstance is kept. Later
 * calls return that same instance and use their argument only for the null check.
 */
package br.com.ralratro.mbleitornf;

import android.content.Context;
import android.content.Intent;

public class MBLeitorNF {

    private static MBLeitorNF instance;
    private String apiKey;
    private final Context context;
    private MBLeitorNFListener listener;

    private MBLeitorNF(Context context) {
        this.context = context;
    }

    private void irParaLeitorNF() {
        Intent intent = new Intent(context, MBLBarcodeActivity.class);
        // SINGLE_TOP reuses the barcode screen if it is already on top instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void setApiKey(String apiKey) {
        this.apiKey = apiKey == null || apiKey.isEmpty() ? null : apiKey;
    }

    public void iniciarLeitor(String apiKey) {
        setApiKey(apiKey);
        irParaLeitorNF();
    }

    public static MBLeitorNF getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBLeitorNF. Context não pode ser nulo.");
        }
        if (instance == null) {
            instance = new MBLeitorNF(context);
        }
        return instance;
    }

    public String getApiKey() {
        return apiKey;
    }

    public MBLeitorNFListener getMBLeitorNFListener() {
        return listener;
    }

    public void setMBLeitorNFListener(MBLeitorNFListener listener) {
        this.listener = listener;
    }

    /**
     * Reasons passed to cancelouLeituraComAcao. The web view screen sends
     * AcaoWebviewEnvioOutraForma.
     */
    public enum TipoAcao {
        AcaoCameraEnvioOutraForma,
        AcaoWebviewEnvioOutraForma,
        AcaoFechar,
        AcaoVoltar
    }
}
