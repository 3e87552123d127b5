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
	public void exibiuTela(String tela, boolean respondeuUltimaRequisicao, String nomeRequisicao, String codigoHttpErro, String incluirDados);

	/**
	 * Evento de registro de clique de botao
	 * 
	 */
	public void realizouEvento(String idCategoria, String idAcao, String idRotulo, boolean respondeuUltimaRequisicao, String nomeRequisicao, String codigoHttpErro, String valorEvento, String paginaAtual, String paginaAnterior);

}
