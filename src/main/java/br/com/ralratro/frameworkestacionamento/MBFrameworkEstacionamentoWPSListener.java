package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.content.Context;

import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBMeioPagamento;

import java.util.ArrayList;
import java.util.Date;

/**
 * Listener for the WPS payment flow. textoBannerPromocoesDisponiveis, sucessoAoExibirComprovante
 * and deveRealizarPagamentoComIsencaoNaNovaTabela have defaults, so the host may skip them. Every
 * other method must be implemented.
 */
public interface MBFrameworkEstacionamentoWPSListener {
	/**
	 * Método para gerenciar o retorno de um meio de pagamento gravado através
	 * da 'Carteira' do App Venda
	 * <p>
	 * Se desejar, o App pode exibir uma promoção para o usuário cadastrar o seu
	 * Venda Wallet e agilizar o processo de pagamento de tickets no celular.
	 *
	 */
	public void cartaoGravadoComBandeira(String bandeira, String ultimosDigitos, String placa);

	/**
	 * Método para verificar se o usuário deve ser incentivado a gravar um
	 * cartão Venda antes de pagar no celular e caso informado, deve realizar um
	 * evento no Google Analytics ou Facebook para rastrear o resultado disso.
	 * <p>
	 * Se desejar, pode disparar evento para rastrear o usuário no Google Analytics ou Facebook
	 *
	 * @param ticket
	 * @return Devolve se o usuário pode ou não realizar o pagamento através de
	 *         um cartão de crédito ou não
	 */
	public String podePagarTicket(Context context, String ticket, String idCupom, MBMeioPagamento.MBTipoPagamento tipoPagamento);

	/**
	 * Método para o App tratar e exibir ao usuário o retorno de sucesso de uma
	 * consulta ou pagamento, além de poder disparar eventos no Google Analytics
	 * ou Facebook
	 * <p>
	 * O App deve definir o próximo passo da aplicação após a exibição do
	 * comprovante. No caso, o Framework após o pagamento do ticket irá remover
	 * esse dado localmente.
	 *
	 */
	public void sucessoAoRealizarPagamento(String saidaAte, String numeroTicket, String dataPagamento, int valor,
										   int valorDesconto, String cartao, String numeroAutorizado, String idTransacao,
										   String comprovante, String idGaragem, int idPromocao, String idCupom,
										   String placa,
										   int valorMinimoPagamentoComPromo, MBMeioPagamento.MBTipoPagamento meioPagamento);

	/**
	 * Verifica se exibe banner para incentivar o usuário a aproveitar os
	 * descontos disponíveis em promoções.
	 *
	 * @param placa
	 *            A placa informada ao framework, ou null.
	 */
	default public String textoBannerPromocoesDisponiveis(String ticket, int idGaragem, String placa) {
		// The default ignores ticket, idGaragem and placa and returns an empty string. Override it to
		// build banner text.
		return "";
	}

	/**
	 * Método para registrar erros de comunicação. No caso, informando se essa
	 * requisição falhou e qual o código da requisição, da placa e do ticket.
	 * <p>
	 * Se desejar, pode disparar evento para rastrear o usuário no Google Analytics ou Facebook
	 * 
	 */
	public void erroAoRealizarConsulta(String ticket, String mensagem, String idCupom, String placa);

	/**
	 * Método para registrar o sucesso na consulta de um pagamento PIX do ticket.
	 * <p>
	 * Será chamado antes de exibir a activity de pagamento
	 * 
	 */
	public void sucessoAoSolicitarPagamentoPixDoTicket(String ticket, String placa, String txid, String qrCode
			, Date dataLimite, Date dataEntrada, int idPromocao, String idCupom, String descricaoCupom
			, int valor, int valorDesconto);

	/**
	 * Método para registrar o erro na solicitação de um pagamento PIX do ticket.
	 * <p>
	 * Será chamado antes de exibir a activity de comprovante
	 *
	 */
	public void erroAoSolicitarPagamentoPixDoTicket(String ticket, String mensagem, String idCupom, String placa);

	/**
	 * Método para registrar o erro na consulta de um pagamento PIX do ticket
	 * <p>
	 * Será chamado antes de exibir a activity de pagamento
	 * 
	 */
	public void erroAoRealizarPagamento(String ticket, String mensagem, String idCupom, String placa, int valorMinimoPagamentoComPromo, MBMeioPagamento.MBTipoPagamento meioPagamento);

	/**
	 * Método para o App tratar e exibir ao usuário o retorno de sucesso de um
	 * pagamento
	 * <p>
	 * O App deve definir o próximo passo da aplicação após a exibição do
	 * comprovante. No caso, o Framework após o pagamento do ticket irá remover
	 * esse dado localmente.
	 *
	 * @param activity
	 *            É a Activity que está tratando o evento
	 */
	default public void sucessoAoExibirComprovante(Activity activity) {
		// Implementacao vazia
	}

	/**
	 * Método para verificar se os cupons que estão gravados e disponíveis para
	 * associar a um ticket em uma transação comercial
	 * 
	 */
	public ArrayList<MBCupomEstacionamentoWPS> cuponsDisponiveis(Context context);

	/**
	 * Método para verificar se deve realizar o pagamento utilizando a nova tabela que permite ter casos de isenção
	 * <p>
	 * Por padrão, devolve false
	 * 
	 * @param ticket
	 * @param idGaragem
	 * @param idPromocao
	 * @param idCupom
	 * @param placa
	 * @return Devolve se o ticket deve ser pago na nova tabela com o novo campo de isenção ou não
	 */
	default public boolean deveRealizarPagamentoComIsencaoNaNovaTabela(String ticket, int idGaragem, int idPromocao, String idCupom, String placa) {
		// Override this to decide per ticket. The parameters allow the choice to depend on garage,
		// promotion, coupon and plate.
		return false;
	}
}
