/*
 * Shows a WPS parking receipt from the launching Intent. onCreate binds the views and hides the
 * powered-by logo when configured. It then reads the ReciboWPS extra, a success flag and an
 * exit-deadline timestamp. On success it shows a banner naming the framework's current WPS garage
 * and the deadline, and notifies the WPS listener if one is registered. preencherDadosRecibo then
 * fills the amounts, dates and fiscal fields, hides the rows whose values are absent, and shows
 * the QR code button only when the receipt carries a QR code value. abrirNotaFiscal opens that
 * value in ExibirSiteActivity.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.modelo.ReciboWPS;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.UtilData;
import br.com.ralratro.frameworknepos.R;

import java.util.Date;

public class ReciboWPSActivity extends BaseActivity {

    public static final String RECIBO = "recibo";
    public static final String SUCESSO = "sucesso";
    /**
     * The value under this key is a millisecond timestamp, because it is passed to new Date(long).
     * When it is missing it defaults to 0, and it is used only when SUCESSO is true.
     */
    public static final String SAIDA_ATE = "saida_ate";
    private TextView ticket, valorPago, valorOriginal, valorDesconto, dataEntrada, dataPagamento, cnpjEstabelecimento, cpfCnpj, rps, nfseNumero, nsu, nfseCodVerificacao, codAutorizacao;
    private ReciboWPS recibo;
    private LinearLayout wrapperDesconto;
    private LinearLayout wrapperRps, wrapperNfseNumero, wrapperNsu, wrapperNfseCodVerificacao, wrapperCodAutorizacao, wrapperCpfCnpj;
    private ImageView poweredByView;
    private Button btnQrCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mb_recibo_wps);

        configurarToolbar(R.string.mb_actionbar_comprovante);

        ticket = findViewById(R.id.recibo_numero_ticket);
        valorPago = findViewById(R.id.recibo_valor_pago);
        dataEntrada = findViewById(R.id.recibo_data_entrada);
        dataPagamento = findViewById(R.id.recibo_data_pagamento);
        cnpjEstabelecimento = findViewById(R.id.recibo_cnpj_estabelecimento);
        cpfCnpj = findViewById(R.id.recibo_cpf_cnpj);
        rps = findViewById(R.id.recibo_rps);
        valorOriginal = findViewById(R.id.recibo_valor_original);
        valorDesconto = findViewById(R.id.recibo_valor_desconto);
        nfseNumero = findViewById(R.id.recibo_nfse_numero);
        nsu = findViewById(R.id.recibo_nsu);
        codAutorizacao = findViewById(R.id.recibo_cod_autorizacao);
        nfseCodVerificacao = findViewById(R.id.recibo_nfse_cod_verificacao);
        btnQrCode = findViewById(R.id.btn_recibo_nfse_qr_code);
        poweredByView = findViewById(R.id.poweredbyView);
        if (MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy()) {
            poweredByView.setVisibility(View.GONE);
        }
        wrapperDesconto = findViewById(R.id.wrapper_desconto);
        wrapperRps = findViewById(R.id.wrapper_recibo_rps);
        wrapperCpfCnpj = findViewById(R.id.wrapper_recibo_cpf_cnpj);
        wrapperNfseNumero = findViewById(R.id.wrapper_recibo_nfse_numero);
        wrapperNsu = findViewById(R.id.wrapper_recibo_nsu);
        wrapperCodAutorizacao = findViewById(R.id.wrapper_recibo_cod_autorizacao);
        wrapperNfseCodVerificacao = findViewById(R.id.wrapper_recibo_nfse_cod_verificacao);

        Intent intent = getIntent();
        if (intent != null) {
            recibo = intent.getParcelableExtra(RECIBO);

            boolean sucesso = intent.getBooleanExtra(SUCESSO, false);
            long dataHoraSaidaAte = intent.getLongExtra(SAIDA_ATE, 0);

            if (sucesso) {
                findViewById(R.id.sucesso_pagamento).setVisibility(View.VISIBLE);
                // The garage name comes from the framework's configured WPS garage, not from the
                // receipt.
                preencherCabecalho(MBFrameworkEstacionamento.getInstance(this).getMBGaragemWPS().getNome(), new Date(dataHoraSaidaAte));
                if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null)
                    MBFrameworkEstacionamento.getInstance(this).getWPSListener().sucessoAoExibirComprovante(this);
            }

            // Called whether or not the payment succeeded, so the receipt fields are always filled
            // when an Intent exists.
            preencherDadosRecibo();
        }

    }

    private void preencherDadosRecibo() {
        ticket.setText(recibo.getTicket());

        // Only the exact free-field text "isento valor pequeno" forces a paid value of 0. %.02f
        // uses the default locale, so 0 renders as "0.00" or "0,00" depending on the device.
        // Otherwise, for example, 12.5 renders as "R$ 12.50".
        if (recibo.getCampoLivre().equals("isento valor pequeno")) {
            valorPago.setText(String.format("R$ %s", String.format("%.02f", (float) 0)));
        } else {
            valorPago.setText("R$ " + String.format("%.02f", recibo.getValorPago()));
        }

        dataEntrada.setText(UtilData.formatarDataHoraParaDDMMYYYYHHMM(recibo.getPermanencia()));
        dataPagamento.setText(UtilData.formatarDataHoraParaDDMMYYYYHHMM(recibo.getData()));
        cnpjEstabelecimento.setText(recibo.getCnpjGaragem());

        // The original value is rebuilt as paid plus discount: 8.00 paid with 2.00 off gives
        // 10.00. In the exempt case the discount row shows discount plus paid (10.00), matching
        // the original, while the paid row shows 0. The discount row is only ever made visible
        // here.
        if (recibo.getValorDesconto() > 0) {
            float valorOriginalNum = recibo.getValorPago() + recibo.getValorDesconto();
            if (recibo.getCampoLivre().equals("isento valor pequeno")) {
                valorDesconto.setText(String.format("R$ %s", String.format("%.02f", recibo.getValorDesconto() + recibo.getValorPago())));
            } else {
                valorDesconto.setText("R$ " + String.format("%.02f", recibo.getValorDesconto()));
            }
            valorOriginal.setText("R$ " + String.format("%.02f", valorOriginalNum));
            wrapperDesconto.setVisibility(View.VISIBLE);
        }

        // A CPF/CNPJ of null, empty or the literal "0" counts as absent and hides the row.
        if (recibo.getCpfCnpj() != null && !recibo.getCpfCnpj().isEmpty() && !"0".equals(recibo.getCpfCnpj())) {
            cpfCnpj.setText(recibo.getCpfCnpj());
            wrapperCpfCnpj.setVisibility(View.VISIBLE);
        } else {
            wrapperCpfCnpj.setVisibility(View.GONE);
        }

        // Each optional fiscal field goes through the same show-or-hide helper, so a missing value
        // removes its whole row.
        controlarApresentacaoCampoString(recibo.getRps(), rps, wrapperRps);
        controlarApresentacaoCampoString(recibo.getCodAutorizacao(), codAutorizacao, wrapperCodAutorizacao);
        controlarApresentacaoCampoString(recibo.getNfseCodVerificacao(), nfseCodVerificacao, wrapperNfseCodVerificacao);
        controlarApresentacaoCampoString(recibo.getNfseNumero(), nfseNumero, wrapperNfseNumero);
        controlarApresentacaoCampoString(recibo.getNsu(), nsu, wrapperNsu);

        // Verifica se tem QR Code
        if (recibo.getNfseQrCode() != null && !recibo.getNfseQrCode().isEmpty()) {
            btnQrCode.setVisibility(View.VISIBLE);
        } else {
            btnQrCode.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the banner views at call time. Both texts come from string resource templates, the
     * second with the deadline formatted as day/month/year hour:minute.
     */
    private void preencherCabecalho(String local, Date dataSaidaAte) {
        TextView localPagamento = findViewById(R.id.local_pagamento);
        localPagamento.setText(getString(R.string.mb_pagamento_realizado_em, local));

        TextView saidaLiberada = findViewById(R.id.saida_liberada);
        saidaLiberada.setText(getString(R.string.mb_pagamento_saida_ate, UtilData.formatarDataHoraParaDDMMYYYYHHMM(dataSaidaAte)));
    }

    /**
     * Both branches set the visibility explicitly, so the result does not depend on the layout's
     * initial visibility for the row.
     */
    private void controlarApresentacaoCampoString(String campoStr, TextView textView, LinearLayout wrapper) {
        if (campoStr == null || campoStr.isEmpty()) {
            wrapper.setVisibility(View.GONE);
        } else {
            textView.setText(campoStr);
            wrapper.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.sendScreenView(this, R.string.mb_ga_extrato, R.string.mb_fb_sw_recibo_pagamento_estacionamento);
    }

    /**
     * Logs an analytics event, then passes the receipt's QR code value unchanged as the "url"
     * extra to ExibirSiteActivity.
     */
    public void abrirNotaFiscal(View view) {
        AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_extrato), getString(R.string.mb_ga_ver_nota_fiscal), null, null);
        Intent i = new Intent(this, ExibirSiteActivity.class);
        i.putExtra("url", recibo.getNfseQrCode());
        startActivity(i);
    }
}
