package br.com.ralratro.frameworkestacionamento;

import android.os.Bundle;

/**
 * The host app implements this to forward screen views and events to Firebase Analytics.
 */
public interface MBFrameworkEstacionamentoFirebaseListener {

	public void exibiuTela(String tela);

	public void realizouEvento(String nomeEvento, Bundle parametros);

}
