/*
 * Queries a parking ticket by vehicle plate instead of by ticket number. It reuses the parent
 * ticket query for construction, base URL, reply parsing and error mapping. It overrides the
 * request body to send the plate in place of numeroTicket, and sends the POST to the plate
 * endpoint with the API key computed in the parent constructor. Because the inherited parameter
 * string drops placa, the plate sent here never shows in that string form. The response string
 * drops both placa and cartaoMascarado.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.modelo.NotaDescontoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conexao para consultar ticket por placa WPS.
 *
 */
public class ConexaoConsultarTicketPorPlacaWPS extends ConexaoConsultarTicketWPS {

    /**
     * Construtor padrao
     * @param ctx Context
     * @param listener ConexaoListener
     * @param ticket TicketWPS
     * @param udid String
     */
    public ConexaoConsultarTicketPorPlacaWPS(Context ctx, ConexaoListener listener, TicketWPS ticket, String udid) {
        super(ctx, listener, ticket, udid);
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        return headers;
    }

    @Override
    public HttpEntity getParametros() {
        try {

            // Body fields match the parent's, except that placa replaces numeroTicket; idGaragem
            // and udId come from fields filled in the parent constructor.
            JSONObject json = new JSONObject();
            json.put("idGaragem", idGaragem);

            if (this.ticket.getPromocaoEstacionamento() != null) {
                json.put("idPromocao", this.ticket.getPromocaoEstacionamento().getIdPromocao());
            } else {
                json.put("idPromocao", JSONObject.NULL);
            }

            JSONArray tipos = new JSONArray();
            tipos.put("SIMPLE");
            tipos.put("CUPOM");
            json.put("tiposPromocao", tipos);

            JSONArray notas = new JSONArray();
            if (this.ticket.getNotas() != null) {
                for (NotaDescontoWPS nota : this.ticket.getNotas()) {
                    notas.put(nota.getQrCode());
                }
            }

            json.put("notas", notas);
            json.put("udid", this.udId);
            json.put("placa", this.ticket.getPlaca());

            // org.json escapes slashes as \/ in toString; the replace undoes that so QR code text
            // containing slashes goes out literally.
            return new StringEntity(json.toString().replace("\\/", "/"), getEncoding());

        } catch (Throwable t) {
            // Checked failures such as JSONException leave unwrapped, so this override keeps the
            // parent's signature without a throws clause.
            throw sneakyThrow(t);
        }
    }

    @Override
    public String getResponse() {
        JSONObject jsonObject;
        String response = super.getResponse();

        try {
            // A reply that is not a JSON object becomes an empty string rather than an exception.
            jsonObject = new JSONObject(response);
            jsonObject.remove("placa");
            jsonObject.remove("cartaoMascarado");
        } catch (Exception e) {
            jsonObject = null;
        }
        if (jsonObject != null) {
            return jsonObject.toString();
        } else {
            return "";
        }
    }

    @Override
    public String getUrl() {
        return new StringBuffer("/2/placa?apiKey=")
                .append(this.apiKey).toString();
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    /**
     * Relanca a excecao original, inclusive as verificadas, sem embrulha-la.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable propagates as is; the declared
        // RuntimeException return is never produced and only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }
}
