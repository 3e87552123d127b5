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
	public void cartaoNeposGravadoComBandeira(String numeroCartao, String bandeira);

	/**
	 * Called when the Nepos query fails, with the error code and message.
	 */
	public void erroAoRealizarConsultaNepos(String codigo, String mensagem);

	/**
	 * Here tempo is an int, whereas the Linkc success callback passes it as a String.
	 */
	public void sucessoAoRealizarPagamentoNepos(String numeroTicket, String autorizacao, int tempo, String valor, String numero, String bandeira, String hora, String data);

	/**
	 * Failure while requesting payment, reported with the ticket number.
	 */
	public void erroAoSolicitarPagamentoNepos(String numeroTicket, String codigo, String mensagem);
	
	/**
	 * A successful payment request also receives a tempo value.
	 */
	public void sucessoAoSolicitarPagamentoNepos(String codigo, String mensagem, int tempo);

	/**
	 * Failure of the payment itself, reported with the card number.
	 */
	public void erroAoRealizarPagamentoNepos(String codigo, String mensagem, String numero);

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
