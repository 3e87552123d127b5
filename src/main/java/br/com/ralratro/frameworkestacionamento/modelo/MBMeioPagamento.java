/*
 * A named payment method of card or Pix type, saved by Configuracoes with the type stored as its
 * enum ordinal.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

public class MBMeioPagamento {

    /**
     * Configuracoes stores ordinal() and reads 0 as card and anything else as Pix, so reordering
     * or inserting constants changes how saved data is read.
     */
    public enum MBTipoPagamento{
        MBTipoPagamentoCartao,
        MBTipoPagamentoPix
    }

    private String nome;
    private MBTipoPagamento tipo;

    public MBMeioPagamento(String nome, MBTipoPagamento tipo) {
        this.nome = nome;
        this.tipo = tipo;
    }

    public String getNome() {
        return nome;
    }

    public MBTipoPagamento getTipo() {
        return tipo;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setTipo(MBTipoPagamento tipo) {
        this.tipo = tipo;
    }
}
