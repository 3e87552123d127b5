/*
 * Carries a failed connection's status code and a message for the user. Most status constants
 * negate an HTTP code, so -404 means not found. -800 and the -1000 range mark local conditions
 * such as a cancelled connection, no internet, JSON or cache errors. The message is either passed
 * in or looked up from string resources.
 */
package br.com.ralratro.mbleitornf.conexao;

import android.content.Context;

import br.com.ralratro.mbleitornf.R;

public class MBLErroConexaoException extends Exception {

    private static final long serialVersionUID = -5906234780520755884L;

    public static final int SOLICITACAO_INVALIDA = -400;
    public static final int NAO_AUTORIZADO = -401;
    public static final int ERRO_FORBIDDEN = -403;
    public static final int NAO_ENCONTRADO = -404;
    public static final int ERRO_VALIDACAO = -422;
    public static final int NAO_FOI_POSSIVEL_CRIAR = -409;
    public static final int CLIENTE_JA_CADASTRADO = -423;
    public static final int ERRO_SERVIDOR = -500;
    public static final int GATEWAY_INVALIDO = -502;
    public static final int SEM_INTERNET = -1000;
    public static final int ERRO_JSON = -1001;
    public static final int ERRO_CACHE = -1002;
    public static final int ERRO_APLICAR_DESCONTO = -1003;
    public static final int CONEXAO_CANCELADA = -800;

    private String mensagem;

    private int status;

    /**
     * Exceção com mensagem padrão obtida dos recursos
     */
    public MBLErroConexaoException(Context context, int status) {
        // No message is passed to Exception, so getMessage() returns null and callers read
        // getMensagem instead.
        this.status = status;
        this.mensagem = getMensagemErro(context, status);
    }

    /**
     * Exceção com mensagem personalizada
     */
    public MBLErroConexaoException(int status, String message) {
        this.status = status;
        this.mensagem = message;
    }

    /**
     * The switch has only a default branch, so every status maps to the same unexpected-error
     * string.
     */
    private String getMensagemErro(Context context, int status) {
        switch (status) {
            default:
                return context.getResources().getString(R.string.mbl_erro_conexao_inesperado);
        }
    }

    /**
     * Never returns null: a null message given to the two-argument constructor comes back as an
     * empty string.
     */
    public String getMensagem() {
        return mensagem != null ? mensagem : "";
    }

    public int getStatus() {
        return status;
    }
}
