/*
 * Drives each WPS job end to end against the local WPS gateway replacement inherited from
 * WpsTeste: a lookup screen is opened, a ticket is typed, scanned or found by plate, and the
 * payment screen it opens is filled and submitted. Each test then checks three things: the screen
 * that follows, the gateway's paid flag, and the notices the host's listeners collect in avisos.
 * The private helpers act only on views and the fragment manager, so they can be combined freely.
 * Tests that open a second lookup reuse the same lookup screen, so state saved by one payment,
 * such as a kept card, carries into the next.
 */
package br.com.ralratro.frameworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;
import br.com.ralratro.frameworknepos.R;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.camera.CameraXSource;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.List;

import localservers.WpsGatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The WPS jobs, each from its start call through the screens to its result. */
@RunWith(RobolectricTestRunner.class)
public class EstacionamentoWPSTest extends WpsTeste {

    /**
     * Expiry year three years past the current one, so a card built with it is never expired when
     * the test runs.
     */
    private static final int ANO = Calendar.getInstance().get(Calendar.YEAR) + 3;

    /**
     * Types the number and clicks lookup; the answer arrives asynchronously, so callers must wait
     * for the next screen or message.
     */
    private static void digitar(EstacionamentoWPSActivity tela, String numero) {
        ((EditText) tela.findViewById(R.id.estacionamento_numero_ticket)).setText(numero);
        tela.findViewById(R.id.estacionamento_consultar_ticket).performClick();
    }

    /**
     * Waits for the payment screen that a found ticket opens from the lookup screen.
     */
    private static PagarTicketWPSActivity consultar(EstacionamentoWPSActivity tela, String numero) throws InterruptedException {
        digitar(tela, numero);
        return proximaTela(tela, PagarTicketWPSActivity.class);
    }

    /**
     * Overload pair: this one writes a field, the one below reads it back as a String.
     */
    private static void texto(Activity tela, int id, String valor) {
        ((TextView) tela.findViewById(id)).setText(valor);
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /**
     * The pay button is the first child of the form's button wrapper, so a layout change that
     * reorders it breaks every payment test.
     */
    private static void pagar(PagarTicketWPSActivity tela) {
        ((ViewGroup) tela.findViewById(R.id.pagamento_wraper_botoes_formulario)).getChildAt(0).performClick();
    }

    /** Hands the payment screen a card as card.io's scanner does. */
    private static void escanearCartao(PagarTicketWPSActivity tela, String numero) {
        // Month 12 and year ANO are what the payment screen later shows as "12/" + ANO; the other
        // card fields are left empty.
        Intent resultado = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard(numero, 12, ANO, "", "", ""));
        // The result is delivered by calling onActivityResult directly with the scan request code,
        // so no card.io screen is started.
        tela.onActivityResult(PagarTicketActivity.CARD_SCAN_REQUEST_CODE, CardIOActivity.RESULT_SCAN_SUPPRESSED, resultado);
    }

    /**
     * Fills everything except the document field; callers that need a CPF or CNPJ on the receipt
     * set it afterwards.
     */
    private static void preencherCartao(PagarTicketWPSActivity tela, String numero, boolean salvar) {
        texto(tela, R.id.pagamento_numero_cartao, numero);
        texto(tela, R.id.pagamento_validade_cartao, "12/" + ANO);
        texto(tela, R.id.pagamento_codigo_cartao, "123");
        texto(tela, R.id.pagamento_nome_cartao, "JOSE DA SILVA");
        // Whether the card is kept after a successful payment is taken from this checkbox.
        tela.checkSalvarCartao.setChecked(salvar);
    }

    /**
     * The dialog fragment is added asynchronously, so its tag is polled first; casting its dialog
     * to AlertDialog lets callers press its buttons.
     */
    private static AlertDialog dialogo(PagarTicketWPSActivity tela, String tag) throws InterruptedException {
        aguarda(() -> tela.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) tela.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void aTypedNumberOpensThePaymentAndAnUnknownOneShowsItsMessage() throws Exception {
        // A null start argument means no plate is given, so the screen waits for a typed number.
        EstacionamentoWPSActivity tela = abrirConsulta((String) null);
        PagarTicketWPSActivity pagamento = consultar(tela, ticket);
        assertEquals(ticket, texto(pagamento, R.id.pagamento_numero_ticket));
        // With no card kept yet, the payment screen shows the layout for entering a new card.
        assertEquals(View.VISIBLE, pagamento.findViewById(R.id.pagamento_layout_sem_cartao).getVisibility());

        // An unknown number keeps the lookup screen and shows the gateway's message; the notice
        // carries the number and a null second field.
        digitar(tela, "000000000000");
        assertEquals("Ticket não encontrado", aguardaMensagem());
        assertTrue(avisos.contains("erroConsulta 000000000000 null"));

        // A host with the Firebase listener alone still gets the events.
        fw.setAnalyticsListener(null);
        avisos.clear();
        digitar(tela, "000000000000");
        aguarda(() -> avisos.stream().anyMatch(a -> a.startsWith("firebase ") && !a.startsWith("firebase tela")));
        // The lookup's answer is awaited too, so that it does not land in the next test.
        aguarda(() -> avisos.contains("erroConsulta 000000000000 null"));
    }

    @Test
    public void theLookupPutInTheHostsContainerOpensThePayment() throws Exception {
        // The container needs a generated id, because iniciarFragmentWps places the lookup by
        // container id in the given fragment manager.
        FrameLayout container = new FrameLayout(host);
        container.setId(View.generateViewId());
        host.setContentView(container);
        fw.iniciarFragmentWps(garagem(), usuario, false, null, callback, host.getSupportFragmentManager(), container.getId(), cartao());
        // Idling the main looper lets the fragment transaction commit so the lookup's views exist
        // inside the container.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) container.findViewById(R.id.estacionamento_numero_ticket)).setText(ticket);
        container.findViewById(R.id.estacionamento_consultar_ticket).performClick();
        // The payment screen is started from the host, not from a lookup activity, since the
        // lookup lives in a fragment.
        assertEquals(ticket, texto(proximaTela(host, PagarTicketWPSActivity.class), R.id.pagamento_numero_ticket));
    }

    @Test
    public void aScannedUrlIsLookedUpByItsTktValue() throws Exception {
        // Camera permission is granted up front so the scanner click starts the reader for a
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EstacionamentoWPSActivity tela = abrirConsulta((String) null);
        tela.findViewById(R.id.estacionamento_scanner_ticket).performClick();
        Intent leitor = shadowOf(tela).getNextStartedActivityForResult().intent;
        BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class, leitor).setup().get();

        // The corner points below are the four corners of this box, so the box and the corners
        // describe the same area.
        Rect caixa = new Rect(330, 600, 390, 680);
        String url = "https://ticket.exemplo/consulta?tkt=" + ticket;
        // A dynamic proxy stands in for the barcode's source: it answers as a QR code of URL type
        // carrying url, and every other method returns null.
        BarcodeSource fonte = (BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(), new Class<?>[]{BarcodeSource.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getFormat": return Barcode.FORMAT_QR_CODE;
                case "getValueType": return Barcode.TYPE_URL;
                case "getBoundingBox": return caixa;
                case "getCornerPoints": return new Point[]{new Point(330, 600), new Point(390, 600), new Point(390, 680), new Point(330, 680)};
                case "getDisplayValue": case "getRawValue": return url;
                default: return null;
            }
        });
        // Feeds one frame holding the single barcode to the camera source the reader is using.
        CameraXSource.getCurrent().showFrame(List.of(new Barcode(fonte)));
        aguarda(scanner::isFinishing);
        // The reader's result intent is handed back to the lookup screen with SUCCESS, just as if
        // the reader had returned.
        shadowOf(tela).receiveResult(leitor, CommonStatusCodes.SUCCESS, shadowOf(scanner).getResultIntent());

        // The lookup used the tkt query value, so the payment screen shows the bare ticket number
        // rather than the URL.
        assertEquals(ticket, texto(proximaTela(tela, PagarTicketWPSActivity.class), R.id.pagamento_numero_ticket));
    }

    @Test
    public void thePlateGivenAtStartIsLookedUpAndAnUnknownPlateOffersToRetry() throws Exception {
        // Given a plate at start, the lookup runs by itself and the payment screen opens with no
        // typing.
        EstacionamentoWPSActivity tela = abrirConsulta(placa);
        PagarTicketWPSActivity pagamento = proximaTela(tela, PagarTicketWPSActivity.class);
        assertEquals(ticket, texto(pagamento, R.id.pagamento_numero_ticket));
        assertEquals(pagamento.getString(R.string.mb_consulta_placa, placa), texto(pagamento, R.id.placa_consultada));

        // The plate is set on the framework instance, so the lookup screen built next reads this
        // unknown plate.
        fw.setPlaca("ZZZ9Z99");
        Robolectric.buildActivity(EstacionamentoWPSActivity.class).setup();
        assertEquals(tela.getString(R.string.mb_erro_conexao_placa_nao_encontrada_detalhes, "ZZZ9Z99"), aguardaMensagem());
        // For a plate lookup the notice has null where the ticket number would be, followed by the
        // gateway's message.
        assertTrue(avisos.contains("erroConsulta null Placa não encontrada"));
    }

    @Test
    public void aNewCardPaysShowsTheReceiptAndIsKept() throws Exception {
        PagarTicketWPSActivity pagamento = consultar(abrirConsulta((String) null), ticket);
        texto(pagamento, R.id.pagamento_numero_cartao, "4111111111111111");
        // Clicking the validity field opens a month and year dialog; its two-digit year is
        // expanded back to four digits when written to the field.
        pagamento.findViewById(R.id.pagamento_validade_cartao).performClick();
        AlertDialog validade = dialogo(pagamento, "ValidadeCartaoDialogFragment");
        ((TextView) validade.findViewById(R.id.validade_cartao_mes)).setText("12");
        ((TextView) validade.findViewById(R.id.validade_cartao_ano)).setText(String.valueOf(ANO).substring(2));
        clicar(validade, AlertDialog.BUTTON_POSITIVE);
        assertEquals("12/" + ANO, texto(pagamento, R.id.pagamento_validade_cartao));
        texto(pagamento, R.id.pagamento_codigo_cartao, "123");
        texto(pagamento, R.id.pagamento_nome_cartao, "JOSE DA SILVA");
        texto(pagamento, R.id.pagamento_documento_cartao, "52998224725");
        // Keeping the card is what later makes the masked number and the "cartaoGravado" notice
        // appear.
        pagamento.checkSalvarCartao.setChecked(true);
        pagar(pagamento);

        ComprovantePagamentoEstacionamentoActivity comprovante = proximaTela(pagamento, ComprovantePagamentoEstacionamentoActivity.class);
        assertEquals(ticket, texto(comprovante, R.id.comprovante_numero_ticket));
        // The receipt names the brand and the last four digits of the card number.
        assertTrue(texto(comprovante, R.id.comprovante_texto).endsWith("VISA final 1111"));
        assertTrue(gateway.isPago(WpsGatewayServer.GARAGEM, ticket));
        assertEquals("XXXX-XXXX-XXXX-1111", PagarEstacionamentoUtil.recuperarCartaoMascaradoWPS(host, usuario));
        // In "pago" notices the ticket number is followed by two amounts in cents; here the full
        // 1200 with a second amount of zero.
        assertTrue(avisos.containsAll(List.of("podePagar " + ticket, "cartaoGravado Visa 1111", "pago " + ticket + " 1200 0",
                "comprovante ComprovantePagamentoEstacionamentoActivity", "evento " + host.getString(R.string.mb_ga_cartao_gravado))));
        assertTrue(avisos.stream().anyMatch(a -> a.startsWith("firebase ")));
    }

    @Test
    public void aKeptCardPaysAfterTheSecurityCode() throws Exception {
        EstacionamentoWPSActivity tela = abrirConsulta((String) null);
        PagarTicketWPSActivity pagamento = consultar(tela, ticket);
        // A scanned card fills the validity field from the scan's month and year.
        escanearCartao(pagamento, "5555555555554444");
        assertEquals("12/" + ANO, texto(pagamento, R.id.pagamento_validade_cartao));
        texto(pagamento, R.id.pagamento_codigo_cartao, "321");
        texto(pagamento, R.id.pagamento_nome_cartao, "JOSE DA SILVA");
        pagamento.checkSalvarCartao.setChecked(true);
        pagar(pagamento);
        proximaTela(pagamento, ComprovantePagamentoEstacionamentoActivity.class);

        // A second ticket number is made by replacing the first digit with 8; the last argument,
        // 700, is its value and reappears in its "pago" notice.
        gateway.adicionarTicket(WpsGatewayServer.GARAGEM, "8" + ticket.substring(1), placa, 30, 700);
        pagamento = consultar(tela, "8" + ticket.substring(1));
        // The card kept by the first payment now replaces the card form with the masked saved
        // card.
        assertEquals(View.VISIBLE, pagamento.findViewById(R.id.pagamento_layout_cartao_salvo).getVisibility());
        assertEquals("XXXX-XXXX-XXXX-4444", texto(pagamento, R.id.pagamento_numero_cartao_mascarado));
        // Paying with a kept card asks only for the security code in a dialog before charging.
        pagar(pagamento);
        AlertDialog codigo = dialogo(pagamento, "CodigoSegurancaDialogFragment");
        ((TextView) codigo.findViewById(R.id.numero_codigo_seguranca)).setText("321");
        clicar(codigo, AlertDialog.BUTTON_POSITIVE);

        proximaTela(pagamento, ComprovantePagamentoEstacionamentoActivity.class);
        assertTrue(gateway.isPago(WpsGatewayServer.GARAGEM, "8" + ticket.substring(1)));
        assertTrue(avisos.contains("pago 8" + ticket.substring(1) + " 700 0"));
    }

    @Test
    public void theKeptCardIsDeletedFromTheMenuAndFromThePaymentScreen() throws Exception {
        PagarEstacionamentoUtil.salvarCartaoWPS(host, usuario, "token", "4111111111111111", "Visa");
        EstacionamentoWPSActivity tela = abrirConsulta((String) null);
        PagarTicketWPSActivity pagamento = consultar(tela, ticket);
        // A null View is passed because the handler does not use it; the deletion still waits for
        // the confirmation below.
        pagamento.apagarCartao(null);
        clicar((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, pagamento.findViewById(R.id.pagamento_layout_sem_cartao).getVisibility());
        // An empty masked number means nothing is kept for this user.
        assertEquals("", PagarEstacionamentoUtil.recuperarCartaoMascaradoWPS(host, usuario));

        PagarEstacionamentoUtil.salvarCartaoWPS(host, usuario, "token", "4111111111111111", "Visa");
        // The lookup screen's menu offers the same deletion; clickMenuItem returns false if the
        // item is missing.
        assertTrue(shadowOf(tela).clickMenuItem(R.id.menu_bt_apagar_cartao));
        // The first message is awaited and discarded before the confirmation dialog is answered.
        aguardaMensagem();
        clicar((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(tela.getString(R.string.mb_dados_cartao_apagados_sucesso), aguardaMensagem());
        assertEquals("", PagarEstacionamentoUtil.recuperarCartaoMascaradoWPS(host, usuario));
    }

    @Test
    public void aDiscountLeavingLessThanTheMinimumIsSettledWithoutCharge() throws Exception {
        // Re-adding the ticket with a value of 550 replaces the default one, so the discount
        // decides the outcome.
        gateway.adicionarTicket(WpsGatewayServer.GARAGEM, ticket, placa, 95, 550);
        // With a minimum of 100 and the notice below showing 50 left after a 500 discount, 50 <
        // 100 lets the screen settle without charging.
        fw.setValorMinimoPagamentoComPromoWPS(100);
        MBCupomEstacionamentoWPS cupom = new MBCupomEstacionamentoWPS();
        cupom.setIdDescontoWps(11);
        cupom.setIdCupom("CINEMA");
        cupom.setTitulo("Cinema");
        PagarTicketWPSActivity pagamento = consultar(abrirConsulta(cupom), ticket);
        // The card form is hidden, so paying needs no card data.
        assertEquals(View.GONE, pagamento.findViewById(R.id.pagamento_formulario).getVisibility());
        pagar(pagamento);

        ComprovantePagamentoEstacionamentoActivity comprovante = proximaTela(pagamento, ComprovantePagamentoEstacionamentoActivity.class);
        // A settlement without a charge produces a receipt that starts with this text instead of
        // naming a card.
        assertTrue(texto(comprovante, R.id.comprovante_texto).startsWith("Pagamento faturado em "));
        assertTrue(gateway.isPago(WpsGatewayServer.GARAGEM, ticket));
        assertTrue(avisos.contains("pago " + ticket + " 50 500"));
    }

    @Test
    public void aDeclinedCardShowsTheGatewaysMessage() throws Exception {
        PagarTicketWPSActivity pagamento = consultar(abrirConsulta((String) null), ticket);
        // A card number rejected by the gateway; the gateway's own message reaches the user
        // unchanged.
        preencherCartao(pagamento, "4111111111111112", false);
        pagar(pagamento);
        assertEquals("Transação negada: número do cartão inválido.", aguardaMensagem());
        assertTrue(avisos.contains("erroPagamento " + ticket + " Transação negada: número do cartão inválido."));
        assertFalse(gateway.isPago(WpsGatewayServer.GARAGEM, ticket));
    }

    @Test
    public void aFailedPaymentAsksTheTicketWhetherItWasPaid() throws Exception {
        EstacionamentoWPSActivity tela = abrirConsulta((String) null);
        PagarTicketWPSActivity pagamento = consultar(tela, ticket);
        // The gateway fails before charging, so the ticket stays unpaid and no "pago" notice is
        // sent.
        gateway.setFalha(WpsGatewayServer.Falha.ADQUIRENTE_INDISPONIVEL);
        preencherCartao(pagamento, "4111111111111111", false);
        pagar(pagamento);
        assertEquals(pagamento.getString(R.string.mb_erro_conexao_pagar_ticket_consultado), aguardaMensagem());
        assertFalse(avisos.contains("pago " + ticket + " 1200 0"));

        // The error dialog is dismissed so the next aguardaMensagem reads the new message, not
        // this one.
        ShadowDialog.getLatestDialog().dismiss();
        // This failure loses the answer after the charge; the screen then learns from the ticket
        // that it is paid and reports success with 0 0 amounts.
        gateway.setFalha(WpsGatewayServer.Falha.RESPOSTA_PERDIDA);
        pagamento = consultar(tela, ticket);
        preencherCartao(pagamento, "4111111111111111", false);
        pagar(pagamento);
        assertEquals(pagamento.getString(R.string.mb_ticket_pago_com_sucesso), aguardaMensagem());
        assertTrue(avisos.contains("pago " + ticket + " 0 0"));
    }

    @Test
    public void theStatementListsWhatTheUserPaidAndARowOpensItsReceipt() throws Exception {
        EstacionamentoWPSActivity tela = abrirConsulta((String) null);
        PagarTicketWPSActivity pagamento = consultar(tela, ticket);
        preencherCartao(pagamento, "4111111111111111", false);
        // A document value is set so the statement's receipt can be checked for it.
        texto(pagamento, R.id.pagamento_documento_cartao, "11222333000181");
        pagar(pagamento);
        proximaTela(pagamento, ComprovantePagamentoEstacionamentoActivity.class);

        assertTrue(shadowOf(tela).clickMenuItem(R.id.menu_bt_comprovantes));
        // Only the class of the started activity is checked; the statement is then opened through
        // the start call instead.
        assertEquals(ExtratoWPSActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());

        fw.iniciarWPSParaExibirExtrato(garagem(), usuario, callback);
        ExtratoWPSActivity extrato = proximaTela(host, ExtratoWPSActivity.class);
        // The list is filled asynchronously, so the wait lasts until it exists and holds the
        // single payment just made.
        aguarda(() -> extrato.findViewById(android.R.id.list) != null && ((ListView) extrato.findViewById(android.R.id.list)).getCount() == 1);
        ListView lista = extrato.findViewById(android.R.id.list);
        // Clicking needs a row view, so one is taken from the adapter for position 0.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);

        ReciboWPSActivity recibo = proximaTela(extrato, ReciboWPSActivity.class);
        assertEquals(ticket, texto(recibo, R.id.recibo_numero_ticket));
        // The 1200 cents paid appear as 12 formatted with two decimals in the default locale, so
        // the decimal mark follows the runtime's locale.
        assertEquals("R$ " + String.format("%.02f", 12f), texto(recibo, R.id.recibo_valor_pago));
        assertEquals("11222333000181", texto(recibo, R.id.recibo_cpf_cnpj));
    }
}
