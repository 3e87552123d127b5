package br.com.ralratro.frameworkestacionamento;

/**
 * Callbacks the host app implements to record screen views and events. Values arrive as strings,
 * apart from the boolean flags.
 */
public interface MBFrameworkEstacionamentoAnalyticsListener {
	/**
	 * Evento de registro de abertura de tela
	 * 
	 */
	public void exibiuTela(String tela, boolean cartaoCreditoAtivo, String idCliente, String patrocinador, String grupo);

	/**
	 * Evento de registro de clique de botao
	 * 
	 */
	public void realizouEvento(String categoria, String acao, String rotulo, boolean cartaoCreditoAtivo, String idCliente, String valor, String patrocinador, String grupo, String codigoCupom);

}
