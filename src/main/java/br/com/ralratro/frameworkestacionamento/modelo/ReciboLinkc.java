/*
 * Holds one payment receipt parsed from a JSON object and carries it through an Android Parcel.
 * The JSON may hold the fields directly or wrap them under the permanencia_pagamento key. The JSON
 * constructor and setComprovantePagamento both fill fields through preencherRecibo and differ only
 * in the comprovante flag they set afterwards. writeToParcel and readFromParcel must keep one
 * field order, with the flag first as an int.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReciboLinkc implements Parcelable {

	private static final String VALUE_TAG = "tag";
	private static final String VALUE_RPS_NUMERO = "rps_numero";
	private static final String VALUE_NFCE_QR_CODE = "nfce_qrcode";
	private static final String VALUE_VALOR_PAGO = "valor_pago";
	private static final String VALUE_REGISTRO_DATAHORA = "registro_datahora";
	private static final String VALUE_VALIDADE_DATAHORA = "validade_datahora";
	private static final String VALUE_ENTRADA_DATAHORA = "entrada_datahora";
	private static final String VALUE_TICKET = "ticket";
	private static final String VALUE_NFCE_CHAVE_ACESSO = "nfce_chave_acesso";
	private static final String VALUE_PERMANENCIA_PAGAMENTO = "permanencia_pagamento";
	private static final String VALUE_CARTAO_CREDITO_TOKEN = "cartao_credito_token";

	private String ticket;
	private String entradaDatahora;
	private String validadeDatahora;
	private String registroDatahora;
	private String valorPago;
	private String nfceQrCode;
	private String rpsNumero;

	private String tag;
	private String cartaoCreditoToken;
	private String cpfCnpj;

	private boolean comprovante;

	/**
	 * Leaves every field null and comprovante false until setComprovantePagamento is called.
	 */
	public ReciboLinkc() {
	}

	/**
	 * The order must match writeToParcel: an int flag, then ten strings. Any nonzero int reads
	 * back as true.
	 */
	private void readFromParcel(Parcel in) {
		this.comprovante = in.readInt() > 0 ? true : false;
		this.ticket = in.readString();
		this.entradaDatahora = in.readString();
		this.validadeDatahora = in.readString();
		this.registroDatahora = in.readString();
		this.valorPago = in.readString();
		this.rpsNumero = in.readString();
		this.nfceQrCode = in.readString();
		this.tag = in.readString();
		this.cartaoCreditoToken = in.readString();
		this.cpfCnpj = in.readString();
	}

	public static final Parcelable.Creator<ReciboLinkc> CREATOR = new Parcelable.Creator<ReciboLinkc>() {

		@Override
		public ReciboLinkc createFromParcel(Parcel source) {
			return new ReciboLinkc(source);
		}

		@Override
		public ReciboLinkc[] newArray(int size) {
			return new ReciboLinkc[size];
		}
	};

	/**
	 * The flag is set only after parsing succeeds; a JSONException propagates out of the
	 * constructor, so no object is returned.
	 */
	public ReciboLinkc(JSONObject reciboJson) throws JSONException {
		preencherRecibo(reciboJson);
		this.comprovante = false;
	}

	/**
	 * When permanencia_pagamento holds a non-null value, the method steps into that nested object
	 * and reads every later key there instead of at the top level.
	 */
	private void preencherRecibo(JSONObject reciboJson) throws JSONException {
		if (!reciboJson.isNull(VALUE_PERMANENCIA_PAGAMENTO)) {
			reciboJson = reciboJson.getJSONObject(VALUE_PERMANENCIA_PAGAMENTO);
		}
		// These keys are required: getString throws JSONException when one is missing or null, and
		// fields assigned before the throw keep their new values.
		this.ticket = reciboJson.getString(VALUE_TICKET);
		this.entradaDatahora = reciboJson.getString(VALUE_ENTRADA_DATAHORA);
		this.validadeDatahora = reciboJson.getString(VALUE_VALIDADE_DATAHORA);
		this.registroDatahora = reciboJson.getString(VALUE_REGISTRO_DATAHORA);
		this.valorPago = reciboJson.getString(VALUE_VALOR_PAGO);
		// Only the QR code and the card token are optional, and each defaults to an empty string.
		if (!reciboJson.isNull(VALUE_NFCE_QR_CODE)) {
			this.nfceQrCode = reciboJson.getString(VALUE_NFCE_QR_CODE);
		} else {
			this.nfceQrCode = "";
		}
		if (!reciboJson.isNull(VALUE_CARTAO_CREDITO_TOKEN)) {
			this.cartaoCreditoToken = reciboJson.getString(VALUE_CARTAO_CREDITO_TOKEN);
		} else {
			this.cartaoCreditoToken = "";
		}
		this.rpsNumero = reciboJson.getString(VALUE_RPS_NUMERO);
		this.tag = reciboJson.getString(VALUE_TAG);
		// Because this runs on every fill, a later setComprovantePagamento call clears any value
		// set earlier through setCpfCnpj.
		this.cpfCnpj = "";

	}

	public ReciboLinkc(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * The flag is set only after preencherRecibo returns. A parse failure leaves comprovante as it
	 * was, but fields read before the failure are already replaced.
	 */
	public void setComprovantePagamento(JSONObject reciboJson) throws JSONException {
		preencherRecibo(reciboJson);
		this.comprovante = true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.comprovante ? 1 : 0);
		dest.writeString(this.ticket);
		dest.writeString(this.entradaDatahora);
		dest.writeString(this.validadeDatahora);
		dest.writeString(this.registroDatahora);
		dest.writeString(this.valorPago);
		dest.writeString(this.rpsNumero);
		dest.writeString(this.nfceQrCode);
		dest.writeString(this.tag);
		dest.writeString(this.cartaoCreditoToken);
		dest.writeString(this.cpfCnpj);
	}

	public String getCartaoCreditoToken() {
		return cartaoCreditoToken;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public String getEntradaDatahora() {
		return entradaDatahora;
	}

	public String getNfceQrCode() {
		return nfceQrCode;
	}

	public String getRegistroDatahora() {
		return registroDatahora;
	}

	public String getRpsNumero() {
		return rpsNumero;
	}

	public String getTicket() {
		return ticket;
	}

	public String getValidadeDatahora() {
		return validadeDatahora;
	}

	public String getValorPago() {
		return valorPago;
	}

	public boolean isComprovante() {
		return comprovante;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

}
