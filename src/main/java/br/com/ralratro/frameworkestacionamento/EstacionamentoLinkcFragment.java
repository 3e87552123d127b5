/*
 * Implements the base parking screen for Linkc tickets. A ticket number, typed into a field capped
 * at 13 characters or read by the scanner, is checked for a minimum of 8 characters. Only then
 * does consultarTicket show a blocking progress dialog, log analytics and start a
 * ConexaoConsultarTicketLinkc with this fragment as listener. The two listener callbacks dismiss
 * that dialog and send a ParkMonit report. On success they open PagarTicketLinkcActivity and clear
 * the field. On failure they pick a message, notify the framework's optional Linkc listener and
 * show the message. codBarra is bound in exibirEstacionamento, which the base class runs from
 * onViewCreated, so it must be set before any lookup or callback touches it.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;

import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarTicketLinkc;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoParkMonit;
import br.com.ralratro.frameworkestacionamento.conexao.ErroConexaoException;
import br.com.ralratro.frameworkestacionamento.modelo.TicketLinkc;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;
import br.com.ralratro.frameworknepos.R;

public class EstacionamentoLinkcFragment extends EstacionamentoFragment implements ConexaoListener {

    /**
     * Only the lower bound is checked in code. The upper bound is applied as an input filter on
     * the field in exibirEstacionamento.
     */
    private static final int TAMANHO_MIN_TICKET = 8;
    private static final int TAMANHO_MAX_TICKET = 13;
    /**
     * Names the query parameter that carries the ticket number inside a scanned URL.
     */
    private static final String TKT = "tkt";
    /**
     * A new dialog is created for each lookup. The callbacks and onDestroy dismiss it.
     */
    private ProgressDialog carregando;
    /**
     * Holds the lookup that is in flight, so onDestroy can cancel it. The callbacks check it
     * before reporting to ParkMonit.
     */
    private ConexaoConsultarTicketLinkc conexaoConsultarTicketLinkc;
    private EditText codBarra;

    private void consultarTicket() {
        // Text that fails validation produces an error dialog from verificarTicketValido and no
        // request.
        if (!verificarTicketValido(codBarra.getText().toString())) {
            return;
        }
        carregando = new ProgressDialog(requireContext(),R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_consultando));
        carregando.setIndeterminate(true);
        // Not cancelable, so the user waits until a callback or onDestroy dismisses it.
        carregando.setCancelable(false);
        carregando.show();
        // Analytics for the attempt is sent before the request, with the raw field text as the
        // item.
        EventoFirebase eventoFirebase = FirebaseUtil.consultarItem(requireContext(), R.string.mb_fb_cat_estacionamento,codBarra.getText().toString());
        AnalyticsUtils.sendEvent(requireContext(), getString(R.string.mb_ga_estacionamento), getString(R.string.mb_ga_consultar_ticket), null, codBarra.getText().toString(),eventoFirebase);
        conexaoConsultarTicketLinkc = new ConexaoConsultarTicketLinkc(this, requireActivity().getApplication(), codBarra.getText().toString());
        // The outcome arrives later through conexaoRetornouComSucesso or conexaoRetornouComErro.
        conexaoConsultarTicketLinkc.iniciar();
    }

    private void limparCampos(){

        codBarra.setText("");

    }

    private boolean verificarTicketValido(String ticket){
        // Example: "1234567" has length 7, below 8, so the error text is formatted with 8 and
        // false is returned.
        if (ticket.length() < TAMANHO_MIN_TICKET){
            exibirErro(getString(R.string.numero_ticket_incorreto_linkc,TAMANHO_MIN_TICKET));
            return false;
        }
        return true;
    }

    @Override
    public void apagarCartao() {
        // The saved card is stored per client code. Invalidating the menu makes
        // onPrepareOptionsMenu check the masked card again, so the erase item can disappear.
        PagarEstacionamentoUtil.apagarCartaoSalvoLinkc(requireContext(),MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
        requireActivity().supportInvalidateOptionsMenu();
        // The success notice reuses the error dialog, so it appears under the "atenção" title.
        exibirErro(getString(R.string.mb_dados_cartao_apagados_sucesso));
        EventoFirebase eventoFirebase = FirebaseUtil.apagarItem(requireContext(),R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito);
        AnalyticsUtils.sendEvent(requireContext(),getString(R.string.mb_ga_estacionamento),getString(R.string.mb_ga_cartao_credito_estacionamento_apagado), eventoFirebase);
    }

    @Override
    public void conexaoRetornouComErro(Conexao conexao) {
        if (carregando.isShowing()){
            carregando.dismiss();
        }
        // Other Conexao types only get the dialog dismissed. Nothing is shown or logged for them.
        if (conexao instanceof ConexaoConsultarTicketLinkc){
            String mensagemErro = getString(R.string.mb_erro_conexao_consultar_ticket);
            String eventoErro = getString(R.string.mb_ga_erro_ao_consultar_ticket);
            String ticket = codBarra.getText().toString();
            // An empty server message keeps the generic text. Otherwise the status picks:
            // NAO_ENCONTRADO gives the not-found text, NAO_AUTORIZADO gives the generic text, and
            // any other status shows the server message itself.
            if (!conexao.getErro().getMensagem().equalsIgnoreCase("")){

                mensagemErro = conexao.getErro().getStatus() == ErroConexaoException.NAO_ENCONTRADO ? getString(R.string.mb_erro_conexao_ticket_nao_encontrado) :
                        conexao.getErro().getStatus() == ErroConexaoException.NAO_AUTORIZADO ? getString(R.string.mb_erro_conexao_consultar_ticket):
                                conexao.getErro().getMensagem();
            }

            EventoFirebase eventoFirebase = FirebaseUtil.consultarItemConcluido(requireContext(), R.string.mb_fb_cat_estacionamento,false, ticket,mensagemErro);
            // The analytics event and the host listener both get the raw server message, not the
            // chosen display text.
            AnalyticsUtils.sendEvent(requireContext(),getString(R.string.mb_ga_estacionamento),eventoErro, conexao.getErro().getMensagem(), ""+ticket, eventoFirebase);
            if (MBFrameworkEstacionamento.getInstance(requireContext()).getLinkcListener() != null) {
                MBFrameworkEstacionamento.getInstance(requireContext()).getLinkcListener().erroAoRealizarConsultaLinkcDoTicket(ticket, conexao.getErro().getMensagem());
            }
            if (conexaoConsultarTicketLinkc != null) {
                // The monitoring report is flagged as an error and labelled with the message the
                // user sees.
                ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(requireContext(),conexao, "consulta_ticket",MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(),ticket + "");
                conexaoParkMonit.setErro(true);
                conexaoParkMonit.setLabelErro(mensagemErro);
                conexaoParkMonit.iniciar();
            }
            exibirErro(mensagemErro);
        }
    }
    @Override
    public void conexaoRetornouComSucesso ( Conexao conexao){
        if (carregando.isShowing()){
            carregando.dismiss();
        }
        // The cast relies on the lookup connection returning a TicketLinkc as its result.
        TicketLinkc ticketLinkc = (TicketLinkc)conexao.getResultado();

        EventoFirebase eventoFirebase = FirebaseUtil.consultarItemConcluido(requireContext(),R.string.mb_fb_cat_estacionamento, true, ticketLinkc.getNumeroTicket());
        AnalyticsUtils.sendEvent(requireContext(),getString(R.string.mb_ga_estacionamento),getString(R.string.mb_ga_sucesso_ao_consultar_ticket),null,ticketLinkc.getNumeroTicket() + "", eventoFirebase);
        // On success, ParkMonit is notified only when a non-empty tracking id is configured. The
        // error path has no such check.
        if ( conexaoConsultarTicketLinkc != null && MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId() != null && !MBFrameworkEstacionamento.getInstance(requireContext()).getTrackingId().isEmpty()) {
            ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(requireContext(),conexao, "consulta_ticket",MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente(),ticketLinkc.getNumeroTicket());
            conexaoParkMonit.iniciar();
        }

        Intent intent = new Intent(requireContext(), PagarTicketLinkcActivity.class);
        // The whole ticket object goes to the payment screen as an extra. The field is then
        // cleared for the next lookup.
        intent.putExtra("ticketLinkc", ticketLinkc);
        startActivity(intent);
        limparCampos();
    }

    @Override
    public void configurarPoweredbyView(){
        ImageView poweredbyView = (ImageView)(requireView().findViewById(R.id.poweredbyView));
        // The framework setting either hides the logo entirely or shows the Linkc powered-by
        // image.
        if (MBFrameworkEstacionamento.getInstance(requireContext()).deveEsconderPoweredBy()){
            poweredbyView.setVisibility(View.GONE);
        }
        else{
            poweredbyView.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.mb_ico_estacionamento_powered_linkc));
        }
    }

    @Override
    public void consultarTicketComResultadoLido(String resultado) {
        String numeroTicket;
        // A null or empty scan result is ignored and no lookup starts.
        if (resultado != null && !resultado.isEmpty()) {
            // For a URL whose query has tkt=12345678, the field gets 12345678. If tkt is absent,
            // the field is emptied, so the lookup reports an invalid ticket. Results that are
            // not URLs go into the field as they are.
            if (URLUtil.isValidUrl(resultado) && resultado.length() >= TAMANHO_MIN_TICKET) {
                Uri uri = Uri.parse(resultado);
                numeroTicket = uri.getQueryParameter(TKT);
                if (numeroTicket != null) {
                    codBarra.setText(numeroTicket);
                } else {
                    codBarra.setText("");
                }
            } else {
                codBarra.setText(resultado);
            }
            consultarTicket();
        }
    }
    @Override
    public void exibirEstacionamento(){

        // Binds the field that consultarTicket, the callbacks and limparCampos all read.
        codBarra = requireView().findViewById(R.id.estacionamento_numero_ticket);
        InputFilter[] filtros = new InputFilter[1];

        // Caps typed input at 13 characters.
        filtros[0] = new InputFilter.LengthFilter(TAMANHO_MAX_TICKET);
        codBarra.setFilters(filtros);

        // The scanner button hides the keyboard, logs the scan and starts the scanner. The decoded
        // text comes back to consultarTicketComResultadoLido through the base class.
        requireView().findViewById(R.id.estacionamento_scanner_ticket).setOnClickListener(view -> {

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            EventoFirebase eventoFirebase = FirebaseUtil.escanearItem(requireContext(),R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_ticket);
            AnalyticsUtils.sendEvent(requireContext(),getString(R.string.mb_ga_estacionamento),getString(R.string.mb_ga_escanear_codigo_barras),eventoFirebase);
            // conjunto de formatos de código de barras aceitos pelo scanner
            escanearCodigoBarras(1711);
        });
        ((Button) requireView().findViewById(R.id.estacionamento_consultar_ticket)).setOnClickListener(view -> {

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // The consult button looks up whatever the field holds, after hiding the keyboard.
            consultarTicket();
        });
    }

    @Override
    public void irParaExtrato(){

        Intent intent =   new Intent(requireContext(), ExtratoLinkcActivity.class);
        // If ExtratoLinkcActivity is already on the back stack, the activities above it are
        // cleared and that instance is reused instead of a new one being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen view is sent on every resume, including a return from the payment or receipts
        // screens.
        AnalyticsUtils.sendScreenView(requireContext(),getString(R.string.mb_ga_estacionamento),getString(R.string.mb_fb_sw_estacionamento),null,null);
    }

    @Override
    public String recuperarCartaoMascarado() {
        // The masked card is looked up per client code, the same key that apagarCartao uses to
        // erase it.
        return PagarEstacionamentoUtil.recuperarCartaoMascaradoLinkc(requireContext(), MBFrameworkEstacionamento.getInstance(requireContext()).getCodigoCliente());
    }

    @Override
    public void onDestroy() {
        // Cancels a pending lookup, drops the reference and closes its dialog before the fragment
        // goes away.
        if (conexaoConsultarTicketLinkc != null ){
            conexaoConsultarTicketLinkc.cancelar();
            conexaoConsultarTicketLinkc = null;
            if (carregando.isShowing()){
                carregando.dismiss();
            }
        }
        super.onDestroy();
    }
}
