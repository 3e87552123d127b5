/*
 * Robolectric tests that drive the parking framework's WPS flows against the local gateway server:
 * Pix payment, cancellation and resumption, banner promotions, the fiscal-receipt promotion and
 * the host's coupons. Each flow starts with a framework start call and builds the lookup screen
 * from the intent the host was asked to start. From there each screen is built from the intent its
 * predecessor left in Robolectric's queue. Activities are not chained for real, so every result
 * goes back by hand with receiveResult, using the request intent that the helpers kept. Time-based
 * polling is driven by advancing the main looper's clock. Checks read the screens, the gateway's
 * state and the avisos list that the host listeners append to.
 */
package br.com.ralratro.frameworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.frameworkestacionamento.modelo.TransacaoPixWPS;
import br.com.ralratro.frameworknepos.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localservers.WpsGatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Pix, promotions and coupons, each from its start through the screens to its result. */
@RunWith(RobolectricTestRunner.class)
public class PixPromocoesWPSTest extends WpsTeste {

    /**
     * The card list from cartao() is a fresh mutable list, so appending Pix here changes no other
     * test's list; pedirPix later asserts that the Pix form is visible with these methods.
     */
    private static ArrayList<MBMeioPagamento> cartaoEPix() {
        ArrayList<MBMeioPagamento> meios = cartao();
        meios.add(new MBMeioPagamento("Pix", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix));
        return meios;
    }

    /**
     * A null coupon picks the start overload without one. The lookup screen is built from the
     * intent the host was asked to start, the test's ticket is typed, and the query is clicked;
     * the payment screen is awaited among what the lookup screen starts next.
     */
    private PagarTicketWPSActivity pagamento(MBCupomEstacionamentoWPS cupom) throws InterruptedException {
        if (cupom == null) {
            fw.iniciarWPS(garagem(), usuario, true, null, cartaoEPix(), callback);
        } else {
            fw.iniciarWPS(garagem(), usuario, cupom, true, null, cartaoEPix(), callback);
        }
        // getNextStartedActivity removes the intent from the host's queue, so this call must come
        // right after the start call.
        EstacionamentoWPSActivity tela = Robolectric.buildActivity(EstacionamentoWPSActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ((EditText) tela.findViewById(R.id.estacionamento_numero_ticket)).setText(ticket);
        tela.findViewById(R.id.estacionamento_consultar_ticket).performClick();
        return proximaTela(tela, PagarTicketWPSActivity.class);
    }

    /** The screen de started for its result, once it shows. */
    private static Intent aguardaResultado(Activity de, Class<?> tela) throws InterruptedException {
        // A one-element array lets the lambda store the match, because captured locals must be
        // effectively final.
        Intent[] achado = new Intent[1];
        aguarda(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult r;
            // Drains intents started for result, dropping those of other classes; once a match is
            // found it stops, so later starts stay queued for the next lookup.
            while (achado[0] == null && (r = shadowOf(de).getNextStartedActivityForResult()) != null) {
                if (r.intent.getComponent().getClassName().equals(tela.getName())) {
                    achado[0] = r.intent;
                }
            }
            return achado[0] != null;
        });
        return achado[0];
    }

    private PagarTicketPixWPSActivity pedirPix(PagarTicketWPSActivity pagamento) throws InterruptedException {
        assertEquals(View.VISIBLE, pagamento.findViewById(R.id.pagamento_formulario_pix).getVisibility());
        ((EditText) pagamento.findViewById(R.id.pagamento_documento_pix)).setText("52998224725");
        pagamento.pagarComPix(pagamento.findViewById(R.id.pagamento_documento_pix));
        // The Pix screen is started for a result, so it is looked for in that queue and not among
        // plain starts.
        Intent pix = aguardaResultado(pagamento, PagarTicketPixWPSActivity.class);
        return Robolectric.buildActivity(PagarTicketPixWPSActivity.class, pix).setup().get();
    }

    private static String idTransacao(Activity pix) {
        // The transaction travels as the Parcelable "transacao_pix" extra; its id is what the
        // gateway's pagarPix and cancelarPix take.
        return pix.getIntent().<TransacaoPixWPS>getParcelableExtra("transacao_pix").getIdTransacao();
    }

    /** Lets the screen's 5 s poll of the transaction run. */
    private static void esperarConsulta() {
        // Six seconds passes one 5 s period; idleFor moves Robolectric's clock forward and runs
        // the tasks that come due, including the next query.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void pixShowsTheCodeAndOpensTheReceiptOncePaid() throws Exception {
        PagarTicketWPSActivity pagamento = pagamento(null);
        PagarTicketPixWPSActivity pix = pedirPix(pagamento);
        String codigo = ((TextView) pix.findViewById(R.id.pagamento_codigo_pix)).getText().toString();
        // 12.00 is the 1200 that preparar registered for the ticket, so the code carries the
        // ticket's full amount.
        assertTrue(codigo.startsWith("000201") && codigo.contains("12.00"));
        pix.copiarCodigoPix(pix.findViewById(R.id.pagamento_codigo_pix));
        assertEquals(codigo, ((ClipboardManager) pix.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        // Written by Anotador's sucessoAoSolicitarPagamentoPixDoTicket as "pix", the ticket and
        // the amount in cents.
        assertTrue(avisos.contains("pix " + ticket + " 1200"));

        // One query runs while the transaction is still unpaid; only then does the gateway mark it
        // paid, so the paid state is seen on a later query.
        esperarConsulta();
        assertTrue(gateway.pagarPix(idTransacao(pix)));
        // Two periods pass before any reply is read, as on a slow network: one query at a time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Each round advances another period and idles, until a query has seen the payment and the
        // Pix screen has finished.
        aguarda(() -> {
            esperarConsulta();
            return pix.isFinishing();
        });
        ReciboWPSActivity recibo = proximaTela(pix, ReciboWPSActivity.class);
        // The pause, then an idle, lets work posted to the main looper during the pause run before
        // the receipt is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, recibo.findViewById(R.id.sucesso_pagamento).getVisibility());
        assertEquals(ticket, ((TextView) recibo.findViewById(R.id.recibo_numero_ticket)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(pix).getResultCode());
        // Exactly one "pago" entry (amount 1200, discount 0) shows that the queued periods did not
        // report the payment more than once.
        assertEquals(1, avisos.stream().filter(("pago " + ticket + " 1200 0")::equals).count());
        assertTrue(gateway.isPago(WpsGatewayServer.GARAGEM, ticket));
    }

    @Test
    public void aCancelledPixGoesBackToThePaymentScreen() throws Exception {
        PagarTicketWPSActivity pagamento = pagamento(null);
        PagarTicketPixWPSActivity pix = pedirPix(pagamento);
        // Cancelled at the gateway, the next query gets the cancelled state and the screen shows
        // the Pix connection error.
        assertTrue(gateway.cancelarPix(idTransacao(pix)));
        esperarConsulta();
        assertEquals(pix.getString(R.string.mb_erro_conexao_pix), aguardaMensagem());
        // Confirming the error finishes the Pix screen with RESULT_CANCELED, which is then
        // delivered by hand to the payment screen.
        clicar((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);

        assertTrue(pix.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pix).getResultCode());
        shadowOf(pagamento).receiveResult(pix.getIntent(), Activity.RESULT_CANCELED, shadowOf(pix).getResultIntent());
        // True once the latest dialog is no progress dialog or is no longer showing, so the
        // payment screen has settled after the cancelled result.
        aguarda(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(pagamento.isFinishing());
        assertFalse(gateway.isPago(WpsGatewayServer.GARAGEM, ticket));
    }

    @Test
    public void aPendingPixIsResumedFromItsStart() throws Exception {
        // A Pix transaction is asked for first, only to obtain a real id, code, deadline and entry
        // date to resume with.
        PagarTicketPixWPSActivity pedido = pedirPix(pagamento(null));
        TransacaoPixWPS transacao = pedido.getIntent().getParcelableExtra("transacao_pix");

        // The amount 1200 and discount 0 match the registered ticket. The flag passed is false,
        // unlike the true that pagamento() passes, and the resumed flow goes from the lookup
        // screen straight to the Pix screen without a new query.
        fw.iniciarWPSParaExibirTransacao(garagem(), transacao.getIdTransacao(), transacao.getQrCodePix(), transacao.getDataLimite(),
                transacao.getTicket().getDataDeEntrada(), 0, null, null, 1200, 0, ticket, usuario, false, cartaoEPix(), callback);
        EstacionamentoWPSActivity tela = proximaTela(host, EstacionamentoWPSActivity.class);
        PagarTicketPixWPSActivity pix = proximaTela(tela, PagarTicketPixWPSActivity.class);
        assertEquals(transacao.getQrCodePix(), ((TextView) pix.findViewById(R.id.pagamento_codigo_pix)).getText().toString());
        // Recreated, as on a rotation, the screen does not open the Pix screen once more.
        while (shadowOf(host).getNextStartedActivity() != null) { }
        // A new lookup screen built from the same intent opens the Pix screen again, as the
        // assertion shows; after recreate with its saved state it opens nothing more.
        ActivityController<EstacionamentoWPSActivity> girada = Robolectric.buildActivity(EstacionamentoWPSActivity.class, tela.getIntent()).setup();
        assertNotNull(shadowOf(host).getNextStartedActivity());
        girada.recreate();
        assertNull(shadowOf(host).getNextStartedActivity());

        // Paying the resumed transaction lets the Pix screen that was shown first reach the
        // receipt with this ticket.
        gateway.pagarPix(transacao.getIdTransacao());
        esperarConsulta();
        assertEquals(ticket, ((TextView) proximaTela(pix, ReciboWPSActivity.class).findViewById(R.id.recibo_numero_ticket)).getText().toString());
    }

    @Test
    public void aPixAskedForATicketPaidMeanwhileShowsTheGatewaysMessage() throws Exception {
        PagarTicketWPSActivity pagamento = pagamento(null);
        // The first Pix request is paid at the gateway; asking again for the same ticket gets the
        // gateway's error, which is shown and reported through
        // erroAoSolicitarPagamentoPixDoTicket.
        gateway.pagarPix(idTransacao(pedirPix(pagamento)));
        pagamento.pagarComPix(pagamento.findViewById(R.id.pagamento_documento_pix));
        assertEquals("Este ticket já foi pago", aguardaMensagem());
        assertTrue(avisos.contains("erroPix " + ticket + " Este ticket já foi pago"));
    }

    @Test
    public void aSimplePromotionFromTheBannerComesBackAsTheDiscountedTicket() throws Exception {
        PagarTicketWPSActivity pagamento = pagamento(null);
        View banner = pagamento.findViewById(R.id.banner_descontos_estacionamento_include);
        // The banner is shown before any discount is applied; after one is applied it is hidden.
        assertEquals(View.VISIBLE, banner.getVisibility());
        Intent[] pedidos = new Intent[2];
        Activity[] telas = abrirPromocao(pagamento, 0, pedidos);
        PromocaoEstacionamentoWPSActivity promocao = (PromocaoEstacionamentoWPSActivity) telas[1];
        // Row 0 of the three listed promotions is the simple one titled Cinema, with no validity
        // shown.
        assertEquals(3, ((ListView) telas[0].findViewById(android.R.id.list)).getCount());
        assertEquals("Cinema", ((TextView) promocao.findViewById(R.id.promocao_estacionamento_titulo)).getText().toString());
        assertEquals(View.GONE, promocao.findViewById(R.id.promocao_estacionamento_wrapper_validade).getVisibility());
        // Recreated, as on a rotation, it shows the details once.
        ActivityController<PromocaoEstacionamentoWPSActivity> girada = Robolectric.buildActivity(PromocaoEstacionamentoWPSActivity.class, pedidos[1]).setup().recreate();
        assertEquals(1, girada.get().getSupportFragmentManager().getFragments().size());
        promocao.findViewById(R.id.promocao_estacionamento_bt_regulamento).performClick();
        Intent regulamento = proximaTelaIntent(promocao, ExibirSiteActivity.class);
        // The rules address is the gateway URL with the promotion's id, and the site screen loads
        // it unchanged into its WebView.
        assertEquals("http://127.0.0.1:8092/regulamento?id=11", regulamento.getStringExtra("url"));
        ExibirSiteActivity site = Robolectric.buildActivity(ExibirSiteActivity.class, regulamento).setup().get();
        assertEquals(regulamento.getStringExtra("url"), shadowOf((android.webkit.WebView) site.findViewById(R.id.webview_exibicao)).getLastLoadedUrl());

        promocao.findViewById(R.id.promocao_estacionamento_bt_utilizar_desconto).performClick();
        aguarda(promocao::isFinishing);
        // Results go back in reverse order, the details to the list and then the list to the
        // payment screen, each with the request intent that started it.
        shadowOf(telas[0]).receiveResult(pedidos[1], Activity.RESULT_OK, shadowOf(promocao).getResultIntent());
        shadowOf(pagamento).receiveResult(pedidos[0], Activity.RESULT_OK, shadowOf(telas[0]).getResultIntent());
        // The tariff falls from 12,00 to 7,00 with the promotion applied.
        assertTrue(((TextView) pagamento.findViewById(R.id.pagamento_tarifa_ticket)).getText().toString().endsWith("7,00"));
        assertEquals(View.GONE, banner.getVisibility());
    }

    /** Opens the promotion at the given row of the list the payment screen's banner opens. */
    private Activity[] abrirPromocao(PagarTicketWPSActivity pagamento, int linha, Intent[] pedidos) throws InterruptedException {
        // The banner click starts the promotion list for a result; its request intent is kept in
        // pedidos[0], so the caller can answer it.
        pagamento.findViewById(R.id.banner_descontos_estacionamento_include).performClick();
        pedidos[0] = aguardaResultado(pagamento, ListarPromocoesEstacionamentoWPSActivity.class);
        ListarPromocoesEstacionamentoWPSActivity promocoes = Robolectric.buildActivity(ListarPromocoesEstacionamentoWPSActivity.class, pedidos[0]).setup().get();
        // The list view is awaited before use, and the loop idles the main looper so the list
        // screen can finish setting up.
        aguarda(() -> promocoes.findViewById(android.R.id.list) != null);
        ListView itens = promocoes.findViewById(android.R.id.list);
        // getView with a null cell builds a fresh one; the row number also serves as the id.
        itens.performItemClick(itens.getAdapter().getView(linha, null, itens), linha, linha);
        pedidos[1] = aguardaResultado(promocoes, PromocaoEstacionamentoWPSActivity.class);
        // Delivered as Android delivers it: through a parcel.
        Parcel entrega = Parcel.obtain();
        // Writing the intent out and reading it back makes the details screen get its extras in
        // parceled form, as a real start gives them, instead of the same objects.
        pedidos[1].writeToParcel(entrega, 0);
        entrega.setDataPosition(0);
        return new Activity[]{promocoes, Robolectric.buildActivity(PromocaoEstacionamentoWPSActivity.class, Intent.CREATOR.createFromParcel(entrega)).setup().get()};
    }

    /** Hands the promotion screen a scanned receipt QR code as the scanner does, and gives the dialog that follows. */
    private static AlertDialog lerNota(PromocaoEstacionamentoWPSActivity promocao, String qrCode) throws InterruptedException {
        // The scanner is expected to be started for a result; the reply carries the code as the
        // "Barcode" extra, with result code 0.
        Intent leitor = aguardaResultado(promocao, BarcodeActivity.class);
        Intent lido = new Intent().putExtra("Barcode", new br.com.ralratro.frameworkestacionamento.barcode.BarcodeData(qrCode, qrCode, 256));
        shadowOf(promocao).receiveResult(leitor, 0, lido);
        // Waits for the message dialog that the scan leads to, so the caller reads the dialog for
        // this receipt.
        aguardaMensagem();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFiscalReceiptPromotionTakesScannedReceiptsUntilItsTarget() throws Exception {
        String nota1 = "https://nfce.exemplo/qrcode?p=" + usuario + "1";
        String nota2 = "https://nfce.exemplo/qrcode?p=" + usuario + "2";
        // Two receipts known to the gateway, of 3000 and 2000 cents, under the same issuer.
        gateway.adicionarNota(nota1, 3000, "11222333000181");
        gateway.adicionarNota(nota2, 2000, "11222333000181");
        PagarTicketWPSActivity pagamento = pagamento(null);
        Intent[] pedidos = new Intent[2];
        Activity[] telas = abrirPromocao(pagamento, 1, pedidos);
        PromocaoEstacionamentoWPSActivity promocao = (PromocaoEstacionamentoWPSActivity) telas[1];
        promocao.findViewById(R.id.promocao_estacionamento_bt_enviar_cupons).performClick();

        // An unknown receipt counts nothing: 5000 cents, R$ 50,00, are still missing.
        AlertDialog notas = lerNota(promocao, "https://nfce.exemplo/qrcode?p=desconhecida");
        assertEquals("Nota fiscal não encontrada.\n\nFaltam R$ 50,00 em notas fiscais para o desconto.", ((TextView) notas.findViewById(android.R.id.message)).getText().toString());
        clicar(notas, AlertDialog.BUTTON_NEUTRAL);
        notas = lerNota(promocao, nota1);
        // After the 3000 receipt, 5000 - 3000 = 2000, so R$ 20,00 are missing, and the confirm
        // button stays hidden until the target is met.
        assertEquals("Faltam R$ 20,00 em notas fiscais para o desconto.", ((TextView) notas.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, notas.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        clicar(notas, AlertDialog.BUTTON_NEUTRAL);
        notas = lerNota(promocao, nota2);
        // The 2000 receipt completes the 5000, so confirming is possible and ends the promotion
        // screen with its result.
        clicar(notas, AlertDialog.BUTTON_POSITIVE);

        aguarda(promocao::isFinishing);
        shadowOf(telas[0]).receiveResult(pedidos[1], Activity.RESULT_OK, shadowOf(promocao).getResultIntent());
        shadowOf(pagamento).receiveResult(pedidos[0], Activity.RESULT_OK, shadowOf(telas[0]).getResultIntent());
        // With this promotion applied the tariff ends in 6,00.
        assertTrue(((TextView) pagamento.findViewById(R.id.pagamento_tarifa_ticket)).getText().toString().endsWith("6,00"));
    }

    @Test
    public void aCouponOfTheHostIsAppliedAndRemoved() throws Exception {
        MBCupomEstacionamentoWPS metade = new MBCupomEstacionamentoWPS();
        metade.setIdDescontoWps(13);
        metade.setIdCupom("METADE");
        metade.setTitulo("Metade do valor");
        // Added before the flow starts, because Anotador hands the host app this same list as the
        // available coupons.
        cupons.add(metade);
        PagarTicketWPSActivity pagamento = pagamento(null);
        pagamento.adicionarCupom(null);
        Intent lista = aguardaResultado(pagamento, ListarCuponsEstacionamentoWPSActivity.class);
        ListarCuponsEstacionamentoWPSActivity listagem = Robolectric.buildActivity(ListarCuponsEstacionamentoWPSActivity.class, lista).setup().get();
        ListView itens = listagem.findViewById(android.R.id.list);
        // A recycled cell that showed another coupon's image shows none for a coupon without one.
        View celula = itens.getAdapter().getView(0, null, itens);
        ImageView imagem = celula.findViewById(R.id.imagem);
        imagem.setImageResource(R.drawable.mb_ico_info_erro);
        itens.getAdapter().getView(0, celula, itens);
        assertNull(imagem.getDrawable());
        itens.performItemClick(itens.getAdapter().getView(0, null, itens), 0, 0);
        Intent ver = aguardaResultado(listagem, VerCupomActivity.class);
        VerCupomActivity cupom = Robolectric.buildActivity(VerCupomActivity.class, ver).setup().get();
        assertEquals("Metade do valor", ((TextView) cupom.findViewById(R.id.titulo)).getText().toString());
        cupom.adicionarCupom(null);

        shadowOf(listagem).receiveResult(ver, Activity.RESULT_OK, shadowOf(cupom).getResultIntent());
        shadowOf(pagamento).receiveResult(lista, Activity.RESULT_OK, shadowOf(listagem).getResultIntent());
        // The tariff is looked up inside the amount-to-pay view, so the value read is the one in
        // that block.
        TextView valor = pagamento.findViewById(R.id.valor_a_pagar_view).findViewById(R.id.pagamento_tarifa_ticket);
        // The coupon halves 12,00 to 6,00; the framework then reports it as the applied coupon.
        aguarda(() -> valor.getText().toString().endsWith("6,00"));
        assertEquals("METADE", fw.getCupomEstacionamentoWPSAplicado().getIdCupom());

        pagamento.removerCupom(null);
        // Removing it brings back the full 12,00, and the framework then holds no applied coupon.
        aguarda(() -> valor.getText().toString().endsWith("12,00"));
        assertEquals(null, fw.getCupomEstacionamentoWPSAplicado());
    }

    @Test
    public void aCouponWhoseDiscountTheGatewayLacksIsLookedUpAgainWithout() throws Exception {
        MBCupomEstacionamentoWPS cupom = new MBCupomEstacionamentoWPS();
        // Discount id 99 is one that the gateway does not have, so the query with it fails with
        // the gateway's message.
        cupom.setIdDescontoWps(99);
        cupom.setIdCupom("C99");
        PagarTicketWPSActivity pagamento = pagamento(cupom);
        // The payment screen still opens, after the query without the discount; its intent carries
        // the error flag and message, and the price is the full 12,00.
        assertTrue(pagamento.getIntent().getBooleanExtra("erroAoAplicarDesconto", false));
        assertEquals("Desconto não encontrado para esta garagem", pagamento.getIntent().getStringExtra("mensagemErroAoAplicarDesconto"));
        assertTrue(((TextView) pagamento.findViewById(R.id.pagamento_tarifa_ticket)).getText().toString().endsWith("12,00"));
        assertTrue(avisos.contains("erroConsulta " + ticket + " Desconto não encontrado para esta garagem"));
    }

    @Test
    public void aCouponChosenOnThePaymentScreenThatTheGatewayLacksIsLookedUpAgainWithout() throws Exception {
        MBCupomEstacionamentoWPS cupom = new MBCupomEstacionamentoWPS();
        cupom.setIdDescontoWps(99);
        cupom.setIdCupom("C99");
        cupons.add(cupom);
        PagarTicketWPSActivity pagamento = pagamento(null);
        pagamento.adicionarCupom(null);
        Intent lista = aguardaResultado(pagamento, ListarCuponsEstacionamentoWPSActivity.class);
        // The list screen is skipped; the chosen coupon goes straight to the payment screen as the
        // "cupom" extra of an OK result.
        shadowOf(pagamento).receiveResult(lista, Activity.RESULT_OK, new Intent().putExtra("cupom", cupom));

        View erro = pagamento.findViewById(R.id.info_erro_ao_aplicar_desconto);
        // The error view gets its click listener only once the failed discount has been handled,
        // and the progress dialog must be gone before the click.
        aguarda(erro::hasOnClickListeners);
        aguarda(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((TextView) pagamento.findViewById(R.id.pagamento_tarifa_ticket)).getText().toString().endsWith("12,00"));
        erro.performClick();
        assertEquals("Desconto não encontrado para esta garagem", aguardaMensagem());
    }

    /**
     * Unlike proximaTela it neither waits nor builds the screen; intents of other classes that it
     * passes are removed from the queue.
     */
    private static Intent proximaTelaIntent(Activity de, Class<?> tela) {
        Intent intent;
        while ((intent = shadowOf(de).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(tela.getName())) {
                return intent;
            }
        }
        throw new AssertionError(tela.getSimpleName() + " não foi aberta");
    }
}
