package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;

/**
 * Nepos counterpart of the Linkc listener, with the same pattern. No method has a default, so the
 * host must implement all of them.
 */
public interface MBFrameworkEstacionamentoNeposListener {
	/**
	 * Método para verificar se o usuário deve ser incentivado a gravar um
	 * cartão Nepos antes de pagar no celular e caso informado, deve realizar um
	 * evento no Google Analytics ou Facebook para rastrear o resultado disso.
	 *
	 * @param ticket
	 * @return Devolve se o usuário pode ou não realizar o pagamento através de um cartão Nepos ou não
	 */
	public String podePagarTicketNepos(String ticket);

	/**
	 * Método para o App tratar o possível retorno da sessão quando inicia a modalidade de estacionamento ou identifica que
	 * um novo cartão foi gravado através de outra modalidade, como o Linkc
	 * <p>
	 * O App deve verificar e atualizar a flag que identifica se o usuário possui um cartão Nepos para utilizar em futuros
	 * pagamentos e caso informado deve realizar um evento no Google Analytics ou Facebook para rastrear o resultado disso.
	 * <p>
	 * Se desejar, o App pode exibir uma promoção para o usuário cadastrar o seu cartão Nepos e agilizar o processo de pagamento de tickets no celular.
	 */
	public void cartaoNeposGravadoComBandeira(String bandeira, String ultimosDigitos);

	/**
	 * Called when the Nepos query fails, with the ticket and the error message.
	 */
	public void erroAoRealizarConsultaNepos(String ticket, String mensagem);

	/**
	 * The paid value arrives in cents, as an int.
	 */
	public void sucessoAoRealizarPagamentoNepos(String numeroTicket, String identificacaoIntegracao, int valorPago, String dataHoraLimite, String dataTransacao, String numeroRecibo, String serieRecibo, String enderecoGaragem);

	/**
	 * Failure while requesting payment, reported with the ticket number.
	 */
	public void erroAoSolicitarPagamentoNepos(String numeroTicket, String mensagem, String statusPedido);
	
	/**
	 * A successful payment request also receives the value to pay, in cents.
	 */
	public void sucessoAoSolicitarPagamentoNepos(String numeroTicket, String identificacaoIntegracao, int valor);

	/**
	 * Failure of the payment itself, reported with the order status.
	 */
	public void erroAoRealizarPagamentoNepos(String numeroTicket, String mensagem, String statusPedido);

	/**
	 * Método para o App tratar e exibir ao usuário o retorno de sucesso de um pagamento
	 * <p>
	 * O App deve definir o próximo passo da aplicação após a exibição do comprovante. No caso, o Framework após o pagamento do ticket irá remover esse dado localmente.
	 * 
	 * @param activity
	 *            É a Activity que está tratando o evento
	 */
	public void sucessoAoExibirComprovante(Activity activity);

}
