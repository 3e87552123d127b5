package br.com.ralratro.frameworkestacionamento.conexao;

/**
 * Receives the finished connection, whose result is read with getResultado.
 */
public interface ConexaoListener {
	
	/**
	 * Evento disparado quando a conexão retornar com sucesso.
	 * @param conexao Conexão utilizada na solicitação.
	 */
	void conexaoRetornouComSucesso(Conexao conexao);
	
	/**
	 * Evento disparado quando a conexão retornar com erro.
	 * @param conexao Conexão utilizada na solicitação.
	 */
	void conexaoRetornouComErro(Conexao conexao);

}
