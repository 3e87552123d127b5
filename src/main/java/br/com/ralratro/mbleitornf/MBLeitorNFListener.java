/*
 * Receives the reader's outcome. Handling a cancellation is optional through the default no-op.
 */
package br.com.ralratro.mbleitornf;

public interface MBLeitorNFListener {
    void completouLeituraComQrCode(String url);
    default void cancelouLeituraComAcao(MBLeitorNF.TipoAcao acao) {}
}
