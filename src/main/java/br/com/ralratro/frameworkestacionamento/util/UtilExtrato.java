package br.com.ralratro.frameworkestacionamento.util;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.ralratro.frameworkestacionamento.modelo.ReciboNepos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps receipts as a JSON array under RECIBO_NEPOS, in a preferences file named from
 * RECIBO_SALVOS_NEPOS plus tipoUsuario plus email, so each user type and email pair has its own
 * list.
 */
public class UtilExtrato {

    private static final String RECIBO_SALVOS_NEPOS = "recibos_salvos_nepos";
    private static final String RECIBO_NEPOS = "recibo_nepos";
    private static final String VALUE_IDENTIFICACAO_INTEGRACAO = "identificacaoIntegracao";
    private static final String VALUE_VALOR_PAGO = "valorPago";
    private static final String VALUE_DATA_TRANSACAO = "dataTransacao";
    private static final int LIMITE_MAXIMO_DIAS_EXTRATO = 1800;
    /**
     * Shared by both methods and reassigned on every call to the file of the current tipoUsuario
     * and email.
     */
    private static SharedPreferences sPref;

    public static boolean cadastrarRecibo(Context context, String tipoUsuario, String email, String dataTransacao, String identificacaoIntegracao, String valorPago) {
        // Antes de salvar, o recibo no shared precisa atender as valiações abaixo:
        // 1- O campo identificacaoIntegracao não pode estar nulo
        // 2- O campo dataTransacao não pode estar nulo
        // 3- O campo valorPago não pode estar nulo
        if (identificacaoIntegracao == null || identificacaoIntegracao.isEmpty()) {
            return true;
        } else if (dataTransacao == null || dataTransacao.isEmpty()) {
            return true;
        } else if (valorPago == null || valorPago.isEmpty()) {
            return true;
        } else {
            // The duplicate check compares only identificacaoIntegracao, and only against receipts
            // dated within LIMITE_MAXIMO_DIAS_EXTRATO days. A returned false means nothing was
            // written.
            HashSet<ReciboNepos> hashSet = new HashSet<ReciboNepos>(listarRecibos(context, tipoUsuario, email, LIMITE_MAXIMO_DIAS_EXTRATO));

            for (ReciboNepos recibo : hashSet) {
                if (recibo.getIdentificacaoIntegracao().equals(identificacaoIntegracao)) {
                    // Recibo já salvo: não é duplicado
                    return false;
                }
            }

            // Returns the result of the commit, so a failed disk write also gives false.
            return salvarRecibo(context, tipoUsuario, email, dataTransacao, identificacaoIntegracao, valorPago);
        }
    }

    /**
     * Returns the stored receipts whose date is not older than limiteDias days, with the most
     * recently saved first. An empty or missing store gives an empty list.
     */
    public static ArrayList<ReciboNepos> listarRecibos(Context context, String tipoUsuario, String email, int limiteDias) {
        sPref = context.getSharedPreferences(RECIBO_SALVOS_NEPOS + tipoUsuario + email, Context.MODE_PRIVATE);
        ArrayList<ReciboNepos> recibos = new ArrayList<>();
        JSONArray recibosArray = new JSONArray();
        ReciboNepos recibo;

        try {
            //Verificar se possui recibos salvos no SharedPreference e já montar a lista com os mesmos
            if (sPref.contains(RECIBO_NEPOS)) {
                recibosArray = new JSONArray(sPref.getString(RECIBO_NEPOS, ""));
            }

            for (int i = 0; i < recibosArray.length(); i++) {
                // Each array element is the string form of an object, not a nested object, so it
                // has to be parsed again.
                JSONObject reciboObject = new JSONObject(recibosArray.get(i).toString());
                recibo = new ReciboNepos();
                recibo.setReciboSimplificado(reciboObject);

                // Ignora os recibos com data anterior ao limite de dias informado
                if (!UtilData.isDataAnteriorAoLimite(recibo.getDataTransacao(), limiteDias))
                    recibos.add(recibo);
            }

            // salvarRecibo appends to the end of the array, so reversing puts the newest receipt
            // first.
            Collections.reverse(recibos);

        } catch (JSONException e) {
            // On a parse error the receipts read so far are returned in stored order, without the
            // reversal.
            e.printStackTrace();
        }

        return recibos;
    }

    private static boolean salvarRecibo(Context context, String tipoUsuario, String email, String dataTransacao, String identificacaoIntegracao, String valorPago) {
        sPref = context.getSharedPreferences(RECIBO_SALVOS_NEPOS + tipoUsuario + email, Context.MODE_PRIVATE);

        try {
            JSONArray recibosArray = new JSONArray();

            //Verificar se já possui recibos salvos no SharedPreference para que seja adicionado o novo recibo ao final
            if (sPref.contains(RECIBO_NEPOS)) {
                recibosArray = new JSONArray(sPref.getString(RECIBO_NEPOS, ""));
            }

            JSONObject recibo = new JSONObject();
            recibo.put(VALUE_DATA_TRANSACAO, dataTransacao);
            recibo.put(VALUE_IDENTIFICACAO_INTEGRACAO, identificacaoIntegracao);
            recibo.put(VALUE_VALOR_PAGO, valorPago);
            // The object is stored as its string form, which is the format listarRecibos parses
            // back.
            recibosArray.put(recibo.toString());

            SharedPreferences.Editor editor = sPref.edit();
            editor.putString(RECIBO_NEPOS, recibosArray.toString());
            // commit writes synchronously and reports success, unlike apply.
            return editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
