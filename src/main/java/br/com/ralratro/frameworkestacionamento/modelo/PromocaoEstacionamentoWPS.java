/*
 * Holds one parking promotion that is built from a JSON object or restored from an Android Parcel,
 * and writes itself back to a Parcel. The JSON constructor maps each key constant to a field and
 * puts an empty string or zero in place of absent or null keys. It turns the expiry from epoch
 * milliseconds into a Date and the two amounts from integer hundredths into floats. writeToParcel
 * and readFromParcel must keep the same field order, because Parcel data carries no names. equals
 * and hashCode rest on idPromocao alone.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PromocaoEstacionamentoWPS implements Parcelable {

	/**
	 * Value of tipoPromocao that makes isCupom return true; the comparison is exact and
	 * case-sensitive.
	 */
	private static final String CUPOM = "CUPOM";
	public static final String DESCONTO_MUDANCA_TARIFA = "MUDANCA_TARIFA";
	public static final String PROMOCAO_ESTACIONAMENTO = "promocaoEstacionamento";

	private static final String SYSTEM_ID = "systemId";
	private static final String BANDEIRA = "bandeira";
	private static final String DESCRICAO = "descricao";
	private static final String IMAGEM = "imagem";
	private static final String REGULAMENTO = "regulamento";
	private static final String TIPO_DESCONTO = "tipoDesconto";
	private static final String TIPO_PROMOCAO = "tipoPromocao";
	private static final String TITULO = "titulo";
	private static final String VALIDADE = "validade";
	private static final String VALOR_ALVO = "valorAlvo";
	private static final String VALOR_DESCONTO = "valorDesconto";

	private String bandeira;
	private Date dataValidade;
	private String descricao;
	private String imagem;
	private String regulamento;
	private String tipoDesconto;
	private String tipoPromocao;
	private String titulo;
	private float valorAlvo;
	private float valorDesconto;
	private int idPromocao;

	/**
	 * Starts every text field as an empty string, so getters on a fresh object return "" rather
	 * than null; idPromocao and the amounts stay 0 and dataValidade stays null.
	 */
	public PromocaoEstacionamentoWPS() {
		this.bandeira = "";
		this.descricao = "";
		this.imagem = "";
		this.regulamento = "";
		this.tipoDesconto = "";
		this.tipoPromocao = "";
		this.titulo = "";
	}

	/**
	 * Reads in exactly the order writeToParcel writes: an int id, seven strings, a long date, then
	 * two floats. Reordering either method alone shifts every later field.
	 */
	private void readFromParcel(Parcel in) {
		this.idPromocao = in.readInt();
		this.bandeira = in.readString();
		this.descricao = in.readString();
		this.imagem = in.readString();
		this.regulamento = in.readString();
		this.tipoDesconto = in.readString();
		this.tipoPromocao = in.readString();
		this.titulo = in.readString();
		// A null date is written as 0, which setDataValidade reads back as no date.
		setDataValidade(in.readLong());
		this.valorAlvo = in.readFloat();
		this.valorDesconto = in.readFloat();
	}

	public static final Parcelable.Creator<PromocaoEstacionamentoWPS> CREATOR = new Parcelable.Creator<PromocaoEstacionamentoWPS>() {

		@Override
		public PromocaoEstacionamentoWPS createFromParcel(Parcel source) {
			return new PromocaoEstacionamentoWPS(source);
		}

		@Override
		public PromocaoEstacionamentoWPS[] newArray(int size) {
			return new PromocaoEstacionamentoWPS[size];
		}
	};

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PromocaoEstacionamentoWPS other = (PromocaoEstacionamentoWPS) obj;
		// Only idPromocao is compared, so two promotions parsed without systemId both get id 0 and
		// are equal whatever their other fields hold.
		if (this.idPromocao != other.idPromocao) {
			return false;
		}
		return true;
	}

	/**
	 * Follows equals: only idPromocao counts.
	 */
	@Override
	public int hashCode() {
		return idPromocao;
	}

	/**
	 * Putting the constant on the left makes this return false, rather than throw a
	 * NullPointerException, when tipoPromocao was set to null.
	 */
	public boolean isCupom() {
		return (CUPOM.equals(this.tipoPromocao));
	}

	/**
	 * Zero is treated as no date and leaves the current value in place, so passing 0 never clears
	 * an earlier date. Any other value, negatives included, becomes a Date of that many epoch
	 * milliseconds.
	 */
	public void setDataValidade(long dataValidade) {
		if (dataValidade != 0) {
			this.dataValidade = new Date(dataValidade);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.idPromocao);
		dest.writeString(this.bandeira);
		dest.writeString(this.descricao);
		dest.writeString(this.imagem);
		dest.writeString(this.regulamento);
		dest.writeString(this.tipoDesconto);
		dest.writeString(this.tipoPromocao);
		dest.writeString(this.titulo);
		// A null date travels as 0 because a long cannot be null.
		dest.writeLong((this.dataValidade != null) ? this.dataValidade.getTime() : 0);
		dest.writeFloat(this.valorAlvo);
		dest.writeFloat(this.valorDesconto);
	}

	public PromocaoEstacionamentoWPS(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * isNull is true both for a missing key and for a JSON null, so only a present, non-null value
	 * is read. A present value of an unusable type still makes the getter throw JSONException.
	 */
	public PromocaoEstacionamentoWPS(JSONObject promocao) throws JSONException {

		if (!promocao.isNull(SYSTEM_ID)) {
			this.idPromocao = promocao.getInt(SYSTEM_ID);

		} else {
			this.idPromocao = 0;
		}

		if (!promocao.isNull(BANDEIRA)) {
			this.bandeira = promocao.getString(BANDEIRA);

		} else {
			this.bandeira = "";
		}

		if (!promocao.isNull(DESCRICAO)) {
			this.descricao = promocao.getString(DESCRICAO);
		} else {
			this.descricao = "";
		}

		if (!promocao.isNull(IMAGEM)) {
			this.imagem = promocao.getString(IMAGEM);
		} else {
			this.imagem = "";
		}

		if (!promocao.isNull(REGULAMENTO)) {
			this.regulamento = promocao.getString(REGULAMENTO);
		} else {
			this.regulamento = "";
		}

		if (!promocao.isNull(TIPO_DESCONTO)) {
			this.tipoDesconto = promocao.getString(TIPO_DESCONTO);
		} else {
			this.tipoDesconto = "";
		}

		if (!promocao.isNull(TIPO_PROMOCAO)) {
			this.tipoPromocao = promocao.getString(TIPO_PROMOCAO);
		} else {
			this.tipoPromocao = "";
		}

		if (!promocao.isNull(TITULO)) {
			this.titulo = promocao.getString(TITULO);
		} else {
			this.titulo = "";
		}

		if (!promocao.isNull(VALIDADE)) {
			setDataValidade(promocao.getLong(VALIDADE));
		} else {
			setDataValidade(0);
		}

		// getInt yields an int, so the int overload runs and divides by 100: a valorAlvo of 1250
		// becomes 12.5f. The literal 0 in the else branch also picks the int overload and gives
		// 0f.
		if (!promocao.isNull(VALOR_ALVO)) {
			setValorAlvo(promocao.getInt(VALOR_ALVO));
		} else {
			setValorAlvo(0);
		}

		if (!promocao.isNull(VALOR_DESCONTO)) {
			// Uses the same hundredths conversion as valorAlvo: 300 becomes 3.0f.
			setValorDesconto(promocao.getInt(VALOR_DESCONTO));
		} else {
			setValorDesconto(0);
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getBandeira() {
		return bandeira;
	}

	public Date getDataValidade() {
		return dataValidade;
	}

	public String getDescricao() {
		return descricao;
	}

	public int getIdPromocao() {
		return idPromocao;
	}

	public String getImagem() {
		return imagem;
	}

	public String getRegulamento() {
		return regulamento;
	}

	public String getTipoDesconto() {
		return tipoDesconto;
	}

	public String getTipoPromocao() {
		return tipoPromocao;
	}

	public String getTitulo() {
		return titulo;
	}

	public float getValorAlvo() {
		return valorAlvo;
	}

	public float getValorDesconto() {
		return valorDesconto;
	}

	public void setBandeira(String bandeira) {
		this.bandeira = bandeira;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setIdPromocao(int idPromocao) {
		this.idPromocao = idPromocao;
	}

	public void setImagem(String imagem) {
		this.imagem = imagem;
	}

	public void setRegulamento(String regulamento) {
		this.regulamento = regulamento;
	}

	public void setTipoDesconto(String tipoDesconto) {
		this.tipoDesconto = tipoDesconto;
	}

	public void setTipoPromocao(String tipoPromocao) {
		this.tipoPromocao = tipoPromocao;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	/**
	 * Stores the value unchanged, while the int overload below treats its argument as hundredths;
	 * an int argument always selects that other overload.
	 */
	public void setValorAlvo(float valorAlvo) {
		this.valorAlvo = valorAlvo;
	}

	/**
	 * Dividing by 100.0f keeps the fraction: 199 gives about 1.99f, where integer division would
	 * give 1.
	 */
	public void setValorAlvo(int valorAlvo) {
		this.valorAlvo = valorAlvo / 100.0f;
	}

	public void setValorDesconto(float valorDesconto) {
		this.valorDesconto = valorDesconto;
	}

	public void setValorDesconto(int valorDesconto) {
		this.valorDesconto = (valorDesconto / 100.0f);
	}

}
