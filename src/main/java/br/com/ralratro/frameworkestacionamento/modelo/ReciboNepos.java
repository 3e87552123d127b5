/*
 * Holds one payment receipt with its parking session details, read from nested JSON and passed
 * between Android components as a Parcel. preencherRecibo walks from the top level into
 * sessaoValidacao and its estacionamento, and into transacao with its formaPagamento and recibo.
 * It uses an empty JSONObject for any missing level, so each field ends up with a value or an
 * empty string. preencherReciboSimples reads just three top-level keys. The JSON constructor and
 * setReciboSimplificado leave comprovante false while setComprovantePagamento sets it true, and
 * the two Parcel methods share one field order.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.ralratro.frameworkestacionamento.util.UtilNumero;

import org.json.JSONException;
import org.json.JSONObject;

public class ReciboNepos implements Parcelable {

    private static final String VALUE_TRANSACAO = "transacao";
    private static final String VALUE_STATUS_PEDIDO_VALIDACAO = "statusPedidoValidacao";
    private static final String VALUE_SESSAO_VALIDACAO = "sessaoValidacao";
    private static final String VALUE_IDENTIFICACAO_MIDIA = "identificacaoMidia";
    private static final String VALUE_IDENTIFICACAO_INTEGRACAO = "identificacaoIntegracao";
    private static final String VALUE_DATA_PAGAMENTO = "dataPagamento";
    private static final String VALUE_DATA_HORA_ENTRADA = "dataHoraEntrada";
    private static final String VALUE_DATA_HORA_A_VALIDAR = "dataHoraAValidar";
    private static final String VALUE_ESTACIONAMENTO = "estacionamento";
    private static final String VALUE_NOME = "nome";
    private static final String VALUE_CNPJ = "cnpj";
    private static final String VALUE_CCM = "ccm";
    private static final String VALUE_ENDERECO_GARAGEM = "endereco";
    private static final String VALUE_DATA_TRANSACAO = "dataTransacao";
    private static final String VALUE_FORMA_PAGAMENTO = "formaPagamento";
    private static final String VALUE_NUMERO_AUTORIZACAO = "codAutorizacao";
    private static final String VALUE_RECIBO = "recibo";
    private static final String VALUE_NUMERO_RPS = "numeroRecibo";
    private static final String VALUE_SERIE_RPS = "serieRecibo";
    private static final String VALUE_VALOR_PAGO = "valorPago";

    /**
     * True only after setComprovantePagamento; the JSON constructor, the no-argument constructor
     * and setReciboSimplificado all leave it false.
     */
    private boolean comprovante;
    private String ticket;
    private String identificacaoIntegracao;
    /**
     * Defaults to 0 when statusPedidoValidacao is absent or null, so a stored 0 cannot be told
     * apart from a missing value.
     */
    private int statusPedidoValidacao;
    private String dataHoraLimite;
    private String dataTransacao;
    private String entradaDatahora;
    private String cnpjEstabelecimento;
    private String ccm;
    private String nomeGaragem;
    private String enderecoGaragem;
    private String numeroRecibo;
    private String serieRecibo;
    private String dataPagamento;
    private String valorPago;
    private String codAutorizacao;

    /**
     * Must read in exactly the order writeToParcel writes: int flag, two strings, int status, then
     * thirteen strings. nomeGaragem precedes enderecoGaragem, ccm and cnpjEstabelecimento here,
     * which differs from the declaration order.
     */
    private void readFromParcel(Parcel in) {
        // Any nonzero int, not just 1, reads back as true.
        this.comprovante = in.readInt() > 0 ? true : false;
        this.ticket = in.readString();
        this.identificacaoIntegracao = in.readString();
        this.statusPedidoValidacao = in.readInt();
        this.dataHoraLimite = in.readString();
        this.dataTransacao = in.readString();
        this.entradaDatahora = in.readString();
        this.nomeGaragem = in.readString();
        this.enderecoGaragem = in.readString();
        this.ccm = in.readString();
        this.cnpjEstabelecimento = in.readString();
        this.numeroRecibo = in.readString();
        this.serieRecibo = in.readString();
        this.dataPagamento = in.readString();
        this.valorPago = in.readString();
        this.codAutorizacao = in.readString();
    }

    public static final Parcelable.Creator<ReciboNepos> CREATOR = new Parcelable.Creator<ReciboNepos>() {

        @Override
        public ReciboNepos createFromParcel(Parcel source) {
            return new ReciboNepos(source);
        }

        @Override
        public ReciboNepos[] newArray(int size) {
            return new ReciboNepos[size];
        }
    };

    /**
     * Sets only the flag. Every string stays null until one of the fill methods runs, and
     * Parcel.writeString carries those nulls through unchanged.
     */
    public ReciboNepos() {
        this.comprovante = false;
    }

    public ReciboNepos(Parcel in) {
        readFromParcel(in);
    }

    public ReciboNepos(JSONObject reciboJson) throws JSONException {
        preencherRecibo(reciboJson);
        this.comprovante = false;
    }

    /**
     * Each read is guarded by isNull, so no key is required. A key whose value has the wrong type,
     * such as a string where an object is expected, still throws JSONException.
     */
    private void preencherRecibo(JSONObject reciboJson) throws JSONException {
        if (!reciboJson.isNull(VALUE_DATA_PAGAMENTO)) {
            this.dataPagamento = reciboJson.getString(VALUE_DATA_PAGAMENTO);
        } else {
            this.dataPagamento = "";
        }
        if (!reciboJson.isNull(VALUE_IDENTIFICACAO_INTEGRACAO)) {
            this.identificacaoIntegracao = reciboJson.getString(VALUE_IDENTIFICACAO_INTEGRACAO);
        } else {
            this.identificacaoIntegracao = "";
        }
        if (!reciboJson.isNull(VALUE_STATUS_PEDIDO_VALIDACAO)) {
            this.statusPedidoValidacao = reciboJson.getInt(VALUE_STATUS_PEDIDO_VALIDACAO);
        } else {
            this.statusPedidoValidacao = 0;
        }

        // Starting from an empty object lets the lookups below run without null checks. With no
        // sessaoValidacao, ticket, dataHoraLimite, entradaDatahora and the four estacionamento
        // fields all become empty strings.
        JSONObject sessaoValidacao = new JSONObject();
        if (!reciboJson.isNull(VALUE_SESSAO_VALIDACAO)) {
            sessaoValidacao = reciboJson.getJSONObject(VALUE_SESSAO_VALIDACAO);
        }
        // The ticket comes from identificacaoMidia inside sessaoValidacao, not from a top-level
        // key.
        if (!sessaoValidacao.isNull(VALUE_IDENTIFICACAO_MIDIA)) {
            this.ticket = sessaoValidacao.getString(VALUE_IDENTIFICACAO_MIDIA);
        } else {
            this.ticket = "";
        }
        if (!sessaoValidacao.isNull(VALUE_DATA_HORA_A_VALIDAR)) {
            this.dataHoraLimite = sessaoValidacao.getString(VALUE_DATA_HORA_A_VALIDAR);
        } else {
            this.dataHoraLimite = "";
        }
        if (!sessaoValidacao.isNull(VALUE_DATA_HORA_ENTRADA)) {
            this.entradaDatahora = sessaoValidacao.getString(VALUE_DATA_HORA_ENTRADA);
        } else {
            this.entradaDatahora = "";
        }

        // estacionamento is nested inside sessaoValidacao, so it is found only when that object is
        // present.
        JSONObject estacionamento = new JSONObject();
        if (!sessaoValidacao.isNull(VALUE_ESTACIONAMENTO)) {
            estacionamento = sessaoValidacao.getJSONObject(VALUE_ESTACIONAMENTO);
        }
        if (!estacionamento.isNull(VALUE_ENDERECO_GARAGEM)) {
            this.enderecoGaragem = estacionamento.getString(VALUE_ENDERECO_GARAGEM);
        } else {
            this.enderecoGaragem = "";
        }
        if (!estacionamento.isNull(VALUE_CCM)) {
            // The "ccm" key fills the field named ccm, which is returned by getCCM.
            this.ccm = estacionamento.getString(VALUE_CCM);
        } else {
            this.ccm = "";
        }
        if (!estacionamento.isNull(VALUE_CNPJ)) {
            this.cnpjEstabelecimento = estacionamento.getString(VALUE_CNPJ);
        } else {
            this.cnpjEstabelecimento = "";
        }
        if (!estacionamento.isNull(VALUE_NOME)) {
            this.nomeGaragem = estacionamento.getString(VALUE_NOME);
        } else {
            this.nomeGaragem = "";
        }

        // transacao sits at the top level beside sessaoValidacao; formaPagamento and recibo below
        // are nested inside it.
        JSONObject transacao = new JSONObject();
        if (!reciboJson.isNull(VALUE_TRANSACAO)) {
            transacao = reciboJson.getJSONObject(VALUE_TRANSACAO);
        }
        if (!transacao.isNull(VALUE_VALOR_PAGO)) {
            // The amount arrives as an integer and is stored as the string
            // UtilNumero.formatarCentavosParaReal returns. preencherReciboSimples instead keeps
            // the raw string.
            this.valorPago = UtilNumero.formatarCentavosParaReal(transacao.getInt(VALUE_VALOR_PAGO));
        } else {
            this.valorPago = "";
        }
        if (!transacao.isNull(VALUE_DATA_TRANSACAO)) {
            this.dataTransacao = transacao.getString(VALUE_DATA_TRANSACAO);
        } else {
            this.dataTransacao = "";
        }

        JSONObject formaPagamento = new JSONObject();
        if (!transacao.isNull(VALUE_FORMA_PAGAMENTO)) {
            formaPagamento = transacao.getJSONObject(VALUE_FORMA_PAGAMENTO);
        }
        if (!formaPagamento.isNull(VALUE_NUMERO_AUTORIZACAO)) {
            this.codAutorizacao = formaPagamento.getString(VALUE_NUMERO_AUTORIZACAO);
        } else {
            this.codAutorizacao = "";
        }

        // A missing recibo object leaves numeroRecibo and serieRecibo empty even when other
        // transacao fields are present.
        JSONObject recibo = new JSONObject();
        if (!transacao.isNull(VALUE_RECIBO)) {
            recibo = transacao.getJSONObject(VALUE_RECIBO);
        }
        if (!recibo.isNull(VALUE_NUMERO_RPS)) {
            this.numeroRecibo = recibo.getString(VALUE_NUMERO_RPS);
        } else {
            this.numeroRecibo = "";
        }
        if (!recibo.isNull(VALUE_SERIE_RPS)) {
            this.serieRecibo = recibo.getString(VALUE_SERIE_RPS);
        } else {
            this.serieRecibo = "";
        }
    }

    /**
     * Replaces every field preencherRecibo reads, then marks the receipt as a comprovante. If
     * parsing throws, the flag keeps its old value, but fields read before the failure are already
     * replaced.
     */
    public void setComprovantePagamento(JSONObject reciboJson) throws JSONException {
        preencherRecibo(reciboJson);
        this.comprovante = true;
    }

    /**
     * Overwrites only identificacaoIntegracao, valorPago and dataTransacao. Every other field
     * keeps what an earlier fill set, or stays null on a fresh object.
     */
    public void setReciboSimplificado(JSONObject reciboJson) throws JSONException {
        preencherReciboSimples(reciboJson);
        this.comprovante = false;
    }

    /**
     * All three keys are read at the top level. dataTransacao is not looked up under transacao as
     * in preencherRecibo, and valorPago is stored as given, without cents formatting.
     */
    private void preencherReciboSimples(JSONObject reciboJson) throws JSONException {
        if (!reciboJson.isNull(VALUE_IDENTIFICACAO_INTEGRACAO)) {
            this.identificacaoIntegracao = reciboJson.getString(VALUE_IDENTIFICACAO_INTEGRACAO);
        } else {
            this.identificacaoIntegracao = "";
        }
        if (!reciboJson.isNull(VALUE_VALOR_PAGO)) {
            this.valorPago = reciboJson.getString(VALUE_VALOR_PAGO);
        } else {
            this.valorPago = "";
        }
        if (!reciboJson.isNull(VALUE_DATA_TRANSACAO)) {
            this.dataTransacao = reciboJson.getString(VALUE_DATA_TRANSACAO);
        } else {
            this.dataTransacao = "";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel; a new field has to go at the same position in
        // both methods.
        dest.writeInt(this.comprovante ? 1 : 0);
        dest.writeString(this.ticket);
        dest.writeString(this.identificacaoIntegracao);
        dest.writeInt(this.statusPedidoValidacao);
        dest.writeString(this.dataHoraLimite);
        dest.writeString(this.dataTransacao);
        dest.writeString(this.entradaDatahora);
        dest.writeString(this.nomeGaragem);
        dest.writeString(this.enderecoGaragem);
        dest.writeString(this.ccm);
        dest.writeString(this.cnpjEstabelecimento);
        dest.writeString(this.numeroRecibo);
        dest.writeString(this.serieRecibo);
        dest.writeString(this.dataPagamento);
        dest.writeString(this.valorPago);
        dest.writeString(this.codAutorizacao);
    }

    public String getCCM() {
        return ccm;
    }

    public String getCnpjEstabelecimento() {
        return cnpjEstabelecimento;
    }

    public String getCodAutorizacao() {
        return codAutorizacao;
    }

    public String getDataHoraLimite() {
        return dataHoraLimite;
    }

    public String getDataPagamento() {
        return dataPagamento;
    }

    public String getDataTransacao() {
        return dataTransacao;
    }

    public String getEnderecoGaragem() {
        return enderecoGaragem;
    }

    public String getEntradaDatahora() {
        return entradaDatahora;
    }

    public String getIdentificacaoIntegracao() {
        return identificacaoIntegracao;
    }

    public String getNomeGaragem() {
        return nomeGaragem;
    }

    public String getNumeroRecibo() {
        return numeroRecibo;
    }

    public String getSerieRecibo() {
        return serieRecibo;
    }

    public int getStatusPedidoValidacao() {
        return statusPedidoValidacao;
    }

    public String getTicket() {
        return ticket;
    }

    public String getValorPago() {
        return valorPago;
    }

    public boolean isComprovante() {
        return comprovante;
    }

    public void setNomeGaragem(String nomeGaragem) {
        this.nomeGaragem = nomeGaragem;
    }

}
