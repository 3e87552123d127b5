/*
 * Lets the user look up a parking ticket by typing its number or scanning a barcode, and hands a
 * found ticket to the payment screen. The lookup is a network connection created with this
 * fragment as its listener. A progress dialog is shown while it runs, and whichever callback
 * returns closes that dialog, records analytics and a monitoring report, and then opens payment or
 * shows an error. exibirEstacionamento must bind the ticket field before any lookup, because every
 * other path reads it. The same fragment also reads and deletes the card saved for the client and
 * garage, and opens the statement screen.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;

import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarTicketNepos;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoParkMonit;
import br.com.ralratro.frameworkestacionamento.conexao.ErroConexaoException;
import br.com.ralratro.frameworkestacionamento.modelo.TicketNepos;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;
import br.com.ralratro.frameworknepos.R;

/**
 * Serves as its own ConexaoListener, so the lookup started in consultarTicket answers through
 * conexaoRetornouComErro or conexaoRetornouComSucesso.
 */
public class EstacionamentoNeposFragment extends EstacionamentoFragment implements ConexaoListener {
    private static final String TKT = "tkt";
    /**
     * A new dialog is made for each lookup, and both callbacks read it, so a callback only arrives
     * after consultarTicket has set it.
     */
    private ProgressDialog carregando;
    /**
     * Holds the most recent lookup so the dialog's cancel listener and onDestroy can stop it;
     * onDestroy sets it back to null.
     */
    private ConexaoConsultarTicketNepos conexaoConsultarTicketNepos;
    private EditText codBarra;
    /**
     * With a minimum of 1, only empty input fails: "" has length 0 < 1 and is rejected, while "7"
     * passes.
     */
    private static final int TAMANHO_MIN_TICKET = 1;

    /**
     * Validation runs before the dialog is built, so an empty field shows an error and no spinner
     * or request.
     */
    private void consultarTicket() {
        if (!verificarTicketValido(codBarra.getText().toString())) {
            return;
        }
        carregando = new ProgressDialog(requireContext(), R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_consultando));
        carregando.setIndeterminate(true);
        carregando.setCancelable(true);
        // Cancelling the dialog, for example with Back, also cancels the request, so no callback
        // should open payment after the user gave up.
        carregando.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (carregando.isShowing()) {
                    carregando.dismiss();
                }
                if (conexaoConsultarTicketNepos != null) {
                    conexaoConsultarTicketNepos.cancelar();
                }
            }
        });
        carregando.show();

        EventoFirebase event = FirebaseUtil.consultarItem(requireContext(), R.string.mb_fb_cat_estacionamento, codBarra.getText().toString());
        AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, codBarra.getText().toString(), event);
        // The reference is stored before iniciar so a cancel or onDestroy that arrives at once can
        // still reach it.
        conexaoConsultarTicketNepos = new ConexaoConsultarTicketNepos(requireContext(), this, codBarra.getText().toString());
        conexaoConsultarTicketNepos.iniciar();
    }

    private void limparCampos(){
        codBarra.setText("");
    }

    private boolean verificarTicketValido(String ticket) {
        if (ticket.length() < TAMANHO_MIN_TICKET) {
            // The minimum length is formatted into the message text.
            exibirErro(getString(R.string.numero_ticket_incorreto_linkc, TAMANHO_MIN_TICKET));
            return false;
        }
        return true;
    }

    @Override
    public void apagarCartao() {
        // The saved card is keyed by the client code and the garage id from the framework
        // singleton; recuperarCartaoMascarado reads with the same pair.
        PagarEstacionamentoUtil.apagarCartaoSalvoNepos(requireContext(), MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(), MBFrameworkEstacionamento.getInstance(requireContext()).getMBGaragemNepos().getIdEstacionamento());
        // Rebuilds the activity's options menu now that the saved card has been removed.
        requireActivity().supportInvalidateOptionsMenu();
        exibirErro(getString(R.string.mb_dados_cartao_apagados_sucesso));
        EventoFirebase event = FirebaseUtil.apagarItem(requireContext(), R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito);
        AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), event);
    }

    @Override
    public void conexaoRetornouComErro(Conexao conexao) {
        if (carregando.isShowing()) {
            carregando.dismiss();
        }
        // Only a failed ticket lookup is handled here; for any other connection the callback just
        // closes the dialog.
        if (conexao instanceof ConexaoConsultarTicketNepos) {
            String mensagemErroFirebase = getString(R.string.mb_erro_conexao_consultar_ticket);
            String ticket = codBarra.getText().toString();
            // Picks the text to show. An empty server message keeps the generic lookup error,
            // status NAO_ENCONTRADO swaps in the not-found text, and any other status shows the
            // server message as is; e.g. a non-empty message with status NAO_ENCONTRADO displays
            // the not-found string.
            if (!conexao.getErro().getMensagem().equalsIgnoreCase("")) {
                if(conexao.getErro().getStatus() == ErroConexaoException.NAO_ENCONTRADO){
                    mensagemErroFirebase = getString(R.string.mb_erro_conexao_ticket_nao_encontrado);
                }else {
                    mensagemErroFirebase = conexao.getErro().getMensagem();
                }
            }
            if(MBFrameworkEstacionamento.getInstance(requireContext()).getNeposListener() != null){
                // The outside listener gets the raw server message, not the text chosen above.
                MBFrameworkEstacionamento.getInstance(requireContext()).getNeposListener().erroAoRealizarConsultaNepos(ticket, conexao.getErro().getMensagem());
            }
            EventoFirebase event = FirebaseUtil.consultarItemConcluido(requireContext(), R.string.mb_fb_cat_estacionamento,false, ticket, mensagemErroFirebase);
            AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_erro_ao_consultar_ticket), conexao.getErro().getMensagem(), ticket+"", event);

            if (conexaoConsultarTicketNepos != null) {
                // The monitoring report is flagged as an error and labelled with the same text the
                // user sees.
                ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(requireContext(), conexao, "consulta_ticket", MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(), ticket+"");
                conexaoParkMonit.setErro(true);
                conexaoParkMonit.setLabelErro(mensagemErroFirebase);
                conexaoParkMonit.iniciar();
            }
            exibirErro(mensagemErroFirebase);
        }
    }

    @Override
    public void conexaoRetornouComSucesso(Conexao conexao) {
        if (carregando.isShowing()) {
            carregando.dismiss();
        }
        // The result is expected to be a TicketNepos; the cast fails on any other type.
        TicketNepos ticketNepos = (TicketNepos) conexao.getResultado();
        EventoFirebase event = FirebaseUtil.consultarItemConcluido(requireContext(), R.string.mb_fb_cat_estacionamento, true, ticketNepos.getNumeroTicket());
        AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_sucesso_ao_consultar_ticket), null, ticketNepos.getNumeroTicket()+"", event);
        // A success is reported to monitoring only when a non-empty tracking id is configured,
        // while the error path above reports without that check.
        if (conexaoConsultarTicketNepos != null && MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId().isEmpty()) {
            new ConexaoParkMonit(requireContext(), conexao, "consulta_ticket", MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(), ticketNepos.getNumeroTicket()).iniciar();
        }

        Intent intent = new Intent(requireContext(), PagarTicketNeposActivity.class);
        // The ticket travels under the "ticketNepos" key, and the field is cleared after the
        // screen starts so a return shows an empty entry.
        intent.putExtra("ticketNepos", ticketNepos);
        startActivity(intent);
        limparCampos();
    }

    @Override
    public void configurarPoweredbyView() {
        ImageView poweredByView = requireView().findViewById(R.id.poweredbyView);
        // When the framework asks to hide the badge, the view is removed from layout; otherwise it
        // shows the Nepos badge.
        if(MBFrameworkEstacionamento.getInstance(requireContext()).deveEsconderPoweredBy()){
            poweredByView.setVisibility(View.GONE);
        }else {
            poweredByView.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.mb_ico_estacionamento_powered_nepos));
        }
    }

    @Override
    public void consultarTicketComResultadoLido(String conteudoBarcode) {
        // Null or empty scans are ignored without a lookup. For a URL whose query has tkt=123 the
        // field becomes 123, and plain text such as 123 goes into the field unchanged.
        if(conteudoBarcode != null && !conteudoBarcode.isEmpty()) {
            // A scanned URL carries the ticket number in its "tkt" query parameter
            if(URLUtil.isValidUrl(conteudoBarcode) && conteudoBarcode.length() >= TAMANHO_MIN_TICKET) {
                Uri uriData = Uri.parse(conteudoBarcode);
                String paramTicket = uriData.getQueryParameter(TKT);
                // Without it the field is emptied, so the lookup reports an invalid ticket.
                if (paramTicket != null) {
                    codBarra.setText(paramTicket);
                } else {
                    codBarra.setText("");
                }
            }else {
                codBarra.setText(conteudoBarcode);
            }
            // Each non-empty scan starts a lookup at once, so the user does not need to press the
            // button.
            consultarTicket();
        }
    }

    @Override
    public void exibirEstacionamento() {
        // Binds the ticket field that consultarTicket, limparCampos and the scan handler use.
        codBarra = requireView().findViewById(R.id.estacionamento_numero_ticket);

        requireView().findViewById(R.id.estacionamento_scanner_ticket).setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before the scanner opens, so it does not stay over the scanner.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            EventoFirebase event = FirebaseUtil.escanearItem(requireContext(), R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_ticket);
            AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_escanear_codigo_barras), event);
            escanearCodigoBarras(2031);
        });

        Button consultarTicket = requireView().findViewById(R.id.estacionamento_consultar_ticket);
        consultarTicket.setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            consultarTicket();
        });
    }

    @Override
    public void irParaExtrato() {
        Intent intent = new Intent(requireContext(), ExtratoNeposActivity.class);
        // If a statement screen is already in the task, the activities above it are cleared and it
        // is reused rather than stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Logged on every resume, which includes coming back from the payment or statement screen.
        AnalyticsUtils.sendScreenView(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_fb_sw_estacionamento), null, null);
    }

    @Override
    public String recuperarCartaoMascarado(){
        // Uses the same client and garage key that apagarCartao deletes.
        return PagarEstacionamentoUtil.recuperarCartaoMascaradoNepos(requireContext(), MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(), MBFrameworkEstacionamento.getInstance(requireContext()).getMBGaragemNepos().getIdEstacionamento());
    }

    @Override
    public void onDestroy() {
        // Cancelled before super so the lookup stops with the fragment. Its callbacks call
        // requireContext(), which throws once the fragment is detached, so the dialog is closed
        // here.
        if (conexaoConsultarTicketNepos != null) {
            conexaoConsultarTicketNepos.cancelar();
            // Drops the reference once cancelled, so the cancelled lookup is not kept.
            conexaoConsultarTicketNepos = null;
            if (carregando.isShowing()) {
                carregando.dismiss();
            }
        }
        super.onDestroy();
    }
}
