/*
 * Two string constants that label a ticket lookup and a ticket payment.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

public class TiposConexaoEstacionamento
{
	public static final String CONSULTA_TICKET = "consulta_ticket";
	public static final String PAGAMENTO_TICKET = "pagamento_ticket";
}
