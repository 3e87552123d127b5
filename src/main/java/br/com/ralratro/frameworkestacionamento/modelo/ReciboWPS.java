/*
 * Holds one payment receipt with its garage, tax-invoice and payment data, and passes it between
 * Android components as a Parcelable. An instance is built in one of three ways: empty through the
 * no-argument constructor, from a JSON object through the JSON constructor, or from a Parcel
 * through CREATOR, which calls readFromParcel. writeToParcel and readFromParcel must keep exactly
 * the same field order and types, because a Parcel carries no field names. Amounts arrive from
 * JSON as integer cents and are stored as float currency units by the two amount setters.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReciboWPS implements Parcelable{


	public static final String RECIBO = "recibo";
	public static final String PAGAMENTO_ISENTO_POR_VALOR_MIN = "isento valor pequeno";

	public static String STATUS_PAID = "PAID";
	public static String STATUS_PENDING = "PENDING";
	public static String STATUS_CANCELLED = "CANCELLED";
	public static String STATUS_PAID_AND_SYNC = "PAID_AND_SYNC";

	private String ticket;
	private String rps;
	private String cpfCnpj;
	private String linkLogoGaragem;
	private String estaticonamento;
	private String cnpjGaragem;

	private float valorPago;
	private boolean prepago;
	private float valorDesconto;

	private String codAutorizacao;
	private String nfseCodVerificacao;
	private String nfseNumero;
	private String nsu;
	private String nfseQrCode;
	private String campoLivre;
	private String status;

	/**
	 * After JSON or Parcel construction neither date is null, because absent values become new
	 * Date(0); only the no-argument constructor leaves them null.
	 */
	private Date data;
	private Date permanencia;

	/**
	 * These are the keys read by the JSON constructor. They are not always the field names:
	 * codAutorizacao comes from "codigoAutorizacao" and nfseCodVerificacao from
	 * "nfseCodigoVerificacao", so renaming a field does not change which key is read.
	 */
	private static final String VALUE_TICKET = "ticket";
	private static final String VALUE_DATA = "data";
	private static final String VALUE_PERMANENCIA = "permanencia";
	private static final String VALUE_RPS = "rps";
	private static final String VALUE_CNPJ_GARAGEM = "cnpjGaragem";
	private static final String VALUE_CPF_CNPJ = "cpfCnpj";
	private static final String VALUE_LOGO_GARAGEM = "linkLogoGaragem";
	private static final String VALUE_ESTACIONAMENTO = "estaticonamento";
	private static final String VALUE_VALOR_PAGO = "valorPago";
	private static final String VALUE_PREPAGO = "prepago";
	private static final String VALUE_STATUS = "status";
	private static final String VALUE_VALOR_DESCONTO = "valorDesconto";
	private static final String VALUE_COD_AUTORIZACAO = "codigoAutorizacao";
	private static final String VALUE_NFSE_COD_VERIFICACAO = "nfseCodigoVerificacao";
	private static final String VALUE_NFSE_NUMERO = "nfseNumero";
	private static final String VALUE_NSU = "nsu";
	private static final String VALUE_NFSE_QR_CODE = "nfseQrCode";
	private static final String VALUE_CAMPO_LIVRE = "campoLivre";

	/**
	 * Android uses this static CREATOR to rebuild instances when it unmarshals a Parcel; newArray
	 * only allocates an empty array of the requested size.
	 */
	public static final Parcelable.Creator<ReciboWPS> CREATOR = new Parcelable.Creator<ReciboWPS>() {
		public ReciboWPS createFromParcel(Parcel parcel) {
			return new ReciboWPS(parcel);
		}

		public ReciboWPS[] newArray(int size) {
			return new ReciboWPS[size];
		}
	};

	public ReciboWPS(Parcel parcel) {
		readFromParcel(parcel);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, with permanencia before
	 * data. A change to one method must be mirrored in the other, or every later field is read
	 * from the wrong position. A date that was null when written comes back as new Date(0), not as
	 * null.
	 */
	private void readFromParcel(Parcel parcel){
		ticket = parcel.readString();
		rps = parcel.readString();
		cpfCnpj = parcel.readString();
		linkLogoGaragem = parcel.readString();
		estaticonamento = parcel.readString();
		cnpjGaragem = parcel.readString();
		permanencia = new Date(parcel.readLong());
		data = new Date(parcel.readLong());
		valorPago = parcel.readFloat();
		// The boolean travels as a single byte, 1 for true and 0 for false, matching
		// writeToParcel.
		prepago = parcel.readByte() != 0;
		valorDesconto = parcel.readFloat();
		codAutorizacao = parcel.readString();
		nfseCodVerificacao = parcel.readString();
		nfseNumero = parcel.readString();
		nsu = parcel.readString();
		nfseQrCode = parcel.readString();
		campoLivre = parcel.readString();
		status = parcel.readString();
	}

	/**
	 * Takes epoch milliseconds and wraps them in a new Date. A value of 0 gives the epoch start,
	 * which is what the JSON constructor stores when the key is null or absent.
	 */
	public void setData(long data) {
		this.data = new Date(data);
	}

	public void setPermanencia(long permanencia) {
		this.permanencia = new Date(permanencia);
	}

	/**
	 * Null dates are written as 0 because writeLong needs a primitive value; null strings are
	 * passed to writeString unchanged. The flags argument is not used.
	 */
	public void writeToParcel(Parcel parcel, int flags){
		parcel.writeString(ticket);
		parcel.writeString(rps);
		parcel.writeString(cpfCnpj);
		parcel.writeString(linkLogoGaragem);
		parcel.writeString(estaticonamento);
		parcel.writeString(cnpjGaragem);
		parcel.writeLong(permanencia == null ? 0 : permanencia.getTime());
		parcel.writeLong(data != null ? data.getTime() : 0);
		parcel.writeFloat(valorPago);
		parcel.writeByte((byte) (prepago ? 1 : 0));
		parcel.writeFloat(valorDesconto);
		parcel.writeString(codAutorizacao);
		parcel.writeString(nfseCodVerificacao);
		parcel.writeString(nfseNumero);
		parcel.writeString(nsu);
		parcel.writeString(nfseQrCode);
		parcel.writeString(campoLivre);
		parcel.writeString(status);
	}

	/**
	 * The Parcel holds no file descriptors, so the contents bitmask is 0.
	 */
	public int describeContents(){
		return 0;
	}

	/**
	 * Leaves every string and date null and both amounts at 0. The JSON constructor differs: it
	 * replaces absent values with empty strings and 0.
	 */
	public ReciboWPS() {
		super();
	}

	/**
	 * Only prepago is mandatory, since getBoolean throws JSONException when that key is missing or
	 * is not a boolean. Every other key that is absent or JSON null is replaced by "" for strings
	 * and 0 for numbers and dates, so a receipt built from JSON has no null fields.
	 */
	public ReciboWPS(JSONObject json) throws JSONException {
		setPrepago(json.getBoolean(VALUE_PREPAGO));
		if(!json.isNull(VALUE_TICKET)) {
			setTicket(json.getString(VALUE_TICKET));
		} else {
			setTicket("");
		}

		if(!json.isNull(VALUE_DATA)) {
			setData(json.getLong(VALUE_DATA));
		} else {
			setData(0);
		}
		if(!json.isNull(VALUE_PERMANENCIA)) {
			setPermanencia(json.getLong(VALUE_PERMANENCIA));
		} else {
			setPermanencia(0);
		}
		if(!json.isNull(VALUE_CNPJ_GARAGEM)) {
			setCnpjGaragem(json.getString(VALUE_CNPJ_GARAGEM));
		} else {
			setCnpjGaragem("");
		}
		if(!json.isNull(VALUE_RPS)) {
			setRps(json.getString(VALUE_RPS));
		} else {
			setRps("");
		}
		if(!json.isNull(VALUE_CPF_CNPJ)) {
			setCpfCnpj(json.getString(VALUE_CPF_CNPJ));
		} else {
			setCpfCnpj("");
		}

		if(!json.isNull(VALUE_LOGO_GARAGEM)) {
			setLinkLogoGaragem(json.getString(VALUE_LOGO_GARAGEM));
		} else {
			setLinkLogoGaragem("");
		}
		if(!json.isNull(VALUE_ESTACIONAMENTO)) {
			setEstaticonamento(json.getString(VALUE_ESTACIONAMENTO));
		} else {
			setEstaticonamento("");
		}
		// valorPago and valorDesconto are read as integer cents, and their setters divide by 100,
		// so a JSON value of 1250 is stored as 12.5.
		if(!json.isNull(VALUE_VALOR_PAGO)) {
			setValorPago(json.getInt(VALUE_VALOR_PAGO));
		} else {
			setValorPago(0);
		}
		if(!json.isNull(VALUE_VALOR_DESCONTO)) {
			setValorDesconto(json.getInt(VALUE_VALOR_DESCONTO));
		} else {
			setValorDesconto(0);
		}
		if(!json.isNull(VALUE_COD_AUTORIZACAO)) {
			setCodAutorizacao(json.getString(VALUE_COD_AUTORIZACAO));
		} else {
			setCodAutorizacao("");
		}
		if(!json.isNull(VALUE_NFSE_COD_VERIFICACAO)) {
			setNfseCodVerificacao(json.getString(VALUE_NFSE_COD_VERIFICACAO));
		} else {
			setNfseCodVerificacao("");
		}
		if(!json.isNull(VALUE_NFSE_NUMERO)) {
			setNfseNumero(json.getString(VALUE_NFSE_NUMERO));
		} else {
			setNfseNumero("");
		}
		if(!json.isNull(VALUE_NSU)) {
			setNsu(json.getString(VALUE_NSU));
		} else {
			setNsu("");
		}
		if(!json.isNull(VALUE_NFSE_QR_CODE)) {
			setNfseQrCode(json.getString(VALUE_NFSE_QR_CODE));
		} else {
			setNfseQrCode("");
		}
		if(!json.isNull(VALUE_CAMPO_LIVRE)) {
			setCampoLivre(json.getString(VALUE_CAMPO_LIVRE));
		} else {
			setCampoLivre("");
		}
		if(!json.isNull(VALUE_STATUS)) {
			setStatus(json.getString(VALUE_STATUS));
		} else {
			setStatus("");
		}


	}

	public String getCampoLivre() {
		return campoLivre;
	}

	public String getCnpjGaragem() {
		return cnpjGaragem;
	}

	public String getCodAutorizacao() {
		return codAutorizacao;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public Date getData() {
		return data;
	}

	public String getEstaticonamento() {
		return estaticonamento;
	}

	public String getLinkLogoGaragem() {
		return linkLogoGaragem;
	}

	public String getNfseCodVerificacao() {
		return nfseCodVerificacao;
	}

	public String getNfseNumero() {
		return nfseNumero;
	}

	public String getNfseQrCode() {
		return nfseQrCode;
	}

	public String getNsu() {
		return nsu;
	}

	public Date getPermanencia() {
		return permanencia;
	}

	public String getRps() {
		return rps;
	}

	public String getStatus() {
		return status;
	}

	public String getTicket() {
		return ticket;
	}

	public float getValorDesconto() {
		return valorDesconto;
	}

	public float getValorPago() {
		return valorPago;
	}

	public boolean isPrepago() {
		return prepago;
	}

	public void setCampoLivre(String campoLivre) {
		this.campoLivre = campoLivre;
	}

	public void setCnpjGaragem(String cnpjGaragem) {
		this.cnpjGaragem = cnpjGaragem;
	}

	public void setCodAutorizacao(String codAutorizacao) {
		this.codAutorizacao = codAutorizacao;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public void setEstaticonamento(String estaticonamento) {
		this.estaticonamento = estaticonamento;
	}

	public void setLinkLogoGaragem(String linkLogoGaragem) {
		this.linkLogoGaragem = linkLogoGaragem;
	}

	public void setNfseCodVerificacao(String nfseCodVerificacao) {
		this.nfseCodVerificacao = nfseCodVerificacao;
	}

	public void setNfseNumero(String nfseNumero) {
		this.nfseNumero = nfseNumero;
	}

	public void setNfseQrCode(String nfseQrCode) {
		this.nfseQrCode = nfseQrCode;
	}

	public void setNsu(String nsu) {
		this.nsu = nsu;
	}

	public void setPrepago(boolean prepago) {
		this.prepago = prepago;
	}

	public void setRps(String rps) {
		this.rps = rps;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	// valor recebido em centavos
	public void setValorDesconto(int valorDesconto) {
		// Dividing by the float 100.0f rather than the int 100 keeps the cents: 1999 becomes
		// 19.99f, whereas integer division would give 19.
		this.valorDesconto = valorDesconto / 100.0f;
	}

	// valor recebido em centavos
	public void setValorPago(int valorPago) {
		// Uses the same cents-to-units conversion as setValorDesconto, so 500 becomes 5.0f. A
		// float keeps only about seven significant digits, so very large cent counts lose their
		// last digits.
		this.valorPago = valorPago / 100.0f;
	}

}
