/*
 * Shows the Pix code and amount due for a parking ticket's Pix transaction, then polls the
 * transaction statement until the payment is settled or cancelled. onCreate reads the transaction
 * from the intent, fills the screen and starts a CountDownTimer. Each time the timer runs out it
 * launches a ConexaoExtratoWPS query, whose reply arrives in conexaoRetornouComSucesso, and then
 * restarts itself. A paid-and-synced receipt notifies the framework listener, sends analytics,
 * opens ReciboWPSActivity and finishes with RESULT_OK. A cancelled receipt clears the applied
 * coupon and, after an error dialog, returns the receipt and transaction. The timer and the
 * running query are fields shared with the lifecycle callbacks, which stop them on pause and
 * destroy.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.componente.ControleValorAPagarView;
import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoExtratoWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.frameworkestacionamento.modelo.ReciboWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TransacaoPixWPS;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworkestacionamento.util.UtilData;
import br.com.ralratro.frameworknepos.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Listens for its own statement queries, so both ConexaoListener callbacks receive the
 * ConexaoExtratoWPS created in the polling timer.
 */
public class PagarTicketPixWPSActivity extends BaseActivity implements ConexaoListener {

    /**
     * Set from transacaoPixWPS in onCreate, and only when the transaction carries a ticket.
     */
    private TicketWPS ticket;
    private EditText codigoPixEditText;
    private TransacaoPixWPS transacaoPixWPS;
    private ControleValorAPagarView controleValorAPagarView;
    private ImageView poweredByView;
    /**
     * Read from the intent with a default of false and passed on to the amount view in
     * preencherDados.
     */
    private boolean erroAoAplicarDesconto;
    private ConexaoExtratoWPS conexaoExtratoWPS;
    private CountDownTimer timer;
    /**
     * Milliseconds between statement queries. The timer runs out every 5000 ms, and its 1000 ms
     * ticks do nothing.
     */
    private static int PERIODO = 5000;

    /**
     * Needs both transacaoPixWPS and ticket to be set. The ticket number and entry date are
     * written only when present; otherwise the layout keeps its own text.
     */
    private void preencherDados() {
        codigoPixEditText.setText(transacaoPixWPS.getQrCodePix());
        if(ticket.getNumeroTicket() != null){
            TextView numeroTicketTextView = (TextView)findViewById(R.id.pagamento_numero_ticket);
            numeroTicketTextView.setText(ticket.getNumeroTicket());
        }
        if(ticket.getDataDeEntrada() != null){
            TextView entradaTextView = (TextView) findViewById(R.id.pagamento_entrada_ticket);
            entradaTextView.setText(UtilData.formatarDataHoraParaDDMMYYYYHHMM(ticket.getDataDeEntrada()));
        }

        // The low-value variant runs only when a positive minimum is configured, the ticket value
        // is positive and below that minimum, and a coupon or promotion applies. For example, with
        // a minimum of 10.0 and a promoted ticket of 8.0 the first branch runs. A ticket of 12.0,
        // or one of 8.0 with no coupon or promotion, takes the regular update.
        if(MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS() > 0 && ticket.getValorTicket() > 0 && ticket.getValorTicket() < MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS() &&
                (MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado() != null ||
                        ticket.getPromocaoEstacionamento() != null)){
            controleValorAPagarView.atualizarValorAPagarComIsencaoParaValoBaixo(ticket, MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado());
        }
        else {
            controleValorAPagarView.atualizarValorAPagar(ticket, MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado(), erroAoAplicarDesconto);
        }

        // Switches to the simplified layout after either update.
        controleValorAPagarView.ativarLayoutSimplificado();
    }

    /**
     * Always finishes with RESULT_CANCELED and returns the transaction along with the receipt. The
     * receipt is null when the user simply leaves, so the caller gets the transaction back in
     * every case.
     */
    private void voltarComTransacao(ReciboWPS recibo){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("recibo", recibo);
        returnIntent.putExtra("transacao_pix",transacaoPixWPS);
        setResult(RESULT_CANCELED,returnIntent);
        finish();
    }

    @Override
    public void conexaoRetornouComErro(Conexao conexao) {
        String messagemConexaoPadrao = getString(R.string.mb_erro_conexao_pix);
        // Falls back to the generic Pix connection message when the error text is empty. The
        // message is only logged. The timer has already been rescheduled, so the next period
        // queries again.
        String mensagemErro = !conexao.getErro().getMensagem().equalsIgnoreCase("")  ? conexao.getErro().getMensagem() : messagemConexaoPadrao;
        Log.e("MBFrameworkEstac", mensagemErro);
    }

    @Override
    public void conexaoRetornouComSucesso(Conexao conexao) {
        // Only the first receipt of the reply is examined. An empty list, or any status other than
        // cancelled or paid-and-synced, does nothing and leaves the polling running.
        ArrayList<ReciboWPS> resultado = (ArrayList)conexao.getResultado();
        if(!resultado.isEmpty()){
            ReciboWPS recibo = resultado.get(0);
            //pagamento cancelado: retorna com a transação
            if(recibo.getStatus().equals(ReciboWPS.STATUS_CANCELLED)){
                // Stops scheduling further queries while the error dialog waits for the user.
                if(timer != null){
                    timer.cancel();
                }
                // Clears the coupon held in the framework singleton before the user is sent back.
                MBFrameworkEstacionamento.getInstance(this).setCupomEstacionamentoWPSAplicado(null);
                exibirErroComAcao(this, R.string.mb_erro_conexao_pix, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        voltarComTransacao(recibo);
                    }
                });
            } else if(recibo.getStatus().equals(ReciboWPS.STATUS_PAID_AND_SYNC)) {
                if(timer != null){
                    timer.cancel();
                }
                // The host listener is optional. When set, it receives the exit deadline, payment
                // date, amounts, ids, plate and configured minimum. The coupon id is null when no
                // coupon is applied.
                if (MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null) {

                    MBCupomEstacionamentoWPS cupomEstacionamentoWPSAplicado = MBFrameworkEstacionamento.getInstance(this).getCupomEstacionamentoWPSAplicado();
                    String idCupom = cupomEstacionamentoWPSAplicado == null ? null : cupomEstacionamentoWPSAplicado.getIdCupom();

                    MBFrameworkEstacionamento.getInstance(this).getWPSListener().sucessoAoRealizarPagamento(UtilData.formatarDataHoraParaDDMMYYYYHHMM(transacaoPixWPS.getDataLimite()), ticket.getNumeroTicket(), UtilData.formatarDataHoraParaDDMMYYYYHHMM(recibo.getData()), ticket.getValorTicket(), ticket.getValorDesconto(), null, null, transacaoPixWPS.getIdTransacao(), "", String.valueOf(ticket.getIdGaragem()), ticket.getPromocaoEstacionamento() != null ? ticket.getPromocaoEstacionamento().getIdPromocao() : 0, idCupom, MBFrameworkEstacionamento.getInstance(this).getPlaca(), MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS(), MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix);
                }

                // Analytics are sent whether or not a listener is registered. The Firebase event
                // built here is handed to the AnalyticsUtils call on the next line.
                EventoFirebase eventoFirebase = FirebaseUtil.pagarEstacionamentoPixConcluido(PagarTicketPixWPSActivity.this, R.string.mb_fb_cat_estacionamento, true, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, MBFrameworkEstacionamento.getInstance(PagarTicketPixWPSActivity.this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(PagarTicketPixWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, MBFrameworkEstacionamento.getInstance(this).getPlaca(), MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS());
                AnalyticsUtils.sendEvent(PagarTicketPixWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagamento_pix_realizado_com_sucesso), null, "" + ticket.getNumeroTicket(), MBFrameworkEstacionamento.getInstance(this).getPlaca(), ticket.getPromocaoEstacionamento() != null? ("" + ticket.getPromocaoEstacionamento().getIdPromocao()) : null, eventoFirebase);

                Intent intent = new Intent(PagarTicketPixWPSActivity.this, ReciboWPSActivity.class);
                intent.putExtra("recibo", recibo);
                intent.putExtra("sucesso", true);
                // The exit deadline is passed as epoch milliseconds, so getDataLimite() must be
                // non-null here.
                intent.putExtra("saida_ate", transacaoPixWPS.getDataLimite().getTime());
                startActivity(intent);
                // RESULT_OK with no data tells the caller the payment finished. The receipt itself
                // goes to ReciboWPSActivity.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Logs the copy event, then copies the text in codigoPixEditText, which preencherDados filled
     * from the transaction's QR code.
     */
    public void copiarCodigoPix(View v){
        EventoFirebase eventoFirebase = FirebaseUtil.copiarItem(PagarTicketPixWPSActivity.this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_pix, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, MBFrameworkEstacionamento.getInstance(PagarTicketPixWPSActivity.this).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(PagarTicketPixWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, MBFrameworkEstacionamento.getInstance(this).getPlaca());
        AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_copiar_codigo_pix), null, "" + ticket.getNumeroTicket(), MBFrameworkEstacionamento.getInstance(this).getPlaca(), ticket.getPromocaoEstacionamento() != null? ("" + ticket.getPromocaoEstacionamento().getIdPromocao()) : null, eventoFirebase);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Pix", codigoPixEditText.getText());
        clipboard.setPrimaryClip(clip);
        Snackbar.make(codigoPixEditText, R.string.mb_aviso_codigo_copiado, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Sets the cancelled result with no receipt before the default back handling runs.
        voltarComTransacao(null);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_pagar_ticket_estacionamento_pix_wps);
        configurarToolbar(R.string.mb_actionbar_pagamento_pix);
        codigoPixEditText = (EditText) findViewById(R.id.pagamento_codigo_pix);
        controleValorAPagarView = (ControleValorAPagarView) findViewById(R.id.valor_a_pagar_view);
        poweredByView = (ImageView) findViewById(R.id.poweredbyView);

        if(MBFrameworkEstacionamento.getInstance(PagarTicketPixWPSActivity.this).deveEsconderPoweredBy()){
            poweredByView.setVisibility(View.GONE);
        }

        if(getIntent() != null){
            // Uses getExtras() directly, so the intent is expected to carry extras.
            transacaoPixWPS = getIntent().getExtras().getParcelable("transacao_pix");
            erroAoAplicarDesconto = getIntent().getExtras().getBoolean("erroAoAplicarDesconto", false);
            // Without a transaction that has a ticket, the screen is left unfilled and no polling
            // starts.
            if(transacaoPixWPS != null && transacaoPixWPS.getTicket() != null){
                ticket = transacaoPixWPS.getTicket();
                preencherDados();
                // Called here and again in onResume. The second call cancels and restarts the same
                // timer, so only one countdown runs.
                verificarSePagamentoRealizadoPeriodicamente();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the polling that onPause stopped, under the same guard used in onCreate.
        if(transacaoPixWPS != null && transacaoPixWPS.getTicket() != null) {
            AnalyticsUtils.sendScreenView(PagarTicketPixWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento_pix), getString(R.string.mb_fb_sw_pagar_estacionamento_pix), ticket.getNumeroTicket(), MBFrameworkEstacionamento.getInstance(PagarTicketPixWPSActivity.this).getPlaca());
            verificarSePagamentoRealizadoPeriodicamente();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        voltarComTransacao(null);
        return super.onSupportNavigateUp();
    }

    // consulta o extrato ao fim de cada período e reagenda a próxima consulta
    private void verificarSePagamentoRealizadoPeriodicamente() {
        // Creates the timer once and reuses it. A later call cancels the running countdown and
        // starts a full new period, so repeated calls never stack timers.
        if(timer == null) {
            timer = new CountDownTimer(PERIODO, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // A new connection per query, once the previous one has finished, so replies
                    // never overlap. The field keeps it so onDestroy can cancel it.
                    if (conexaoExtratoWPS == null || conexaoExtratoWPS.getStatus() == AsyncTask.Status.FINISHED) {
                        conexaoExtratoWPS = new ConexaoExtratoWPS(PagarTicketPixWPSActivity.this, PagarTicketPixWPSActivity.this,  MBFrameworkEstacionamento.getInstance(PagarTicketPixWPSActivity.this).getCodigoCliente(), transacaoPixWPS.getIdTransacao());
                        conexaoExtratoWPS.iniciar();
                    }
                    // Reschedules even while the previous query is still running. A slow reply
                    // therefore only skips that period's query and does not stop the polling.
                    verificarSePagamentoRealizadoPeriodicamente();
                }
            }; 
        }
        else{
            timer.cancel();
        }
        timer.start();
    }

    @Override
    public void onDestroy() {
        // Cancels the timer first so onFinish cannot start a new query, then cancels the query in
        // flight.
        if(timer != null) {
            timer.cancel();
        }
        if(conexaoExtratoWPS != null) {
            conexaoExtratoWPS.cancelar();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only the timer is stopped on pause. A query that has already started can still deliver
        // its reply.
        if(timer != null) {
            timer.cancel();
        }
        super.onPause();
    }
}
