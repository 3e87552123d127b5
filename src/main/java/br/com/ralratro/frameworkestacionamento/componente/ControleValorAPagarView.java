/*
 * Compound view that inflates the amount-to-pay layout and shows a parking ticket's fare,
 * optionally with a discount breakdown, a discount-failure message and add or remove coupon
 * controls. The public update methods read the ticket's amounts and format them with UtilNumero.
 * They then pick one of four private presenters (subtractive discount, fare-change discount,
 * failed discount, no discount) and set the coupon blocks. All state lives in the visibility and
 * text of the inflated child views, which inicializar looks up once during construction.
 * isDescontoOuCupomAplicado and removerCupomEstaVisivel read that state back.
 */
package br.com.ralratro.frameworkestacionamento.componente;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworkestacionamento.util.UtilNumero;
import br.com.ralratro.frameworknepos.R;

public class ControleValorAPagarView extends LinearLayout {

    /**
     * Passed to setMaxLines to lift the line cap on the discount title.
     */
    private static final int MAX_LINHAS = Integer.MAX_VALUE;

    /**
     * Block holding the discount details. Its visibility is what isDescontoOuCupomAplicado
     * reports, so each presenter sets it explicitly.
     */
    private LinearLayout wrapperTarifaComDesconto;

    /**
     * Subtotal row with the original fare. It is hidden by the fare-change presenter, by a null
     * original value, and by ativarLayoutSimplificado.
     */
    private LinearLayout wrapperTarifaSubtotal;

    private TextView tarifaTicket;

    private TextView tarifaTicketOriginal;

    private TextView nomeDesconto;

    private TextView infoDescontoAplicado;

    private TextView infoErroAoAplicarDesconto;

    private TextView valorDesconto;

    private TextView erroPagamentoDescontoTicket;

    /**
     * Shown only when the discount title wraps past two lines; its tag holds the measured line
     * count.
     */
    private Button btVerMais;

    /**
     * Outer container for the coupon controls, toggled by permitirAdicionarCupom.
     * atualizarValorAPagar shows it again whenever it offers a remove button while this container
     * is gone.
     */
    private View permiteAdicaoCupomLayout;

    private View adicionarCupomLayout;

    private View removerCupomLayout;

    /**
     * Shows the full breakdown of original fare, discount amount and final fare, and hides the
     * error views left from an earlier failure. A null or empty title falls back to the default
     * discount name string. isCupom only chooses between the coupon-applied and discount-applied
     * labels.
     */
    private void apresentarValorAPagarComDesconto(String valorTicketOriginal, String tituloDesconto, String valorDescontoPromocao, String tarifaComDesconto, boolean isCupom) {
        wrapperTarifaComDesconto.setVisibility(View.VISIBLE);
        wrapperTarifaSubtotal.setVisibility(View.VISIBLE);
        tarifaTicketOriginal.setText(valorTicketOriginal);
        valorDesconto.setText(valorDescontoPromocao);
        valorDesconto.setVisibility(View.VISIBLE);
        tarifaTicket.setText(tarifaComDesconto);
        infoErroAoAplicarDesconto.setVisibility(GONE);
        erroPagamentoDescontoTicket.setVisibility(GONE);

        // This check must come after the row was made visible above; otherwise a null original
        // value would leave an empty subtotal row showing.
        if(valorTicketOriginal == null){
            wrapperTarifaSubtotal.setVisibility(View.GONE);
        }

        if(tituloDesconto == null || tituloDesconto.isEmpty()) {
            nomeDesconto.setText(R.string.mb_nome_desconto_padrao);
        } else {
            nomeDesconto.setText(tituloDesconto);
        }

        // Runs after the title text is set, so the posted measurement sees the new text.
        tratarVerMaisTituloCupom();

        infoDescontoAplicado.setVisibility(View.VISIBLE);

        if(isCupom){
            infoDescontoAplicado.setText(R.string.mb_cupom_aplicado);
        } else {
            infoDescontoAplicado.setText(R.string.mb_desconto_aplicado);
        }
    }

    /**
     * Variant for a discount that replaces the fare instead of subtracting from it. The subtotal
     * row and discount amount are hidden, and only the new fare and the title are shown.
     */
    private void apresentarValorAPagarComDescontoTarifa(String tituloDesconto, String tarifaComDesconto, boolean isCupom) {
        wrapperTarifaComDesconto.setVisibility(View.VISIBLE);
        wrapperTarifaSubtotal.setVisibility(View.GONE);
        valorDesconto.setVisibility(View.GONE);
        tarifaTicket.setText(tarifaComDesconto);
        infoErroAoAplicarDesconto.setVisibility(GONE);
        erroPagamentoDescontoTicket.setVisibility(GONE);

        if(tituloDesconto == null || tituloDesconto.isEmpty()) {
            nomeDesconto.setText(R.string.mb_nome_desconto_padrao);
        } else {
            nomeDesconto.setText(tituloDesconto);
        }

        tratarVerMaisTituloCupom();

        infoDescontoAplicado.setVisibility(View.VISIBLE);

        if(isCupom){
            infoDescontoAplicado.setText(R.string.mb_cupom_aplicado);
        } else {
            infoDescontoAplicado.setText(R.string.mb_desconto_aplicado);
        }
    }

    /**
     * Shows the discount block with the error views instead of the applied label. Unlike the other
     * presenters, it leaves wrapperTarifaSubtotal as it was, so the subtotal row depends on the
     * previous state.
     */
    private void apresentarValorAPagarComFalhaDesconto(String subtotal, String tituloDesconto, String tarifaComDesconto, boolean isCupom) {
        wrapperTarifaComDesconto.setVisibility(View.VISIBLE);
        infoDescontoAplicado.setVisibility(GONE);
        valorDesconto.setVisibility(View.GONE);
        infoErroAoAplicarDesconto.setVisibility(View.VISIBLE);
        erroPagamentoDescontoTicket.setVisibility(View.VISIBLE);
        tarifaTicket.setText(tarifaComDesconto);
        tarifaTicketOriginal.setText(subtotal);

        if(isCupom){
            infoErroAoAplicarDesconto.setText(R.string.mb_erro_ao_aplicar_cupom);
        } else {
            infoErroAoAplicarDesconto.setText(R.string.mb_erro_ao_aplicar_desconto);
        }

        if(tituloDesconto == null || tituloDesconto.isEmpty()) {
            nomeDesconto.setText(R.string.mb_nome_desconto_padrao);
        } else {
            nomeDesconto.setText(tituloDesconto);
        }

        tratarVerMaisTituloCupom();
    }

    /**
     * Hides the discount block and shows only the fare; the other child views keep whatever state
     * they had.
     */
    private void apresentarValorAPagarSemDescontoAplicado(String tarifaComDesconto) {
        wrapperTarifaComDesconto.setVisibility(View.GONE);
        tarifaTicket.setText(tarifaComDesconto);
    }

    public ControleValorAPagarView(Context context) {
        super(context);
        inicializar(context);
    }

    public ControleValorAPagarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inicializar(context);
    }

    /**
     * Inflates the layout into this view and caches its children. Every other method dereferences
     * these fields, so each id here must exist in the layout.
     */
    private void inicializar(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mb_valor_a_pagar, this);

        wrapperTarifaComDesconto = findViewById(R.id.pagamento_wrapper_tarifa_com_desconto);
        wrapperTarifaSubtotal = findViewById(R.id.pagamento_wrapper_subtotal);
        tarifaTicketOriginal = findViewById(R.id.pagamento_valor_original_ticket);
        valorDesconto = findViewById(R.id.pagamento_desconto_ticket);
        nomeDesconto = findViewById(R.id.nome_desconto);
        infoDescontoAplicado = findViewById(R.id.infoDescontoAplicado);
        infoErroAoAplicarDesconto = findViewById(R.id.info_erro_ao_aplicar_desconto);
        erroPagamentoDescontoTicket = findViewById(R.id.erro_pagamento_desconto_ticket);
        tarifaTicket = findViewById(R.id.pagamento_tarifa_ticket);
        btVerMais = findViewById(R.id.bt_ver_mais);
        btVerMais.setOnClickListener(view -> verMaisTituloCupom());

        adicionarCupomLayout = findViewById(R.id.adicionar_cupom_layout);
        removerCupomLayout = findViewById(R.id.remover_cupom_layout);
        permiteAdicaoCupomLayout = findViewById(R.id.permite_cupom_layout);
    }

    /**
     * getLineCount is only meaningful after layout, so the check is posted to run once the title
     * has been laid out. Example: a title that wraps to 4 lines is capped at 2, and the button is
     * shown with tag 4. A 2-line title hides the button.
     */
    private void tratarVerMaisTituloCupom() {
        nomeDesconto.post(() -> {
            int linhas = nomeDesconto.getLineCount();

            if (linhas > 2) {
                nomeDesconto.setMaxLines(2);
                btVerMais.setTag(linhas);
                btVerMais.setVisibility(View.VISIBLE);
            } else {
                btVerMais.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Lifts the cap set by tratarVerMaisTituloCupom and hides the button. The full title stays
     * visible until the next update call.
     */
    private void verMaisTituloCupom() {
        nomeDesconto.setMaxLines(MAX_LINHAS);
        btVerMais.setVisibility(View.GONE);
    }
    /**
     * Hides the coupon controls and the subtotal row. A later update can show them again:
     * atualizarValorAPagar re-shows the coupon container and apresentarValorAPagarComDesconto
     * re-shows the subtotal.
     */
    public void ativarLayoutSimplificado(){
        permitirAdicionarCupom(false);
        wrapperTarifaSubtotal.setVisibility(GONE);
    }
    /**
     * True after any presenter except the no-discount one, including the failure presenter.
     */
    public boolean isDescontoOuCupomAplicado(){
        return wrapperTarifaComDesconto.getVisibility() == View.VISIBLE;
    }

    public void permitirAdicionarCupom(boolean permitirAdicao){
        if(permitirAdicao){
            permiteAdicaoCupomLayout.setVisibility(View.VISIBLE);
        } else {
            permiteAdicaoCupomLayout.setVisibility(View.GONE);
        }
    }

    public boolean removerCupomEstaVisivel(){
        return removerCupomLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Apresenta o valor a pagar do ticket com a promoção informada, ou não.
     */

    public void atualizarValorAPagar(TicketWPS ticketWPS, MBCupomEstacionamentoWPS cupomEstacionamentoWPS, boolean mostrarMensagemErro) {

        // A non-null coupon marks the discount as a coupon, which changes the labels and which
        // coupon button is offered. The title's line cap is reset so that tratarVerMaisTituloCupom
        // measures the whole title.
        boolean isCupom = cupomEstacionamentoWPS != null;
        nomeDesconto.setMaxLines(MAX_LINHAS);

        // No pre-discount value (zero or less): only the plain fare is shown. If something is
        // still owed, the add-coupon button appears. If nothing is owed and the promotion is a
        // MUDANCA_TARIFA fare change, a remove button labeled for a coupon or a discount appears
        // instead.
        if (ticketWPS.getValorSemDesconto() <= 0) {
            apresentarValorAPagarSemDescontoAplicado(UtilNumero.formatarValorParaPreco(ticketWPS.getValorTicketApresentacao()));
            removerCupomLayout.setVisibility(View.GONE);

            if(ticketWPS.getValorTicket() > 0){
                adicionarCupomLayout.setVisibility(View.VISIBLE);
            } else {
                adicionarCupomLayout.setVisibility(View.GONE);

                if(ticketWPS.getPromocaoEstacionamento() != null && ticketWPS.getPromocaoEstacionamento().getTipoDesconto() != null && ticketWPS.getPromocaoEstacionamento().getTipoDesconto().equals("MUDANCA_TARIFA")){
                     if (isCupom) {
                         removerCupomLayout.setVisibility(View.VISIBLE);
                         ((Button) findViewById(R.id.bt_remover_cupom)).setText(R.string.mb_acao_remover_cupom);

                         if(permiteAdicaoCupomLayout.getVisibility() == View.GONE){
                             permiteAdicaoCupomLayout.setVisibility(View.VISIBLE);
                         }
                    } else {
                         removerCupomLayout.setVisibility(View.VISIBLE);
                         ((Button) findViewById(R.id.bt_remover_cupom)).setText(R.string.mb_acao_remover_desconto);

                         if(permiteAdicaoCupomLayout.getVisibility() == View.GONE){
                             permiteAdicaoCupomLayout.setVisibility(View.VISIBLE);
                         }
                    }
                }
            }

            // Nenhum cupom ou promoção se aplica ao ticket. Devemos então ocultar o desconto.
            return;
        }

        // A coupon that was sent and must be reported as failing shows the error state and offers
        // adding another coupon. This check runs before the fare-change check, so it wins even for
        // fare-change promotions.
        if (mostrarMensagemErro && isCupom) {
            apresentarValorAPagarComFalhaDesconto(UtilNumero.formatarValorParaPreco(ticketWPS.getValorOriginalApresentacao()), cupomEstacionamentoWPS.getTitulo(), UtilNumero.formatarValorParaPreco(ticketWPS.getValorTicketApresentacao()), isCupom);
            adicionarCupomLayout.setVisibility(View.VISIBLE);
            removerCupomLayout.setVisibility(View.GONE);
        } else {
            // Fare-change promotion: only the new fare is shown, and the user is offered removal
            // of the coupon or discount.
            if(ticketWPS.getPromocaoEstacionamento() != null && ticketWPS.getPromocaoEstacionamento().getTipoDesconto() != null && ticketWPS.getPromocaoEstacionamento().getTipoDesconto().equals("MUDANCA_TARIFA")){
                apresentarValorAPagarComDescontoTarifa(ticketWPS.getPromocaoEstacionamento() != null ? ticketWPS.getPromocaoEstacionamento().getTitulo() : null, UtilNumero.formatarValorParaPreco(ticketWPS.getValorTicketApresentacao()), isCupom);

                if (isCupom) {
                    ((Button) findViewById(R.id.bt_remover_cupom)).setText(R.string.mb_acao_remover_cupom);
                    adicionarCupomLayout.setVisibility(View.GONE);
                    removerCupomLayout.setVisibility(View.VISIBLE);
                } else {
                    ((Button) findViewById(R.id.bt_remover_cupom)).setText(R.string.mb_acao_remover_desconto);
                    adicionarCupomLayout.setVisibility(View.GONE);
                    removerCupomLayout.setVisibility(View.VISIBLE);

                    if(permiteAdicaoCupomLayout.getVisibility() == View.GONE){
                        permiteAdicaoCupomLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Subtractive discount, used when the pre-discount value exceeds the amount owed.
                // Example: valorSemDesconto 20 and valorTicket 15 give 5 > 0, so the breakdown is
                // shown with the discount text prefixed by "- ".
                if ((ticketWPS.getValorSemDesconto() - ticketWPS.getValorTicket()) > 0) {
                    apresentarValorAPagarComDesconto(UtilNumero.formatarValorParaPreco(ticketWPS.getValorOriginalApresentacao()), ticketWPS.getPromocaoEstacionamento() != null ? ticketWPS.getPromocaoEstacionamento().getTitulo() : null, "- " + UtilNumero.formatarValorParaPreco(ticketWPS.getValorDescontoApresentacao()), UtilNumero.formatarValorParaPreco(ticketWPS.getValorTicketApresentacao()), isCupom);

                    if (isCupom) {
                        ((Button) findViewById(R.id.bt_remover_cupom)).setText(R.string.mb_acao_remover_cupom);
                        adicionarCupomLayout.setVisibility(View.GONE);
                        removerCupomLayout.setVisibility(View.VISIBLE);
                    } else {
                        ((Button) findViewById(R.id.bt_remover_cupom)).setText(R.string.mb_acao_remover_desconto);
                        adicionarCupomLayout.setVisibility(View.GONE);
                        removerCupomLayout.setVisibility(View.VISIBLE);

                        if(permiteAdicaoCupomLayout.getVisibility() == View.GONE){
                            permiteAdicaoCupomLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // No effective discount. The error state appears only when messages are
                    // requested and either a coupon was sent or the ticket has a promotion with a
                    // non-zero id and a non-zero discount. Otherwise the plain fare is shown.
                    if (mostrarMensagemErro && (isCupom || (ticketWPS.getPromocaoEstacionamento() != null && ticketWPS.getPromocaoEstacionamento().getIdPromocao() != 0
                            && ticketWPS.getValorDesconto() != 0))) {
                        // Without a coupon, the title passed is null, so the default discount name
                        // appears.
                        apresentarValorAPagarComFalhaDesconto(UtilNumero.formatarValorParaPreco(ticketWPS.getValorOriginalApresentacao()), isCupom ? cupomEstacionamentoWPS.getTitulo() : null, UtilNumero.formatarValorParaPreco(ticketWPS.getValorTicketApresentacao()), isCupom);

                        // A failed coupon offers adding another coupon, while a failed promotion
                        // offers removing the discount.
                        if (isCupom) {
                            ((Button) findViewById(R.id.bt_remover_cupom)).setText(R.string.mb_acao_remover_cupom);
                            adicionarCupomLayout.setVisibility(View.VISIBLE);
                            removerCupomLayout.setVisibility(View.GONE);
                        } else {
                            ((Button) findViewById(R.id.bt_remover_cupom)).setText(R.string.mb_acao_remover_desconto);
                            adicionarCupomLayout.setVisibility(View.GONE);
                            removerCupomLayout.setVisibility(View.VISIBLE);

                            if(permiteAdicaoCupomLayout.getVisibility() == View.GONE){
                                permiteAdicaoCupomLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Like the first case, except that for any zero-amount ticket without a
                        // coupon the remove-discount button appears, not only for fare-change
                        // promotions.
                        apresentarValorAPagarSemDescontoAplicado(UtilNumero.formatarValorParaPreco(ticketWPS.getValorTicketApresentacao()));
                        removerCupomLayout.setVisibility(View.GONE);

                        if(ticketWPS.getValorTicket() > 0){
                            adicionarCupomLayout.setVisibility(View.VISIBLE);
                        } else {
                            adicionarCupomLayout.setVisibility(View.GONE);

                            if(!isCupom){
                                removerCupomLayout.setVisibility(View.VISIBLE);
                                ((Button) findViewById(R.id.bt_remover_cupom)).setText(R.string.mb_acao_remover_desconto);

                                if(permiteAdicaoCupomLayout.getVisibility() == View.GONE){
                                    permiteAdicaoCupomLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Apresenta o ticket com valor a pagar zerado (isenção).
     */

    public void atualizarValorAPagarComIsencaoParaValoBaixo(TicketWPS ticketWPS, MBCupomEstacionamentoWPS cupomEstacionamentoWPS) {

        // Shows the ticket as fully exempt: the final fare is the fixed text "R$ 0,00" rather than
        // a formatted ticket value. For a subtractive promotion, the discount shown equals the
        // original value. Unlike atualizarValorAPagar, this method leaves the add and remove
        // coupon controls untouched.
        boolean isCupom = cupomEstacionamentoWPS != null;
        nomeDesconto.setMaxLines(MAX_LINHAS);

        // With no pre-discount value, the formatted ticket amount is shown instead of the zero
        // text.
        if (ticketWPS.getValorSemDesconto() <= 0) {
            apresentarValorAPagarSemDescontoAplicado(UtilNumero.formatarValorParaPreco(ticketWPS.getValorTicketApresentacao()));
        } else {
            if(ticketWPS.getPromocaoEstacionamento() != null && ticketWPS.getPromocaoEstacionamento().getTipoDesconto() != null && ticketWPS.getPromocaoEstacionamento().getTipoDesconto().equals("MUDANCA_TARIFA")){
                // The promotion is known to be non-null here because of the condition just above.
                apresentarValorAPagarComDescontoTarifa(ticketWPS.getPromocaoEstacionamento().getTitulo(), "R$ 0,00", isCupom);
            } else {
                apresentarValorAPagarComDesconto(UtilNumero.formatarValorParaPreco(ticketWPS.getValorOriginalApresentacao()), ticketWPS.getPromocaoEstacionamento() != null? ticketWPS.getPromocaoEstacionamento().getTitulo() : null, "- " + UtilNumero.formatarValorParaPreco(ticketWPS.getValorOriginalApresentacao()), "R$ 0,00", isCupom);
            }
        }
    }

    /**
     * A null or empty message removes the trailing error icon and returns without changing the
     * click listener, so a listener attached earlier stays in place. Otherwise, the icon is drawn
     * at the end of the error text and the given listener is attached.
     */
    public void exibirMensagemErroAoAplicarDesconto(String msgErro, OnClickListener onClickListener) {
        if (msgErro == null || msgErro.isEmpty()) {
            infoErroAoAplicarDesconto.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            return;
        }

        Drawable icoErro = AppCompatResources.getDrawable(getContext(),R.drawable.mb_ico_info_erro);
        infoErroAoAplicarDesconto.setCompoundDrawablesWithIntrinsicBounds(null, null, icoErro, null);
        infoErroAoAplicarDesconto.setOnClickListener(onClickListener);
    }


}
