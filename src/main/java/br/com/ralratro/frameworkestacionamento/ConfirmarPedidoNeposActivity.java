/*
 * Waits for a parking payment made through Nepos to be confirmed, then opens the receipt screen.
 * The ticket arrives in the "ticketNepos" extra. If no integration id came with it, a media query
 * by ticket number fetches one first. After that, confirmarPagamento polls the payment status
 * every two seconds with a CountDownTimer. Polling continues until the payment is confirmed, fails
 * with a handled status, or about 300 ticks have passed. Both connection types report through the
 * ConexaoListener methods, which share reciboNepos, the timer and identificacaoIntegracao. Leaving
 * goes through a confirmation dialog, and a confirmed payment navigates only while that dialog is
 * not showing.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarMidiaNepos;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarPagamentoNepos;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoPagarTicketNepos;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoParkMonit;
import br.com.ralratro.frameworkestacionamento.modelo.ReciboNepos;
import br.com.ralratro.frameworkestacionamento.modelo.TicketNepos;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworkestacionamento.util.UtilData;
import br.com.ralratro.frameworkestacionamento.util.UtilExtrato;
import br.com.ralratro.frameworkestacionamento.util.UtilNumero;
import br.com.ralratro.frameworknepos.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;

public class ConfirmarPedidoNeposActivity extends BaseActivity implements ConexaoListener {

    /**
     * Intent extra key for the payment integration id. When the extra is missing or empty, the id
     * is looked up by the media query instead.
     */
    public static final String IDENTIFICACAO_INTEGRACAO = "identificacao_integracao";

    private LinearLayout aguardandoPagamentoWrapper;
    private TextView numeroTicket;
    private TextView entradaTicket;
    private TextView tarifaTicket;
    private ImageView poweredByView;

    private ConexaoConsultarMidiaNepos conexaoConsultarMidiaNepos;
    private ConexaoConsultarPagamentoNepos conexaoConsultarPagamentoNepos;

    private TicketNepos ticketNepos;
    private ReciboNepos reciboNepos;
    private String identificacaoIntegracao;

    private CountDownTimer timer;
    /**
     * Counts timer ticks across every polling cycle and is never reset. Pausing and resuming
     * therefore continues toward the 300 limit rather than starting over.
     */
    private int contagemSegundos;

    private AlertDialog alertVoltar;

    /**
     * onCreate inflates whatever this returns, so a subclass can supply another layout as long as
     * it keeps the view ids looked up there.
     */
    public int getContentView() {
        return R.layout.mb_confirmar_pagamento_estacionamento_nepos;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getContentView());

        configurarToolbar(R.string.mb_actionbar_pagamento);

        aguardandoPagamentoWrapper = findViewById(R.id.mb_aguardando_pagamento);
        numeroTicket = findViewById(R.id.pagamento_numero_ticket);
        entradaTicket = findViewById(R.id.pagamento_entrada_ticket);
        tarifaTicket = findViewById(R.id.pagamento_tarifa_ticket);
        poweredByView = findViewById(R.id.poweredbyView);

        if (MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy()) {
            poweredByView.setVisibility(View.GONE);
        }

        if ( getIntent() != null ) {
            ticketNepos = getIntent().getExtras().getParcelable("ticketNepos");
            identificacaoIntegracao = getIntent().getStringExtra(IDENTIFICACAO_INTEGRACAO);
            atualizarDadosTela();
            confirmarPagamento();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before any media or payment reply, getNumeroTicket() is null, and the label sent is the
        // text "null".
        AnalyticsUtils.sendScreenView(this, R.string.mb_ga_aguardando_pagamento, R.string.mb_fb_sw_aguardando_pagamento, getNumeroTicket() + "");
        // At start-up, onCreate and onResume both call confirmarPagamento. The second call either
        // cancels and restarts the timer or replaces the pending media query, so only one cycle is
        // pending.
        confirmarPagamento();
    }

    private void atualizarDadosTela() {
        numeroTicket.setText(ticketNepos.getNumeroTicket());
        try {
            entradaTicket.setText(UtilData.formatarIsoParaDDMMYYYYHHMM(ticketNepos.getDataHoraEntrada()));
        } catch (ParseException e) {
            entradaTicket.setText("");
        }
        // valorAPagar is a decimal string: "15.5" parses to 15.5 and is shown through the price
        // formatter. A non-numeric value throws here.
        double valorAPagar = Double.parseDouble(ticketNepos.getValorAPagar());
        tarifaTicket.setText(UtilNumero.formatarValorParaPreco(valorAPagar));
    }

    /**
     * Without an integration id, this only starts the media query. With one, it runs a polling
     * cycle: it creates the timer once or cancels the running one, gives up at 300 ticks, and
     * otherwise starts a fresh two-second countdown.
     */
    private void confirmarPagamento() {
        if ( identificacaoIntegracao == null || identificacaoIntegracao.isEmpty() ) {
            consultarMidia();
        } else {

            if ( timer == null ) {
                // 2000 ms with 1000 ms ticks gives roughly two ticks per cycle. contagemSegundos
                // therefore grows by about one per second, and 300 is about five minutes of
                // waiting.
                timer = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        contagemSegundos++;
                    }

                    @Override
                    public void onFinish() {
                        // Sends the status query and immediately schedules the next cycle. Queries
                        // go out every two seconds whether or not the previous reply has arrived,
                        // and only timer.cancel stops the loop.
                        consultarPagamento();
                        confirmarPagamento();
                    }
                };
            } else {
                timer.cancel();
            }

            // Checked before start, so once the limit is reached no further cycle is scheduled.
            // The activity closes when the user dismisses the error.
            if ( contagemSegundos >= 300 ) {
                exibirErroComAcao(this, R.string.mb_erro_tempo_solicitacao_esgotado, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                return;
            }

            timer.start();
        }
    }

    private void consultarMidia() {
        // As with the timer, a second call (onResume right after onCreate) replaces the pending query.
        if ( conexaoConsultarMidiaNepos != null ) {
            conexaoConsultarMidiaNepos.cancelar();
        }
        conexaoConsultarMidiaNepos = new ConexaoConsultarMidiaNepos(this, this, ticketNepos.getNumeroTicket());
        conexaoConsultarMidiaNepos.iniciar();
    }

    private void consultarPagamento() {
        // Each call makes a new connection for the current integration id. The field keeps only
        // the latest one, which is the one onDestroy cancels.
        conexaoConsultarPagamentoNepos = new ConexaoConsultarPagamentoNepos(this, this, identificacaoIntegracao);
        conexaoConsultarPagamentoNepos.iniciar();
    }

    @Override
    public void conexaoRetornouComErro(Conexao conexao) {
        // A failed media query ends the wait with the error, as an order too old to be this one does.
        if ( conexao instanceof ConexaoConsultarMidiaNepos ) {
            exibirErroComAcao(this, R.string.mb_erro_ao_verificar_pagamento, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        } else if ( conexao.getErro().getStatus() == ConexaoPagarTicketNepos.ERRO_FALHA_NA_COMUNICACAO || conexao.getErro().getStatus() == ConexaoPagarTicketNepos.ERRO_INTENCAO_CANCELADA ||
                    conexao.getErro().getStatus() == ConexaoPagarTicketNepos.ERRO_TRANSACAO_EXPIRADA || conexao.getErro().getStatus() == ConexaoPagarTicketNepos.ERRO_TRANSACAO_NEGADA ||
                    conexao.getErro().getStatus() == ConexaoPagarTicketNepos.ERRO_TRANSACAO_CANCELADA ) {

            // Only these five statuses end the wait. A payment query failing with any other status
            // is ignored, and the timer restarted in onFinish keeps polling.
            String erro;

            // Expired, denied and cancelled transactions insert their reason into the generic
            // transaction message. The other two statuses use the payment connection error
            // message.
            switch (conexao.getErro().getStatus()) {
                case ConexaoPagarTicketNepos.ERRO_TRANSACAO_EXPIRADA:
                    erro = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_expirada));
                    break;
                case ConexaoPagarTicketNepos.ERRO_TRANSACAO_NEGADA:
                    erro = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_negada));
                    break;
                case ConexaoPagarTicketNepos.ERRO_TRANSACAO_CANCELADA:
                    erro = getString(R.string.mb_erro_transacao, getString(R.string.mb_erro_transacao_cancelada));
                    break;
                default:
                    erro = getString(R.string.mb_erro_conexao_pagar_ticket);
                    break;
            }

            // Stops the polling loop so that no further status queries are sent after the failure
            // is reported.
            timer.cancel();
            if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                // The listener receives the status code as a decimal string.
                MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoRealizarPagamentoNepos(ticketNepos.getNumeroTicket(), erro, String.valueOf(conexao.getErro().getStatus()));
            }

            EventoFirebase eventoFirebase = FirebaseUtil.pagarEstacionamentoConcluido(this, R.string.mb_fb_cat_estacionamento, false, ticketNepos.getNumeroTicket());

            AnalyticsUtils.sendEvent(
                    this,
                    getString(R.string.mb_ga_pagar_estacionamento),
                    getString(R.string.mb_ga_erro_ao_pagar),
                    null,
                    ticketNepos.getNumeroTicket() + "",
                    eventoFirebase
            );

            // With a null label, the monitoring record carries only the error flag and the raw
            // response.
            enviarMonitoramento(conexao, true, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

            exibirErro(this, erro);
        }
    }

    @Override
    public void conexaoRetornouComSucesso(Conexao conexao) {
        if ( conexao instanceof ConexaoConsultarMidiaNepos ) {
            reciboNepos = (ReciboNepos) conexao.getResultado();

            // isDataAposDezMinutos judges the transaction time of the order that was found. When
            // it returns false, the order is treated as an error and the screen closes. Otherwise,
            // the order's integration id starts polling.
            if (!UtilData.isDataAposDezMinutos(reciboNepos.getDataTransacao())) {
                if ( timer != null ) {
                    timer.cancel();
                }
                if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                    MBFrameworkEstacionamento.getInstance(this).getNeposListener().erroAoRealizarPagamentoNepos(reciboNepos.getTicket(), getString(R.string.mb_erro_ao_verificar_pagamento), String.valueOf(reciboNepos.getStatusPedidoValidacao()));
                }

                EventoFirebase eventoFirebase = FirebaseUtil.pagarEstacionamentoConcluido(this, R.string.mb_fb_cat_estacionamento, false, reciboNepos.getTicket());

                AnalyticsUtils.sendEvent(
                        this,
                        getString(R.string.mb_ga_pagar_estacionamento),
                        getString(R.string.mb_ga_erro_ao_pagar),
                        null,
                        reciboNepos.getTicket() + "",
                        eventoFirebase
                );

                enviarMonitoramento(conexao, true, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());

                exibirErroComAcao(this, R.string.mb_erro_ao_verificar_pagamento, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
            } else {
                // Storing the id switches confirmarPagamento to its polling branch.
                identificacaoIntegracao = ((ConexaoConsultarMidiaNepos) conexao).getIdentificacaoIntegracao();
                confirmarPagamento();
            }
        } else if ( conexao instanceof ConexaoConsultarPagamentoNepos ) {
            reciboNepos =  (ReciboNepos) conexao.getResultado();

            // Any other order status leaves the timer running. Polling goes on until confirmation,
            // a handled error or the tick limit.
            if ( reciboNepos.getStatusPedidoValidacao() == ConexaoPagarTicketNepos.TRANSACAO_CONFIRMADA ) {

                if ( timer != null ) {
                    timer.cancel();
                }

                // The listener, analytics and monitoring are notified only when cadastrarRecibo
                // returns true. The navigation below happens either way.
                if (UtilExtrato.cadastrarRecibo(this,
                        MBFrameworkEstacionamento.getInstance(this).getCodigoCliente(),
                        MBFrameworkEstacionamento.getInstance(this).getMBGaragemNepos().getIdEstacionamento(),
                        reciboNepos.getDataTransacao(),
                        reciboNepos.getIdentificacaoIntegracao(),
                        reciboNepos.getValorPago())) {

                    if (MBFrameworkEstacionamento.getInstance(this).getNeposListener() != null) {
                        // valorPago is a decimal string converted to cents: "12.50" becomes 12.5 *
                        // 100 = 1250.
                        MBFrameworkEstacionamento.getInstance(this).getNeposListener().sucessoAoRealizarPagamentoNepos(reciboNepos.getTicket(), reciboNepos.getIdentificacaoIntegracao(), Math.round(Float.parseFloat(reciboNepos.getValorPago()) * 100), reciboNepos.getDataHoraLimite(), reciboNepos.getDataTransacao(), reciboNepos.getNumeroRecibo(), reciboNepos.getSerieRecibo(), reciboNepos.getEnderecoGaragem());
                    }

                    EventoFirebase eventoFirebase = FirebaseUtil.pagarEstacionamentoConcluido(this, R.string.mb_fb_cat_estacionamento, true, reciboNepos.getTicket());

                    AnalyticsUtils.sendEvent(
                            this,
                            getString(R.string.mb_ga_pagar_estacionamento),
                            getString(R.string.mb_ga_pagamento_realizado_com_sucesso),
                            null,
                            reciboNepos.getTicket() + "",
                            eventoFirebase
                    );

                    enviarMonitoramento(conexao, false, null, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
                }

                // While the back dialog is showing, the activity stays put with the timer stopped.
                // Choosing No there calls confirmarPagamento, which polls again and navigates on
                // the next confirmed reply.
                if (podeIrParaRecibo()) {
                    Intent intent = new Intent(this, ReciboNeposActivity.class);
                    intent.putExtra("recibo_nepos", reciboNepos);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * A null connection does nothing. The response and label are attached only for errors. The
     * ticket number is null until a media or payment reply has set reciboNepos.
     */
    public void enviarMonitoramento(Conexao conexao, boolean erro, @Nullable String labelErro, String codigoCliente) {
        if ( conexao != null ) {
            // getNumeroTicket reads reciboNepos, so the ticket number sent comes from the latest
            // media or payment reply.
            ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(this, conexao, "pagamento_ticket", codigoCliente, getNumeroTicket());
            if ( erro ) {
                conexaoParkMonit.setErro(erro);
                conexaoParkMonit.setLabelErro(labelErro);
                conexaoParkMonit.setRespostaConexao(conexao.getResponse());
            }
            conexaoParkMonit.iniciar();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the confirmation dialog decides.
        exibirDialogVoltar();
    }

    /**
     * Showing this dialog does not stop polling; it only holds back the move to the receipt
     * through podeIrParaRecibo. Yes returns to the Nepos parking screen, reusing an existing
     * instance and clearing the activities above it. No calls confirmarPagamento to restart the
     * cycle.
     */
    private void exibirDialogVoltar() {
        alertVoltar = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_atencao)
                .setMessage(R.string.mb_mensagem_voltar_de_pedido)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(ConfirmarPedidoNeposActivity.this, EstacionamentoNeposActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.mb_nao, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmarPagamento();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        confirmarPagamento();
                    }
                })
                .create();
        alertVoltar.show();
    }

    private boolean podeIrParaRecibo() {
        return alertVoltar == null || !alertVoltar.isShowing();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation takes the same path as Back.
        exibirDialogVoltar();
        return false;
    }

    /**
     * Recupera o número do ticket através do {@link ReciboNepos}.
     *
     * @return {@code String} do número do ticket ou {@code null} se o ticket ainda não estiver disponível
     */
    @Nullable
    public String getNumeroTicket() {
        if (reciboNepos != null) {
            return reciboNepos.getTicket();
        }
        return null;
    }

    @Override
    public void onPause() {
        // Pausing stops polling, and onResume restarts it through confirmarPagamento. A pending
        // media query is left running here.
        if ( timer != null ) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (conexaoConsultarPagamentoNepos != null) {
            conexaoConsultarPagamentoNepos.cancelar();
            conexaoConsultarPagamentoNepos = null;
        }

        if (conexaoConsultarMidiaNepos != null) {
            conexaoConsultarMidiaNepos.cancelar();
            conexaoConsultarMidiaNepos = null;
        }

        if ( timer != null ) {
            timer.cancel();
        }

        // Dismissing a dialog that is still showing prevents its window from outliving the
        // activity.
        if ( alertVoltar != null && alertVoltar.isShowing() ) {
            alertVoltar.dismiss();
        }
        super.onDestroy();
    }
}
