/*
 * Each finished, uncancelled MBLConexao calls exactly one of these on the main thread.
 */
package br.com.ralratro.mbleitornf.conexao;

public interface MBLConexaoListener {
	void conexaoRetornouComSucesso(MBLConexao conexao);
	void conexaoRetornouComErro(MBLConexao conexao);
}
