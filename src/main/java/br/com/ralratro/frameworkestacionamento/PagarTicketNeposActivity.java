/*
 * Shows a parking ticket's number, entry time and amount due, and pays it with a card token kept
 * in local storage under the client code and parking lot id. A card is registered in three steps:
 * request a tokenization URL, open it in ExibirSiteNeposActivity through the result launcher, then
 * poll for the card every 2 seconds for up to 20 seconds and save what the first 200 answer
 * returns. Paying validates the optional CPF/CNPJ and checks the session expiry. It can then ask
 * the host's listener on a background thread whether to proceed, and finally sends the payment
 * with the saved card. The activity itself receives the ticket-query and payment callbacks and
 * tells them apart by type; an unclassified payment failure re-queries the ticket, and a
 * re-queried amount of zero or less is reported as paid. Ticket, card and payment requests share
 * one progress dialog field, and they report analytics and Firebase events, plus ParkMonit
 * monitoring for ticket queries and several payment outcomes.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarCartaoNepos;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarTicketNepos;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoPagarTicketNepos;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoParkMonit;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoSolicitarTokenNepos;
import br.com.ralratro.frameworkestacionamento.conexao.ErroConexaoException;
import br.com.ralratro.frameworkestacionamento.modelo.TicketNepos;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;
import br.com.ralratro.frameworkestacionamento.util.UtilData;
import br.com.ralratro.frameworkestacionamento.util.UtilNumero;
import br.com.ralratro.frameworkestacionamento.util.UtilString;
import br.com.ralratro.frameworknepos.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.net.HttpURLConnection;
import java.text.ParseException;

/**
 * Acts as the listener for the ticket query started by consultarTicket and for the payment
 * request. The other requests use their own anonymous listeners, so changes to those flows belong
 * there rather than in the two callbacks below.
 */
public class PagarTicketNeposActivity extends BaseActivity implements ConexaoListener {

    /**
     * Holds the dialog most recently built here, so onDestroy can dismiss it; each new
     * confirmation or warning overwrites the reference.
     */
    private AlertDialog alertDialog;
    /**
     * Reused by consultarTicket and consultarTicketExpirado; each call replaces it, so cancelling
     * and onDestroy reach only the latest query.
     */
    private ConexaoConsultarTicketNepos conexaoConsultarTicketNepos;
    /**
     * Replaced on every polling tick in verificarCartaoNepos, so cancelling reaches only the
     * lookup started last.
     */
    private ConexaoConsultarCartaoNepos conexaoConsultarCartaoNepos;
    private ConexaoSolicitarTokenNepos conexaoSolicitarTokenNepos;
    private ConexaoPagarTicketNepos conexaoPagarTicketNepos;
    /**
     * Kept so onDestroy can cancel a host check that is still running.
     */
    private ConfirmaPagamentoTask confirmaPagamentoTask;

    /**
     * Comes from the "ticketNepos" intent extra and is replaced whenever a ticket query succeeds.
     * When the extra is missing it stays null and onCreate stops before setting up the card
     * layouts.
     */
    private TicketNepos ticket;
    /**
     * Shared by every request: each one builds a new dialog and assigns it here. Callbacks read
     * the field when they run, so they dismiss whichever dialog was created last.
     */
    public ProgressDialog carregando;
    /**
     * Collects validation messages separated by newlines; cpfCnpjComErro appends to it and
     * pagar(View) resets it to empty before each attempt.
     */
    public String erro;

    public LinearLayout layoutFormulario;
    public LinearLayout layoutErros;
    private LinearLayout wrapperBotoesFormulario;
    private LinearLayout wrapperCadastrarCartao;
    private LinearLayout wrapperCartaoSalvo;

    public EditText documento;
    public TextView textoErros;
    public EditText numeroCartaoMascarado;

    public TextView numeroTicket;
    public TextView entradaTicket;
    public TextView tarifaTicket;
    /**
     * Created on the first card check and reused afterwards; verificarCartaoNepos cancels and
     * restarts it for each new check.
     */
    private CountDownTimer timer;

    /**
     * The five card values below are refreshed from storage by recuperarCartaoSalvo. isCartaoSalvo
     * requires the first four to be non-empty, while numeroBandeira is only shown in the masked
     * card field.
     */
    private String tokenCartao;
    /**
     * Also set from the token request in cadastrarCartao, because the polling in
     * verificarCartaoNepos looks the card up by this id.
     */
    private String tokenizationIdCartao;
    private String numeroCartao;
    private String bandeiraCartao;
    private String numeroBandeira;

    private ImageView poweredByView;

    /**
     * Registered in onCreate, since AndroidX requires result launchers to be registered before the
     * activity is started. Its callback starts the card check when the registration site returns.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher;

    /**
     * Fills the ticket views and picks the layout from the amount due, which is parsed from text,
     * so getValorAPagar must be a decimal string such as "12.50". With 12.50 and all four card
     * values stored, the saved-card layout with pay buttons appears; with 12.50 and no card, only
     * the register option shows. With 0.00 or less, the form and all card wrappers are hidden.
     * Called after every successful ticket query and card save.
     */
    private void atualizarDadosTela() {
        numeroTicket.setText(ticket.getNumeroTicket());

        try {
            entradaTicket.setText(UtilData.formatarIsoParaDDMMYYYYHHMM(ticket.getDataHoraEntrada()));
        } catch (ParseException e) {
            entradaTicket.setText("");
        }

        double tarifa = Double.parseDouble(ticket.getValorAPagar());
        if (tarifa <= 0.0) {
            layoutFormulario.setVisibility(View.GONE);
            wrapperBotoesFormulario.setVisibility(View.GONE);
            wrapperCadastrarCartao.setVisibility(View.GONE);
            wrapperCartaoSalvo.setVisibility(View.GONE);
            // Negative amounts are shown as zero.
            tarifa = 0.0;
        } else {
            if(isCartaoSalvo()){
                exibirLayoutComCartaoSalvo();
            }else{
                exibirLayoutSemCartao();
            }
        }
        // Reloads card values in both branches, so the fields match storage even when no payment
        // is due.
        recuperarCartaoSalvo();

        tarifaTicket.setText(UtilNumero.formatarValorParaPreco(tarifa));
    }

    /**
     * Requests a tokenization URL and opens it in ExibirSiteNeposActivity through
     * activityResultLauncher. The card itself is fetched later by verificarCartaoNepos, once that
     * activity returns RESULT_OK with data. On failure the user only gets a retry message and
     * nothing is stored.
     */
    private void cadastrarCartao() {
        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_consultando));
        carregando.setIndeterminate(true);
        carregando.setCancelable(true);
        carregando.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (carregando.isShowing()) {
                    carregando.dismiss();
                }
                // Cancelling the dialog also cancels the token request.
                if(conexaoSolicitarTokenNepos != null){
                    conexaoSolicitarTokenNepos.cancelar();
                }
            }
        });
        carregando.show();
        conexaoSolicitarTokenNepos = new ConexaoSolicitarTokenNepos(this, new ConexaoListener() {
            @Override
            public void conexaoRetornouComErro(Conexao conexao) {
                if (carregando.isShowing()) {
                    carregando.dismiss();
                }
                exibirMensagemComTitulo(PagarTicketNeposActivity.this, R.string.mb_titulo_erro_cadastrar_cartao, R.string.mb_erro_tente_novamente);
            }

            @Override
            public void conexaoRetornouComSucesso(Conexao conexao) {
                if (carregando.isShowing()) {
                    carregando.dismiss();
                }

                EventoFirebase eventoFirebase = FirebaseUtil.solicitarSalvarItem(PagarTicketNeposActivity.this,
                        R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito);
                AnalyticsUtils.sendEvent(PagarTicketNeposActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitar_cadastro_cartao_credito), null, eventoFirebase);

                // Kept in the field because the polling after the site returns looks the card up
                // by this id.
                tokenizationIdCartao = ((ConexaoSolicitarTokenNepos) conexao).getTokenizationIdConsultado();
                String url = ((ConexaoSolicitarTokenNepos) conexao).getUrlConsultado();

                // The "titulo" and "url" extras are what the site activity receives; its result
                // comes back to the callback registered in onCreate.
                Intent intent = new Intent(PagarTicketNeposActivity.this, ExibirSiteNeposActivity.class);
                intent.putExtra("titulo", getString(R.string.mb_actionbar_cartao));
                intent.putExtra("url", url);
                activityResultLauncher.launch(intent);
            }
        });
        conexaoSolicitarTokenNepos.iniciar();
    }

    /**
     * Re-queries the ticket with the activity as listener, so the result lands in
     * conexaoRetornouComErro or conexaoRetornouComSucesso, where an amount of zero or less is
     * treated as a completed payment. Reached only from the fallback branch for unclassified
     * payment errors.
     */
    private void consultarTicket() {
        EventoFirebase eventoFirebase = FirebaseUtil.consultarItem(this, R.string.mb_fb_cat_estacionamento, ticket.getNumeroTicket());
        AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, "" + ticket.getNumeroTicket(), eventoFirebase);

        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_consultando));
        carregando.setIndeterminate(true);
        carregando.setCancelable(true);
        carregando.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (carregando.isShowing()) {
                    carregando.dismiss();
                }
                if(conexaoConsultarTicketNepos != null){
                    conexaoConsultarTicketNepos.cancelar();
                }
            }
        });
        carregando.show();
        conexaoConsultarTicketNepos = new ConexaoConsultarTicketNepos(this, this, ticket.getNumeroTicket());
        conexaoConsultarTicketNepos.iniciar();
    }

    /**
     * Refreshes the ticket after an expired session, using its own listener. Unlike
     * consultarTicket, success only redraws the screen and reports monitoring, with no payment
     * decision.
     */
    private void consultarTicketExpirado() {
        EventoFirebase eventoFirebase = FirebaseUtil.consultarItem(this, R.string.mb_fb_cat_estacionamento, ticket.getNumeroTicket());
        AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, "" + ticket.getNumeroTicket(), eventoFirebase);

        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_consultando));
        carregando.setIndeterminate(true);
        carregando.setCancelable(true);
        carregando.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (carregando.isShowing()) {
                    carregando.dismiss();
                }
                if(conexaoConsultarTicketNepos != null){
                    conexaoConsultarTicketNepos.cancelar();
                }
            }
        });
        carregando.show();
        conexaoConsultarTicketNepos = new ConexaoConsultarTicketNepos(this, new ConexaoListener() {
            @Override
            public void conexaoRetornouComErro(Conexao conexao) {
                carregando.dismiss();
                String erro = getString(R.string.mb_ga_erro_ao_consultar_ticket);
                EventoFirebase eventoFirebase = FirebaseUtil.consultarItemConcluido(PagarTicketNeposActivity.this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket(), erro);
                AnalyticsUtils.sendEvent(PagarTicketNeposActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_consultar_ticket), erro, "" + ticket.getNumeroTicket(), eventoFirebase);

                // Monitoring for a failed query is sent only when a tracking id is configured and
                // non-empty.
                if(MBFrameworkEstacionamento.getInstance(PagarTicketNeposActivity.this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(PagarTicketNeposActivity.this).getTrackingId().isEmpty()){
                    // The server's message, when not empty, replaces the generic label for
                    // monitoring only; an empty message keeps the mb_ga_erro_ao_consultar_ticket
                    // text. The analytics calls above already used the generic label.
                    erro = !conexao.getErro().getMensagem().equalsIgnoreCase("") ? conexao.getErro().getMensagem() : erro;
                    ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(PagarTicketNeposActivity.this, conexao, "consulta_ticket", MBFrameworkEstacionamento.getInstance(PagarTicketNeposActivity.this).getCodigoCliente(), "" + ticket.getNumeroTicket());
                    conexaoParkMonit.setErro(true);
                    conexaoParkMonit.setLabelErro(erro);
                    conexaoParkMonit.setRespostaConexao(conexao.getResponse());
                    conexaoParkMonit.iniciar();
                }
                // The user sees the connection's own message, not the label built above.
                exibirMensagem(conexao.getErro().getMensagem());
            }

            @Override
            public void conexaoRetornouComSucesso(Conexao conexao) {
                if (carregando.isShowing()) {
                    carregando.dismiss();
                }

                // Replacing the ticket makes the next pagar(View) check the expiry and amount of
                // the re-queried ticket.
                ticket = (TicketNepos) conexao.getResultado();
                atualizarDadosTela();

                EventoFirebase eventoFirebase = FirebaseUtil.consultarItemConcluido(PagarTicketNeposActivity.this, R.string.mb_fb_cat_estacionamento, true, ticket.getNumeroTicket());
                AnalyticsUtils.sendEvent(PagarTicketNeposActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, "" + ticket.getNumeroTicket(), eventoFirebase);

                // Unlike the error path, success monitoring is sent whether or not a tracking id
                // is set.
                ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(PagarTicketNeposActivity.this, conexao, "consulta_ticket", MBFrameworkEstacionamento.getInstance(PagarTicketNeposActivity.this).getCodigoCliente(), ticket.getNumeroTicket());
                conexaoParkMonit.iniciar();
            }
        }, ticket.getNumeroTicket());
        conexaoConsultarTicketNepos.iniciar();
    }

    /**
     * Confirms deletion of the stored card. The dialog cannot be dismissed with back or an outside
     * tap, and only "yes" calls apagarCartaoSalvo.
     */
    private void exibirDialogApagarCartao() {
        alertDialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_confirmar_apagar)
                .setMessage(R.string.mb_mensagem_confirmar_apagar)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        apagarCartaoSalvo();
                    }
                })
                .setNegativeButton(R.string.mb_nao, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Não faz nada.
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Shown when pagar(View) finds the session expired. Its only button re-queries the ticket
     * through consultarTicketExpirado, so the user must tap pay again afterwards.
     */
    private void exibirDialogErroTicketExpirado() {
        alertDialog = new MaterialAlertDialogBuilder(PagarTicketNeposActivity.this)
                .setTitle(R.string.mb_titulo_atencao)
                .setMessage(R.string.mb_erro_ticket_expirado)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        consultarTicketExpirado();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Sends the payment with the parking lot id, the ticket number as media id, the amount in
     * cents from getValorCentavosAPagar, the saved card token and the document text. The document
     * may be empty because cpfCnpjComErro accepts an empty field. Relies on tokenCartao having
     * been loaded, which isCartaoSalvo does just before in pagar(). The outcome arrives in the
     * activity's own callbacks.
     */
    private void iniciarConexaoPagarEstacionamento() {
        // Repeats the document check already made in pagar(View).
        if (cpfCnpjComErro()) {
            layoutErros.setVisibility(View.VISIBLE);
            textoErros.setText(erro);
            findViewById(R.id.scrollView).scrollTo(0, 0);
            exibirMensagem(getString(R.string.mb_campos_cartao_vazios));
        } else {
            layoutErros.setVisibility(View.GONE);
            conexaoPagarTicketNepos = new ConexaoPagarTicketNepos(this, getApplication());
            conexaoPagarTicketNepos.setIdEstacionamento(MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento());
            conexaoPagarTicketNepos.setIdentificacaoMidia(ticket.getNumeroTicket());
            conexaoPagarTicketNepos.setValorEstadia(ticket.getValorCentavosAPagar());
            conexaoPagarTicketNepos.setToken(tokenCartao);
            conexaoPagarTicketNepos.setDocument(documento.getText().toString());
            conexaoPagarTicketNepos.iniciar();
        }
    }

    /**
     * Reloads from storage on every call and needs the four values to be non-null strings, since
     * methods are called on them directly; an empty string counts as no card.
     */
    private boolean isCartaoSalvo() {
        recuperarCartaoSalvo();
        return !numeroCartao.equalsIgnoreCase("") && !bandeiraCartao.equalsIgnoreCase("") && !tokenCartao.isEmpty() && !tokenizationIdCartao.isEmpty();
    }

    /**
     * Each value is looked up by the client code, as text, and the parking lot id.
     */
    private void recuperarCartaoSalvo() {
        tokenCartao = PagarEstacionamentoUtil.recuperarCartaoTokenNepos(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()), MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento());
        tokenizationIdCartao = PagarEstacionamentoUtil.recuperarCartaoTokenizationIdNepos(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()), MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento());
        numeroCartao = PagarEstacionamentoUtil.recuperarCartaoMascaradoNepos(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()), MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento());
        bandeiraCartao = PagarEstacionamentoUtil.recuperarBandeiraCartaoNepos(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()), MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento());
        numeroBandeira = PagarEstacionamentoUtil.recuperarNumeroBandeiraNepos(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()), MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento());
    }

    /**
     * Writes four card values under the same keys used by recuperarCartaoSalvo; numeroBandeira is
     * not passed here.
     */
    private void salvarCartao() {
        PagarEstacionamentoUtil.salvarCartaoNepos(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()), MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento(), tokenizationIdCartao, tokenCartao, numeroCartao, bandeiraCartao);
    }

    /**
     * Polls for the registered card: the CountDownTimer ticks at start and then about every 2
     * seconds for 20 seconds, so roughly ten lookups run, each by tokenizationIdCartao. A 404 or
     * 204 error means the card is not ready and polling continues, and a success with a status
     * other than 200 is also ignored. Any other error, or a 200 success, stops the timer. If no
     * 200 arrives before the 20 seconds end, onFinish shows a validation error.
     */
    private void verificarCartaoNepos() {
        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_validando_cartao));
        carregando.setIndeterminate(true);
        carregando.setCancelable(true);
        // Cancelling the dialog stops both the current lookup and the timer, so no further ticks
        // or onFinish message follow.
        carregando.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (carregando.isShowing()) {
                    carregando.dismiss();
                }
                if(conexaoConsultarCartaoNepos != null){
                    conexaoConsultarCartaoNepos.cancelar();
                }
                if (timer != null) {
                    timer.cancel();
                }
            }
        });
        carregando.show();
        if (timer == null) {
            timer = new CountDownTimer(20 * 1000, 2000) {
                public void onTick(long millisUntilFinished) {
                    // tokenizationIdCartao is read at each tick, so a reused timer looks up the id
                    // from the latest registration.
                    conexaoConsultarCartaoNepos = new ConexaoConsultarCartaoNepos(PagarTicketNeposActivity.this, new ConexaoListener() {
                        @Override
                        public void conexaoRetornouComErro(Conexao conexao) {
                            // Returning here keeps the dialog and timer running, so the next tick
                            // tries again.
                            if (conexao.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND || conexao.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT)
                                return;
                            if (carregando.isShowing()) {
                                carregando.dismiss();
                            }
                            if (timer != null) {
                                timer.cancel();
                            }

                            EventoFirebase eventoFirebase = FirebaseUtil.salvarItem(PagarTicketNeposActivity.this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito,false);
                            AnalyticsUtils.sendEvent(PagarTicketNeposActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_gravar_cartao), null, eventoFirebase);

                            exibirMensagemComTitulo(PagarTicketNeposActivity.this, R.string.mb_titulo_erro_cadastrar_cartao, R.string.mb_erro_tente_novamente);
                        }

                        @Override
                        public void conexaoRetornouComSucesso(Conexao conexao) {
                            if (conexao.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                if (carregando.isShowing()) {
                                    carregando.dismiss();
                                }
                                if (timer != null) {
                                    timer.cancel();
                                }

                                // These values come from the lookup and are written to storage by
                                // salvarCartao. atualizarDadosTela then reloads them through
                                // isCartaoSalvo, so the screen shows what was stored.
                                tokenizationIdCartao = ((ConexaoConsultarCartaoNepos) conexao).getTokenId();
                                tokenCartao = ((ConexaoConsultarCartaoNepos) conexao).getToken();
                                numeroCartao = ((ConexaoConsultarCartaoNepos) conexao).getNumeroCartao();
                                bandeiraCartao = ((ConexaoConsultarCartaoNepos) conexao).getBandeira();

                                salvarCartao();

                                if (MBFrameworkEstacionamento.getInstance(PagarTicketNeposActivity.this).getNeposListener() != null) {
                                    // The host receives the brand and only the last four digits
                                    // from retornaQuatroUltimosDigitos.
                                    MBFrameworkEstacionamento.getInstance(PagarTicketNeposActivity.this).getNeposListener().cartaoNeposGravadoComBandeira(bandeiraCartao, PagarEstacionamentoUtil.retornaQuatroUltimosDigitos(numeroCartao));
                                }

                                EventoFirebase eventoFirebase = FirebaseUtil.salvarItem(PagarTicketNeposActivity.this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito,true);
                                AnalyticsUtils.sendEvent(PagarTicketNeposActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cartao_gravado), null, eventoFirebase);

                                atualizarDadosTela();
                            }
                        }
                    }, tokenizationIdCartao);
                    conexaoConsultarCartaoNepos.iniciar();
                }

                public void onFinish() {
                    if (carregando.isShowing()) {
                        carregando.dismiss();
                    }
                    exibirMensagemComTitulo(PagarTicketNeposActivity.this, R.string.mb_titulo_erro_validar_cartao, R.string.mb_erro_tente_novamente);
                }
            };
        } else {
            // An existing timer is cancelled and restarted, so a new check gets the full 20
            // seconds.
            timer.cancel();
        }
        timer.start();
    }

    /**
     * Takes a View so it can be bound as a click handler; it only asks for confirmation.
     */
    public void apagarCartao(View v) {
        exibirDialogApagarCartao();
    }

    /**
     * Deletes the stored card and reloads the fields from storage, then shows the register layout
     * without rechecking the amount due.
     */
    public void apagarCartaoSalvo() {
        PagarEstacionamentoUtil.apagarCartaoSalvoNepos(this, String.valueOf(MBFrameworkEstacionamento.getInstance(this).getCodigoCliente()), MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento());
        recuperarCartaoSalvo();
        exibirLayoutSemCartao();

        EventoFirebase eventoFirebase = FirebaseUtil.apagarItem(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito);
        AnalyticsUtils.sendEvent(PagarTicketNeposActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), null, "" + ticket.getNumeroTicket(), eventoFirebase);
    }

    /**
     * Handles failures of the two requests that use the activity as listener. For the payment,
     * NAO_AUTORIZADO and ERRO_SERVIDOR get the generic message. The five transaction failures get
     * a specific message for cancelled, denied or expired, and the generic one otherwise. Any
     * other status is treated as an unknown outcome, and the ticket is re-queried to see whether
     * it was paid.
     */
    @Override
    public void conexaoRetornouComErro(Conexao conexao) {
        // carregando is set here, because both requests reporting to this callback are started
        // only after a progress dialog is created.
        if (carregando.isShowing()) {
            carregando.dismiss();
        }

        if (conexao instanceof ConexaoConsultarTicketNepos) {
            String erro = getString(R.string.mb_erro_conexao_pagar_ticket);
            EventoFirebase eventoFirebase = FirebaseUtil.consultarItemConcluido(PagarTicketNeposActivity.this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket(), erro);
            AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_ao_consultar_ticket), erro, "" + ticket.getNumeroTicket(), eventoFirebase);

            // Same tracking-id condition as in consultarTicketExpirado.
            if(MBFrameworkEstacionamento.getInstance(this).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(this).getTrackingId().isEmpty()){
                ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(PagarTicketNeposActivity.this, conexao, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), "" + ticket.getNumeroTicket());
                conexaoParkMonit.setErro(true);
                conexaoParkMonit.setLabelErro(erro);
                conexaoParkMonit.setRespostaConexao(conexao.getResponse());
                conexaoParkMonit.iniciar();
            }

            exibirMensagem(erro);
        } else if (conexao instanceof ConexaoPagarTicketNepos) {
            String erro = this.getString(R.string.mb_erro_conexao_pagar_ticket);
            // The order status goes as text to the host listener with every payment error.
            String statusPedido = String.valueOf(((ConexaoPagarTicketNepos) conexao).getStatusPedido());
            if (conexao.getErro().getStatus() == ErroConexaoException.NAO_AUTORIZADO || conexao.getErro().getStatus() == ErroConexaoException.ERRO_SERVIDOR) {
                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoSolicitarPagamentoNepos(ticket.getNumeroTicket(), erro, statusPedido);
                }

                EventoFirebase eventoFirebase = FirebaseUtil.solicitarPagarEstacionamentoConcluido(PagarTicketNeposActivity.this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket());
                AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_solicitar_pagamento), null, "" + ticket.getNumeroTicket(), eventoFirebase);

                enviarMonitoramento(conexao, true, erro, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                exibirMensagem(erro);
            } else if (conexao.getErro().getStatus() == ConexaoPagarTicketNepos.ERRO_FALHA_NA_COMUNICACAO || conexao.getErro().getStatus() == ConexaoPagarTicketNepos.ERRO_INTENCAO_CANCELADA || conexao.getErro().getStatus() == ConexaoPagarTicketNepos.ERRO_TRANSACAO_EXPIRADA || conexao.getErro().getStatus() == ConexaoPagarTicketNepos.ERRO_TRANSACAO_NEGADA || conexao.getErro().getStatus() == ConexaoPagarTicketNepos.ERRO_TRANSACAO_CANCELADA) {

                // Only cancelled, denied and expired get a specific text built from
                // mb_erro_transacao; communication failure and a cancelled intent keep the generic
                // message.
                if (conexao.getErro().getStatus() == ConexaoPagarTicketNepos.ERRO_TRANSACAO_CANCELADA) {
                    erro = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_cancelada));
                }
                if (conexao.getErro().getStatus() == ConexaoPagarTicketNepos.ERRO_TRANSACAO_NEGADA) {
                    erro = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_negada));
                }
                if (conexao.getErro().getStatus() == ConexaoPagarTicketNepos.ERRO_TRANSACAO_EXPIRADA) {
                    erro = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_expirada));
                }

                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoSolicitarPagamentoNepos(ticket.getNumeroTicket(), erro, statusPedido);
                }

                EventoFirebase eventoFirebase = FirebaseUtil.solicitarPagarEstacionamentoConcluido(PagarTicketNeposActivity.this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket());
                // Unlike the other branches, this analytics event carries the message.
                AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_solicitar_pagamento), erro, "" + ticket.getNumeroTicket(), eventoFirebase);

                exibirMensagem(erro);

                enviarMonitoramento(conexao, true, erro, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
            } else {
                // The host is told of an error even though the re-query below may still find the
                // ticket paid and then report success.
                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoSolicitarPagamentoNepos(ticket.getNumeroTicket(), erro, statusPedido);
                }

                EventoFirebase eventoFirebase = FirebaseUtil.solicitarPagarEstacionamentoConcluido(PagarTicketNeposActivity.this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket());
                AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_solicitar_pagamento), null, "" + ticket.getNumeroTicket(), eventoFirebase);

                // The re-query result arrives in conexaoRetornouComSucesso, where an amount of
                // zero or less counts as paid.
                consultarTicket();
            }
        }
    }

    /**
     * On a ticket query, replaces the ticket and decides by the amount. Zero or less is reported
     * to the host as a successful payment with no integration id and opens
     * ConfirmarPedidoNeposActivity; a positive amount means the payment did not go through and is
     * reported as an error. Any other connection is treated as the payment request, whose
     * integration id goes to the host and to the confirmation screen.
     */
    @Override
    public void conexaoRetornouComSucesso(Conexao conexao) {
        if (carregando.isShowing()) {
            carregando.dismiss();
        }

        if (conexao instanceof ConexaoConsultarTicketNepos) {
            this.ticket = (TicketNepos) conexao.getResultado();
            atualizarDadosTela();

            EventoFirebase eventoFirebase = FirebaseUtil.consultarItemConcluido(PagarTicketNeposActivity.this, R.string.mb_fb_cat_estacionamento, true, ticket.getNumeroTicket());
            AnalyticsUtils.sendEvent(PagarTicketNeposActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, "" + ticket.getNumeroTicket(), eventoFirebase);

            ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(this, conexao, "consulta_ticket", MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(), ticket.getNumeroTicket());
            conexaoParkMonit.iniciar();

            double valorAPagar = Double.parseDouble(ticket.getValorAPagar());
            if (valorAPagar <= 0.0) {
                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                    // Cents come from Float.parseFloat times 100, rounded, so "0.00" gives 0.
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().sucessoAoSolicitarPagamentoNepos(ticket.getNumeroTicket(), null, Math.round(Float.parseFloat(ticket.getValorAPagar()) * 100));
                }

                EventoFirebase eventoFirebaseSolicitacao = FirebaseUtil.solicitarPagarEstacionamentoConcluido(PagarTicketNeposActivity.this, R.string.mb_fb_cat_estacionamento, true, ticket.getNumeroTicket());
                AnalyticsUtils.sendEvent(PagarTicketNeposActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitou_pagamento_sucesso), null, "" + ticket.getNumeroTicket(), eventoFirebaseSolicitacao);

                enviarMonitoramento(conexao, false, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

                Intent intent = new Intent(this, ConfirmarPedidoNeposActivity.class);
                intent.putExtra("ticketNepos", ticket);
                startActivity(intent);
            } else {
                // A positive amount after a re-query means the ticket is still owed.
                String erro = getString(R.string.mb_erro_conexao_pagar_ticket_consultado);

                if (MBFrameworkEstacionamento.getInstance(PagarTicketNeposActivity.this).getNeposListener() != null) {
                    MBFrameworkEstacionamento.getInstance(PagarTicketNeposActivity.this).getNeposListener().erroAoSolicitarPagamentoNepos(ticket.getNumeroTicket(), erro, null);
                }

                EventoFirebase eventoFirebaseSolicitacao = FirebaseUtil.solicitarPagarEstacionamentoConcluido(PagarTicketNeposActivity.this, R.string.mb_fb_cat_estacionamento, false, ticket.getNumeroTicket());
                AnalyticsUtils.sendEvent(PagarTicketNeposActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_erro_solicitar_pagamento), null, "" + ticket.getNumeroTicket(), eventoFirebaseSolicitacao);

                enviarMonitoramento(conexao, true, erro, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

                exibirMensagem(erro);
            }
        } else {
            // The cast assumes the only other connection reporting here is the payment request.
            String identificacaoIntegracao = ((ConexaoPagarTicketNepos) conexao).getIdentificacaoIntegracao();
            if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                // For "12.50", 12.5 times 100 is 1250.0, which rounds to 1250 cents.
                MBFrameworkEstacionamento.getInstance(this).getNeposListener().sucessoAoSolicitarPagamentoNepos(ticket.getNumeroTicket(), identificacaoIntegracao, Math.round(Float.parseFloat(ticket.getValorAPagar()) * 100));
            }

            EventoFirebase eventoFirebase = FirebaseUtil.solicitarPagarEstacionamentoConcluido(PagarTicketNeposActivity.this, R.string.mb_fb_cat_estacionamento, true, ticket.getNumeroTicket());
            AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitou_pagamento_sucesso), null, "" + ticket.getNumeroTicket(), eventoFirebase);

            Intent intent = new Intent(this, ConfirmarPedidoNeposActivity.class);
            intent.putExtra("identificacao_integracao", identificacaoIntegracao);
            // The confirmation screen gets both the integration id and the ticket.
            intent.putExtra("ticketNepos", ticket);
            startActivity(intent);
        }
    }

    /**
     * Sends nothing for a null connection. Error label and raw response are attached only when
     * comErro is true. Always reported as "pagamento_ticket".
     */
    public void enviarMonitoramento(Conexao conexao, boolean comErro, String mensagemErro, String codigoCliente) {
        if (conexao != null) {
            // getNumeroTicket yields null instead of throwing when no ticket is loaded.
            ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(this, conexao, "pagamento_ticket", codigoCliente, getNumeroTicket());
            if (comErro) {
                conexaoParkMonit.setErro(comErro);
                conexaoParkMonit.setLabelErro(mensagemErro);
                conexaoParkMonit.setRespostaConexao(conexao.getResponse());
            }
            conexaoParkMonit.iniciar();
        }
    }

    /**
     * Click handler that warns card registration continues on a partner site; only "continue"
     * starts cadastrarCartao.
     */
    public void exibirDialogAvisoRedirecionamento(View v) {
        alertDialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_atencao)
                .setMessage(R.string.mb_aviso_redirecionamento_parceiro)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_continuar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cadastrarCartao();
                    }
                })
                .setNegativeButton(R.string.mb_cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Não faz nada.
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Shows the pay buttons with the saved card and hides the register option; the masked field
     * shows numeroBandeira, not numeroCartao.
     */
    public void exibirLayoutComCartaoSalvo(){
        layoutFormulario.setVisibility(View.VISIBLE);
        wrapperBotoesFormulario.setVisibility(View.VISIBLE);
        wrapperCadastrarCartao.setVisibility(View.GONE);
        wrapperCartaoSalvo.setVisibility(View.VISIBLE);
        numeroCartaoMascarado.setText(numeroBandeira);
    }

    /**
     * Hides the pay buttons, so paying is only offered once a card is stored.
     */
    public void exibirLayoutSemCartao() {
        layoutFormulario.setVisibility(View.VISIBLE);
        wrapperBotoesFormulario.setVisibility(View.GONE);
        wrapperCadastrarCartao.setVisibility(View.VISIBLE);
        wrapperCartaoSalvo.setVisibility(View.GONE);
    }

    /**
     * Routes the user-facing error messages through exibirErro with this activity as context.
     */
    public void exibirMensagem(String erro) {
        exibirErro(this, erro);
    }

    /**
     * onCreate inflates the layout returned here.
     */
    public int getContentView() {
        return R.layout.mb_pagar_ticket_estacionamento_nepos;
    }

    /**
     * Views are looked up before atualizarDadosTela runs, and the launcher is registered before
     * the activity starts. The three card wrappers are looked up only when a ticket extra exists,
     * and atualizarDadosTela is only reached after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        configurarToolbar(R.string.mb_actionbar_pagamento);

        layoutFormulario = (LinearLayout) findViewById(R.id.pagamento_formulario);
        layoutErros = (LinearLayout) findViewById(R.id.pagamento_layout_erros);
        documento = (EditText) findViewById(R.id.pagamento_documento_cartao);
        textoErros = (TextView) findViewById(R.id.pagamento_texto_erros);
        numeroCartaoMascarado = (EditText) findViewById(R.id.pagamento_numero_cartao_mascarado);
        numeroTicket = (TextView) findViewById(R.id.pagamento_numero_ticket);
        entradaTicket = (TextView) findViewById(R.id.pagamento_entrada_ticket);
        tarifaTicket = (TextView) findViewById(R.id.pagamento_tarifa_ticket);
        poweredByView = (ImageView) findViewById(R.id.poweredbyView);

        if(MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy()){
            poweredByView.setVisibility(View.GONE);
        }

        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A cancelled or data-less return from the site does nothing, so no polling starts
                // and the register layout stays.
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                    return;
                }
                verificarCartaoNepos();
            }
        });

        if (getIntent() != null) {
            // Reads the ticket parcelable; without it the screen keeps only the views found above.
            ticket = getIntent().getExtras().getParcelable("ticketNepos");
            if (ticket == null) {
                return;
            }
            wrapperBotoesFormulario = (LinearLayout) findViewById(R.id.pagamento_wraper_botoes_formulario);
            wrapperCadastrarCartao = (LinearLayout) findViewById(R.id.pagamento_wrapper_cadastrar_cartao);
            wrapperCartaoSalvo = (LinearLayout) findViewById(R.id.pagamento_wrapper_cartao_salvo);
            atualizarDadosTela();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports a screen view on each resume; with no ticket, "" + null yields the text "null".
        AnalyticsUtils.sendScreenView(PagarTicketNeposActivity.this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_fb_sw_pagar_estacionamento), "" + getNumeroTicket(), null);

    }

    /**
     * Click handler for pay, with steps run in order. It hides the keyboard and clears erro so
     * messages do not pile up across taps. It then validates the document and checks the session
     * expiry. Last, it shows a non-cancelable progress dialog and either lets the host veto
     * through ConfirmaPagamentoTask or goes straight to pagar().
     */
    public void pagar(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        erro = "";

        if (cpfCnpjComErro()) {
            layoutErros.setVisibility(View.VISIBLE);
            textoErros.setText(erro);
            findViewById(R.id.scrollView).scrollTo(0, 0);
            exibirMensagem(getString(R.string.mb_campos_cartao_vazios));
            return;
        }

        EventoFirebase eventoFirebase = FirebaseUtil.solicitarPagarEstacionamentoIniciado(this, R.string.mb_fb_cat_estacionamento, ticket.getNumeroTicket());
        AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_solicitar_pagamento), null, "" + ticket.getNumeroTicket(), eventoFirebase);

        // An expired session stops here before any progress dialog is shown; the user refreshes
        // the ticket through the expiry dialog.
        if (UtilData.isDataExpirada(ticket.getHoraExpiracaoSessao())) {
            eventoFirebase = FirebaseUtil.pagarEstacionamentoTempoExpirado(this, R.string.mb_fb_cat_estacionamento);
            AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_pagar_estacionamento_tempo_expirado), null, "" + ticket.getNumeroTicket(), eventoFirebase);

            exibirDialogErroTicketExpirado();
            return;
        }

        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_carregando));
        carregando.setIndeterminate(true);
        // Unlike the query dialogs, the back button cannot close this one while the host check or
        // payment runs.
        carregando.setCancelable(false);
        carregando.show();

        // With a host listener, the decision runs on a background thread through
        // ConfirmaPagamentoTask; without one, payment starts at once.
        if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
            confirmaPagamentoTask = new ConfirmaPagamentoTask();
            confirmaPagamentoTask.execute(ticket.getNumeroTicket());
        } else {
            pagar();
        }
    }

    public String getNumeroTicket() {
        if (ticket != null) {
            return ticket.getNumeroTicket();
        }
        return null;
    }

    /**
     * Cancels every pending request, the polling timer and the host check, and closes the last
     * dialog, before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (conexaoConsultarTicketNepos != null) {
            conexaoConsultarTicketNepos.cancelar();
            conexaoConsultarTicketNepos = null;
        }
        if (conexaoConsultarCartaoNepos != null) {
            conexaoConsultarCartaoNepos.cancelar();
            conexaoConsultarCartaoNepos = null;
        }
        if (conexaoSolicitarTokenNepos != null) {
            conexaoSolicitarTokenNepos.cancelar();
            conexaoSolicitarTokenNepos = null;
        }
        if (conexaoPagarTicketNepos != null) {
            conexaoPagarTicketNepos.cancelar();
            conexaoPagarTicketNepos = null;
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (confirmaPagamentoTask != null) {
            confirmaPagamentoTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * An empty document passes; a non-empty one must be a valid CPF or a valid CNPJ. On failure
     * the message is appended to erro, on a new line when erro already has text. With erro empty,
     * an invalid number leaves erro holding just mb_cpf_cnpj_invalido and returns true, and a
     * second failing call without a reset adds a second line. It never clears erro itself.
     */
    public boolean cpfCnpjComErro() {
        boolean retorno = false;

        if (erro == null) {
            erro = "";
        }

        if (documento.length() != 0) {
            if (!UtilString.validaCPF(documento.getText().toString()) && !UtilString.validaCNPJ(documento.getText().toString())) {

                if (!erro.equalsIgnoreCase("")) {
                    erro = erro + "\n";
                }

                erro = erro + getString(R.string.mb_cpf_cnpj_invalido);
                retorno = true;
            }
        }

        return retorno;
    }

    /**
     * With a stored card the payment is sent; otherwise the screen is redrawn, which offers card
     * registration when an amount is due.
     */
    private void pagar(){
        if(isCartaoSalvo()){
            iniciarConexaoPagarEstacionamento();
        } else {
            atualizarDadosTela();
        }
    }

    /**
     * Runs the host's podePagarTicketNepos off the main thread with the ticket number; the private
     * constructor means only the outer class creates it.
     */
    public class ConfirmaPagamentoTask extends AsyncTask<String, Void, String> {

        private ConfirmaPagamentoTask() {
        }

        @Override
        public String doInBackground(String... params) {
            // The ticket number passed to execute in pagar(View).
            String ticket = params[0];
            return MBFrameworkEstacionamento.getInstance(PagarTicketNeposActivity.this).getNeposListener().podePagarTicketNepos(ticket);
        }

        @Override
        public void onPostExecute(final String resultado) {

            // onPostExecute already runs on the main thread, where runOnUiThread runs the block at
            // once.
            PagarTicketNeposActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null answer allows payment; any other stops it, and a non-empty answer is
                    // shown to the user as the reason.
                    if (resultado == null) {
                        pagar();
                    } else {
                        // A veto closes the progress dialog from pagar(View); an empty answer then
                        // stops without a message.
                        if (carregando != null && carregando.isShowing()) {
                            carregando.dismiss();
                        }
                        if (!resultado.isEmpty()) {
                            exibirMensagem(resultado);
                        }
                    }
                }
            });
        }
    }
}
