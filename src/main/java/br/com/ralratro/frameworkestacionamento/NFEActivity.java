/*
 * Shows an electronic invoice text, taken from the intent extra under the NFE key, in a TextView
 * after trimming surrounding whitespace. A screen view is logged each time the activity resumes.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworknepos.R;

/**
 * Classe que representa a Activity Nota Fiscal Eletrônica
 * 
 * 
 */
public class NFEActivity extends BaseActivity {
	public static final String	ENCODING		= "utf-8";
	public static final String	TEXT_HTML		= "text/html";
	public static final String	ID_CORPO		= "$corpo";
	public static final String	NOTICIA_HTML	= "noticia.html";
	public static final String	NFE				= "nfe";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mb_recibo_nfe);
		configurarToolbar(R.string.mb_actionbar_nfe);
		Intent intent = getIntent();
		if (intent != null) {
			String nfe = intent.getStringExtra(NFE);
			TextView textView = (TextView) findViewById(R.id.nfe);
			// trim() drops leading and trailing whitespace from the received text before it is
			// shown.
			textView.setText(nfe.trim());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsUtils.sendScreenView(this,
				R.string.mb_ga_comprovante_estacionamento_nfe,
				R.string.mb_fb_sw_comprovante_estacionamento_nfe_completa);
	}
}
