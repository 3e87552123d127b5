/*
 * Holds a parking ticket built from a flat JSON object and passes it between Android components as
 * a Parcelable. The JSON constructor sets each field through its setter and replaces absent or
 * null keys with "", so a ticket built from JSON has no null fields. The two amounts arrive as
 * integer cents and are stored as strings formatted by UtilNumero.formatarCentavosParaReal. The
 * amount to pay is also kept as the raw cents string, and every field stays a String.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.ralratro.frameworkestacionamento.util.UtilNumero;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketNepos implements Parcelable {

	private String numeroTicket;

	private String valorAPagar;

	/**
	 * Holds the unformatted cents as digits, for example "350", next to the formatted valorAPagar;
	 * it is "" whenever valorAPagar is absent.
	 */
	private String valorCentavosAPagar;

	private String valorPago;

	private String dataHoraAValidar;

	private String dataHoraEntrada;

	private String horaAberturaSessao;

	private String horaExpiracaoSessao;

	public static final String TICKET_NEPOS = "ticketNepos";

	private static final String VALUE_VALOR_PAGAR = "valorAPagar";
	/**
	 * The ticket number is read from the "identificacaoMidia" key, not from a key named after the
	 * field.
	 */
	private static final String VALUE_IDENTIFICACAO_MIDIA = "identificacaoMidia";
	private static final String VALUE_DATA_HORA_ENTRADA = "dataHoraEntrada";
	private static final String VALUE_VALOR_PAGO = "valorPago";
	private static final String VALUE_DATA_HORA_VALIDAR = "dataHoraAValidar";
	private static final String VALUE_HORA_ABERTURA_SESSAO = "horaAberturaSessao";
	private static final String VALUE_HORA_EXPIRACAO_SESSAO = "horaExpiracaoSessao";

	public static final Parcelable.Creator<TicketNepos> CREATOR = new Parcelable.Creator<TicketNepos>() {
		public TicketNepos createFromParcel(Parcel parcel) {
			return new TicketNepos(parcel);
		}

		public TicketNepos[] newArray(int size) {
			return new TicketNepos[size];
		}
	};

	public TicketNepos(Parcel parcel) {
		readFromParcel(parcel);
	}

	/**
	 * Reads the eight strings in the same order writeToParcel writes them. Any field added to one
	 * method must be added at the same position in the other.
	 */
	private void readFromParcel(Parcel parcel){
		numeroTicket = parcel.readString();
		valorAPagar = parcel.readString();
		valorCentavosAPagar = parcel.readString();
		valorPago = parcel.readString();
		dataHoraAValidar = parcel.readString();
		dataHoraEntrada = parcel.readString();
		horaAberturaSessao = parcel.readString();
		horaExpiracaoSessao = parcel.readString();
	}

	public void writeToParcel(Parcel parcel, int flags){
		parcel.writeString(numeroTicket);
		parcel.writeString(valorAPagar);
		parcel.writeString(valorCentavosAPagar);
		parcel.writeString(valorPago);
		parcel.writeString(dataHoraAValidar);
		parcel.writeString(dataHoraEntrada);
		parcel.writeString(horaAberturaSessao);
		parcel.writeString(horaExpiracaoSessao);
	}

	public int describeContents(){
		return 0;
	}


	/**
	 * Every key is optional here. An amount key that is present must hold a number, because getInt
	 * throws JSONException otherwise.
	 */
	public TicketNepos(JSONObject jsonObject) throws JSONException {
		super();

		if(!jsonObject.isNull(VALUE_IDENTIFICACAO_MIDIA)) {
			this.setNumeroTicket(jsonObject.getString(VALUE_IDENTIFICACAO_MIDIA));
		} else {
			this.setNumeroTicket("");
		}
		if(!jsonObject.isNull(VALUE_VALOR_PAGAR)) {
			// The amount is read twice with getInt, once for the formatted text and once for
			// valorCentavosAPagar, so both come from the same cents value; for example, 350 gives
			// valorCentavosAPagar "350".
			this.setValorAPagar(UtilNumero.formatarCentavosParaReal(jsonObject.getInt(VALUE_VALOR_PAGAR)));
			this.setValorCentavosAPagar(String.valueOf(jsonObject.getInt(VALUE_VALOR_PAGAR)));
		} else {
			this.setValorAPagar("");
			this.setValorCentavosAPagar("");
		}
		if(!jsonObject.isNull(VALUE_VALOR_PAGO)) {
			// valorPago is kept only in formatted form; unlike the amount to pay, no raw cents
			// value is stored for it.
			this.setValorPago(UtilNumero.formatarCentavosParaReal(jsonObject.getInt(VALUE_VALOR_PAGO)));
		} else {
			this.setValorPago("");
		}
		if(!jsonObject.isNull(VALUE_DATA_HORA_VALIDAR)) {
			this.setDataHoraAValidar(jsonObject.getString(VALUE_DATA_HORA_VALIDAR));
		} else {
			this.setDataHoraAValidar("");
		}
		if(!jsonObject.isNull(VALUE_DATA_HORA_ENTRADA)) {
			this.setDataHoraEntrada(jsonObject.getString(VALUE_DATA_HORA_ENTRADA));
		} else {
			this.setDataHoraEntrada("");
		}
		if(!jsonObject.isNull(VALUE_HORA_ABERTURA_SESSAO)) {
			this.setHoraAberturaSessao(jsonObject.getString(VALUE_HORA_ABERTURA_SESSAO));
		} else {
			this.setHoraAberturaSessao("");
		}
		if(!jsonObject.isNull(VALUE_HORA_EXPIRACAO_SESSAO)) {
			this.setHoraExpiracaoSessao(jsonObject.getString(VALUE_HORA_EXPIRACAO_SESSAO));
		} else {
			this.setHoraExpiracaoSessao("");
		}
	}

	public String getDataHoraAValidar() {
		return dataHoraAValidar;
	}

	public String getDataHoraEntrada() {
		return dataHoraEntrada;
	}

	public String getHoraAberturaSessao() {
		return horaAberturaSessao;
	}

	public String getHoraExpiracaoSessao() {
		return horaExpiracaoSessao;
	}

	public String getNumeroTicket() {
		return numeroTicket;
	}

	public String getValorAPagar() {
		return valorAPagar;
	}

	public String getValorCentavosAPagar() {
		return valorCentavosAPagar;
	}

	public String getValorPago() {
		return valorPago;
	}

	public void setDataHoraAValidar(String dataHoraAValidar) {
		this.dataHoraAValidar = dataHoraAValidar;
	}

	public void setDataHoraEntrada(String dataHoraEntrada) {
		this.dataHoraEntrada = dataHoraEntrada;
	}

	public void setHoraAberturaSessao(String horaAberturaSessao) {
		this.horaAberturaSessao = horaAberturaSessao;
	}

	public void setHoraExpiracaoSessao(String horaExpiracaoSessao) {
		this.horaExpiracaoSessao = horaExpiracaoSessao;
	}

	public void setNumeroTicket(String numeroTicket) {
		this.numeroTicket = numeroTicket;
	}

	public void setValorAPagar(String valorAPagar) {
		this.valorAPagar = valorAPagar;
	}

	public void setValorCentavosAPagar(String valorCentavosAPagar) {
		this.valorCentavosAPagar = valorCentavosAPagar;
	}

	public void setValorPago(String valorPago) {
		this.valorPago = valorPago;
	}

}
