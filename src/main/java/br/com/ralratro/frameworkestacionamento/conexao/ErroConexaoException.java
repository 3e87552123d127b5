/*
 * Carries a negative status code and a message for connection failures. The message either comes
 * from the server or is resolved from string resources for infrastructure errors. The WPS
 * connections throw it with the server's "mensagem" text. The Context constructor instead maps a
 * status to a localized resource message.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworknepos.R;

public class ErroConexaoException extends Exception
{
	private static final long serialVersionUID = -5906234780520755884L;
	
	public static final int NAO_AUTORIZADO = -401;
	public static final int CLIENTE_JA_CADASTRADO = -423;
	public static final int NAO_ENCONTRADO = -404;
	public static final int ERRO_SERVIDOR = -500;
	public static final int ERRO_VALIDACAO = -422;
	public static final int ERRO_JSON = -1001;
	public static final int ERRO_CACHE = -1002;
	public static final int SOLICITACAO_INVALIDA = -400;
	public static final int CONEXAO_CANCELADA = -800;
	public static final int SEM_INTERNET = -1000;
	public static final int GATEWAY_INVALIDO = -502;
	public static final int ERRO_APLICAR_DESCONTO = -1003;
	public static final int NAO_FOI_POSSIVEL_CRIAR = -409;
	public static final int ERRO_TIMEOUT = -408;
	
	private int status;
	private String mensagem;
	
	// CONSTRUTOR UTILIZADO PARA ERROS GENÉRICOS
	// ERROS DE INFRAESTRUTURA
	// EX: ERROS JSON
	public ErroConexaoException(Context context, int status)
	{
		// Resolves the message immediately, so a valid Context is required at construction.
		this.status = status;
		this.mensagem = this.getMensagemErro(context, status);
	}
	
	/////////////////////////////////////////////////
	///////////// ERRO RETORNADO PELO SERVIDOR //////
	/////////////////////////////////////////////////
	
	public ErroConexaoException(int status, String mensagem)
	{
		this.status = status;
		this.mensagem = mensagem;
	}
	
	/**
	 * MÉTODOS ACESSADORES
	 */
	
	public String getMensagem()
	{
		// Never returns null: a null message becomes an empty string.
		return mensagem!=null?mensagem:"";
	}
	
	public int getStatus()
	{
		return status;
	}
	
	
	
	/**
	 * MÉTODOS AUXILIARES
	 */
	
	private String getMensagemErro(Context context, int erro)
	{
		int idMensagem;
		
		// Only eight codes have their own entry. NAO_ENCONTRADO and SOLICITACAO_INVALIDA share a
		// message, as do ERRO_CACHE and SEM_INTERNET. Codes such as ERRO_VALIDACAO, ERRO_TIMEOUT
		// or GATEWAY_INVALIDO fall to the default unexpected-error text.
		switch (erro)
		{
			case ERRO_SERVIDOR:
				idMensagem = R.string.mb_erro_conexao_inesperado;
				break;
			case NAO_FOI_POSSIVEL_CRIAR:
				idMensagem = R.string.mb_erro_conexao_acessar_servico;
				break;
			case NAO_ENCONTRADO:
				idMensagem = R.string.mb_alerta_erro_autorizacao;
				break;
			case NAO_AUTORIZADO:
				idMensagem = R.string.mb_erro_sessao_expirada;
				break;
			case SOLICITACAO_INVALIDA:
				idMensagem = R.string.mb_alerta_erro_autorizacao;
				break;
			case ERRO_CACHE:
				idMensagem = R.string.mb_sem_internet_lista;
				break;
			case ERRO_JSON:
				idMensagem = R.string.mb_erro_conexao_parser;
				break;
			case SEM_INTERNET:
				idMensagem = R.string.mb_sem_internet_lista;
				break;
			default:
				idMensagem = R.string.mb_erro_conexao_inesperado;
				break;
		}
		
		return context.getResources().getString(idMensagem);
	}
}
