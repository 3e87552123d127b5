/*
 * Looks up a parking ticket, either by a 12-character number that is typed or scanned or by a
 * plate held in the MBFrameworkEstacionamento singleton, and opens PagarTicketWPSActivity with the
 * result. exibirEstacionamento wires the views and may start a plate lookup right away.
 * consultarTicket builds a TicketWPS, shows a progress dialog, logs analytics and starts a
 * connection with this fragment as listener. The outcome returns through conexaoRetornouComSucesso
 * or conexaoRetornouComErro. They share the progress dialog, the two connection fields and the
 * discount-error flag and message, which onResume resets. When the discount fails to apply, the
 * error path sets that flag and repeats the lookup without the promotion.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarTicketPorPlacaWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarTicketWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoParkMonit;
import br.com.ralratro.frameworkestacionamento.conexao.ErroConexaoException;
import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;
import br.com.ralratro.frameworknepos.R;

/**
 * Both lookup connections report to the same two listener callbacks, which tell them apart with
 * instanceof on the Conexao they receive.
 */
public class EstacionamentoWPSFragment extends EstacionamentoFragment implements ConexaoListener {

    private static final String TKT = "tkt";                             // chave do valor do ticket na url lida
    private static final int TICKET_LENGTH = 12;                         // quantidade de caracteres do número do ticket

    private EditText codBarra;                                         // campo para número do ticket

    private ProgressDialog carregando;                                 // dialog de carregando
    private ConexaoConsultarTicketWPS conexaoConsultarTicket;          // conexão consultar ticket
    /**
     * Once true, every later lookup in this fragment sends no promotion, until onResume sets it
     * back to false.
     */
    private boolean erroAoAplicarDesconto = false;                     // se cupom não foi aplicado mas a consulta de ticket obteve sucesso
    private String mensagemErroAoAplicarDesconto;                      // mensagem de erro ao aplicar desconto
    private ConexaoConsultarTicketPorPlacaWPS conexaoConsultarTicketPorPlaca;  // conexão consultar ticket pela placa


    /**
     * Typed-number lookup: reads the number from codBarra and validates it before anything is
     * sent.
     */
    private void consultarTicket() {
        consultarTicket(false);
    }


    /**
     * Builds a new TicketWPS on each call. The promotion is null when a discount error was flagged
     * or no coupon is applied; otherwise it is the coupon's promotion, which may itself be null.
     * For example, the retry after ERRO_APLICAR_DESCONTO sends a ticket with no promotion.
     */
    private void consultarTicket(boolean porPlaca) {
        TicketWPS ticket = new TicketWPS();

        ticket.setPromocaoEstacionamento(erroAoAplicarDesconto || MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() == null ?
                null : MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado().getPromocaoDoCupomSeHouver());

        // Plate lookup: the dialog can be cancelled. The lambda reads
        // conexaoConsultarTicketPorPlaca when the cancel happens, so it cancels the connection
        // that is assigned further down.
        if (porPlaca) {
            carregando = new ProgressDialog(requireContext(), R.style.MBAlertDialog);
            carregando.setMessage(getString(R.string.mb_consultando_placa, MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca()));
            carregando.setIndeterminate(true);
            carregando.setCancelable(true);
            carregando.setOnCancelListener(dialog -> conexaoConsultarTicketPorPlaca.cancelar());
            carregando.show();

            // This path sends the plate instead of a number, and no ticket number is set on the
            // ticket.
            ticket.setPlaca(MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca());

            // The item argument is null because there is no ticket number on the plate path.
            EventoFirebase evento = FirebaseUtil.consultarItem(requireContext(),
                    R.string.mb_fb_cat_estacionamento,
                    null,
                    ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null,
                    MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado().getIdCupom() : null,
                    MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca());
            AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, null, MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                    ticket.getPromocaoEstacionamento() != null ? ticket.getPromocaoEstacionamento().getIdPromocao() + "" : null, evento);

            // Kept in a field so the cancel listener and the non-null checks in the callbacks can
            // see it.
            conexaoConsultarTicketPorPlaca = new ConexaoConsultarTicketPorPlacaWPS(requireContext(), this, ticket, MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
            conexaoConsultarTicketPorPlaca.iniciar();
        } else {
            // Validation comes before the dialog and analytics, so a number of the wrong length
            // only shows a message and nothing is sent.
            if (!verificarTicketValido(codBarra.getText().toString())) return;

            ticket.setNumeroTicket(codBarra.getText().toString());

            carregando = new ProgressDialog(requireContext(), R.style.MBAlertDialog);
            carregando.setMessage(getString(R.string.mb_consultando));
            carregando.setIndeterminate(true);
            // Unlike the plate lookup, this dialog can't be cancelled, since nothing is hooked up
            // to stop the ticket connection.
            carregando.setCancelable(false);
            carregando.show();

            EventoFirebase evento = FirebaseUtil.consultarItem(requireContext(),
                    R.string.mb_fb_cat_estacionamento,
                    codBarra.getText().toString(),
                    ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null,
                    MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado().getIdCupom() : null,
                    MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca());
            AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, ticket.getNumeroTicket(), MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                    ticket.getPromocaoEstacionamento() != null ? ticket.getPromocaoEstacionamento().getIdPromocao() + "" : null, evento);

            // The result returns to conexaoRetornouComSucesso or conexaoRetornouComErro on this
            // fragment.
            conexaoConsultarTicket = new ConexaoConsultarTicketWPS(requireContext(), this, ticket, MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
            conexaoConsultarTicket.iniciar();
        }
    }


    /**
     * Called only after a successful lookup, so a failed lookup keeps the number in the field for
     * a retry.
     */
    private void limparCampos() {
        codBarra.setText("");
    }


    /**
     * Only the length is checked. For example, an 11-character entry shows the incorrect-number
     * message and returns false.
     */
    private boolean verificarTicketValido(String ticket) {
        // ticket deve ter exatamente 12 caracteres
        if (ticket.length() != TICKET_LENGTH) {
            exibirMensagem(getString(R.string.mb_numero_ticket_incorreto_wps));
            return false;
        }

        return true;
    }


    /**
     * Deletes the saved WPS card for the current client code and invalidates the options menu so
     * it is rebuilt. The confirmation goes through exibirErro, and analytics are logged
     * afterwards.
     */
    @Override
    public void apagarCartao() {
        PagarEstacionamentoUtil.apagarCartaoSalvoWPS(requireContext(), MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
        requireActivity().supportInvalidateOptionsMenu();
        exibirErro(getString(R.string.mb_dados_cartao_apagados_sucesso));

        EventoFirebase evento = FirebaseUtil.apagarItem(requireContext(), R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito);
        AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), evento);
    }


    /**
     * The progress dialog is dismissed first in every case. The plate branches below run only when
     * the plate connection is also a ConexaoConsultarTicketWPS, since they sit inside the check
     * that follows.
     */
    @Override
    public void conexaoRetornouComErro(Conexao conexao) {
        if (carregando.isShowing()) {
            carregando.dismiss();
        }

        if (conexao instanceof ConexaoConsultarTicketWPS) {
            String msgErroPadrao = getString(R.string.mb_erro_conexao_consultar_ticket);
            String descAnalytics = getString(R.string.mb_ga_erro_ao_consultar_ticket);

            // Takes the ticket that was sent, from whichever connection failed.
            TicketWPS ticket = conexao instanceof ConexaoConsultarTicketPorPlacaWPS ?
                    ((ConexaoConsultarTicketPorPlacaWPS) conexao).getTicketConsultado() :
                    ((ConexaoConsultarTicketWPS) conexao).getTicketConsultado();

            // Plate not found: a non-cancellable dialog offers a retry through
            // consultarTicket(true), which reads the plate from the singleton again.
            if (conexao instanceof ConexaoConsultarTicketPorPlacaWPS && conexao.getErro().getStatus() == ErroConexaoException.NAO_ENCONTRADO) {
                String placa = ticket.getPlaca();

                AlertDialog.Builder alert = new AlertDialog.Builder(requireActivity());
                alert.setCancelable(false);
                alert.setTitle(R.string.mb_erro_conexao_placa_nao_encontrada)
                        .setMessage(getString(R.string.mb_erro_conexao_placa_nao_encontrada_detalhes, placa))
                        .setPositiveButton(R.string.mb_acao_consultar_novamente, (dialog, which) -> consultarTicket(true))
                        .setNegativeButton(R.string.mb_cancelar, (dialog, which) -> dialog.cancel())
                        .show();

                EventoFirebase evento = FirebaseUtil.consultarItemConcluido(requireContext(),
                        R.string.mb_fb_cat_estacionamento,
                        false,
                        ticket.getNumeroTicket(),
                        ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null,
                        MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado().getIdCupom() : null,
                        msgErroPadrao, MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca());
                AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), descAnalytics, msgErroPadrao, ticket.getNumeroTicket() + "", MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                        ticket.getPromocaoEstacionamento() != null ? ticket.getPromocaoEstacionamento().getIdPromocao() + "" : null, evento);

                //Métricas Parkmonit
                if (MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId().isEmpty()) {
                    // The Parkmonit label uses the server message when it is non-empty, else the
                    // default. This reassignment also changes the text passed to the callback
                    // below, but only when a tracking id is present.
                    msgErroPadrao = !conexao.getErro().getMensagem().equalsIgnoreCase("") ? conexao.getErro().getMensagem() : msgErroPadrao;
                    String descricao = "consulta_ticket";
                    String codigoParceiro = MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente();
                    ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(requireContext(), conexao, descricao, codigoParceiro, ticket.getNumeroTicket());
                    conexaoParkMonit.setErro(true);
                    conexaoParkMonit.setLabelErro(msgErroPadrao);
                    conexaoParkMonit.iniciar();
                }

                // Tells the partner listener about the failure, then returns so the general error
                // handling below is skipped.
                chamarCallbackErro(ticket, msgErroPadrao);

                return;
            }

            // se o erro for de o cupom ter sido encontrado mas ter erro ao aplicar desconto
            if (conexao.getErro().getStatus() == ErroConexaoException.ERRO_APLICAR_DESCONTO) {
                // The flag makes the immediate retry send no promotion. The server message is kept
                // so the payment screen can receive it.
                erroAoAplicarDesconto = true;
                mensagemErroAoAplicarDesconto = conexao.getErro().getMensagem();

                EventoFirebase evento = FirebaseUtil.consultarItemConcluido(requireContext(),
                        R.string.mb_fb_cat_estacionamento,
                        false,
                        ticket.getNumeroTicket(),
                        ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null,
                        MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado().getIdCupom() : null,
                        conexao.getErro().getMensagem(), MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca());
                AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), descAnalytics, conexao.getErro().getMensagem(), ticket.getNumeroTicket() + "", MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                        ticket.getPromocaoEstacionamento() != null ? ticket.getPromocaoEstacionamento().getIdPromocao() + "" : null, evento);

                // Repeats the lookup in the same mode. For a typed number, codBarra still holds
                // the value because fields are cleared only on success, so validation passes
                // again.
                consultarTicket(conexao instanceof ConexaoConsultarTicketPorPlacaWPS);

                // The retry has just reassigned the connection fields. Unlike the plate-not-found
                // branch, this report is labelled with the default message, not the server text.
                if ((conexaoConsultarTicket != null || conexaoConsultarTicketPorPlaca != null) &&
                        MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId().isEmpty()) {
                    String descricao = "consulta_ticket";
                    String codigoParceiro = MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente();

                    ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(requireContext(), conexao, descricao, codigoParceiro, ticket.getNumeroTicket() + "");
                    conexaoParkMonit.setErro(true);
                    conexaoParkMonit.setLabelErro(msgErroPadrao);
                    conexaoParkMonit.iniciar();
                }

                // The partner is told the discount failed even though the retry without the
                // promotion is already running.
                chamarCallbackErro(ticket, mensagemErroAoAplicarDesconto);

                return;
            }

            // The server text is used unless it is empty or the status is ERRO_SERVIDOR. For
            // example, ERRO_SERVIDOR with any message still shows
            // mb_erro_conexao_consultar_ticket.
            String msgErro = !conexao.getErro().getMensagem().isEmpty() && conexao.getErro().getStatus() != ErroConexaoException.ERRO_SERVIDOR ?
                    conexao.getErro().getMensagem() : msgErroPadrao;

            String descAnalytics2 = conexao.getErro().getStatus() == ErroConexaoException.ERRO_VALIDACAO ? getString(R.string.mb_ga_erro_ao_consultar_ticket) : descAnalytics;
            // SOLICITACAO_INVALIDA while a coupon is applied overrides the message chosen above
            // with the coupon-application error.
            msgErro = conexao.getErro().getStatus() == ErroConexaoException.SOLICITACAO_INVALIDA && MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null ? getString(R.string.mb_erro_conexao_aplicar_cupom) : msgErro;

            // Parkmonit is reported only with a non-empty tracking id. The connection fields are
            // never reset to null in this class, so after the first lookup the null check always
            // passes.
            if ((conexaoConsultarTicket != null || conexaoConsultarTicketPorPlaca != null) &&
                    MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId().isEmpty()) {

                ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(requireContext(), conexao, "consulta_ticket",
                        MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(),
                        ticket.getNumeroTicket());

                conexaoParkMonit.setErro(true);
                conexaoParkMonit.setLabelErro(msgErro);
                conexaoParkMonit.iniciar();
            }

            // The user sees msgErro, while the analytics event below records the raw server
            // message.
            exibirErro(msgErro);

            EventoFirebase evento = FirebaseUtil.consultarItemConcluido(requireContext(),
                    R.string.mb_fb_cat_estacionamento,
                    false,
                    ticket.getNumeroTicket(),
                    ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null,
                    MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null ? MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado().getIdCupom() : null,
                    msgErro, MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca());
            AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), descAnalytics2, conexao.getErro().getMensagem(), ticket.getNumeroTicket() + "", MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                    ticket.getPromocaoEstacionamento() != null ? ticket.getPromocaoEstacionamento().getIdPromocao() + "" : null, evento);

            // The general error case reports no message to the listener.
            chamarCallbackErro(ticket);
        }
    }


    // em caso de erro, verifica se o listener foi setado pelo parceiro e faz a chamada de callback
    private void chamarCallbackErro(TicketWPS ticket) {
        // Forwards with a null message.
        chamarCallbackErro(ticket, null);
    }


    /**
     * Reads the listener from the singleton on each call and does nothing when none is set. The
     * coupon id is null without an applied coupon. For plate lookups, the ticket number was never
     * set by this class.
     */
    private void chamarCallbackErro(TicketWPS ticket, String mensagemDeErro) {
        MBFrameworkEstacionamentoWPSListener listener = MBFrameworkEstacionamento.getInstance(requireContext()).getWPSListener();
        if (listener != null) {
            MBCupomEstacionamentoWPS cupomEstacionamentoWPSAplicado = MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado();
            String idCupom = cupomEstacionamentoWPSAplicado != null ? cupomEstacionamentoWPSAplicado.getIdCupom() : null;
            listener.erroAoRealizarConsulta(ticket.getNumeroTicket(), mensagemDeErro, idCupom, MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca());
        }
    }


    /**
     * Treats the connection result as a TicketWPS. The returned promotion takes the title of the
     * applied coupon's promotion when both are present.
     */
    @Override
    public void conexaoRetornouComSucesso(Conexao conexao) {
        if (carregando.isShowing()) {
            carregando.dismiss();
        }

        TicketWPS ticket = (TicketWPS) conexao.getResultado();

        MBCupomEstacionamentoWPS cupom = MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado();
        if (cupom != null && cupom.getPromocaoDoCupomSeHouver() != null && ticket.getPromocaoEstacionamento() != null) {
            ticket.getPromocaoEstacionamento().setTitulo(cupom.getPromocaoDoCupomSeHouver().getTitulo());
        }

        // se havia cupom aplicado mas a resposta veio sem promoção aplicada
        if (MBFrameworkEstacionamento.getInstance(requireContext()).getCupomEstacionamentoWPSAplicado() != null && ticket.getPromocaoEstacionamento() != null &&
                ticket.getPromocaoEstacionamento().getIdPromocao() == 0) {
            // A promotion id of 0 while a coupon is applied counts as the discount not being
            // applied. The message may still be null here, because only the error path fills it.
            erroAoAplicarDesconto = true;
        }

        EventoFirebase evento = FirebaseUtil.consultarItemConcluido(requireContext(),
                R.string.mb_fb_cat_estacionamento,
                true,
                ticket.getNumeroTicket(),
                ticket.getPromocaoEstacionamento() != null ? String.valueOf(ticket.getPromocaoEstacionamento().getIdPromocao()) : null,
                cupom != null ? cupom.getIdCupom() : null, MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca());
        AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, ticket.getNumeroTicket() + "", MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca(),
                ticket.getPromocaoEstacionamento() != null ? ticket.getPromocaoEstacionamento().getIdPromocao() + "" : null, evento);

        //Métricas Parkmonit
        if ((conexaoConsultarTicket != null || conexaoConsultarTicketPorPlaca != null) &&
                MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId().isEmpty()) {
            String descricao = "consulta_ticket";
            String codigoParceiro = MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente();
            // The success report sets no error flag or label.
            ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(requireContext(), conexao, descricao, codigoParceiro, ticket.getNumeroTicket());
            conexaoParkMonit.iniciar();
        }

        // The ticket is sent under the key "ticket". The discount extras are added only when the
        // flag is set, so without them the receiving screen gets no flag at all.
        Intent visualizarTelaPagamento = new Intent(requireContext(), PagarTicketWPSActivity.class);
        visualizarTelaPagamento.putExtra("ticket", ticket);
        if (erroAoAplicarDesconto) {
            visualizarTelaPagamento.putExtra("erroAoAplicarDesconto", erroAoAplicarDesconto);
            visualizarTelaPagamento.putExtra("mensagemErroAoAplicarDesconto", mensagemErroAoAplicarDesconto);
        }
        startActivity(visualizarTelaPagamento);

        // Cleared after launching the payment screen, so the field is empty when the user returns.
        limparCampos();
    }


    /**
     * Clears the discount-error state each time the fragment resumes, so a new lookup after coming
     * back from payment sends the coupon's promotion again.
     */
    @Override
    public void onResume() {
        super.onResume();

        erroAoAplicarDesconto = false;
        mensagemErroAoAplicarDesconto = null;

        AnalyticsUtils.sendScreenView(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_fb_sw_estacionamento), null, MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca());
    }


    /**
     * Hides the powered-by image when the framework asks for it; otherwise shows the WPS logo.
     */
    @Override
    public void configurarPoweredbyView() {
        ImageView poweredbyView = requireView().findViewById(R.id.poweredbyView);

        if (MBFrameworkEstacionamento.getInstance(requireContext()).deveEsconderPoweredBy()) {
            poweredbyView.setVisibility(View.GONE);
        } else {
            poweredbyView.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.mb_ico_estacionamento_powered_wps));
        }
    }


    /**
     * Null or empty results are ignored. A URL takes its tkt query parameter: a query with
     * tkt=123456789012 fills the field with 123456789012. Any other text goes into the field as it
     * is.
     */
    @Override
    public void consultarTicketComResultadoLido(String resultado) {
        if (resultado != null && !resultado.isEmpty()) {
            if (URLUtil.isValidUrl(resultado)) {
                String ticket = Uri.parse(resultado).getQueryParameter(TKT);
                // a URL without "tkt" empties the field, so the lookup below reports an invalid
                // ticket
                if (ticket != null) {
                    codBarra.setText(ticket);
                } else {
                    codBarra.setText("");
                }
            } else {
                codBarra.setText(resultado);
            }

            consultarTicket();
        }
    }


    /**
     * Returns the masked saved card for the current client code.
     */
    @Override
    public String recuperarCartaoMascarado() {
        return PagarEstacionamentoUtil.recuperarCartaoMascaradoWPS(requireContext(), MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
    }


    /**
     * Binds the views, sets up the scanner and lookup buttons, and starts a plate lookup when a
     * plate was provided.
     */
    @Override
    public void exibirEstacionamento() {
        codBarra = requireView().findViewById(R.id.estacionamento_numero_ticket);
        // Caps typed input at 12 characters, the same length verificarTicketValido requires.
        codBarra.setFilters(
                new InputFilter[]{
                        new InputFilter.LengthFilter(TICKET_LENGTH)
                }
        );

        requireView().findViewById(R.id.estacionamento_scanner_ticket).setOnClickListener(view -> {
            // Hides the keyboard before the scanner opens.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            EventoFirebase evento = FirebaseUtil.escanearItem(requireContext(), R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_ticket);
            AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_escanear_codigo_barras), evento);

            // Passes request code 1423 to the inherited scanner method.
            escanearCodigoBarras(1423);
        });

        ((Button) requireView().findViewById(R.id.estacionamento_consultar_ticket)).setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // Clears the stored plate so the typed lookup's analytics and listener callbacks
            // report no plate, and a stale plate is not reused.
            MBFrameworkEstacionamento.getInstance(requireContext()).setPlaca(null);

            consultarTicket();
        });

        // An empty or missing plate skips the automatic lookup entirely.
        if (MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca() != null &&
                !MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca().isEmpty()) {

            // placa deve ter ao menos 7 caracteres
            if (MBFrameworkEstacionamento.getInstance(requireContext()).getPlaca().length() < 7) {
                // A short plate such as "ABC123" (6 characters) is cleared so it is not looked up,
                // and an invalid-plate dialog is shown.
                MBFrameworkEstacionamento.getInstance(requireContext()).setPlaca(null);

                AlertDialog.Builder alert = new AlertDialog.Builder(requireContext());
                alert.setCancelable(false);
                alert.setTitle(R.string.mb_erro_placa_invalida)
                        .setMessage(getString(R.string.mb_erro_placa_invalida_detalhes))
                        .setPositiveButton(R.string.mb_ok, (dialog, which) -> dialog.dismiss())
                        .show();
            } else {
                // A plate of 7 or more characters starts the plate lookup as soon as the screen is
                // displayed.
                consultarTicket(true);
            }
        }
    }

    @Override
    public void irParaExtrato() {
        Intent intent = new Intent(requireContext(), ExtratoWPSActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an ExtratoWPSActivity already in the task, removing
        // activities above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }


}
