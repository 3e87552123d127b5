/*
 * Shows a parking payment receipt from Nepos data passed in the launching Intent. onCreate binds
 * the views, hides the powered-by logo when the framework asks for it, then reads the ReciboNepos
 * extra into recibo. preencherDados copies that receipt into the views and hides the row of each
 * empty text field or unparsable date. The back and up handlers read the same recibo. When it is a
 * comprovante, they bring EstacionamentoNeposActivity to the front before the default navigation
 * runs, and preencherDados also shows a success banner and notifies the framework's Nepos
 * listener.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.modelo.ReciboNepos;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.UtilData;
import br.com.ralratro.frameworkestacionamento.util.UtilNumero;
import br.com.ralratro.frameworknepos.R;

import java.text.ParseException;

public class ReciboNeposActivity extends BaseActivity {
    /**
     * Extra key under which callers put the Parcelable ReciboNepos; onCreate reads it with
     * getParcelableExtra.
     */
    public static final String RECIBO_NEPOS = "recibo_nepos";
    public static final String PAGAMENTO_NEPOS = "pagamento_nepos";
    private static final String TAG = ReciboNeposActivity.class.getSimpleName();
    private TextView ticket, valorTicket, valorPago, nomeEstabelecimento, enderecoEstabelecimento, ccmEstabelecimento, cnpjEstabelecimento, rps, serie,
            dataPagamentoEm, dataEntradaEm, dataSaidaAte, codAutorizacao;
    private RelativeLayout wrapperRps, wrapperSerie, wrapperDataPagamentoEm, wrapperDataEntradaEm, wrapperDataSaidaAte, wrapperValorPago;
    private LinearLayout wrapperSucessoPagamento, wrapperCnpjEstabelecimento, wrapperCCMEstabelecimento;
    /**
     * Set only in onCreate from the Intent extra. preencherDados, onBackPressed and
     * onSupportNavigateUp all dereference it without a null check, so the extra must be present.
     */
    private ReciboNepos recibo;
    private ImageView poweredByView;
    private Button btnQrCode;


    @Override
    public boolean onSupportNavigateUp() {
        // For a comprovante, CLEAR_TOP with SINGLE_TOP reuses an EstacionamentoNeposActivity
        // already in the task and finishes the activities above it, instead of stacking a new
        // copy. super then performs the normal up navigation in both cases.
        if (recibo.isComprovante()) {
            Intent intent = new Intent(this, EstacionamentoNeposActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        return super.onSupportNavigateUp();
    }

    private void controlarApresentacaoCampoString(String campoStr, TextView textView, LinearLayout wrapper) {
        if (campoStr == null || campoStr.isEmpty()) {
            wrapper.setVisibility(View.GONE);
        } else {
            textView.setText(campoStr);
            wrapper.setVisibility(View.VISIBLE);
        }
    }

    private void preencherDados() {
        ticket.setText(recibo.getTicket());

        // The ticket value shown is the paid value, which the receipt holds as a string. For
        // example "12.5" parses to 12.5 before formatting. A non-numeric string makes
        // Double.parseDouble throw NumberFormatException.
        valorTicket.setText(UtilNumero.formatarValorParaPreco(Double.parseDouble(recibo.getValorPago())));

        // A paid value of zero or less, e.g. "0" parsing to 0.0, hides the separate paid-value
        // row, while valorTicket above still shows the formatted zero.
        if (Double.parseDouble(recibo.getValorPago()) <= 0) {
            wrapperValorPago.setVisibility(View.GONE);
        } else {
            valorPago.setText(UtilNumero.formatarValorParaPreco(Double.parseDouble(recibo.getValorPago())));
        }

        // Only an exactly empty string hides the field. These getters must not return null,
        // because equals is called on their result. Name, address and authorization code hide the
        // TextView itself, while CCM, CNPJ, RPS and series hide their whole wrapper row.
        if (recibo.getNomeGaragem().equals("")) {
            nomeEstabelecimento.setVisibility(View.GONE);
        } else {
            nomeEstabelecimento.setText(recibo.getNomeGaragem());
        }

        if (recibo.getEnderecoGaragem().equals("")) {
            enderecoEstabelecimento.setVisibility(View.GONE);
        } else {
            enderecoEstabelecimento.setText(recibo.getEnderecoGaragem());
        }

        if (recibo.getCCM().equals("")) {
            wrapperCCMEstabelecimento.setVisibility(View.GONE);
        } else {
            ccmEstabelecimento.setText(recibo.getCCM());
        }

        if (recibo.getCnpjEstabelecimento().equals("")) {
            wrapperCnpjEstabelecimento.setVisibility(View.GONE);
        } else {
            cnpjEstabelecimento.setText(recibo.getCnpjEstabelecimento());
        }

        if (recibo.getNumeroRecibo().equals("")) {
            wrapperRps.setVisibility(View.GONE);
        } else {
            rps.setText(recibo.getNumeroRecibo());
        }

        if (recibo.getSerieRecibo().equals("")) {
            wrapperSerie.setVisibility(View.GONE);
        } else {
            serie.setText(recibo.getSerieRecibo());
        }

        if (recibo.getCodAutorizacao().equals("")) {
            codAutorizacao.setVisibility(View.GONE);
        } else {
            // The authorization code is inserted into a string resource template rather than shown
            // raw.
            codAutorizacao.setText(getString(R.string.mb_recibo_ntk_numero_autorizacao, recibo.getCodAutorizacao()));
        }

        // Each date is parsed in its own try block, so one malformed ISO value logs an error and
        // hides only its own row while the other dates are still filled.
        try {
            dataPagamentoEm.setText(UtilData.formatarIsoParaDDMMYYYYHHMM(recibo.getDataTransacao()));
        } catch (ParseException e) {
            Log.e(TAG, "preencherDados: formato de data incorreto", e);
            wrapperDataPagamentoEm.setVisibility(View.GONE);
        }

        try {
            dataEntradaEm.setText(UtilData.formatarIsoParaDDMMYYYYHHMM(recibo.getEntradaDatahora()));
        } catch (ParseException e) {
            Log.e(TAG, "preencherDados: formato de data incorreto", e);
            wrapperDataEntradaEm.setVisibility(View.GONE);
        }

        try {
            dataSaidaAte.setText(UtilData.formatarIsoParaDDMMYYYYHHMM(recibo.getDataHoraLimite()));
        } catch (ParseException e) {
            Log.e(TAG, "preencherDados: formato de data incorreto", e);
            wrapperDataSaidaAte.setVisibility(View.GONE);
        }

        // The listener call sits inside preencherDados, so it fires on every onCreate that finds
        // an Intent, including when the activity is recreated.
        if (recibo.isComprovante()) {
            wrapperSucessoPagamento.setVisibility(View.VISIBLE);
            MBFrameworkEstacionamento.getInstance(this).getNeposListener().sucessoAoExibirComprovante(this);
        }

    }

    @Override
    public void onBackPressed() {
        // Same redirect as onSupportNavigateUp, so the hardware back button and the toolbar up
        // arrow leave a comprovante the same way.
        if (recibo.isComprovante()) {
            Intent intent = new Intent(this, EstacionamentoNeposActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.mb_recibo_nepos);

        configurarToolbar(R.string.mb_actionbar_comprovante);
        ticket = findViewById(R.id.recibo_numero_ticket);
        valorTicket = findViewById(R.id.recibo_valor_pago);
        wrapperSucessoPagamento = findViewById(R.id.sucesso_pagamento_wrapper);
        nomeEstabelecimento = findViewById(R.id.recibo_nepos_nome_estabelecimento);
        enderecoEstabelecimento = findViewById(R.id.recibo_nepos_endereco_estabelecimento);
        ccmEstabelecimento = findViewById(R.id.recibo_nepos_ccm_estabelecimento);
        wrapperCCMEstabelecimento = findViewById(R.id.wrapper_recibo_nepos_ccm_estabelecimento);
        cnpjEstabelecimento = findViewById(R.id.recibo_nepos_cnpj_estabelecimento);
        wrapperCnpjEstabelecimento = findViewById(R.id.wrapper_recibo_nepos_cnpj_estabelecimento);
        rps = findViewById(R.id.recibo_nepos_rps);
        wrapperRps = findViewById(R.id.wrapper_recibo_nepos_rps);
        serie = findViewById(R.id.recibo_nepos_serie);
        wrapperSerie = findViewById(R.id.wrapper_recibo_nepos_serie);
        dataPagamentoEm = findViewById(R.id.recibo_nepos_pagamento_em);
        wrapperDataPagamentoEm = findViewById(R.id.wrapper_recibo_nepos_pagamento_em);
        dataEntradaEm = findViewById(R.id.recibo_nepos_entrada_em);
        wrapperDataEntradaEm = findViewById(R.id.wrapper_recibo_nepos_entrada_em);
        dataSaidaAte = findViewById(R.id.recibo_nepos_saida_ate);
        wrapperDataSaidaAte = findViewById(R.id.wrapper_recibo_nepos_saida_ate);
        valorPago = findViewById(R.id.recibo_nepos_valor_pago);
        wrapperValorPago = findViewById(R.id.wrapper_recibo_nepos_valor_pago);
        codAutorizacao = findViewById(R.id.recibo_nepos_numero_autorizacao);

        poweredByView = findViewById(R.id.poweredbyView);
        if (MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy()) {
            poweredByView.setVisibility(View.GONE);
        }

        Intent intent = getIntent();

        // With no Intent, the views keep their layout defaults and recibo stays null.
        if (intent != null) {
            recibo = intent.getParcelableExtra(RECIBO_NEPOS);
            preencherDados();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen reports another screen view.
        AnalyticsUtils.sendScreenView(this, R.string.mb_ga_extrato, R.string.mb_fb_sw_recibo_pagamento_estacionamento);
    }

}
