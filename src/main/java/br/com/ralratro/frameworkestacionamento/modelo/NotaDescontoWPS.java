/*
 * A receipt used to redeem a discount, built from a JSON object or through setters and
 * Serializable as a whole. The JSON constructor fills each field with a default when its key is
 * missing or null, and converts the amount from cents to reais. Two notes are equal when their QR
 * code, validity and amount match.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe que representa uma nota fiscal para resgate de desconto
 */
public class NotaDescontoWPS implements Serializable {

    /**
     * JSON key names the constructor reads.
     */
    private static final String ERRO = "erro";
    private static final String QR_CODE = "qrCode";
    private static final String VALIDA = "valida";
    private static final String VALOR = "valor";
    private static final String DATA = "data";
    private static final String CNPJ = "cnpj";

    /**
     * QR Code lido do cupom fiscal
     */
    private String qrCode;

    private String cnpj;

    /**
     * Valor da nota, recebido em centavos e guardado em reais
     */
    private double valor;

    /**
     * Qual problema ocorreu na busca do valor
     */
    private String erro;

    /**
     * Se a nota é válida
     */
    private boolean notaValida;


    /**
     * Stays null unless a nonzero time in milliseconds is passed to setData.
     */
    private Date data;

    /**
     * Compares only qrCode, notaValida and valor; cnpj, erro and data are ignored. The receiver's
     * qrCode must be non-null, which the no-argument constructor does not ensure.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        NotaDescontoWPS that = (NotaDescontoWPS) o;
        if (this.qrCode.equals(that.qrCode) && this.notaValida == that.notaValida && this.valor == that.valor)
            return true;
        return false;
    }

    public NotaDescontoWPS(){

    }

    /**
     * A time of 0 means "no date" and leaves data as it was, which is null on a new instance.
     */
    public void setData(long time){
        if (time != 0) {
            data = new Date(time);
        }
    }

    /**
     * For each key, org.json's isNull is true when the key is missing or JSON null. In that case
     * the field gets a default: an empty string, false, 0 or no date.
     */
    public NotaDescontoWPS(JSONObject json) throws JSONException {
        if(!json.isNull(ERRO)){
            this.erro = json.getString(ERRO);
        }else{
            this.erro = "";
        }

        if(!json.isNull(QR_CODE)){
            this.qrCode = json.getString(QR_CODE);
        }else{
            this.qrCode = "";
        }

        if(!json.isNull(VALIDA)){
            this.notaValida = json.getBoolean(VALIDA);
        }else{
            this.notaValida = false;
        }
        if(!json.isNull(VALOR)){
            // getInt selects the int overload, so cents are converted; a value of 2550 becomes
            // 25.5.
            setValor(json.getInt(VALOR));
        }else{
            setValor(0);
        }

        if(!json.isNull(DATA)){
            // A date of 0 or a missing date leaves data null through setData.
            setData(json.getLong(DATA));
        }else{
            setData(0);
        }

        if(!json.isNull(CNPJ)){
            this.cnpj = json.getString(CNPJ);
        }else{
            this.cnpj = "";
        }
    }

    public String getCnpj() {
        return cnpj;
    }

    public Date getData() {
        return data;
    }

    public String getErro() {
        return erro;
    }

    public String getQrCode() {
        return qrCode;
    }

    public double getValor() {
        return valor;
    }

    public boolean isNotaValida() {
        return notaValida;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public void setErro(String erro) {
        this.erro = erro;
    }

    public void setNotaValida(boolean notaValida) {
        this.notaValida = notaValida;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    /**
     * Unlike the int overload this stores the amount unchanged, so setValor(25) gives 0.25 but
     * setValor(25.0) gives 25.0.
     */
    public void setValor(double valor) {
        this.valor = valor;
    }

    /**
     * Converts cents to reais, dividing in double. For example, 1999 becomes 19.99.
     */
    public void setValor(int valor){
        this.valor = valor / 100.0;
    }

}
