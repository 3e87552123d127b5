/*
 * A parking coupon that can be passed between Android components as a Parcelable. writeToParcel
 * and readFromParcel move the six fields in one fixed order, and CREATOR uses the Parcel
 * constructor to rebuild instances. getPromocaoDoCupomSeHouver turns a coupon that carries a
 * discount id into a promotion object.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public class MBCupomEstacionamentoWPS implements Parcelable {

    public static final String CUPOM = "cupom";

    private String idCupom;
    private int idDescontoWps;
    private String titulo;
    private String descricao;
    private String urlImagem;
    private String dataFim;

    /**
     * Builds a promotion only when idDescontoWps is above 0, copying the id and title. An id of 5
     * gives a promotion with id 5, while 0 or a negative id gives null.
     */
    public PromocaoEstacionamentoWPS getPromocaoDoCupomSeHouver(){
        if(getIdDescontoWps()>0){
            PromocaoEstacionamentoWPS promocaoEstacionamentoWPS = new PromocaoEstacionamentoWPS();
            promocaoEstacionamentoWPS.setIdPromocao(getIdDescontoWps());
            promocaoEstacionamentoWPS.setTitulo(getTitulo());
            return promocaoEstacionamentoWPS;
        }else{
            return null;
        }
    }

    public MBCupomEstacionamentoWPS(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The order must match writeToParcel exactly (string, int, then four strings); swapping any
     * two would put values into the wrong fields.
     */
    private void readFromParcel(Parcel in){
        this.idCupom = in.readString();
        this.idDescontoWps = in.readInt();
        this.titulo = in.readString();
        this.descricao = in.readString();
        this.urlImagem = in.readString();
        this.dataFim = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild coupons and arrays of coupons from a Parcel.
     */
    public static final Creator<MBCupomEstacionamentoWPS> CREATOR = new Creator<MBCupomEstacionamentoWPS>() {
        @Override
        public MBCupomEstacionamentoWPS createFromParcel(Parcel in) {
            return new MBCupomEstacionamentoWPS(in);
        }

        @Override
        public MBCupomEstacionamentoWPS[] newArray(int size) {
            return new MBCupomEstacionamentoWPS[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as readFromParcel; adding a field means adding it at the same position in
        // both methods.
        dest.writeString(idCupom);
        dest.writeInt(idDescontoWps);
        dest.writeString(titulo);
        dest.writeString(descricao);
        dest.writeString(urlImagem);
        dest.writeString(dataFim);
    }

    /**
     * Leaves the strings null and idDescontoWps at 0, so getPromocaoDoCupomSeHouver returns null
     * until a positive discount id is set.
     */
    public MBCupomEstacionamentoWPS() {
    }

    public String getDataFim() {
        return dataFim;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getIdCupom() {
        return idCupom;
    }

    public int getIdDescontoWps() {
        return idDescontoWps;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getUrlImagem() {
        return urlImagem;
    }

    public void setDataFim(String dataFim) {
        this.dataFim = dataFim;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setIdCupom(String idCupom) {
        this.idCupom = idCupom;
    }

    public void setIdDescontoWps(int idDescontoWps) {
        this.idDescontoWps = idDescontoWps;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public void setUrlImagem(String urlImagem) {
        this.urlImagem = urlImagem;
    }
}
