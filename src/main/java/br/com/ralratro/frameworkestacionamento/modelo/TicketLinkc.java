/*
 * Holds a parking ticket read from a JSON reply whose data sits in a nested "permanencia" object,
 * and passes it between Android components as a Parcelable. Every value, dates and amounts
 * included, is kept as the string the JSON gave, with no parsing or conversion. The JSON
 * constructor fills the fields once, and after that only the ticket number can be changed.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketLinkc implements Parcelable {

	private String numeroTicket;
	private String dataDeEntrada;
	private String dataDeValidade;

	private String valorTotal;
	private String valorPago;
	private String valorDevido;

	private String transacao;

	public static final String TICKET_LINKC = "ticketLinkc";

	/**
	 * This key names the wrapper object that holds all the other keys; it is not a field of its
	 * own.
	 */
	private static final String VALUE_PERMANENCIA = "permanencia";
	private static final String VALUE_ENTRADA_DATAHORA = "entrada_datahora";
	private static final String VALUE_VALIDADE_DATAHORA = "validade_datahora";
	private static final String VALUE_VALOR_DEVIDO = "valor_devido";
	private static final String VALUE_TICKET = "ticket";
	private static final String VALUE_VALOR_TOTAL = "valor_total";
	private static final String VALUE_VALOR_PAGO = "valor_pago";
	private static final String VALUE_TRANSACAO = "transacao";

	public static final Parcelable.Creator<TicketLinkc> CREATOR = new Parcelable.Creator<TicketLinkc>() {
		public TicketLinkc createFromParcel(Parcel parcel) {
			return new TicketLinkc(parcel);
		}

		public TicketLinkc[] newArray(int size) {
			return new TicketLinkc[size];
		}
	};

	public TicketLinkc(Parcel parcel) {
		readFromParcel(parcel);
	}

	/**
	 * Must read the seven strings in the same order writeToParcel writes them, because a Parcel
	 * carries no field names. A string written as null is read back as null.
	 */
	private void readFromParcel(Parcel parcel){
		numeroTicket = parcel.readString();
		dataDeEntrada = parcel.readString();
		dataDeValidade = parcel.readString();
		valorTotal = parcel.readString();
		valorPago = parcel.readString();
		valorDevido = parcel.readString();
		transacao = parcel.readString();
	}

	public void writeToParcel(Parcel parcel, int flags){
		parcel.writeString(numeroTicket);
		parcel.writeString(dataDeEntrada);
		parcel.writeString(dataDeValidade);
		parcel.writeString(valorTotal);
		parcel.writeString(valorPago);
		parcel.writeString(valorDevido);
		parcel.writeString(transacao);
	}

	public int describeContents(){
		return 0;
	}


	/**
	 * Throws JSONException if "permanencia" is missing or is not an object, or if any of the six
	 * keys other than transacao is absent. Only transacao may be null or missing, and in that case
	 * it becomes "".
	 */
	public TicketLinkc(JSONObject jsonObject) throws JSONException {
		super();

		JSONObject permanenciaJSONObject =  jsonObject.getJSONObject(VALUE_PERMANENCIA);

		this.numeroTicket = permanenciaJSONObject.getString(VALUE_TICKET);
		this.dataDeEntrada = permanenciaJSONObject.getString(VALUE_ENTRADA_DATAHORA);
		this.dataDeValidade = permanenciaJSONObject.getString(VALUE_VALIDADE_DATAHORA);
		this.valorTotal = permanenciaJSONObject.getString(VALUE_VALOR_TOTAL);
		this.valorPago = permanenciaJSONObject.getString(VALUE_VALOR_PAGO);
		this.valorDevido = permanenciaJSONObject.getString(VALUE_VALOR_DEVIDO);
		if(!permanenciaJSONObject.isNull(VALUE_TRANSACAO)) {
			this.transacao = permanenciaJSONObject.getString(VALUE_TRANSACAO);
		} else {
			this.transacao = "";
		}
	}

	public String getDataDeEntrada() {
		return dataDeEntrada;
	}

	public String getDataDeValidade() { return dataDeValidade; }

	public String getNumeroTicket() {
		return numeroTicket;
	}

	public void setNumeroTicket(String numeroTicket) {
		this.numeroTicket = numeroTicket;
	}

	public String getTransacao() { return transacao; }

	public String getValorDevido() {
		return valorDevido;
	}


	public String getValorPago() {
		return valorPago;
	}


	public String getValorTotal() {
		return valorTotal;
	}


}
