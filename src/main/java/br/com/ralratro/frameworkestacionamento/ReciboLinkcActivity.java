/*
 * Displays a parking payment receipt received as a ReciboLinkc in the RECIBO_LINKC intent extra.
 * onCreate binds the views and calls preencherDados, which formats the ticket, amount and three
 * ISO dates. Any date that fails to parse has its row hidden, and the CPF/CNPJ row is hidden when
 * empty. The invoice button shows only when a QR code value is present, and abrirNotaFiscal opens
 * that value in ExibirSiteActivity. When the receipt is marked as a comprovante, the host app's
 * listener is called.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.modelo.ReciboLinkc;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.UtilData;
import br.com.ralratro.frameworkestacionamento.util.UtilNumero;
import br.com.ralratro.frameworknepos.R;

import java.text.ParseException;

public class ReciboLinkcActivity extends BaseActivity {

	public static final String RECIBO_LINKC = "recibo_linkc";
	public static final String PAGAMENTO_LINKC = "pagamento_linkc";
	private static final String TAG = ReciboLinkcActivity.class.getSimpleName();

	private ReciboLinkc recibo;

	private TextView ticket;
	private TextView valorPago;
	private TextView dataEntrada;
	private TextView cpfCnpj;
	private TextView rps;
	private TextView dataSaidaAte;
	private TextView dataPagamento;

	private ImageView poweredByView;
	private LinearLayout wrapperRps;
	private LinearLayout wrapperCpfCnpj;
	private LinearLayout dataEntradaLayout;
	private LinearLayout dataSaidaAteLayout;
	private LinearLayout dataPagamentoLayout;
	private Button btnQrCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mb_recibo_linkc);
		configurarToolbar(R.string.mb_actionbar_comprovante);

		ticket = (TextView) findViewById(R.id.recibo_numero_ticket);
		valorPago = (TextView) findViewById(R.id.recibo_valor_pago);
		dataEntrada = (TextView) findViewById(R.id.recibo_data_entrada);
		cpfCnpj = (TextView) findViewById(R.id.recibo_cpf_cnpj);
		rps = (TextView) findViewById(R.id.recibo_rps);
		btnQrCode = (Button) findViewById(R.id.btn_recibo_nfse_qr_code);
		poweredByView = (ImageView) findViewById(R.id.poweredbyView);

		if (MBFrameworkEstacionamento.getInstance(ReciboLinkcActivity.this).deveEsconderPoweredBy()) {
			poweredByView.setVisibility(View.GONE);
		}

		dataEntradaLayout = (LinearLayout) findViewById(R.id.recibo_data_entrada_layout);
		dataSaidaAteLayout = (LinearLayout) findViewById(R.id.recibo_data_saida_ate_layout);
		dataSaidaAte = (TextView) findViewById(R.id.recibo_data_saida_ate);
		dataPagamentoLayout = (LinearLayout) findViewById(R.id.recibo_data_pagamento_layout);
		dataPagamento = (TextView) findViewById(R.id.recibo_data_pagamento);
		wrapperRps = (LinearLayout) findViewById(R.id.wrapper_recibo_rps);
		wrapperCpfCnpj = (LinearLayout) findViewById(R.id.wrapper_recibo_cpf_cnpj);

		Intent intent = getIntent();
		if (intent != null) {
			this.recibo = intent.getParcelableExtra(RECIBO_LINKC);
			// preencherDados dereferences recibo, so the extra must hold a receipt.
			preencherDados();
		}
	}

	private void preencherDados() {
		ticket.setText(recibo.getTicket());
		// The amount arrives as text and is parsed as a double before formatting, so "12.50"
		// becomes 12.5. Non-numeric text throws NumberFormatException.
		valorPago.setText(UtilNumero.formatarValorParaPreco(Double.parseDouble(recibo.getValorPago())));

		// Each date has its own try, so one unparseable date hides only its own row while the
		// others still show.
		try {
			dataEntrada.setText(UtilData.formatarIsoParaDDMMYYYYHHMM(recibo.getEntradaDatahora()));
		} catch (ParseException e){
			Log.e(TAG, "preencherDados: formato de data incorreto", e);
			dataEntradaLayout.setVisibility(View.GONE);
		}

		try{
			dataSaidaAte.setText(UtilData.formatarIsoParaDDMMYYYYHHMM(recibo.getValidadeDatahora()));
		} catch (ParseException e){
			Log.e(TAG, "preencherDados: formato de data incorreto", e);
			dataSaidaAteLayout.setVisibility(View.GONE);
		}

		try{
			dataPagamento.setText(UtilData.formatarIsoParaDDMMYYYYHHMM(recibo.getRegistroDatahora()));
		} catch (ParseException e){
			Log.e(TAG, "preencherDados: formato de data incorreto", e);
			dataPagamentoLayout.setVisibility(View.GONE);
		}

		// Compared with equals, so an empty string hides the row; any other value is shown as is.
		if (recibo.getCpfCnpj().equals("")) {
			wrapperCpfCnpj.setVisibility(View.GONE);
		} else {
			cpfCnpj.setText(recibo.getCpfCnpj());
		}

		// Both null and empty hide the button.
		if(recibo.getNfceQrCode() != null && !recibo.getNfceQrCode().isEmpty()){
			btnQrCode.setVisibility(View.VISIBLE);
		}
		else{
			btnQrCode.setVisibility(View.GONE);
		}

		rps.setText(recibo.getRpsNumero());

		if (recibo.isComprovante()){
			//Chama um listener para que o aplicativo possa apresentar o comprovante
			MBFrameworkEstacionamento.getInstance(this).getLinkcListener().sucessoAoExibirComprovanteLinkc(this);
		}

	}

	/**
	 * Logs the event, then passes getNfceQrCode() as the "url" extra to ExibirSiteActivity.
	 */
	public void abrirNotaFiscal(View v){
		AnalyticsUtils.sendEvent(ReciboLinkcActivity.this, getString(R.string.mb_ga_extrato), getString(R.string.mb_ga_ver_nota_fiscal), null, null);
		Intent intent = new Intent(ReciboLinkcActivity.this, ExibirSiteActivity.class);
		intent.putExtra("url", recibo.getNfceQrCode());
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sends the screen view on every resume, not only on first creation.
		AnalyticsUtils.sendScreenView(ReciboLinkcActivity.this, R.string.mb_ga_extrato, R.string.mb_fb_sw_recibo_pagamento_estacionamento);
	}

}
