package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;

/**
 * The host app implements this for the Linkc card flow. Every method is abstract, so each one must
 * be provided.
 */
public interface MBFrameworkEstacionamentoLinkcListener {
	/**
	 * Método para verificar se o usuário deve ser incentivado a gravar um
	 * cartão Linkc antes de pagar no celular e caso informado, deve realizar um
	 * evento no Google Analytics ou Facebook para rastrear o resultado disso.
	 *
	 * @param ticket
	 * @return Devolve se o usuário pode ou não realizar o pagamento através de um cartão LinkC ou não
	 */
	public String podePagarTicketLinkc(String ticket);

	/**
	 * Método para o App tratar o possível retorno da sessão quando inicia a modalidade de estacionamento ou identifica que
	 * um novo cartão foi gravado através de outra modalidade, como o Nepos
	 * <p>
	 * O App deve verificar e atualizar a flag que identifica se o usuário possui um cartão Linkc para utilizar em futuros
	 * pagamentos e caso informado deve realizar um evento no Google Analytics ou Facebook para rastrear o resultado disso.
	 * <p>
	 * Se desejar, o App pode exibir uma promoção para o usuário cadastrar o seu cartão Linkc e agilizar o processo de pagamento de tickets no celular.
	 */
	public void cartaoLinkcGravadoComBandeira(String bandeira, String ultimosDigitos);

	/**
	 * Método chamado com o sucesso do pagamento Linkc de um ticket
	 */
	public void sucessoAoRealizarPagamentoLinkcDoTicket(String validadeDatahora, String numeroTicket, String registroDatahora, String entradaDatahora, int valorPago, String rpsNumero, String transacao);


	/**
	 * Called when the Linkc query for a ticket fails, with the ticket number and the error
	 * message.
	 */
	public void erroAoRealizarConsultaLinkcDoTicket(String numeroTicket, String mensagem);

	/**
	 * Método para o App tratar e exibir ao usuário o retorno de sucesso de um pagamento
	 * <p>
	 * O App deve definir o próximo passo da aplicação após a exibição do comprovante. No caso, o Framework após o pagamento do ticket irá remover esse dado localmente.
	 * 
	 * @param activity
	 *            É a Activity que está tratando o evento
	 */
	public void sucessoAoExibirComprovanteLinkc(final Activity activity);

	/**
	 * Failure counterpart of sucessoAoRealizarPagamentoLinkcDoTicket. It receives the ticket and
	 * the error message.
	 */
	public void erroAoRealizarPagamentoLinkcDoTicket(String ticket, String mensagem);

}
