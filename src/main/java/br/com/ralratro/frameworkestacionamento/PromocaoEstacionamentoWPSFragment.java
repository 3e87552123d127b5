/*
 * Shows one parking promotion and lets the user apply it to a parking ticket, reporting each step
 * to analytics. A plain discount is applied by querying the ticket once and handing the result to
 * the host activity. A receipt promotion with a target value uses a loop instead: scan a QR code,
 * append a receipt to the ticket, query the ticket, check the returned receipts, and show a
 * balance dialog where the user can add another receipt, conclude, or cancel. The ticket, the open
 * dialogs, the running query and the pending error text are fields shared by these callbacks. When
 * a tracking id is configured, query outcomes are also sent through ConexaoParkMonit.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.ralratro.frameworkestacionamento.barcode.BarcodeData;
import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarTicketWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoParkMonit;
import br.com.ralratro.frameworkestacionamento.conexao.ErroConexaoException;
import br.com.ralratro.frameworkestacionamento.modelo.NotaDescontoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworkestacionamento.util.UtilData;
import br.com.ralratro.frameworkestacionamento.util.UtilNumero;
import br.com.ralratro.frameworknepos.R;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Listens for the ticket query itself, so both query callbacks arrive here and update the shared
 * ticket and dialogs.
 */
public class PromocaoEstacionamentoWPSFragment extends Fragment implements ConexaoListener {

    /**
     * Request code for the QR scanner activity, matched in onActivityResult to tell its result
     * apart.
     */
    private static final int REQUEST_QR_CODE = 1;

    /**
     * Host activity, cast in onAttach; it receives the ticket whenever a discount is to be
     * applied.
     */
    private FuncoesPromocaoListener mListener;

    /**
     * Promotion read from the fragment arguments in onCreate; the screen and every analytics event
     * read from it.
     */
    public PromocaoEstacionamentoWPS promocaoEstacionamento;
    /**
     * Ticket that gathers the scanned receipts; the success callback replaces it with the object
     * returned by the query.
     */
    private TicketWPS ticket;

    /**
     * Progress dialog created anew by each query; both query callbacks dismiss it, so they depend
     * on executarConexaoConsultaTicket having run first.
     */
    public ProgressDialog carregando;
    /**
     * Last alert shown, kept so exibirDialogNotas can dismiss it before opening the next one.
     */
    private AlertDialog dialog;
    /**
     * Query in flight, or null when none is running; cancelled on destroy and when the progress
     * dialog is cancelled.
     */
    private ConexaoConsultarTicketWPS conexaoConsultarTicketWPS;

    /**
     * Error text of the last rejected receipt, shown above the balance in the next notas dialog
     * and cleared by each dialog action.
     */
    private String mensagemErroNota;
    /**
     * Title of the notas dialog, set only on the receipt success path before that dialog is built.
     */
    private String tituloDialog;

    public PromocaoEstacionamentoWPSFragment() {

    }

    /**
     * Implemented by the host activity; enviarDesconto receives the ticket once the discount
     * should be applied.
     */
    public interface FuncoesPromocaoListener {
        void enviarDesconto(TicketWPS ticket);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values come from the arguments bundle, so the fragment must be created with one.
        // The promotion is attached to the ticket only when a ticket was passed.
        promocaoEstacionamento = getArguments().getParcelable("promocaoEstacionamento");
        ticket = getArguments().getParcelable("ticket");
        if (ticket != null)
            ticket.setPromocaoEstacionamento(promocaoEstacionamento);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here, with a message naming the
            // context.
            mListener = (FuncoesPromocaoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " deve implementar FuncoesPromocaoListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mb_promocao_estacionamento_frag, container, false);

        // Fills the inflated layout from the promotion and wires the buttons for its type.
        view = preencherTelaComPromocao(view);

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels and drops any ticket query still running when the fragment is destroyed.
        encerrarConexaoConsultarTicketWPS();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // A screen view is sent on every resume, not only on the first display.
        AnalyticsUtils.sendScreenView(requireContext(), R.string.mb_ga_desconto_estacionamento, R.string.mb_fb_sw_desconto_estacionamento);
        super.onResume();
    }

    /*
        CONEXÃO
     */
    @Override
    public void conexaoRetornouComSucesso(Conexao conexao) {
        // Closes the spinner opened by executarConexaoConsultaTicket before any result is handled.
        if (carregando.isShowing())
            carregando.dismiss();

        // The returned ticket replaces the local one, so the receipts and balance shown afterwards
        // come from the query result. The promotion is set on it again.
        ticket = (TicketWPS) conexao.getResultado();
        ticket.setPromocaoEstacionamento(promocaoEstacionamento);

        //Possui promoções de cupom fiscal com valor alvo
        if (promocaoEstacionamento.isCupom() && promocaoEstacionamento.getValorAlvo() > 0) {
            // Only receipt promotions with a positive target enter this branch; any other success
            // is treated as a direct discount below.
            EventoFirebase eventoFirebase = FirebaseUtil.consultarItemConcluido(requireContext(),
                    R.string.mb_fb_cat_desconto_estacionamento,
                    true,
                    R.string.mb_fb_item_tipo_nota_fiscal,
                    ticket.getNumeroTicket(),
                    String.valueOf(promocaoEstacionamento.getIdPromocao()),
                    null,
                    null);

            // Sends the success analytics event, with the Firebase event built above attached.
            AnalyticsUtils.sendEvent(getActivity(),
                    getString(R.string.mb_ga_promocao),
                    getString(R.string.mb_ga_desconto_cupom_fiscal_consultado_com_sucesso),
                    promocaoEstacionamento.getTitulo(), ticket.getNumeroTicket(), null,
                    promocaoEstacionamento.getIdPromocao() + "", eventoFirebase);

            //Verifica todos os cupons
            tituloDialog = getString(R.string.mb_cupom_fiscal_lido_sucesso);
            // The last receipt is the one just scanned, because onActivityResult appends new ones
            // at the end. If it is invalid, its error is kept for the dialog and it is removed
            // from the list, so the balance and later queries exclude it. Example: receipts A, B,
            // C with C invalid become A, B, and the dialog shows C's error above the balance.
            if (ticket.getNotas() != null && !ticket.getNotas().isEmpty()) {
                //Valida a última nota
                int indexUltimoCupom = ticket.getNotas().size() - 1;
                NotaDescontoWPS ultimoCupom = ticket.getNotas().get(indexUltimoCupom);
                if (!ultimoCupom.isNotaValida()) {
                    tituloDialog = getString(R.string.mb_cupom_fiscal_invalido);
                    mensagemErroNota = ultimoCupom.getErro();
                    ticket.getNotas().remove(indexUltimoCupom);
                } else {
                    //Valida os cupons anteriores
                    for (int i = 0; i < indexUltimoCupom; i++) {
                        // Earlier receipts are checked only when the newest one is valid, and the
                        // first invalid one ends the flow. Example: A, B, C with C valid and B
                        // invalid shows an alert for B and never reaches the balance dialog.
                        NotaDescontoWPS nota = ticket.getNotas().get(i);
                        if (!nota.isNotaValida()) {
                            // The message includes the receipt's amount, formatted as a price,
                            // only when that amount is above zero.
                            String mensagemErroCupomAnterior = getString(R.string.mb_cupom_fiscal_anterior_invalido_sem_valor);
                            if (nota.getValor() > 0) {
                                mensagemErroCupomAnterior = String.format(getString(R.string.mb_cupom_fiscal_anterior_invalido_com_valor),
                                        UtilNumero.formatarValorParaPreco(nota.getValor()));
                            }
                            // With a tracking id configured, a non-empty error message carried by
                            // the connection replaces the local receipt text, both in the report
                            // and in the alert.
                            if (MBFrameworkEstacionamento.getInstance(getContext()).getTrackingId() != null
                                    && !MBFrameworkEstacionamento.getInstance(getContext()).getTrackingId().isEmpty()) {
                                if (!conexao.getErro().getMensagem().equalsIgnoreCase(""))
                                    mensagemErroCupomAnterior = conexao.getErro().getMensagem();

                                // This ParkMonit report is flagged as an error and carries the
                                // label and the raw response.
                                ConexaoParkMonit acaoParkMonit = new ConexaoParkMonit(getContext(), conexao,
                                        "consulta_ticket",
                                        MBFrameworkEstacionamento.getInstance(getContext()).getCodigoCliente(),
                                        ticket.getNumeroTicket() + "");
                                acaoParkMonit.setErro(true);
                                acaoParkMonit.setLabelErro(mensagemErroCupomAnterior);
                                acaoParkMonit.setRespostaConexao(conexao.getResponse());
                                acaoParkMonit.iniciar();
                            }

                            // Confirming this alert calls onDialogCancelarClick, which clears
                            // every receipt and the discount, so the user starts over.
                            exibirAlertaErro(getString(R.string.mb_cupom_fiscal_invalido), mensagemErroCupomAnterior);
                            // Returning here also skips the ParkMonit success report at the end of
                            // the method.
                            return;
                        }
                    }
                }
            }

            // Reached when there are no receipts, when the newest one was rejected and removed, or
            // when all receipts are valid. The dialog shows the balance of what remains.
            exibirDialogNotas();
        } else {
            // A simple discount needs no receipts, so the queried ticket goes straight to the
            // host.
            EventoFirebase eventoFirebase = FirebaseUtil.aplicarDesconto(requireContext(),
                    R.string.mb_fb_cat_desconto_estacionamento,
                    R.string.mb_fb_item_tipo_desconto_simples,
                    String.valueOf(promocaoEstacionamento.getIdPromocao()),
                    ticket.getNumeroTicket());

            AnalyticsUtils.sendEvent(getActivity(),
                    getString(R.string.mb_ga_promocao),
                    getString(R.string.mb_ga_aplicar_desconto_simples),
                    promocaoEstacionamento.getTitulo(), ticket.getNumeroTicket(), null,
                    promocaoEstacionamento.getIdPromocao() + "", eventoFirebase);

            mListener.enviarDesconto(ticket);
        }

        // The ParkMonit success report runs on every success path except the early return for an
        // invalid earlier receipt.
        if (MBFrameworkEstacionamento.getInstance(getContext()).getTrackingId() != null
                && !MBFrameworkEstacionamento.getInstance(getContext()).getTrackingId().isEmpty()) {
            ConexaoParkMonit acaoParkMonit = new ConexaoParkMonit(getContext(), conexao,
                    "consulta_ticket",
                    MBFrameworkEstacionamento.getInstance(getContext()).getCodigoCliente(),
                    ticket.getNumeroTicket());
            acaoParkMonit.iniciar();
        }
    }

    @Override
    public void conexaoRetornouComErro(Conexao conexao) {
        // Closes the spinner before the failure is reported.
        if (carregando.isShowing())
            carregando.dismiss();

        // The analytics category here depends only on isCupom and ignores the target value used on
        // the success path.
        if (promocaoEstacionamento.isCupom()) {
            EventoFirebase eventoFirebase = FirebaseUtil.consultarItemConcluido(requireContext(),
                    R.string.mb_fb_cat_desconto_estacionamento,
                    false,
                    R.string.mb_fb_item_tipo_desconto_nota_fiscal,
                    ticket.getNumeroTicket(),
                    String.valueOf(promocaoEstacionamento.getIdPromocao()),
                    null,
                    null);

            AnalyticsUtils.sendEvent(getActivity(),
                    getString(R.string.mb_ga_promocao),
                    getString(R.string.mb_ga_erro_ao_consultar_desconto_cupom_fiscal),
                    conexao.getErro().getMensagem(), ticket.getNumeroTicket(), null,
                    promocaoEstacionamento.getIdPromocao() + "", eventoFirebase);
        } else {
            EventoFirebase eventoFirebase = FirebaseUtil.consultarItemConcluido(requireContext(),
                    R.string.mb_fb_cat_desconto_estacionamento,
                    false,
                    R.string.mb_fb_item_tipo_desconto_simples,
                    ticket.getNumeroTicket(),
                    String.valueOf(promocaoEstacionamento.getIdPromocao()),
                    null,
                    null);

            AnalyticsUtils.sendEvent(getActivity(),
                    getString(R.string.mb_ga_promocao),
                    getString(R.string.mb_ga_erro_ao_consultar_desconto_simples),
                    conexao.getErro().getMensagem(), ticket.getNumeroTicket(), null,
                    promocaoEstacionamento.getIdPromocao() + "", eventoFirebase);
        }

        // The user sees the server's message only for validation or apply-discount errors. Any
        // other status shows the generic unexpected-error text.
        String mensagemErro = getString(R.string.mb_erro_conexao_inesperado);
        if (conexao.getErro().getStatus() == ErroConexaoException.ERRO_VALIDACAO || conexao.getErro().getStatus() == ErroConexaoException.ERRO_APLICAR_DESCONTO)
            mensagemErro = conexao.getErro().getMensagem();

        if (MBFrameworkEstacionamento.getInstance(getContext()).getTrackingId() != null
                && !MBFrameworkEstacionamento.getInstance(getContext()).getTrackingId().isEmpty()) {
            // With a tracking id configured, any non-empty server message overrides the generic
            // text whatever the status. So whether tracking is configured changes what the user
            // reads.
            if (!conexao.getErro().getMensagem().equalsIgnoreCase(""))
                mensagemErro = conexao.getErro().getMensagem();

            // Failure report to ParkMonit, flagged as an error with the label above and the raw
            // response.
            ConexaoParkMonit acaoParkMonit = new ConexaoParkMonit(getContext(), conexao,
                    "consulta_ticket",
                    MBFrameworkEstacionamento.getInstance(getContext()).getCodigoCliente(),
                    ticket.getNumeroTicket() + "");
            acaoParkMonit.setErro(true);
            acaoParkMonit.setLabelErro(mensagemErro);
            acaoParkMonit.setRespostaConexao(conexao.getResponse());
            acaoParkMonit.iniciar();
        }

        // Empty title; confirming the alert clears the receipts and the discount.
        exibirAlertaErro("", mensagemErro);
    }

    /*
        QR CODE
     */

    public void escanearCupons() {
        // The scanner is set up for QR codes only, with autofocus, without flash, and with a
        // prompt for the receipt.
        Intent intent = new Intent(getActivity(), BarcodeActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        intent.putExtra("BarcodeFormat", Barcode.FORMAT_QR_CODE);
        intent.putExtra("BarcodeMessage", getString(R.string.mb_aponte_camera_qr_code_cupom_fiscal));
        // The result comes back through onActivityResult under REQUEST_QR_CODE.
        startActivityForResult(intent, REQUEST_QR_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_QR_CODE:
                // A scan that was cancelled or returned no data reopens the balance dialog when
                // receipts exist already. With no receipts, nothing is shown.
                if (resultCode == CommonStatusCodes.SUCCESS && data != null) {
                    BarcodeData barcode = data.getParcelableExtra("Barcode");
                    NotaDescontoWPS cupomFiscal = new NotaDescontoWPS();
                    // Strips every U+FEFF byte-order-mark character from the scanned text before
                    // storing it as the receipt's QR code.
                    cupomFiscal.setQrCode(barcode.displayValue.replace("\uFEFF", ""));

                    // The receipt list is created on first use, because the ticket may arrive
                    // without one.
                    if (ticket.getNotas() == null)
                        ticket.setNotas(new ArrayList<NotaDescontoWPS>());
                    // Appended at the end because the success callback treats the last receipt as
                    // the newly scanned one.
                    ticket.getNotas().add(cupomFiscal);

                    EventoFirebase eventoFirebase = FirebaseUtil.consultarItemIniciado(requireContext(),
                            R.string.mb_fb_cat_desconto_estacionamento,
                            R.string.mb_fb_item_tipo_desconto_nota_fiscal,
                            String.valueOf(promocaoEstacionamento.getIdPromocao()),
                            ticket.getNumeroTicket());

                    AnalyticsUtils.sendEvent(getActivity(),
                            getString(R.string.mb_ga_promocao),
                            getString(R.string.mb_ga_consultar_desconto_cupom_fiscal),
                            promocaoEstacionamento.getTitulo(), ticket.getNumeroTicket(), null,
                            promocaoEstacionamento.getIdPromocao() + "", eventoFirebase);

                    // Queries the ticket with all of its receipts, including the one just added.
                    executarConexaoConsultaTicket();
                } else {
                    if (ticket.getNotas() != null && !ticket.getNotas().isEmpty())
                        exibirDialogNotas();
                }
                break;
        }
    }

    /*
        VISUALIZAR
     */

    public View preencherTelaComPromocao(View view) {
        // Both views are final because the Picasso callback below hides the spinner.
        final ImageView imagem =  view.findViewById(R.id.promocao_estacionamento_imagem);
        final ProgressBar carregandoImagem = view.findViewById(R.id.promocao_estacionamento_imagem_progress);

        // On load success or failure the spinner is hidden; a failed load leaves a transparent
        // image.
        if (!TextUtils.isEmpty(promocaoEstacionamento.getImagem())) {
            Picasso.get()
                    .load(Uri.parse(promocaoEstacionamento.getImagem()))
                    .error(android.R.color.transparent)
                    .into(imagem, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            carregandoImagem.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            carregandoImagem.setVisibility(View.GONE);
                        }
                    });

        } else {
            // Without an image URL the whole image block is hidden instead.
            view.findViewById(R.id.promocao_estacionamento_wrapper_img).setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.promocao_estacionamento_titulo)).setText(promocaoEstacionamento.getTitulo());

        // The description view is shown only when there is text for it.
        if (!TextUtils.isEmpty(promocaoEstacionamento.getDescricao())) {
            TextView detalhes = view.findViewById(R.id.promocao_estacionamento_detalhes);
            detalhes.setText(promocaoEstacionamento.getDescricao());
            detalhes.setVisibility(View.VISIBLE);
        }

        // The validity block is shown only when the promotion has a date, formatted as day, month
        // and year.
        if (promocaoEstacionamento.getDataValidade() != null) {
            view.findViewById(R.id.promocao_estacionamento_wrapper_validade).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.promocao_estacionamento_validade))
                    .setText(UtilData.formatarDataParaDDMMYYYY(promocaoEstacionamento.getDataValidade()));
        }

        // Exactly one action button is shown. A receipt promotion with a non-zero target gets the
        // send-receipts button, which opens the scanner. Every other promotion gets the
        // use-discount button, which queries the ticket right away.
        if (promocaoEstacionamento.isCupom() && promocaoEstacionamento.getValorAlvo() != 0) {
            Button btEnviarNotas = view.findViewById(R.id.promocao_estacionamento_bt_enviar_cupons);
            btEnviarNotas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the send-receipts tap before the scanner opens.
                    EventoFirebase eventoFirebase = FirebaseUtil.enviarItem(requireContext(),
                            R.string.mb_fb_cat_desconto_estacionamento,
                            R.string.mb_fb_item_tipo_nota_fiscal,
                            String.valueOf(promocaoEstacionamento.getIdPromocao()),
                            ticket.getNumeroTicket());

                    AnalyticsUtils.sendEvent(getActivity(), getString(R.string.mb_ga_promocao),
                            getString(R.string.mb_ga_enviar_cupom_fiscal), promocaoEstacionamento.getTitulo(), ticket.getNumeroTicket(), null,
                            promocaoEstacionamento.getIdPromocao() + "", eventoFirebase);
                    escanearCupons();
                }
            });
            btEnviarNotas.setVisibility(View.VISIBLE);
        } else {
            Button btUtilizarDesconto = view.findViewById(R.id.promocao_estacionamento_bt_utilizar_desconto);
            btUtilizarDesconto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the start of a simple-discount query before it runs.
                    EventoFirebase eventoFirebase = FirebaseUtil.consultarItemIniciado(requireContext(),
                            R.string.mb_fb_cat_desconto_estacionamento,
                            R.string.mb_fb_item_tipo_desconto_simples,
                            String.valueOf(promocaoEstacionamento.getIdPromocao()),
                            ticket.getNumeroTicket());

                    AnalyticsUtils.sendEvent(getActivity(), getString(R.string.mb_ga_promocao),
                            getString(R.string.mb_ga_consultar_desconto_simples), promocaoEstacionamento.getTitulo(), ticket.getNumeroTicket(), null,
                            promocaoEstacionamento.getIdPromocao() + "", eventoFirebase);
                    utilizarDesconto();
                }
            });
            btUtilizarDesconto.setVisibility(View.VISIBLE);
        }

        // The rules section and its button appear only when the promotion has rules text.
        if (!TextUtils.isEmpty(promocaoEstacionamento.getRegulamento())) {
            View wrapper = view.findViewById(R.id.promocao_estacionamento_wrapper_regulamento);
            Button btRegulamento = view.findViewById(R.id.promocao_estacionamento_bt_regulamento);
            btRegulamento.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the view-terms tap before the rules screen opens.
                    EventoFirebase eventoFirebase = FirebaseUtil.exibirTermos(requireContext(),
                            R.string.mb_fb_cat_desconto_estacionamento,
                            String.valueOf(promocaoEstacionamento.getIdPromocao()),
                            ticket.getNumeroTicket());

                    AnalyticsUtils.sendEvent(getActivity(), getString(R.string.mb_ga_promocao),
                            getString(R.string.mb_ga_ver_regulamento), null, ticket.getNumeroTicket(),
                            null, promocaoEstacionamento.getIdPromocao() + "", eventoFirebase);
                    verRegulamento();
                }
            });
            wrapper.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Consulta o ticket para aplicar o desconto
     */
    public void utilizarDesconto() {
        // The query result arrives in conexaoRetornouComSucesso or conexaoRetornouComErro.
        executarConexaoConsultaTicket();
    }

    /**
     * Inicia a activity para exbir o regulamento
     */
    public void verRegulamento() {
        // The rules URL is read through the ticket's promotion, which onCreate set to the same
        // promotion object.
        Intent intent = new Intent(getActivity(), ExibirSiteActivity.class);
        intent.putExtra("url", ticket.getPromocaoEstacionamento().getRegulamento());
        intent.putExtra("titulo", getString(R.string.mb_actionbar_regulamento));
        startActivity(intent);
    }

    /*
        AUXILIARES
     */
    private void encerrarConexaoConsultarTicketWPS() {
        // Calling this with no query running does nothing; clearing the field lets the next query
        // start fresh.
        if (conexaoConsultarTicketWPS != null) {
            conexaoConsultarTicketWPS.cancelar();
            conexaoConsultarTicketWPS = null;
        }
    }

    private void executarConexaoConsultaTicket() {
        // The spinner can be cancelled. Cancelling stops the query and, for receipt promotions,
        // reopens the balance dialog. A receipt appended before the query stays in the list.
        carregando = new ProgressDialog(requireContext(), R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_aguarde_validando_cupom_fiscal));
        carregando.setIndeterminate(true);
        carregando.setCancelable(true);
        carregando.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                encerrarConexaoConsultarTicketWPS();
                if (promocaoEstacionamento.isCupom())
                    exibirDialogNotas();
            }
        });
        carregando.show();

        // This fragment is passed as the listener, so the outcome arrives in the two query
        // callbacks above.
        conexaoConsultarTicketWPS = new ConexaoConsultarTicketWPS(getActivity(), this, ticket,
                MBFrameworkEstacionamento.getInstance(getActivity()).getCodigoCliente());
        conexaoConsultarTicketWPS.iniciar();
    }

    /**
     * Exibe um Dialog de erro; ao confirmar, descarta as notas enviadas
     */
    private void exibirAlertaErro(String titulo, String mensagem) {
        // Confirming the alert dismisses it and resets the receipts and discount through
        // onDialogCancelarClick.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(titulo);
        alert.setMessage(mensagem);
        alert.setPositiveButton(getString(R.string.mb_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                onDialogCancelarClick();
            }
        });

        // Stored in dialog so a later exibirDialogNotas can dismiss it.
        dialog = alert.create();
        dialog.show();
    }

    /**
     * Exibe um Dialog com o saldo das notas enviadas e as opções de adicionar nota, ativar o
     * desconto ou cancelar
     */
    private void exibirDialogNotas() {
        // Closes the previous alert so only one dialog is open at a time.
        if (dialog != null)
            dialog.dismiss();

        String mensagem = ticket.getMensagemSaldo();
        // A pending receipt error is put above the balance, separated by a blank line. Example:
        // error "X" and balance "S" give "X", an empty line, then "S".
        if (mensagemErroNota != null && !mensagemErroNota.isEmpty())
            mensagem = mensagemErroNota + "\n\n" + mensagem;

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(tituloDialog);
        alert.setMessage(mensagem);
        // Not cancelable, so the user must leave through one of the buttons.
        alert.setCancelable(false);
        alert.setNeutralButton(getString(R.string.mb_adicionar_novo_cupom_fiscal), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Logs the add-receipt tap before the scanner opens again.
                EventoFirebase eventoFirebase = FirebaseUtil.enviarItem(requireContext(),
                        R.string.mb_fb_cat_desconto_estacionamento,
                        R.string.mb_fb_item_tipo_nota_fiscal,
                        String.valueOf(promocaoEstacionamento.getIdPromocao()),
                        ticket.getNumeroTicket());

                AnalyticsUtils.sendEvent(getActivity(), getString(R.string.mb_ga_promocao),
                        getString(R.string.mb_ga_enviar_cupom_fiscal), promocaoEstacionamento.getTitulo(), ticket.getNumeroTicket(), null,
                        promocaoEstacionamento.getIdPromocao() + "", eventoFirebase);

                dialogInterface.dismiss();
                onDialogAdicionarNotaClick();
            }
        });
        // The conclude button is added only once the ticket reports that the promotion target has
        // been reached.
        if (ticket.isPromocaoAtingida())
            alert.setPositiveButton(getString(R.string.mb_concluir_ativar_desconto), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Logs the receipt-based discount being applied before the ticket goes to the
                    // host.
                    EventoFirebase eventoFirebase = FirebaseUtil.aplicarDesconto(requireContext(),
                            R.string.mb_fb_cat_desconto_estacionamento,
                            R.string.mb_fb_item_tipo_desconto_nota_fiscal,
                            String.valueOf(promocaoEstacionamento.getIdPromocao()),
                            ticket.getNumeroTicket());

                    AnalyticsUtils.sendEvent(getActivity(), getString(R.string.mb_ga_promocao),
                            getString(R.string.mb_ga_aplicar_desconto_cupom_fiscal), promocaoEstacionamento.getTitulo(), ticket.getNumeroTicket(), null,
                            promocaoEstacionamento.getIdPromocao() + "", eventoFirebase);
                    dialogInterface.dismiss();
                    onDialogEnviarNotasClick();
                }
            });
        alert.setNegativeButton(getString(R.string.mb_cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Logs the cancellation before the receipts are cleared.
                EventoFirebase eventoFirebase = FirebaseUtil.cancelarDesconto(requireContext(),
                        R.string.mb_fb_cat_desconto_estacionamento,
                        R.string.mb_fb_item_tipo_nota_fiscal,
                        String.valueOf(promocaoEstacionamento.getIdPromocao()),
                        ticket.getNumeroTicket());

                AnalyticsUtils.sendEvent(getActivity(), getString(R.string.mb_ga_promocao),
                        getString(R.string.mb_ga_cancelar_desconto_cupom_fiscal), promocaoEstacionamento.getTitulo(), ticket.getNumeroTicket(), null,
                        promocaoEstacionamento.getIdPromocao() + "", eventoFirebase);

                // Clears the receipts and discount before the dialog closes.
                onDialogCancelarClick();
                dialogInterface.dismiss();
            }
        });

        dialog = alert.create();
        dialog.show();
    }

    public void onDialogAdicionarNotaClick() {
        // Clears the shown error so the next dialog shows only the new result.
        mensagemErroNota = null;
        escanearCupons();
    }

    public void onDialogCancelarClick() {
        mensagemErroNota = null;
        // Resets the discount to zero and replaces the receipts with an empty list, so a new scan
        // starts from a clean balance.
        ticket.setValorDesconto(0);
        ticket.setNotas(new ArrayList<NotaDescontoWPS>());
    }

    public void onDialogEnviarNotasClick() {
        mensagemErroNota = null;
        // Hands the ticket, with its validated receipts, to the host activity.
        mListener.enviarDesconto(ticket);
    }

}
