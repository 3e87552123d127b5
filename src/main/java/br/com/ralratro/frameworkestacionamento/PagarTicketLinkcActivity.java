/*
 * Shows a parking ticket passed in the launching intent and pays it, either with a newly typed
 * card or with a card saved under the client code. A button tap enters pagar(View), which may
 * first ask the host's listener on a background task whether payment is allowed. pagar() then
 * picks the saved-card path, which asks for the security code in a dialog, or the new-card path;
 * each builds a ConexaoPagarTicketLinkc. Both that connection and the ticket lookup answer through
 * the two ConexaoListener callbacks, which share the progress dialog `carregando` and the `ticket`
 * field. A successful payment opens the receipt screen and finishes; a payment error with no
 * message to show triggers a ticket lookup to learn whether the charge went through.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarTicketLinkc;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoPagarTicketLinkc;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoParkMonit;
import br.com.ralratro.frameworkestacionamento.conexao.ErroConexaoException;
import br.com.ralratro.frameworkestacionamento.modelo.ReciboLinkc;
import br.com.ralratro.frameworkestacionamento.modelo.TicketLinkc;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;
import br.com.ralratro.frameworkestacionamento.util.UtilData;
import br.com.ralratro.frameworkestacionamento.util.UtilNumero;
import br.com.ralratro.frameworknepos.R;

import java.text.ParseException;

public class PagarTicketLinkcActivity extends PagarTicketActivity
        implements ConexaoListener, CodigoSegurancaDialogFragment.CodigoSegurancaDialogListener {
    /**
     * Ticket on screen: first from the intent, then replaced by the lookup result, which keeps the
     * original ticket number.
     */
    private TicketLinkc ticket;
    /**
     * Receipt from a successful payment; salvarCartao reads its token, so it must be set before
     * that call.
     */
    private ReciboLinkc recibo;

    /**
     * Saved-card data for the current client code, reloaded by recuperarCartaoSalvo before each
     * use; the saved-card path counts only when all four values are non-empty.
     */
    private String cardToken, cartaoMascarado, portadorCartao, bandeiraCartao;

    /**
     * Kept only so onDestroy can cancel a lookup still running.
     */
    private ConexaoConsultarTicketLinkc conexaoConsultarTicketLinkc;
    /**
     * Kept only so onDestroy can cancel a payment still running.
     */
    private ConexaoPagarTicketLinkc conexaoPagarTicketLinkc;

    /**
     * Hidden together with the form when nothing is owed.
     */
    private LinearLayout wrapperBotoesFormulario;
    private ImageView poweredByView;

    @Override
    public int getContentView() {
        return R.layout.mb_pagar_ticket_estacionamento_linkc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ticket extra is required; without it the screen fills nothing and keeps the base
        // layout.
        if (getIntent() != null) {
            ticket = getIntent().getExtras().getParcelable("ticketLinkc");
            if (ticket == null) return;
            wrapperBotoesFormulario = findViewById(R.id.pagamento_wraper_botoes_formulario);
            poweredByView = findViewById(R.id.poweredbyView);
            // The framework setting can hide the branding image.
            if (MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy()) {
                poweredByView.setVisibility(View.GONE);
            }

            preencherBandeiras();

            atualizarDadosTela();
        }
    }

    /**
     * Chooses the payment path from the saved-card state: if any of the four saved values is
     * empty, the typed card is sent; otherwise only the document is checked and the security code
     * is asked for.
     */
    private void pagar() {
        EventoFirebase eventoFirebase = FirebaseUtil.pagarEstacionamentoIniciado(this, R.string.mb_fb_cat_estacionamento, ticket.getNumeroTicket());
        AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagar), null, ticket.getNumeroTicket() + "", eventoFirebase);
        // Reloaded here because apagarCartaoSalvo may have cleared the store since the screen was
        // filled.
        recuperarCartaoSalvo();
        if (cardToken.equalsIgnoreCase("") || cartaoMascarado.equalsIgnoreCase("") || portadorCartao.isEmpty() || bandeiraCartao.isEmpty()) {
            iniciarConexaoPagarEstacionamento();
        } else {
            // Cleared before the document check, whose message is then shown from erro.
            erro = "";
            if (cpfCnpjComErro(documento)) {
                layoutErros.setVisibility(View.VISIBLE);
                textoErros.setText(erro);
                findViewById(R.id.scrollView).scrollTo(0, 0);
                // The same toast as the new-card path is shown, with the detailed error in the
                // error panel scrolled into view.
                exibirMensagem(this, getString(R.string.mb_campos_cartao_vazios));
            } else {
                abrirDialogCodigoSeguranca();
            }
        }
    }

    /**
     * Passes the saved brand so the dialog can match the code it asks for; payment resumes in
     * onDialogPositiveClick.
     */
    private void abrirDialogCodigoSeguranca() {
        CodigoSegurancaDialogFragment codigoSegurancaDialogFragment = new CodigoSegurancaDialogFragment();
        codigoSegurancaDialogFragment.setBandeira(bandeiraCartao);
        codigoSegurancaDialogFragment.show(getSupportFragmentManager(), "CodigoSegurancaDialogFragment");
    }

    /**
     * Called when the user confirms the security code dialog; sends the saved-card payment with
     * that code.
     */
    @Override
    public void onDialogPositiveClick(CodigoSegurancaDialogFragment dialog) {
        iniciarConexaoPagarComCartaoSalvo(dialog.getCodigoSeguranca());
    }

    /**
     * Fills the screen from `ticket`; runs at creation and again after each lookup, so it must
     * cope with a ticket that is now fully paid.
     */
    private void atualizarDadosTela() {
        numeroTicket.setText(ticket.getNumeroTicket());

        try {
            // An entry date that can't be parsed leaves the field blank rather than failing the
            // screen.
            String dataTicket = UtilData.formatarIsoParaDDMMYYYYHHMM(ticket.getDataDeEntrada());
            entradaTicket.setText(dataTicket);
        } catch (ParseException e) {
            entradaTicket.setText("");
        }

        // valorDevido is a decimal string; zero or less means nothing is owed, so the form and
        // buttons are hidden.
        double tarifa = Double.parseDouble(ticket.getValorDevido());
        if (tarifa <= 0.0) {
            layoutFormulario.setVisibility(View.GONE);
            wrapperBotoesFormulario.setVisibility(View.GONE);
            // A negative balance is shown as zero, e.g. "-3.00" becomes 0.0 before formatting.
            tarifa = 0.0;
        } else {
            layoutFormulario.setVisibility(View.VISIBLE);
            wrapperBotoesFormulario.setVisibility(View.VISIBLE);
        }
        tarifaTicket.setText(UtilNumero.formatarValorParaPreco(tarifa));

        // When all four saved values exist, the screen switches to the saved-card layout and shows
        // the masked number.
        recuperarCartaoSalvo();

        if (!cardToken.equalsIgnoreCase("") && !cartaoMascarado.equalsIgnoreCase("") && !portadorCartao.isEmpty() && !bandeiraCartao.isEmpty()) {
            exibirLayoutComCartaoSalvo();
            numeroCartaoMascarado.setText(cartaoMascarado);
        }
    }

    /**
     * Looks up the ticket again on the server; the reply comes back in conexaoRetornouComSucesso
     * or conexaoRetornouComErro under the ConexaoConsultarTicketLinkc branch.
     */
    private void consultarTicket() {
        EventoFirebase eventoFirebase = FirebaseUtil.consultarItem(this, R.string.mb_fb_cat_estacionamento, ticket.getNumeroTicket());
        AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, ticket.getNumeroTicket() + "", eventoFirebase);
        // Not cancelable, so the user waits for the lookup reply, which dismisses it.
        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_consultando));
        carregando.setIndeterminate(true);
        carregando.setCancelable(false);
        carregando.show();

        conexaoConsultarTicketLinkc = new ConexaoConsultarTicketLinkc(this, getApplication(), ticket.getNumeroTicket());
        conexaoConsultarTicketLinkc.iniciar();
    }

    /**
     * Pays with the stored token instead of a card number; only the security code comes from the
     * user.
     */
    private void iniciarConexaoPagarComCartaoSalvo(String codigoSeguranca) {
        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_enviando));
        carregando.setIndeterminate(true);
        carregando.setCancelable(false);
        carregando.show();
        layoutErros.setVisibility(View.GONE);
        conexaoPagarTicketLinkc = new ConexaoPagarTicketLinkc(this, getApplication());
        conexaoPagarTicketLinkc.setTransacao(ticket.getTransacao());
        conexaoPagarTicketLinkc.setCartaoCreditoToken(cardToken);
        conexaoPagarTicketLinkc.setCartaoCreditoCodigoSeguranca(codigoSeguranca);
        conexaoPagarTicketLinkc.setCartaoCreditoPortador(portadorCartao);
        // The document is read from the form even on the saved-card path.
        conexaoPagarTicketLinkc.setCpfCnpj(documento.getText().toString());
        conexaoPagarTicketLinkc.setUdId(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        conexaoPagarTicketLinkc.iniciar();
    }

    /**
     * Pays with the card typed into the form after the base class validation passes.
     */
    private void iniciarConexaoPagarEstacionamento() {
        // When the card fields fail validation, erro holds the details shown in the error panel
        // and nothing is sent.
        if (cartaoComErro()) {
            layoutErros.setVisibility(View.VISIBLE);
            textoErros.setText(erro);
            findViewById(R.id.scrollView).scrollTo(0, 0);
            exibirMensagem(this, getString(R.string.mb_campos_cartao_vazios));
        } else {
            carregando = new ProgressDialog(this, R.style.MBAlertDialog);
            carregando.setMessage(getString(R.string.mb_enviando));
            carregando.setIndeterminate(true);
            carregando.setCancelable(false);
            carregando.show();
            layoutErros.setVisibility(View.GONE);

            String validade = validadeCartao.getText().toString();
            conexaoPagarTicketLinkc = new ConexaoPagarTicketLinkc(this, getApplication());
            conexaoPagarTicketLinkc.setTransacao(ticket.getTransacao());
            conexaoPagarTicketLinkc.setCartaoCreditoNumero(numeroCartao.getText().toString());
            conexaoPagarTicketLinkc.setCartaoCreditoPortador(nomeImpresso.getText().toString().trim());
            conexaoPagarTicketLinkc.setCartaoCreditoValidade(validade);
            conexaoPagarTicketLinkc.setCartaoCreditoCodigoSeguranca(codigoSegCartao.getText().toString());
            conexaoPagarTicketLinkc.setCartaoCreditoBandeira(getBandeiraSelecionada());
            // The save-card checkbox asks the server for a token; the card is stored later, only
            // if the receipt carries one.
            conexaoPagarTicketLinkc.setCartaoCreditoTokeniza(checkSalvarCartao.isChecked());
            conexaoPagarTicketLinkc.setCpfCnpj(documento.getText().toString());
            conexaoPagarTicketLinkc.setUdId(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            conexaoPagarTicketLinkc.iniciar();
        }
    }

    /**
     * Each value is read from storage keyed by the client code as a string, so cards saved by
     * another client code are not seen.
     */
    private void recuperarCartaoSalvo() {
        cardToken = PagarEstacionamentoUtil.recuperarCartaoCriptografadoLinkc(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()));
        cartaoMascarado = PagarEstacionamentoUtil.recuperarCartaoMascaradoLinkc(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()));
        bandeiraCartao = PagarEstacionamentoUtil.recuperarBandeiraCartaoLinkc(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()));
        portadorCartao = PagarEstacionamentoUtil.recuperarPortadorCartaoLinkc(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()));
    }

    /**
     * Stores the receipt's token with the number, brand and name still in the form; the masked
     * form is presumably built by the utility from the full number.
     */
    private void salvarCartao() {
        PagarEstacionamentoUtil.salvarCartaoLinkc(this,
                String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()),
                recibo.getCartaoCreditoToken(),
                numeroCartao.getText().toString(),
                getBandeiraSelecionada(),
                nomeImpresso.getText().toString().trim());
    }

    /**
     * Removes the stored card, returns the screen to the blank card form and logs the deletion.
     */
    @Override
    public void apagarCartaoSalvo() {
        PagarEstacionamentoUtil.apagarCartaoSalvoLinkc(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()));
        exibirLayoutSemCartao();
        EventoFirebase eventoFirebase = FirebaseUtil.apagarItem(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito);
        AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), null, ticket.getNumeroTicket() + "", eventoFirebase);
    }

    /**
     * Error callback for both connections; the progress dialog is closed first since every path
     * leads either to a message or to a new lookup with its own dialog.
     */
    @Override
    public void conexaoRetornouComErro(Conexao conexao) {
        if (carregando.isShowing()) {
            carregando.dismiss();
        }

        String mensagem = "";
        // A failed lookup shows the server message when it has one, or the generic payment error
        // otherwise.
        if (conexao instanceof ConexaoConsultarTicketLinkc) {
            mensagem = getString(R.string.mb_erro_conexao_pagar_ticket);
            if (!conexao.getErro().getMensagem().equalsIgnoreCase("")) {
                mensagem = conexao.getErro().getMensagem();
            }

            EventoFirebase eventoFirebase = FirebaseUtil.consultarItemConcluido(this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket(), mensagem);
            AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_consultar_ticket), mensagem, ticket.getNumeroTicket() + "", eventoFirebase);

            // The host listener receives the raw server message, which may be empty even though
            // the user sees the generic text.
            if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
                MBFrameworkEstacionamento.getInstance(this).getLinkcListener().erroAoRealizarPagamentoLinkcDoTicket(ticket.getNumeroTicket(), conexao.getErro().getMensagem());
            }

            // Lookup errors are monitored only when a tracking id is set; payment errors go
            // through enviarMonitoramento in every case.
            if (MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()) {
                String mensagemAux = conexao.getErro().getMensagem().equalsIgnoreCase("") ? mensagem : conexao.getErro().getMensagem();
                ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(
                        this, conexao,
                        "consulta_ticket",
                        MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(),
                        ticket.getNumeroTicket() + "");
                conexaoParkMonit.setErro(true);
                conexaoParkMonit.setLabelErro(mensagemAux);
                conexaoParkMonit.setRespostaConexao(conexao.getResponse());
                conexaoParkMonit.iniciar();
            }

        } else {
            // Payment errors are grouped by status to pick what the user sees.
            int status = conexao.getErro().getStatus();
            // Validation and gateway errors show the server message; if that message is empty the
            // code falls through to a lookup below.
            if (status == ErroConexaoException.ERRO_VALIDACAO || status == ErroConexaoException.GATEWAY_INVALIDO) {
                mensagem = conexao.getErro().getMensagem();
                EventoFirebase eventoFirebase = FirebaseUtil.pagarEstacionamentoConcluido(this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket(), mensagem);
                AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_validar_pagamento), conexao.getErro().getMensagem(),
                        ticket.getNumeroTicket() + "", eventoFirebase);
                enviarMonitoramento(conexao, true, mensagem, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            } else if (status == ErroConexaoException.NAO_AUTORIZADO || status == ErroConexaoException.SOLICITACAO_INVALIDA) {
                mensagem = getString(R.string.mb_erro_conexao_pagar_ticket);
                EventoFirebase eventoFirebase = FirebaseUtil.pagarEstacionamentoConcluido(this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket());
                AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_pagar), null, ticket.getNumeroTicket() + "", eventoFirebase);
                enviarMonitoramento(conexao, true, mensagem, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            } else {
                EventoFirebase eventoFirebase = FirebaseUtil.pagarEstacionamentoConcluido(this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket());
                AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_pagar), null, ticket.getNumeroTicket() + "", eventoFirebase);
                enviarMonitoramento(conexao, true, getString(R.string.mb_erro_conexao_pagar_ticket_consultado), MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            }
            // Example: a timeout status lands in the last branch, mensagem stays "", and
            // consultarTicket runs instead of a message.
            if (mensagem.isEmpty()) {
                consultarTicket();
            } else {
                exibirMensagem(this, mensagem);
            }
        }
    }

    /**
     * Success callback for both connections; a lookup refreshes the screen, a payment opens the
     * receipt.
     */
    @Override
    public void conexaoRetornouComSucesso(Conexao conexao) {
        if (carregando.isShowing()) {
            carregando.dismiss();
        }

        if (conexao instanceof ConexaoConsultarTicketLinkc) {
            TicketLinkc ticketAux = (TicketLinkc) conexao.getResultado();
            // The lookup result keeps the number of the ticket already shown, so later events and
            // screens still refer to the same ticket.
            ticketAux.setNumeroTicket(ticket.getNumeroTicket());
            ticket = ticketAux;

            atualizarDadosTela();
            // After a lookup started by a payment error, zero owed means the payment did go
            // through; anything still owed shows the error text for a looked-up ticket.
            double valorTarifa = Double.parseDouble(ticket.getValorDevido());
            if (valorTarifa <= 0.0) {
                exibirMensagem(this, getString(R.string.mb_ticket_pago_com_sucesso));
                EventoFirebase eventoFirebase = FirebaseUtil.consultarItemConcluido(this, R.string.mb_fb_cat_estacionamento, true,
                        ticket.getNumeroTicket());
                AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, ticket.getNumeroTicket() + "", eventoFirebase);
            } else {
                exibirMensagem(this, getString(R.string.mb_erro_conexao_pagar_ticket_consultado));
            }
            // Successful lookups are always monitored, unlike failed ones.
            ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(
                    this, conexao,
                    "consulta_ticket",
                    MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(),
                    ticket.getNumeroTicket());
            conexaoParkMonit.iniciar();

        } else {
            // Any non-lookup connection here is taken as a payment and its result as a
            // ReciboLinkc.
            recibo = (ReciboLinkc) conexao.getResultado();
            recibo.setCpfCnpj(documento.getText().toString());

            // The card is saved only when the user asked and the server returned a non-empty
            // token; the listener gets the brand and last four digits.
            if ((conexao instanceof ConexaoPagarTicketLinkc) && checkSalvarCartao.isChecked() && !recibo.getCartaoCreditoToken().equalsIgnoreCase("")) {
                salvarCartao();
                EventoFirebase eventoFirebase = FirebaseUtil.salvarItem(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito, true);
                AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cartao_gravado), null, ticket.getNumeroTicket() + "", eventoFirebase);

                if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
                    MBFrameworkEstacionamento.getInstance(this).getLinkcListener().cartaoLinkcGravadoComBandeira(getBandeiraSelecionada(),
                            PagarEstacionamentoUtil.retornaQuatroUltimosDigitos(numeroCartao.getText().toString()));
                }
            }

            // The amount goes to the listener in cents: "12.50" parsed as a float times 100 rounds
            // to 1250.
            if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
                MBFrameworkEstacionamento.getInstance(this).getLinkcListener().sucessoAoRealizarPagamentoLinkcDoTicket(
                        recibo.getValidadeDatahora(),
                        recibo.getTicket(),
                        recibo.getRegistroDatahora(),
                        recibo.getEntradaDatahora(),
                        Math.round(Float.parseFloat(recibo.getValorPago()) * 100),
                        recibo.getRpsNumero(),
                        ticket.getTransacao());
            }
            EventoFirebase eventoFirebase = FirebaseUtil.pagarEstacionamentoConcluido(this, R.string.mb_fb_cat_estacionamento, true, ticket.getNumeroTicket());
            AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagamento_realizado_com_sucesso), null, ticket.getNumeroTicket() + "", eventoFirebase);

            // false marks a success, so no error text is sent.
            enviarMonitoramento(conexao, false, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

            // The receipt screen gets the receipt and a flag that it came from a payment;
            // finishing removes this screen from the back stack.
            Intent intent = new Intent(getApplicationContext(), ReciboLinkcActivity.class);
            intent.putExtra("recibo_linkc", recibo);
            intent.putExtra("pagamento_linkc", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * This payment flow always asks for the printed name and the security code.
     */
    @Override
    public boolean deveSolicitarNomeImpresso() {
        return true;
    }

    @Override
    public boolean deveSolicitarCodSeguranca() {
        return true;
    }

    /**
     * The brand list comes from a resource array of its own.
     */
    @Override
    public String[] getBandeiras() {
        return getResources().getStringArray(R.array.mb_bandeiras_linkc);
    }

    /**
     * For "Mastercard" the base class is called twice, so "Master" is the last brand it gets; null
     * is passed on as is.
     */
    @Override
    public void selecionarBandeira(String bandeira) {
        if (bandeira != null) {
            super.selecionarBandeira(bandeira);
            if (bandeira.equals("Mastercard")) {
                super.selecionarBandeira("Master");
            }
        } else {
            super.selecionarBandeira(null);
        }
    }

    /**
     * Null until a ticket has been read from the intent.
     */
    @Override
    public String getNumeroTicket() {
        if (ticket != null) return ticket.getNumeroTicket();
        return null;
    }

    /**
     * Cancels any connection still running and drops the reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (conexaoPagarTicketLinkc != null) {
            conexaoPagarTicketLinkc.cancelar();
            conexaoPagarTicketLinkc = null;
        }
        if (conexaoConsultarTicketLinkc != null) {
            conexaoConsultarTicketLinkc.cancelar();
            conexaoConsultarTicketLinkc = null;
        }
        super.onDestroy();
    }

    /**
     * Asks the host's listener off the main thread whether this ticket may be paid; a null answer
     * allows payment, a non-empty answer is shown as a message and blocks it, and an empty answer
     * blocks it silently.
     */
    public class ConfirmaPagamentoTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... params) {
            // Shadows the activity's ticket field; params[0] is the ticket number passed by
            // execute.
            String ticket = params[0];

            // Runs only when pagar(View) found a listener set, so getLinkcListener is not null
            // here.
            return MBFrameworkEstacionamento
                    .getInstance(PagarTicketLinkcActivity.this)
                    .getLinkcListener()
                    .podePagarTicketLinkc(ticket);
        }

        @Override
        public void onPostExecute(String resultado) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (carregando.isShowing()) {
                        carregando.dismiss();
                    }
                    // Example: "" matches neither branch, so the dialog closes and nothing else
                    // happens.
                    if (resultado == null) {
                        pagar();
                    } else if (!resultado.isEmpty()) {
                        exibirMensagem(PagarTicketLinkcActivity.this, resultado);
                    }
                }
            });
        }
    }

    /**
     * Button handler: hides the keyboard, then checks with the host before paying when a listener
     * is set, and pays straight away otherwise.
     */
    public void pagar(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (MBFrameworkEstacionamento.getInstance(this).getLinkcListener() != null) {
            carregando = new ProgressDialog(this, R.style.MBAlertDialog);
            carregando.setMessage(getString(R.string.mb_carregando));
            carregando.setIndeterminate(true);
            final ConfirmaPagamentoTask task = new ConfirmaPagamentoTask();
            // Cancelable, unlike the other dialogs, so the user can abandon a slow host check.
            carregando.setCancelable(true);
            // Cancelling the AsyncTask keeps onPostExecute from running, so pagar() is not
            // reached, and the cancellation is logged.
            carregando.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    task.cancel(true);

                    EventoFirebase eventoFirebase = FirebaseUtil.cancelarPagarEstacionamento(PagarTicketLinkcActivity.this, R.string.mb_fb_cat_estacionamento, ticket.getNumeroTicket());
                    AnalyticsUtils.sendEvent(PagarTicketLinkcActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cancelar_pagar_ticket), null, ticket.getNumeroTicket() + "", eventoFirebase);
                }
            });
            carregando.show();
            // The ticket number is the only argument; its answer arrives in onPostExecute.
            task.execute(ticket.getNumeroTicket());
        } else {
            pagar();
        }
    }
}
