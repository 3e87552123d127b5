package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.componente.ControleValorAPagarView;
import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarTicketWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoPagarTicketAutorizadoWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoPagarTicketComCCWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoPagarTicketWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoPagarTicketWPSComPix;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoParkMonit;
import br.com.ralratro.frameworkestacionamento.conexao.ErroConexaoException;
import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.frameworkestacionamento.modelo.MBMeioPagamento.MBTipoPagamento;
import br.com.ralratro.frameworkestacionamento.modelo.ReciboWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TransacaoPixWPS;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;
import br.com.ralratro.frameworknepos.R;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;

import static br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento.getInstance;
import static br.com.ralratro.frameworkestacionamento.modelo.Configuracoes.getMeiosPagamento;
import static br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils.sendEvent;
import static br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil.retornaQuatroUltimosDigitos;
import static br.com.ralratro.frameworkestacionamento.util.UtilData.formatarDataHoraParaDDMMYYYYHHMM;
import static br.com.ralratro.frameworkestacionamento.util.UtilData.formatarDataParaMMYYYYSemBarra;

/**
 * Connections built with `this` as their listener report back to the two conexaoRetornou methods
 * below. The security-code dialog reports back to onDialogPositiveClick, which starts the
 * saved-card payment.
 */
public class PagarTicketWPSActivity extends PagarTicketActivity implements
        ConexaoListener, CodigoSegurancaDialogFragment.CodigoSegurancaDialogListener {

    /**
     * Each request code matches one startActivityForResult call to its branch in onActivityResult:
     * coupon list, promotions list and Pix screen.
     */
    private static final int REQUEST_CODE_ADICIONAR_CUPOM = 109;
    private static final int REQUEST_PROMOCOES = 108;

    /**
     * Used by irParaTelaPix. On RESULT_OK the coupon is cleared and the activity finishes; any
     * other result that carries data triggers a confirmation query.
     */
    private static final int REQUEST_CODE_PAGAR_PIX = 110;

    /**
     * pagarComPix shows or hides this block, and textoErrosPix holds the document validation error
     * for the Pix form.
     */
    public LinearLayout layoutErrosPix;
    public TextView textoErrosPix;

    /**
     * The ticket being shown. It is replaced, not edited, by query results, by the promotions
     * screen result and, on query errors, by the original intent extra. Most methods assume it is
     * non-null once onCreate has passed its early return.
     */
    private TicketWPS ticket;
    private RelativeLayout bannerPromocoes;
    private EditText documentoPix;
    private ImageView poweredByView;
    private LinearLayout pagamentoFormularioPix;
    private LinearLayout wrapperBotoesFormulario;

    /**
     * These four connections are kept in fields so that onDestroy can cancel whichever of them is
     * still running.
     */
    private ConexaoPagarTicketWPSComPix conexaoPix;
    private ConexaoPagarTicketWPS conexaoPagarTicketWPS;
    private ConexaoPagarTicketComCCWPS conexaoCC;
    private ConexaoConsultarTicketWPS conexaoConsulta;
    /**
     * Set only by fecharBanner. Once true, every later redraw keeps the promotions banner hidden
     * for the rest of the activity's life.
     */
    private boolean fechouBanner;
    /**
     * Filled from the ticket plate by atualizarDadosTela; its parent view infoPlacaConsultada is
     * hidden when the ticket has no plate.
     */
    private TextView placaConsultada;
    private View infoPlacaConsultada;
    /**
     * The order of steps matters: payment-method visibility is set first, then the zero-value,
     * low-value exemption and tariff-change rules override it, and the saved-card layout is
     * applied last. Called from onCreate, after every successful query, after the promotions
     * screen and after query errors.
     */
    private void atualizarDadosTela() {

        atualizarLayoutMeiosPagamento();


        //imprimi na tela os dados do ticket enviado pela intent
        numeroTicket.setText(ticket.getNumeroTicket());
        // A ticket without an entry date keeps whatever text the entry field already had.
        if (ticket.getDataDeEntrada() != null) {
            entradaTicket.setText(formatarDataHoraParaDDMMYYYYHHMM(ticket.getDataDeEntrada()));
        }

        // The banner rule reads ticket.isPromocoesDisponiveis, the ticket value and
        // erroAoAplicarDesconto, so it is evaluated on every redraw.
        exibirBannerSeHouverPromocoesDisponiveis();

        // Must run before the low-value check below, which may overwrite the displayed value with
        // the exemption version.
        atualizarValorAPagar();

        //se o valor for 0 nm mostra o formulario de pagamento
        if (ticket.getValorTicket() <= 0) {
            // Negative values take this branch too, so a ticket at -1 hides both forms and the
            // "or" separator exactly like one at 0.
            layoutFormulario.setVisibility(View.GONE);
            pagamentoFormularioPix.setVisibility(View.GONE);

            findViewById(R.id.layout_ou).setVisibility(View.GONE);

            //quando n tem valor pra ser pago exibe o botão com aviso que o ticket está isento
            if (temDescontoAplicado()) {
                // The buttons stay available only when a discount brought the value down, letting
                // the user confirm the now-free ticket; a ticket that is free without a discount
                // shows no buttons.
                wrapperBotoesFormulario.setVisibility(View.VISIBLE);
            }else{
                wrapperBotoesFormulario.setVisibility(View.GONE);
            }
        } else {
            atualizarLayoutMeiosPagamento();
        }

        // Both null and empty plates hide the plate line.
        if (ticket.getPlaca() != null && ! ticket.getPlaca().isEmpty()){
            infoPlacaConsultada.setVisibility(View.VISIBLE);

            //se o sdk n tiver a placa do cliente então foi uma placa consultada
            if (getInstance(this).getPlaca() == null){
                // The text differs depending on whether the framework itself holds a plate for the
                // customer.
                placaConsultada.setText(getString(R.string.mb_placa_associada, ticket.getPlaca()));
            } else {
                placaConsultada.setText(getString(R.string.mb_consulta_placa, ticket.getPlaca()));
            }

        }else {
            infoPlacaConsultada.setVisibility(View.GONE);
        }

        //esse bloco trata a regra de isencao p valores baixos
        if (! erroAoAplicarDesconto && getInstance(this).getValorMinimoPagamentoComPromoWPS() > 0 && ticket.getValorTicket() > 0 && ticket.getValorTicket() < getInstance(this).getValorMinimoPagamentoComPromoWPS()){
            // The exemption needs a discount source: either a coupon on the framework or a
            // promotion on the ticket.
            if (getInstance(this).getCupomEstacionamentoWPSAplicado() != null || ticket.getPromocaoEstacionamento() != null){
                controleValorAPagarView.atualizarValorAPagarComIsencaoParaValoBaixo(ticket, getInstance(this).getCupomEstacionamentoWPSAplicado());
                pagamentoFormularioPix.setVisibility(View.GONE);
                findViewById(R.id.layout_ou).setVisibility(View.GONE);
                layoutFormulario.setVisibility(View.GONE);
                wrapperBotoesFormulario.setVisibility(View.VISIBLE);
            }
        }

        // Applies to a "MUDANCA_TARIFA" promotion that left the value at exactly 0, and only when
        // a WPS listener is set. The listener decides whether the buttons are shown, so the user
        // can pay under the new tariff table.
        if (ticket.getPromocaoEstacionamento() != null && ticket.getPromocaoEstacionamento().getTipoDesconto().equals("MUDANCA_TARIFA") && getInstance(this).getWPSListener() != null && ticket.getValorTicket() == 0){
            // The promotion id falls back to 0 and the coupon id to null when they are absent.
            if (getInstance(this).getWPSListener().deveRealizarPagamentoComIsencaoNaNovaTabela(getNumeroTicket(), getInstance(this).getMBGaragemWPS().getGaragemId(), ticket.getPromocaoEstacionamento() != null ? ticket.getPromocaoEstacionamento().getIdPromocao(): 0, getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom(): null, getInstance(this).getPlaca())) {
                wrapperBotoesFormulario.setVisibility(View.VISIBLE);
            }
        }

        // The stored card is reloaded on every redraw, so a card saved or deleted elsewhere is
        // picked up the next time the screen is refreshed.
        recuperarCartaoSalvo();
        // The saved-card layout needs both the encrypted and the masked card; if either is empty,
        // the typed-card form is left as set above.
        if (!ticket.getCartaoCriptografado().equalsIgnoreCase("") && !ticket.getCartaoMascarado().equalsIgnoreCase("")) {

            //se tem cartao salvo exibe o layout do cartao salvo
            exibirLayoutComCartaoSalvo();
            numeroCartaoMascarado.setText(ticket.getCartaoMascarado());
        }
    }

    /**
     * When the configured list is empty nothing changes and the layouts keep their current
     * visibility. Otherwise everything is hidden first and then revealed per entry: a card entry
     * shows the card form and the buttons, and a Pix entry shows the Pix form.
     */
    private void atualizarLayoutMeiosPagamento() {

        //caso tenha meios de pagamento os metodos soh aparacem se ativo
        if (!getMeiosPagamento(this).isEmpty()) {

            ArrayList<MBMeioPagamento> meiosDePagamento = getMeiosPagamento(this);

            wrapperBotoesFormulario.setVisibility(View.GONE);
            pagamentoFormularioCartao.setVisibility(View.GONE);
            pagamentoFormularioPix.setVisibility(View.GONE);

            findViewById(R.id.layout_ou).setVisibility(View.GONE);
            //se o array tem algum meio ativado exibe o formulario
            for (MBMeioPagamento meioPagamento : meiosDePagamento) {

                if (meioPagamento.getTipo().equals(MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao)){
                    pagamentoFormularioCartao.setVisibility(View.VISIBLE);
                    wrapperBotoesFormulario.setVisibility(View.VISIBLE);
                }

                if (meioPagamento.getTipo().equals(MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix)){



                    // Focus goes to the Pix document field whenever Pix is offered.
                    pagamentoFormularioPix.setVisibility(View.VISIBLE);
                    documentoPix.requestFocus();
                }
            }

            // The "or" separator depends on the number of entries: it is shown with exactly two
            // and stays hidden with one or three.
            if (meiosDePagamento.size() == 2) {
                findViewById(R.id.layout_ou).setVisibility(View.VISIBLE);
            }
        }
    }

    private void atualizarValorAPagar() {

        // The view gets the coupon from the framework singleton and the error flag, so callers
        // must update both before calling this.
        controleValorAPagarView.atualizarValorAPagar(ticket, getInstance(this).getCupomEstacionamentoWPSAplicado(), erroAoAplicarDesconto);
    }

    /**
     * Merges a payment response into the current ticket instead of replacing it, so the ticket
     * number and the locally loaded card fields stay in place. An empty or null message becomes
     * the generic unexpected-error text.
     */
    private void completarTicket(TicketWPS ticketRetorno) {
        //pega os dados do retorno
        if (ticketRetorno.getMensagem() != null && !ticketRetorno.getMensagem().equalsIgnoreCase("")) {
            //seta a mensagem para exibição
            ticket.setMensagem(ticketRetorno.getMensagem());
        } else {
            // Used when the response carries no message.
            ticket.setMensagem(getString(R.string.mb_erro_conexao_inesperado));
        }

        //pego a data e hora da saida
        if (ticketRetorno.getDataHoraSaida() != null) {
            // Exit and payment dates are copied, converted with getTime(), only when the response
            // has them; otherwise the old values remain.
            ticket.setDataHoraSaida(ticketRetorno.getDataHoraSaida().getTime());
        }

        //pego a data e hora do pagamento
        if (ticketRetorno.getDataPagamento() != null) {
            ticket.setDataPagamento(ticketRetorno.getDataPagamento().getTime());
        }

        //pego o comprovante
        ticket.setComprovante(ticketRetorno.getComprovante());

        //pega o cartao criptografado
        ticket.setCartaoCriptografado(ticketRetorno.getCartaoCriptografado());
    }

    /**
     * Runs the listener's podePagarTicket check off the main thread. A null result means payment
     * may go ahead, a non-empty string is shown as an error, and an empty string stops the payment
     * without a message.
     */
    public class ConfirmaPagamentoComCupomAplicadoTask extends AsyncTask<Object, Void, String> {
        /**
         * Public fields filled from the execute arguments and read later in onPostExecute.
         */
        public MBTipoPagamento tipoPagamento = null;
        public MBCupomEstacionamentoWPS cupom = null;

        /**
         * Created only inside this activity, by confirmarPagamento.
         */
        private ConfirmaPagamentoComCupomAplicadoTask() {}

        /**
         * Precondition: a WPS listener must be set on the framework; confirmarPagamento is reached
         * only when one is.
         */
        @Override
        public String doInBackground(Object... params) {

            // The arguments are matched by type, not by position. A null coupon passed to execute
            // fails both instanceof tests, so `cupom` simply stays null.
            for (Object parametro : params) {
                if (parametro instanceof MBCupomEstacionamentoWPS) {
                    cupom = (MBCupomEstacionamentoWPS) parametro;
                } else if (parametro instanceof MBTipoPagamento) {
                    tipoPagamento = (MBTipoPagamento) parametro;
                }
            }

            // With no payment type, null is returned and onPostExecute matches neither payment
            // branch, so only the dialog is dismissed.
            if (tipoPagamento == null) {
                return null;
            }

            // Without a coupon the listener gets null as the coupon id.
            if (cupom != null){
                return getInstance(PagarTicketWPSActivity.this).getWPSListener().podePagarTicket(PagarTicketWPSActivity.this, ticket.getNumeroTicket(), String.valueOf(cupom.getIdCupom()), tipoPagamento);
            }

            return getInstance(PagarTicketWPSActivity.this).getWPSListener().podePagarTicket(PagarTicketWPSActivity.this, ticket.getNumeroTicket(), null, tipoPagamento);
        }

        @Override
        public void onPostExecute(final String resultado) {
            // The loading dialog is dismissed before either outcome is handled.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //oculta caso esteja aberto o loading
                    if (carregando.isShowing()) {
                        carregando.dismiss();
                    }
                    // The payment type picks which payment path to continue with, card or Pix.
                    if (resultado == null) {
                        if (tipoPagamento == MBTipoPagamento.MBTipoPagamentoCartao) {
                            pagar();
                        } else if (tipoPagamento == MBTipoPagamento.MBTipoPagamentoPix) {
                            pagarComPix();
                        }
                    } else {
                        // An empty string stops the payment silently.
                        if (!resultado.isEmpty()) {
                            exibirErro(PagarTicketWPSActivity.this, resultado);
                        }
                    }
                }
            });
        }
    }

    /**
     * The dialog can be cancelled here, unlike the payment dialogs. Cancelling it cancels the
     * task, so onPostExecute is not delivered and no payment starts; the cancellation is then
     * logged to Firebase and analytics.
     */
    private void confirmarPagamento(final MBTipoPagamento tipoPagamento) {
       final ConfirmaPagamentoComCupomAplicadoTask confirmaPagamentoComCupomAplicadoTask = new ConfirmaPagamentoComCupomAplicadoTask();
        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_carregando));
        carregando.setIndeterminate(true);
        carregando.setCancelable(true);

        carregando.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                confirmaPagamentoComCupomAplicadoTask.cancel(true);

                EventoFirebase evento = FirebaseUtil.cancelarPagarEstacionamento(PagarTicketWPSActivity.this, R.string.mb_fb_cat_estacionamento, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado() != null ? getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, getInstance(PagarTicketWPSActivity.this).getPlaca());
                sendEvent(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cancelar_pagar_ticket), null, "" + ticket.getNumeroTicket(), getInstance(PagarTicketWPSActivity.this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);
            }
        });
        carregando.show();

        // The applied coupon may be null; doInBackground handles that.
        confirmaPagamentoComCupomAplicadoTask.execute(getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado(), tipoPagamento);
    }

    /**
     * Transaction id of the last card payment connection. It is cleared on every error, set from
     * the card connection classes in both callbacks, and passed to the listener on card success.
     */
    private String idTransacao;

    /**
     * Keeps the applied coupon; removerCupom uses the overload with true.
     */
    private void consultarTicket(){
        consultarTicket(false);
    }
    /**
     * Re-queries the ticket through a dedicated listener, so the result does not run the
     * activity's general query handling. Payment counts as confirmed when nothing is left to pay:
     * with a discount it checks getValorSemDesconto, without one getValorTicket. Called after card
     * failures that are not validation errors, with no Pix data, and when the Pix screen returns
     * without RESULT_OK, with its transaction and receipt.
     */
    private void consultarTicketParaConfirmarPagamento(final String mensagemDePagamentoConfirmado, final String mensagemDePagamentoNaoConfirmado, final MBTipoPagamento tipoPagamento, final TransacaoPixWPS transacaoPixWPS, final ReciboWPS reciboWPS) {
        //exibe o loading
        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_consultando));
        carregando.setIndeterminate(true);
        // Not cancellable, so the user waits for the confirmation result.
        carregando.setCancelable(false);
        carregando.show();


        //ouvinte proprio para a consulta que confirma o pagamento
        ConexaoListener listener = new ConexaoListener(){
            @Override
            public void conexaoRetornouComErro(Conexao conexao) {

                //oculta caso esteja aberto o loading
                if (carregando.isShowing()) {
                    carregando.dismiss();
                }

                // The server's message is preferred; the local text is used only when it is empty.
                String textoErroComunicacao = getString(R.string.mb_erro_conexao_pagar_ticket_consultado);
                String textoErro = !conexao.getErro().getMensagem().equalsIgnoreCase("") ? conexao.getErro().getMensagem() : textoErroComunicacao;

                //exibe o texto na tela.
                exibirErro(PagarTicketWPSActivity.this, textoErro);
            }

            @Override
            public void conexaoRetornouComSucesso(Conexao conexao) {

                //oculta caso esteja aberto o loading
                if (carregando.isShowing()) {
                    carregando.dismiss();
                }
                //pega as informações retornadas na conexao
                TicketWPS ticketRetorno = (TicketWPS) conexao.getResultado();
                // Keeps the ticket number across the replacement.
                ticketRetorno.setNumeroTicket(ticket.getNumeroTicket());
                //seta o ticket para ser usado no resto do código
                ticket = ticketRetorno;
                // Redraw before reporting, so the screen already reflects the paid state.
                atualizarDadosTela();
                // Example: a coupon gave a discount and valorSemDesconto is now 0, so payment is
                // confirmed. Without a discount, a valorTicket of 0 confirms it.
                if ((temDescontoAplicado() && ((ticket.getValorSemDesconto() <= 0))) || !temDescontoAplicado() && ticket.getValorTicket() <= 0) {
                    if (mensagemDePagamentoConfirmado != null && !mensagemDePagamentoConfirmado.isEmpty()) {
                        Log.e("teste", "pagamento confirmado. deveria exibir a mensagem");
                    }

                    // Shown whether or not a WPS listener is set; the listener notification and
                    // events below need one.
                    exibirMensagem(PagarTicketWPSActivity.this, mensagemDePagamentoConfirmado);
                    String idCupom = null;
                    if (getInstance(PagarTicketWPSActivity.this).getWPSListener() != null) {
                        MBCupomEstacionamentoWPS cupom = getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado();
                        if (cupom != null) {
                            idCupom = cupom.getIdCupom();
                        }
                        // The card path reports the discount as valorSemDesconto minus valorTicket
                        // and uses the exit date, payment date, receipt and idTransacao held by
                        // this activity.
                        if (tipoPagamento.equals(MBTipoPagamento.MBTipoPagamentoCartao)) {

                            getInstance(PagarTicketWPSActivity.this).getWPSListener().sucessoAoRealizarPagamento(formatarDataHoraParaDDMMYYYYHHMM(ticket.getDataPermitidaSaida()), ticket.getNumeroTicket(), formatarDataHoraParaDDMMYYYYHHMM(ticket.getDataPagamento()), ticket.getValorTicket(), ticket.getValorSemDesconto() - ticket.getValorTicket(), null, null, idTransacao, ticket.getComprovante(), String.valueOf(ticket.getIdGaragem()), ticketRetorno.getPromocaoEstacionamento() != null ? ticketRetorno.getPromocaoEstacionamento().getIdPromocao() : 0, idCupom, getInstance(PagarTicketWPSActivity.this).getPlaca(), getInstance(PagarTicketWPSActivity.this).getValorMinimoPagamentoComPromoWPS(), tipoPagamento);

                            EventoFirebase evento = FirebaseUtil.pagarEstacionamentoConcluido(PagarTicketWPSActivity.this, R.string.mb_fb_cat_estacionamento, true, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado() != null ? getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, getInstance(PagarTicketWPSActivity.this).getPlaca(), MBFrameworkEstacionamento.getInstance(PagarTicketWPSActivity.this).getValorMinimoPagamentoComPromoWPS());
                            sendEvent(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagamento_realizado_com_sucesso), null, "" + ticket.getNumeroTicket(), getInstance(PagarTicketWPSActivity.this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);

                        }

                        else if (tipoPagamento.equals(MBTipoPagamento.MBTipoPagamentoPix)) {
                            // The Pix path takes its dates and transaction id from the Pix
                            // screen's data instead: the transaction limit date, the receipt date
                            // (or null without a receipt) and the ticket's own valorDesconto.
                            getInstance(PagarTicketWPSActivity.this).getWPSListener().sucessoAoRealizarPagamento(formatarDataHoraParaDDMMYYYYHHMM(transacaoPixWPS.getDataLimite()), ticket.getNumeroTicket(), reciboWPS != null ? formatarDataHoraParaDDMMYYYYHHMM(reciboWPS.getData()) : null, ticket.getValorTicket(), ticket.getValorDesconto(), null, null, transacaoPixWPS.getIdTransacao(), null, String.valueOf(ticket.getIdGaragem()), ticket.getPromocaoEstacionamento() != null ? ticket.getPromocaoEstacionamento().getIdPromocao() : 0, idCupom, getInstance(PagarTicketWPSActivity.this).getPlaca(), getInstance(PagarTicketWPSActivity.this).getValorMinimoPagamentoComPromoWPS(), tipoPagamento);
                            EventoFirebase evento = FirebaseUtil.pagarEstacionamentoPixConcluido(PagarTicketWPSActivity.this, R.string.mb_fb_cat_estacionamento, true, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado() != null ? getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, getInstance(PagarTicketWPSActivity.this).getPlaca(), MBFrameworkEstacionamento.getInstance(PagarTicketWPSActivity.this).getValorMinimoPagamentoComPromoWPS());
                            sendEvent(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagamento_pix_realizado_com_sucesso), null, "" + ticket.getNumeroTicket(), getInstance(PagarTicketWPSActivity.this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);
                        }

                    }
                } else {
                    //pagamento nao confirmado
                    if (mensagemDePagamentoNaoConfirmado != null && !mensagemDePagamentoNaoConfirmado.isEmpty()) {
                        // The Pix caller passes null here, so an unconfirmed Pix payment shows
                        // nothing.
                        exibirErro(PagarTicketWPSActivity.this, mensagemDePagamentoNaoConfirmado);
                    }
                }
            }
        };

        //inicia a conexão
        new ConexaoConsultarTicketWPS(this, listener, ticket, getInstance(this).getCodigoCliente()).iniciar();
    }

    /**
     * Starts over with a fresh TicketWPS that carries only the number and, optionally, a
     * promotion, so the server recomputes everything. With removerCupom the framework coupon is
     * also cleared. Otherwise the coupon's promotion is attached only when there is no discount
     * error. The result goes to the ConexaoConsultarTicketWPS branches of the two callbacks.
     */
    private void consultarTicket(boolean removerCupom) {
        String numeroTicket = ticket.getNumeroTicket();
        // The old ticket is dropped before the query starts; on a non-discount query error the
        // error handler restores it from the intent extra.
        ticket = new TicketWPS();
        ticket.setNumeroTicket(numeroTicket);
        if (removerCupom){
            ticket.setPromocaoEstacionamento(null);
            getInstance(this).setCupomEstacionamentoWPSAplicado(null);
        }else{
            // Example: a coupon holding promotion 12 and no error flag, so promotion 12 is sent
            // with the query. With the flag set, the query goes out without it.
            if (! erroAoAplicarDesconto && getInstance(this).getCupomEstacionamentoWPSAplicado() != null && getInstance(this).getCupomEstacionamentoWPSAplicado().getPromocaoDoCupomSeHouver() != null){
                ticket.setPromocaoEstacionamento(getInstance(this).getCupomEstacionamentoWPSAplicado().getPromocaoDoCupomSeHouver());
            }
        }


        // Events are logged with the state being queried, not with the previous ticket.
        EventoFirebase evento = FirebaseUtil.consultarItem(this, R.string.mb_fb_cat_estacionamento, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, getInstance(this).getCupomEstacionamentoWPSAplicado() != null ? getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, getInstance(this).getPlaca());
        sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, "" + ticket.getNumeroTicket(), getInstance(this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);

        //exibe o loading
        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_consultando));
        carregando.setIndeterminate(true);
        // Not cancellable; the dialog is dismissed by either callback.
        carregando.setCancelable(false);
        carregando.show();

        //cria a conexao de consulta
        conexaoConsulta = new ConexaoConsultarTicketWPS(this, PagarTicketWPSActivity.this, ticket, getInstance(PagarTicketWPSActivity.this).getCodigoCliente());
        //inicia a conexão
        conexaoConsulta.iniciar();
    }

    /**
     * Returns null until a ticket has been set.
     */
    @Override
    public String getNumeroTicket() {
        if (ticket != null) {
            return ticket.getNumeroTicket();
        }
        return null;
    }

    /**
     * Value summary view: it draws the amount, the coupon controls and the discount error message.
     */
    private ControleValorAPagarView controleValorAPagarView;

    /**
     * Clicking the error opens the full message in a dialog and logs that it was viewed.
     * adicionarCupom and removerCupom call this with an empty string after clearing the error
     * flag.
     */
    private void exibirMensagemErroAoAplicarDesconto(final String mensagem) {

        controleValorAPagarView.exibirMensagemErroAoAplicarDesconto(mensagem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EventoFirebase evento = FirebaseUtil.verItem(PagarTicketWPSActivity.this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_erro_cupom, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado() != null ? getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, mensagem);
                sendEvent(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_exibir_detalhe_erro_cupom_estacionamento), mensagem, "" + ticket.getNumeroTicket(), evento);
                exibirErro(PagarTicketWPSActivity.this, mensagem);
            }
        });
    }

    /**
     * Loads the user's coupons from the WPS listener in the background and opens the coupon list
     * only when all of them are usable. The coupon the user picks comes back through
     * REQUEST_CODE_ADICIONAR_CUPOM.
     */
    public class CuponsDisponiveisTask extends AsyncTask<Void, Void, ArrayList<MBCupomEstacionamentoWPS>> {
        private CuponsDisponiveisTask() {}

        @Override
        public ArrayList<MBCupomEstacionamentoWPS> doInBackground(final Void... params) {
            // Precondition: a WPS listener must be set on the framework, since this calls it
            // directly.
            return getInstance(PagarTicketWPSActivity.this).getWPSListener().cuponsDisponiveis(PagarTicketWPSActivity.this);
        }

        @Override
        public void onPostExecute(final ArrayList<MBCupomEstacionamentoWPS> cupons) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    //oculta caso esteja aberto o loading
                    if (carregando.isShowing()) {
                        carregando.dismiss();
                    }

                    // A null list ends the flow quietly, after the dialog is dismissed.
                    if (cupons == null) {
                        return;
                    }

                    // An empty list shows the "no coupons" message.
                    if(cupons.size() == 0) {
                        exibirErro(PagarTicketWPSActivity.this, getString(R.string.mb_nao_ha_cupons));
                        return;
                    }

                    // A single coupon whose getIdDescontoWps() is 0 rejects the whole list; the
                    // user then sees an error and no list screen.
                    for(MBCupomEstacionamentoWPS cupom: cupons){
                        if (cupom.getIdDescontoWps() == 0){
                            exibirErro(PagarTicketWPSActivity.this, getString(R.string.mb_erro_cupons_invalidos));
                            return;
                        }
                    }

                    // The list is passed as the "cuponsEstacionamento" extra.
                    Intent intent = new Intent(PagarTicketWPSActivity.this, ListarCuponsEstacionamentoWPSActivity.class);
                    intent.putExtra("cuponsEstacionamento", cupons);
                    startActivityForResult(intent, REQUEST_CODE_ADICIONAR_CUPOM);
                }
            });
        }
    }

    /**
     * Brand of the saved card, read by recuperarCartaoSalvo. It is passed to the security-code
     * dialog and to the saved-card connection.
     */
    private String bandeiraCartao;
    /**
     * Reads the ticket, the discount error flag and its message from the intent, binds the views
     * and draws the first screen. The views are looked up only after super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            // The ticket is read with getParcelable from the extras bundle.
            ticket = getIntent().getExtras().getParcelable("ticket");
            erroAoAplicarDesconto = getIntent().getBooleanExtra("erroAoAplicarDesconto", false);
            mensagemErroAoAplicarDesconto = getIntent().getStringExtra("mensagemErroAoAplicarDesconto");

            // Without a ticket it returns before binding views or drawing.
            if (ticket == null) {
                return;
            }
            // Each view must be bound before atualizarDadosTela, which reads all of them.
            wrapperBotoesFormulario = (LinearLayout) findViewById(R.id.pagamento_wraper_botoes_formulario);

            poweredByView = findViewById(R.id.poweredbyView);

            if (getInstance(this).deveEsconderPoweredBy()){
                poweredByView.setVisibility(View.GONE);
            }

            // Starts empty; recuperarCartaoSalvo fills it during the first redraw.
            bandeiraCartao = "";
            this.placaConsultada = findViewById(R.id.placa_consultada);
            this.infoPlacaConsultada = findViewById(R.id.info_placa_consultada);

            pagamentoFormularioCartao = (LinearLayout) findViewById(R.id.pagamento_formulario);
            textoErrosPix = (TextView) findViewById(R.id.pagamento_texto_erros_pix);
            layoutErrosPix = (LinearLayout) findViewById(R.id.pagamento_layout_erros_pix);
            documentoPix = (EditText) findViewById(R.id.pagamento_documento_pix);
            pagamentoFormularioPix = (LinearLayout) findViewById(R.id.pagamento_formulario_pix);

            controleValorAPagarView = (ControleValorAPagarView) findViewById(R.id.valor_a_pagar_view);


            // Shows an error handed over by the previous screen, before the first redraw.
            if (erroAoAplicarDesconto) {
                exibirMensagemErroAoAplicarDesconto(mensagemErroAoAplicarDesconto);
            }

            // Coupon adding is enabled or disabled by the framework setting; removerCupom applies
            // the same setting again.
            controleValorAPagarView.permitirAdicionarCupom(getInstance(this).isAdicaoCupomAtivado());
            // The card brands are set up before the first redraw.
            preencherBandeiras();
            atualizarDadosTela();
        }
    }

    /**
     * Rebinds the click listener and recomputes visibility on every redraw. Worked example:
     * promotions available, value 10.00 and the ticket promotion has id 7, its tariff equals the
     * undiscounted tariff and its type is not "MUDANCA_TARIFA", so the banner shows. With value 0,
     * or after fecharBanner, it stays hidden.
     */
    private void exibirBannerSeHouverPromocoesDisponiveis(){
        bannerPromocoes = (RelativeLayout) findViewById(R.id.banner_descontos_estacionamento_include);
        // A tap opens the promotions list.
        bannerPromocoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listarPromocoes();
            }
        });

        // The banner text comes from the listener when one is set; otherwise the layout's own text
        // stays.
        if (getInstance(this).getWPSListener() != null){
            String textoBanner = getInstance(this).getWPSListener().textoBannerPromocoesDisponiveis(getNumeroTicket(), getInstance(this).getMBGaragemWPS().getGaragemId(), getInstance(this).getPlaca());
            // An empty text leaves the current description unchanged.
            if (!textoBanner.isEmpty()){
                TextView textoBannerPromocao = (TextView) findViewById(R.id.descricao_promo_estacionamento);
                textoBannerPromocao.setText(textoBanner);
            }
        }

        /*
        * O banner aparece se houver promoções disponíveis e valor a pagar, e:
        * o ticket n tiver promoção, ou a promoção n tiver id,
        * ou a promoção com id n mudou a tarifa, ou houve erro ao aplicar o desconto*/
        if (!fechouBanner && ticket.isPromocoesDisponiveis() && ticket.getValorTicket() > 0 && (ticket.getPromocaoEstacionamento() == null || (ticket.getPromocaoEstacionamento() != null && ticket.getPromocaoEstacionamento().getIdPromocao() == 0 || (ticket.getPromocaoEstacionamento() != null && ticket.getPromocaoEstacionamento().getIdPromocao() > 0 && (ticket.getTarifaSemDesconto() == ticket.getTarifa() && !ticket.getPromocaoEstacionamento().getTipoDesconto().equals("MUDANCA_TARIFA") || erroAoAplicarDesconto))))) {

            // Shown only when every part of the condition above holds.
            bannerPromocoes.setVisibility(View.VISIBLE);
        }else{
            bannerPromocoes.setVisibility(View.GONE);
        }
    }

    /**
     * Public with a View parameter, matching the other button handlers. The flag it sets outlives
     * later redraws.
     */
    public void fecharBanner(View view){
        bannerPromocoes.setVisibility(View.GONE);
        fechouBanner = true;
    }

    /**
     * The code the user types comes back through onDialogPositiveClick.
     */
    private void abrirDialogCodigoSeguranca() {
        CodigoSegurancaDialogFragment dialog = new CodigoSegurancaDialogFragment();
        dialog.setBandeira(bandeiraCartao);
        dialog.show(getSupportFragmentManager(), "CodigoSegurancaDialogFragment");
    }
    private LinearLayout pagamentoFormularioCartao;

    /**
     * Layout used by this activity.
     */
    @Override
    public int getContentView() {
        return R.layout.mb_pagar_ticket_estacionamento_wps;
    }

    /**
     * Card brands come from a string array resource.
     */
    @Override
    public String[] getBandeiras() {
        return getResources().getStringArray(R.array.mb_bandeiras_cartao);
    }

    /**
     * Uses BigDecimal.compareTo, so scale is ignored: a discount of 0.00 counts as none, while
     * 0.01 counts as a discount. A null presentation discount also means none.
     */
    private boolean temDescontoAplicado(){
        if(ticket.getValorDescontoApresentacao() != null && ticket.getValorDescontoApresentacao().compareTo(BigDecimal.ZERO) != 0){
            return true;
        }

        return false;
    }
    /**
     * The security code typed in the dialog goes straight to the saved-card connection.
     */
    @Override
    public void onDialogPositiveClick(CodigoSegurancaDialogFragment dialog) {
        iniciarConexaoPagarComCCEstacionamento(dialog.getCodigoSeguranca());
    }

    /**
     * Deletes the stored card for this client code and switches to the form without a card, then
     * logs the deletion.
     */
    @Override
    public void apagarCartaoSalvo() {
        // The ticket's card fields keep their values until the next recuperarCartaoSalvo call,
        // which runs on every redraw and at the start of pagar().
        PagarEstacionamentoUtil.apagarCartaoSalvoWPS(this, getInstance(this).getCodigoCliente());
        exibirLayoutSemCartao();

        EventoFirebase evento = FirebaseUtil.apagarItem(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito);
        sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), null,"" + ticket.getNumeroTicket(), evento);
    }

    /**
     * Dispatches results by request code. Results other than RESULT_OK from the coupon and
     * promotions screens are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // The chosen coupon is stored on the framework and the ticket is re-queried so the
            // server applies it.
            case REQUEST_CODE_ADICIONAR_CUPOM:
                if (resultCode == Activity.RESULT_OK) {
                    MBCupomEstacionamentoWPS cupomDesconto = data.getParcelableExtra("cupom");
                    getInstance(this).setCupomEstacionamentoWPSAplicado(cupomDesconto);
                    // This keeps the coupon: the query attaches its promotion unless
                    // erroAoAplicarDesconto is set.
                    consultarTicket();
                }
                break;
            case REQUEST_CODE_PAGAR_PIX:
                if (resultCode == Activity.RESULT_OK) {
                    // A paid Pix ticket clears the coupon and closes this screen.
                    getInstance(this).setCupomEstacionamentoWPSAplicado(null);
                    finish();
                } else if (data != null) {
                    ReciboWPS reciboPagamento = data.getParcelableExtra("recibo");
                    TransacaoPixWPS transacaoPixWPS = data.getParcelableExtra("transacao_pix");
                    // Passes null as the "not confirmed" message, so nothing is shown if the
                    // ticket is still unpaid.
                    consultarTicketParaConfirmarPagamento(getString(R.string.mb_ticket_pago_com_sucesso), null, MBTipoPagamento.MBTipoPagamentoPix, transacaoPixWPS, reciboPagamento);
                }
                break;
            // The promotions screen returns a whole ticket, which replaces the current one and
            // clears the discount error.
            case REQUEST_PROMOCOES:
                if (resultCode == Activity.RESULT_OK) {
                    erroAoAplicarDesconto = false;
                    ticket = data.getParcelableExtra("ticket");
                    atualizarDadosTela();
                }
                break;

            default:
                break;
        }
    }
    /**
     * Hides the keyboard first. With a WPS listener the payment goes through the confirmation
     * task; without one it goes directly to the Pix request.
     */
    public void pagarComPix(View view) {
        //esconde o teclado
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (getInstance(PagarTicketWPSActivity.this).getWPSListener() != null) {
            confirmarPagamento(MBTipoPagamento.MBTipoPagamentoPix);
        } else {
            pagarComPix();
        }
    }

    /**
     * Hides the keyboard first. With a WPS listener the card payment goes through the confirmation
     * task; without one, pagar() runs directly.
     */
    public void pagar(View view) {

        //esconde o teclado
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
       if (getInstance(PagarTicketWPSActivity.this).getWPSListener() != null) {
           confirmarPagamento(MBTipoPagamento.MBTipoPagamentoCartao);
       } else {
           pagar();
       }
    }

    /**
     * Reads the stored encrypted card, masked card and brand for this client code into the ticket
     * and bandeiraCartao, overwriting whatever they held before.
     */
    private void recuperarCartaoSalvo() {
        ticket.setCartaoCriptografado(PagarEstacionamentoUtil.recuperarCartaoCriptografadoWPS(this, getInstance(this).getCodigoCliente()));
        ticket.setCartaoMascarado(PagarEstacionamentoUtil.recuperarCartaoMascaradoWPS(this, getInstance(this).getCodigoCliente()));
        bandeiraCartao = PagarEstacionamentoUtil.recuperarBandeiraCartaoWPS(this, getInstance(this).getCodigoCliente());
    }

    /**
     * Clears any previous discount error, logs that the coupon list was opened and loads the
     * coupons in the background behind a dialog.
     */
    public void adicionarCupom(View view) {

        if (erroAoAplicarDesconto){
            erroAoAplicarDesconto = false;
            exibirMensagemErroAoAplicarDesconto("");
        }

        EventoFirebase evento = FirebaseUtil.verListaDeItens(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cupons_estacionamento);
        sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_exibir_cupons_estacionamento), null,"" + ticket.getNumeroTicket(), evento);


        //cria a task que irá buscar a lista de cupons disponiveis pelo listener
        final CuponsDisponiveisTask cuponsDisponiveisTask = new CuponsDisponiveisTask();
        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_carregando));
        carregando.setIndeterminate(true);
        carregando.setCancelable(true);

        // Cancelling the dialog cancels the task, so its onPostExecute is not delivered; the
        // cancel is logged.
        carregando.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cuponsDisponiveisTask.cancel(true);

                EventoFirebase evento = FirebaseUtil.cancelarItem(PagarTicketWPSActivity.this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cupons_estacionamento);
                sendEvent(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cancelar_exibir_cupons_estacionamento), null,"" + ticket.getNumeroTicket(), evento);
            }
        });
        carregando.show();
        cuponsDisponiveisTask.execute();
    }

    /**
     * Logs the removal, re-enables coupon adding per configuration, clears the discount error and
     * re-queries the ticket with the coupon and its promotion dropped.
     */
    public void removerCupom(View view) {

        EventoFirebase evento = FirebaseUtil.apagarItem(PagarTicketWPSActivity.this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cupom_estacionamento, ticket.getNumeroTicket(),  ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado() != null ? getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, getInstance(PagarTicketWPSActivity.this).getPlaca());
        sendEvent(PagarTicketWPSActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_remover_cupom_estacionamento), null,"" + ticket.getNumeroTicket(), evento);



        controleValorAPagarView.permitirAdicionarCupom(getInstance(this).isAdicaoCupomAtivado());

        erroAoAplicarDesconto = false;
        exibirMensagemErroAoAplicarDesconto("");
        consultarTicket(true);
    }

    /**
     * Chooses among the low-value exemption, the saved card and the typed card form. The exemption
     * check repeats the one in atualizarDadosTela, so the path taken matches what the screen
     * showed. The saved-card path is used only when a stored card exists and layoutFormulario is
     * visible.
     */
    private void pagar() {

        EventoFirebase evento = FirebaseUtil.pagarEstacionamentoIniciado(PagarTicketWPSActivity.this, R.string.mb_fb_cat_estacionamento, ticket.getNumeroTicket(),  ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado() != null ? getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, getInstance(PagarTicketWPSActivity.this).getPlaca());
        sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagar), null,"" + ticket.getNumeroTicket(), getInstance(PagarTicketWPSActivity.this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);

        // Example: minimum 5.00, ticket 3.00, promotion present and no error flag, so an exemption
        // request is sent instead of a card payment.
        if (! erroAoAplicarDesconto && getInstance(this).getValorMinimoPagamentoComPromoWPS() > 0 && ticket.getValorTicket() > 0 && ticket.getValorTicket() < getInstance(this).getValorMinimoPagamentoComPromoWPS() && (getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado() != null || ticket.getPromocaoEstacionamento() != null)){
            pagarIsentoValorBaixo();
            return;
        }

        // The stored card is reloaded here as well, so a card deleted since the last redraw is not
        // used.
        recuperarCartaoSalvo();
        if (!ticket.getCartaoCriptografado().equalsIgnoreCase("") && !ticket.getCartaoMascarado().equalsIgnoreCase("") && layoutFormulario.getVisibility() == View.VISIBLE) {
            // The error text is reset before validation, so only the result of this check is
            // shown.
            erro = "";
            if (cpfCnpjComErro(documento)) {
                layoutErros.setVisibility(View.VISIBLE);
                textoErros.setText(erro);
                findViewById(R.id.scrollView).scrollTo(0, 0);
                exibirMensagem(this, getString(R.string.mb_campos_cartao_vazios));
            } else {
                abrirDialogCodigoSeguranca();
            }
        } else {
            // Covers both the typed card and the case with no stored card.
            iniciarConexaoPagarEstacionamento();
        }
    }

    /**
     * The Pix document is optional: an empty field skips validation, and a filled but invalid one
     * shows the error and stops. The request's result arrives in the ConexaoPagarTicketWPSComPix
     * branches of the callbacks.
     */
    private void pagarComPix() {
        layoutErrosPix.setVisibility(View.GONE);

        if (documentoPix.length() > 0 && cpfCnpjComErro(documentoPix)) {
            layoutErrosPix.setVisibility(View.VISIBLE);
            textoErrosPix.setText(erro);
            findViewById(R.id.scrollView).scrollTo(0, 0);
            return;
        }

        // The coupon is read once and used for the logged event.
        MBCupomEstacionamentoWPS cupomAplicado = getInstance(this).getCupomEstacionamentoWPSAplicado();
        EventoFirebase evento = FirebaseUtil.solicitarPagamentoEstacionamentoPixIniciado(this, R.string.mb_fb_cat_estacionamento, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, cupomAplicado != null ? cupomAplicado.getIdCupom() : null, getInstance(this).getPlaca());
        sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitar_pagamento_com_pix), null, "" + ticket.getNumeroTicket(), getInstance(this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);
        //exibe o loading
        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_carregando));
        // Not cancellable; either callback dismisses it.
        carregando.setCancelable(false);
        carregando.show();

        // The document text goes to the connection as typed, possibly empty.
        conexaoPix = new ConexaoPagarTicketWPSComPix(PagarTicketWPSActivity.this, PagarTicketWPSActivity.this, ticket, getInstance(PagarTicketWPSActivity.this).getCodigoCliente());
        conexaoPix.setCpfCnpj(documentoPix.getText().toString());
        conexaoPix.iniciar();
    }


    /**
     * The card fields are validated only when there is an amount to pay; a ticket at 0 goes
     * straight to the connection. An empty document is sent as "0".
     */
    private void iniciarConexaoPagarEstacionamento() {
        if (ticket.getValorTicket() > 0 && cartaoComErro()) {
            layoutErros.setVisibility(View.VISIBLE);
            textoErros.setText(erro);
            findViewById(R.id.scrollView).scrollTo(0, 0);
            exibirMensagem(this, getString(R.string.mb_campos_cartao_vazios));
        } else {
            //exibe o loading
            carregando = new ProgressDialog(this, R.style.MBAlertDialog);
            carregando.setMessage(getString(R.string.mb_enviando));
            carregando.setIndeterminate(true);
            carregando.setCancelable(false);
            carregando.show();

            //esconde o layout de erros
            layoutErros.setVisibility(View.GONE);

            // Example: an empty document field, so "0" is sent.
            String cpfCnpj = this.documento.getText().toString();
            if (this.documento.length() == 0) {
                cpfCnpj = "0";
            }

            // The expiry from the field is reformatted into the month-year form without a slash;
            // if parsing fails, an empty expiry is sent.
            String validadeCartao = this.validadeCartao.getText().toString();

            try {
                validadeCartao = formatarDataParaMMYYYYSemBarra(validadeCartao);
            } catch (ParseException e) {
                e.printStackTrace();
                validadeCartao = "";
            }

            // The save-card checkbox becomes 1 or 0 for the connection.
            int criptografarCC = 0;
            if (checkSalvarCartao.isChecked()) {
                criptografarCC = 1;
            }

            // The printed name is trimmed before sending.
            String nomeImpresso = this.nomeImpresso.getText().toString().trim();


            //cria uma nova instância de conexao de estacionamento
            conexaoPagarTicketWPS = new ConexaoPagarTicketWPS(this, this, ticket, getInstance(this).getCodigoCliente(), nomeImpresso);

            //verifica se tem o layout de formulario
            if (layoutFormulario.getVisibility() == View.VISIBLE) {
                // The card data is attached only while the form is visible; otherwise the
                // connection carries just the ticket, client code and name.
                conexaoPagarTicketWPS.setCartaoDeCredito(this.numeroCartao.getText().toString());
                conexaoPagarTicketWPS.setValidade(validadeCartao);
                conexaoPagarTicketWPS.setCodigoDeSeguranca(this.codigoSegCartao.getText().toString());
                conexaoPagarTicketWPS.setCriptografarCC(criptografarCC);
                conexaoPagarTicketWPS.setCpfCnpj(cpfCnpj);
                conexaoPagarTicketWPS.setBandeira(getBandeiraSelecionada());
            } else {
                //sem o formulario visivel nao ha bandeira selecionada, entao uma string vazia
                conexaoPagarTicketWPS.setBandeira("");
            }

            //inicia a conexao
            conexaoPagarTicketWPS.iniciar();
        }
    }

    /**
     * Pays with the stored card: the brand comes from storage, the security code from the dialog,
     * and an empty document is sent as "0".
     */
    private void iniciarConexaoPagarComCCEstacionamento(String codigoSeguranca) {
        //exibe o loading
        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_enviando));
        carregando.setIndeterminate(true);
        carregando.setCancelable(false);
        carregando.show();

        //esconde o layout de erros
        layoutErros.setVisibility(View.GONE);

        String cpfcnpj = this.documento.getText().toString();
        if (this.documento.length() == 0) {
            cpfcnpj = "0";
        }

        // The printed name is trimmed, as in the typed-card path.
        String nomeImpresso = this.nomeImpresso.getText().toString().trim();
        //cria uma nova instância de conexao de estacionamento
        conexaoCC = new ConexaoPagarTicketComCCWPS(this, this, ticket, bandeiraCartao, codigoSeguranca, getInstance(this).getCodigoCliente(), cpfcnpj, nomeImpresso);
        //inicia a conexao
        conexaoCC.iniciar();
    }

    /**
     * Handles failures of every connection this activity starts, branching on class: Pix request,
     * ticket query, and everything else (typed card, saved card, low-value exemption).
     */
    @Override
    public void conexaoRetornouComErro(Conexao conexao) {
        //oculta caso esteja aberto o loading
        if (carregando.isShowing()) {
            carregando.dismiss();
        }


        // Default message for the payment branches; the Pix branch replaces it.
        String mensagemDePagamentoNaoConfirmado = getString(R.string.mb_erro_conexao_pagar_ticket);
        // Cleared so a failure never reports the id of an earlier transaction.
        idTransacao = "";

        // The server message is shown when it is non-empty; otherwise the generic one is used. The
        // listener, Firebase, analytics and monitoring all receive the same message.
        if (conexao instanceof ConexaoPagarTicketWPSComPix) {
            mensagemDePagamentoNaoConfirmado = getString(R.string.mb_erro_conexao_inesperado);
            mensagemDePagamentoNaoConfirmado = (!conexao.getErro().getMensagem().equalsIgnoreCase("")) ? conexao.getErro().getMensagem() : mensagemDePagamentoNaoConfirmado;
            //exibe o texto na tela.
            exibirErro(PagarTicketWPSActivity.this, mensagemDePagamentoNaoConfirmado);
            MBCupomEstacionamentoWPS cupom = getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado();

            if (getInstance(PagarTicketWPSActivity.this).getWPSListener() != null) {
                String idCupom = null;
                if (getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado() != null) {
                    idCupom = getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom();
                }

                getInstance(PagarTicketWPSActivity.this).getWPSListener().erroAoSolicitarPagamentoPixDoTicket(ticket.getNumeroTicket(), mensagemDePagamentoNaoConfirmado, idCupom, getInstance(PagarTicketWPSActivity.this).getPlaca());
            }

            EventoFirebase evento = FirebaseUtil.solicitarPagamentoEstacionamentoPixConcluido(this, R.string.mb_fb_cat_estacionamento, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, cupom != null ? cupom.getIdCupom(): null, getInstance(this).getPlaca(), false);
            sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_solicitar_pagamento_pix), mensagemDePagamentoNaoConfirmado, "" + ticket.getNumeroTicket(), getInstance(this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);

            // Monitoring gets false for the second argument here; the payment branches below pass
            // true.
            enviarMonitoramento(conexao, false, mensagemDePagamentoNaoConfirmado, getInstance(PagarTicketWPSActivity.this).getCodigoCliente());

        } else if(conexao instanceof ConexaoConsultarTicketWPS) {
            String mensagemDeErroComunicacao;
            //erro ao aplicar o desconto
            if(conexao.getErro().getStatus() == ErroConexaoException.ERRO_APLICAR_DESCONTO){
                erroAoAplicarDesconto = true;
                // consultarTicket() replaces `ticket`, so the events below log the fresh ticket,
                // which now carries no promotion.
                consultarTicket();
                mensagemDeErroComunicacao = conexao.getErro().getMensagem();
                exibirMensagemErroAoAplicarDesconto(mensagemDeErroComunicacao);
                EventoFirebase evento = FirebaseUtil.consultarItemConcluido(this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado()!= null ? getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, mensagemDeErroComunicacao);
                sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_consultar_ticket), mensagemDeErroComunicacao, "" + ticket.getNumeroTicket(), getInstance(this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);
            } else {
                // Any other query error drops the coupon and restores the ticket from the intent
                // extra before redrawing.
                getInstance(this).setCupomEstacionamentoWPSAplicado(null);
                if (getIntent() != null) {
                    // Same intent read as in onCreate.
                    ticket = getIntent().getExtras().getParcelable("ticket");
                }
                // The message is chosen from the view's state before the redraw: a visible
                // remove-coupon control gives the remove-coupon error text, otherwise the
                // apply-coupon text.
                mensagemDeErroComunicacao = controleValorAPagarView.removerCupomEstaVisivel() ? getString(R.string.mb_erro_conexao_remover_cupom) : getString(R.string.mb_erro_conexao_aplicar_cupom);
                atualizarDadosTela();

                exibirErro(this, mensagemDeErroComunicacao);

                // Logs prefer the server message, while the user saw the local text above.
                mensagemDeErroComunicacao = (!conexao.getErro().getMensagem().equalsIgnoreCase("")) ? conexao.getErro().getMensagem() : mensagemDeErroComunicacao;
                EventoFirebase evento = FirebaseUtil.consultarItemConcluido(this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado()!= null ? getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, mensagemDeErroComunicacao);
                sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_consultar_ticket), mensagemDeErroComunicacao, "" + ticket.getNumeroTicket(), getInstance(this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);
            }

            // Query failures go to ConexaoParkMonit only when the framework has a non-empty
            // tracking id.
            if (getInstance(this).getTrackingId() != null && !getInstance(this).getTrackingId().isEmpty()){
                String erroConexao = (!conexao.getErro().getMensagem().equalsIgnoreCase("")) ? conexao.getErro().getMensagem() : mensagemDeErroComunicacao;
                ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(this,conexao,"consulta_ticket", getInstance(PagarTicketWPSActivity.this).getCodigoCliente(), ""+ticket.getNumeroTicket());
                conexaoParkMonit.setErro(true);
                conexaoParkMonit.setLabelErro(erroConexao);
                conexaoParkMonit.setRespostaConexao(conexao.getResponse());
                conexaoParkMonit.iniciar();
            }
        }else{

            // Default text used when the server sends no message.
            String textErroPagamento = getString(R.string.mb_erro_conexao_pagar_ticket);

            /**
             * Status -422: erro na validacao do pagamento, exibe a mensagem sem consultar o ticket
             */
            if(conexao.getErro().getStatus() == ErroConexaoException.ERRO_VALIDACAO){

                // Validation errors show the server message and end here, without a confirmation
                // query.
                EventoFirebase evento = FirebaseUtil.pagarEstacionamentoConcluido(PagarTicketWPSActivity.this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado()!= null ? getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, textErroPagamento, getInstance(PagarTicketWPSActivity.this).getPlaca(), MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS());
                sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_validar_pagamento), conexao.getErro().getMensagem(), "" + ticket.getNumeroTicket(), getInstance(this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);

                if (getInstance(PagarTicketWPSActivity.this).getWPSListener() != null) {
                    String idCupom = null;
                    MBCupomEstacionamentoWPS cupom = getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado();
                    if (cupom != null) {
                        idCupom = cupom.getIdCupom();
                    }

                    getInstance(PagarTicketWPSActivity.this).getWPSListener().erroAoRealizarPagamento(ticket.getNumeroTicket(), conexao.getErro().getMensagem(), idCupom, getInstance(PagarTicketWPSActivity.this).getPlaca(), getInstance(PagarTicketWPSActivity.this).getValorMinimoPagamentoComPromoWPS(), MBTipoPagamento.MBTipoPagamentoCartao);
                }

                // Monitoring gets the server message, or the default text when that is empty.
                enviarMonitoramento(conexao, true, (!conexao.getErro().getMensagem().equalsIgnoreCase("")) ? conexao.getErro().getMensagem() : textErroPagamento, getInstance(PagarTicketWPSActivity.this).getCodigoCliente());
                exibirErro(this, conexao.getErro().getMensagem());
            }else{
                // Other payment failures may still have charged the card, so after reporting they
                // fall through to the confirmation query below.
                EventoFirebase evento = FirebaseUtil.pagarEstacionamentoConcluido(PagarTicketWPSActivity.this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado()!= null ? getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, getInstance(PagarTicketWPSActivity.this).getPlaca(), MBFrameworkEstacionamento.getInstance(this).getValorMinimoPagamentoComPromoWPS());
                sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_pagar), null, "" + ticket.getNumeroTicket(), getInstance(this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);

                // The listener is told with the local default text, not the server message.
                String idCupom = null;
                if (getInstance(PagarTicketWPSActivity.this).getWPSListener() != null) {

                    MBCupomEstacionamentoWPS cupom = getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado();
                    if (cupom != null) {
                        idCupom = cupom.getIdCupom();
                    }

                    getInstance(PagarTicketWPSActivity.this).getWPSListener().erroAoRealizarPagamento(ticket.getNumeroTicket(), textErroPagamento, idCupom, getInstance(PagarTicketWPSActivity.this).getPlaca(), getInstance(PagarTicketWPSActivity.this).getValorMinimoPagamentoComPromoWPS(), MBTipoPagamento.MBTipoPagamentoCartao);
                }

                /**
                 * So vai pegar o id de transacao quando a conexao for com wps
                 */
                if (conexao instanceof ConexaoPagarTicketWPS) {
                    // The exemption connection matches neither class, so idTransacao stays empty
                    // for it.
                    idTransacao = ((ConexaoPagarTicketWPS)conexao).getIdTransacao();
                } else if (conexao instanceof ConexaoPagarTicketComCCWPS) {
                    idTransacao = ((ConexaoPagarTicketComCCWPS)conexao).getIdTransacao();
                }

                // Monitoring is sent before the confirmation query starts.
                enviarMonitoramento(conexao,true, (!conexao.getErro().getMensagem().equalsIgnoreCase("")) ? conexao.getErro().getMensagem() : textErroPagamento,  getInstance(PagarTicketWPSActivity.this).getCodigoCliente());
                //consulta o ticket para confirmar o pagamento
                consultarTicketParaConfirmarPagamento(getString(R.string.mb_ticket_pago_com_sucesso), getString(R.string.mb_erro_conexao_pagar_ticket_consultado), MBTipoPagamento.MBTipoPagamentoCartao, null, null);
            }
        }
    }

    /**
     * Handles success of every connection this activity starts, branching on class as the error
     * handler does.
     */
    @Override
    public void conexaoRetornouComSucesso(Conexao conexao) {
        //oculta caso esteja aberto o loading
        if (carregando.isShowing()) {
            carregando.dismiss();
        }

        // The Pix request returns a transaction, which gets the current ticket before it is passed
        // to the Pix screen.
        if (conexao instanceof ConexaoPagarTicketWPSComPix) {
            TransacaoPixWPS transacaoPixWPS = (TransacaoPixWPS) conexao.getResultado();
            transacaoPixWPS.setTicket(ticket);



            // The listener is notified and the events and monitoring are sent only when a WPS
            // listener is set.
            if (getInstance(PagarTicketWPSActivity.this).getWPSListener() != null) {
                int idPromocao = ticket.getPromocaoEstacionamento() != null ? ticket.getPromocaoEstacionamento().getIdPromocao() : 0;
                String idCupom = null;
                String descricaoCupom = null;
                if (getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado() != null) {
                    idCupom = getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado().getIdCupom();
                    descricaoCupom = getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado().getTitulo();

                }
                getInstance(PagarTicketWPSActivity.this).getWPSListener().sucessoAoSolicitarPagamentoPixDoTicket(ticket.getNumeroTicket(), getInstance(PagarTicketWPSActivity.this).getPlaca(), transacaoPixWPS.getIdTransacao(), transacaoPixWPS.getQrCodePix(), transacaoPixWPS.getDataLimite(), ticket.getDataDeEntrada(), idPromocao, idCupom, descricaoCupom, ticket.getValorTicket(), ticket.getValorDesconto());
                MBCupomEstacionamentoWPS cupom = getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado();
                EventoFirebase evento = FirebaseUtil.solicitarPagamentoEstacionamentoPixConcluido(this, R.string.mb_fb_cat_estacionamento, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, cupom != null ? cupom.getIdCupom(): null, getInstance(this).getPlaca(), true);
                sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitou_pagamento_pix_com_sucesso), getString(R.string.mb_ga_label_pix), "" + ticket.getNumeroTicket(), getInstance(this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);
                enviarMonitoramento(conexao, false, null, getInstance(PagarTicketWPSActivity.this).getCodigoCliente());

            }

            // The Pix screen opens whether or not a listener is set.
            irParaTelaPix(transacaoPixWPS);
        } else if(conexao instanceof ConexaoConsultarTicketWPS) {
            //pega as informações retornadas na conexao
            TicketWPS ticketRetorno = (TicketWPS) conexao.getResultado();
            // Keeps the ticket number across the replacement, as in the confirmation query.
            ticketRetorno.setNumeroTicket(ticket.getNumeroTicket());

            ticket = ticketRetorno;
            // The coupon is read once and used for both the title copy and the logged event.
            MBCupomEstacionamentoWPS cupomEstacionamentoWPSAplicado = getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado();

            // When the coupon has its own promotion, that promotion's title replaces the one on
            // the returned ticket promotion.
            if (cupomEstacionamentoWPSAplicado != null && cupomEstacionamentoWPSAplicado.getPromocaoDoCupomSeHouver() != null && ticket.getPromocaoEstacionamento() != null){
                ticket.getPromocaoEstacionamento().setTitulo(cupomEstacionamentoWPSAplicado.getPromocaoDoCupomSeHouver().getTitulo());
            }

            // Example: a coupon applied but the server returned a promotion with id 0, so the
            // coupon counts as not applied and erroAoAplicarDesconto is set before the redraw.
            if (getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado() != null && ticket.getPromocaoEstacionamento() != null && ticket.getPromocaoEstacionamento().getIdPromocao() == 0){
                erroAoAplicarDesconto = true;
            }

            // The redraw happens only after the flag is settled, since the value view, the banner
            // and the exemption rule all read it.
            atualizarDadosTela();
            EventoFirebase evento = FirebaseUtil.consultarItemConcluido(this, R.string.mb_fb_cat_estacionamento, true, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, cupomEstacionamentoWPSAplicado!= null ? cupomEstacionamentoWPSAplicado.getIdCupom() : null, getInstance(PagarTicketWPSActivity.this).getPlaca());
            sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, "" + ticket.getNumeroTicket(), getInstance(this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);

            // ConexaoParkMonit is called only when a tracking id is configured.
            if (getInstance(this).getTrackingId() != null && !getInstance(this).getTrackingId().isEmpty()){
                ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(this,conexao,"consulta_ticket", getInstance(PagarTicketWPSActivity.this).getCodigoCliente(), ticket.getNumeroTicket());
                conexaoParkMonit.iniciar();
            }
        }else{


            /**
             * Pega o cartao criptografado e salva de acordo com o valor no checkbox
             */
            TicketWPS ticketRetorno = (TicketWPS) conexao.getResultado();
            // Payment success from the typed card, the saved card or the exemption: the response
            // is merged into the current ticket first.
            completarTicket(ticketRetorno);

            // Only the typed-card connection can save a card, since the checkbox belongs to its
            // form.
            if (conexao instanceof ConexaoPagarTicketWPS) {
                // The card is saved only when the checkbox is ticked and the server returned an
                // encrypted card.
                if (checkSalvarCartao.isChecked() && !ticket.getCartaoCriptografado().equalsIgnoreCase("")) {
                    ticket.setCartaoCriptografado(ticket.getCartaoCriptografado());
                    // Stores the encrypted card, the typed number and the selected brand for this
                    // client code; recuperarCartaoSalvo reads them back.
                    PagarEstacionamentoUtil.salvarCartaoWPS(this, getInstance(this).getCodigoCliente(), ticket.getCartaoCriptografado(), numeroCartao.getText().toString(), getBandeiraSelecionada());

                    EventoFirebase evento = FirebaseUtil.salvarItem(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito, true,  ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado() != null ? getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, getInstance(this).getPlaca());
                    sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cartao_gravado), null,"" + ticket.getNumeroTicket(), getInstance(this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);

                    // The listener gets the brand and the last four digits of the typed card.
                    if (getInstance(this).getWPSListener() != null){
                        getInstance(this).getWPSListener().cartaoGravadoComBandeira(getBandeiraSelecionada(), retornaQuatroUltimosDigitos(this.numeroCartao.getText().toString()), getInstance(this).getPlaca());
                    }
                }
            }

            /**
             * So vai pegar o id de transacao quando a conexao for com wps
             */
            if (conexao instanceof ConexaoPagarTicketWPS) {
                idTransacao = ((ConexaoPagarTicketWPS)conexao).getIdTransacao();
            } else if (conexao instanceof ConexaoPagarTicketComCCWPS) {
                idTransacao = ((ConexaoPagarTicketComCCWPS)conexao).getIdTransacao();
            }


            //avisa o listener do sucesso do pagamento
            if (getInstance(this).getWPSListener() != null) {
                String idCupom = null;
                MBCupomEstacionamentoWPS cupom = getInstance(PagarTicketWPSActivity.this).getCupomEstacionamentoWPSAplicado();
                if (cupom != null) {
                    idCupom = cupom.getIdCupom();
                }

                // The discount is reported as valorSemDesconto minus valorTicket, and the type is
                // always card here, including for the exemption.
                getInstance(PagarTicketWPSActivity.this).getWPSListener().sucessoAoRealizarPagamento(formatarDataHoraParaDDMMYYYYHHMM(ticket.getDataPermitidaSaida()), ticket.getNumeroTicket(), formatarDataHoraParaDDMMYYYYHHMM(ticket.getDataPagamento()), ticket.getValorTicket(), ticket.getValorSemDesconto() - ticket.getValorTicket(), null, null, idTransacao, ticket.getComprovante(), String.valueOf(ticket.getIdGaragem()), ticket.getPromocaoEstacionamento() != null ? ticket.getPromocaoEstacionamento().getIdPromocao() : 0, idCupom, getInstance(PagarTicketWPSActivity.this).getPlaca(), getInstance(PagarTicketWPSActivity.this).getValorMinimoPagamentoComPromoWPS(), MBTipoPagamento.MBTipoPagamentoCartao);
            }

            EventoFirebase evento = FirebaseUtil.pagarEstacionamentoConcluido(this, R.string.mb_fb_cat_estacionamento, true, ticket.getNumeroTicket(), ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null, getInstance(this).getCupomEstacionamentoWPSAplicado()!= null ? getInstance(this).getCupomEstacionamentoWPSAplicado().getIdCupom() : null, getInstance(this).getPlaca(), getInstance(PagarTicketWPSActivity.this).getValorMinimoPagamentoComPromoWPS());
            sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagamento_realizado_com_sucesso), null, "" + ticket.getNumeroTicket(), getInstance(this).getPlaca(), ticket.getPromocaoEstacionamento() != null ? "" + ticket.getPromocaoEstacionamento().getIdPromocao() : null, evento);
            // The coupon is cleared only after every report has read it.
            enviarMonitoramento(conexao, false, null, getInstance(PagarTicketWPSActivity.this).getCodigoCliente());
            // Clearing it on the framework keeps it from being applied to the next ticket.
            getInstance(this).setCupomEstacionamentoWPSAplicado(null);
            Intent intent = new Intent(getApplicationContext(), ComprovantePagamentoEstacionamentoActivity.class);
            intent.putExtra("ticket", ticket);
            startActivity(intent);
            // This screen closes and the receipt takes its place.
            finish();
        }
    }

    /**
     * Sends the transaction and the discount error flag to the Pix screen and waits for its result
     * under REQUEST_CODE_PAGAR_PIX.
     */
    private void irParaTelaPix(TransacaoPixWPS transacao) {
        Intent intent = new Intent(getApplicationContext(), PagarTicketPixWPSActivity.class);
        intent.putExtra("transacao_pix", transacao);
        intent.putExtra("erroAoAplicarDesconto", erroAoAplicarDesconto);
        startActivityForResult(intent, REQUEST_CODE_PAGAR_PIX);
    }

    /**
     * The printed name is always requested.
     */
    @Override
    public boolean deveSolicitarNomeImpresso() {
        return true;
    }

    /**
     * Follows the ticket's own flag, and defaults to true while no ticket is loaded.
     */
    @Override
    public boolean deveSolicitarCodSeguranca() {
        if (ticket != null) {
            return ticket.isSolicitarCodigoSeguranca();
        }

        return true;
    }

    /**
     * Set by onCreate from the intent, by discount query errors, and by query results whose
     * promotion id is 0; cleared by adicionarCupom, removerCupom and the promotions result. While
     * set, queries omit the coupon's promotion, the low-value exemption is off, and the banner may
     * show despite a promotion.
     */
    private boolean erroAoAplicarDesconto;
    /**
     * Shown once in onCreate when the flag arrives set.
     */
    private String mensagemErroAoAplicarDesconto;

    /**
     * Logs the event and opens the promotions list with the current ticket; the ticket it returns
     * replaces this one in onActivityResult.
     */
    private void listarPromocoes(){

        EventoFirebase evento = FirebaseUtil.verListaDeItens(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_descontos_estacionamento);
        sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_exibir_descontos_estacionamento), evento);

           Intent intent = new Intent(getApplicationContext(), ListarPromocoesEstacionamentoWPSActivity.class);
           intent.putExtra("ticket", ticket);

           startActivityForResult(intent, REQUEST_PROMOCOES);

    }

    /**
     * Requests payment of a small discounted amount without card data. The result arrives in the
     * general callbacks' payment branches, so success opens the receipt like a card payment.
     */
    private void pagarIsentoValorBaixo(){
        //exibe o loading
        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_enviando));
        carregando.setIndeterminate(true);
        carregando.setCancelable(false);
        carregando.show();

        //esconde o layout de erros
        layoutErros.setVisibility(View.GONE);

        //cria uma nova instância de conexao de estacionamento
        ConexaoPagarTicketAutorizadoWPS conexaoPagarTicketAutorizadoWPS = new ConexaoPagarTicketAutorizadoWPS(this, this, ticket, getInstance(this).getCodigoCliente());
        //inicia a conexao
        conexaoPagarTicketAutorizadoWPS.iniciar();


    }

    /**
     * Cancels the pending query, card and Pix connections before the activity goes away.
     */
    @Override
    public void onDestroy() {
        //cancela as conexões e deixa elas nulas
        if (conexaoPagarTicketWPS != null) {
            // Each connection is nulled after being cancelled, so a second pass skips it.
            conexaoPagarTicketWPS.cancelar();
            conexaoPagarTicketWPS = null;
        }

        if (conexaoConsulta != null) {
            conexaoConsulta.cancelar();
            conexaoConsulta = null;
        }
        if (conexaoCC != null) {
            conexaoCC.cancelar();
            conexaoCC = null;
        }
        if (conexaoPix != null) {
            conexaoPix.cancelar();
            conexaoPix = null;
        }

        // The superclass teardown runs only after every connection has been cancelled.
        super.onDestroy();
    }
}
