/*
 * Drives the Nepos flows end to end under Robolectric against a local gateway server and a local
 * ParkMonit server, both started in setUp. Each test begins with a framework start call or a
 * screen built by hand, then finds the screens the host activity launches, builds them from the
 * captured intents and clicks through them. Listeners installed in setUp append to the shared
 * eventos list. Assertions read that list, the latest dialog's message and the card or receipt
 * data the framework stored. abre stores the matched intent in ultima, so a test that needs that
 * intent must read it before the next abre call overwrites it.
 */
package br.com.ralratro.frameworkestacionamento;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarCartaoNepos;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoSolicitarTokenNepos;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemNepos;
import br.com.ralratro.frameworkestacionamento.modelo.TicketNepos;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;
import br.com.ralratro.frameworkestacionamento.util.UtilExtrato;
import br.com.ralratro.frameworknepos.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localservers.LocalServers;
import localservers.NeposGatewayServer;
import localservers.ParkMonitServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import testsupport.Singletons;

/** The Nepos jobs from their start calls, against the gateway replacement, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class NeposTest {

    /**
     * Base address handed to every MBGaragemNepos, so the framework's connections reach the local
     * gateway replacement.
     */
    private static final String URL_GATEWAY = "http://" + LocalServers.HOST + ":" + LocalServers.NEPOS_PORT;
    /**
     * Filled in call order by the callback and both listeners. Tests check membership or filter by
     * prefix because events of other kinds interleave. JUnit builds a new instance per test, so
     * the list starts empty each time.
     */
    private final List<String> eventos = new ArrayList<>();
    /**
     * Only failures leave a trace, recorded by message. A start call that fails therefore shows up
     * in eventos rather than failing the test.
     */
    private final Callback callback = new Callback() {
        @Override public void onSuccess() { }
        @Override public void onError(Exception e) { eventos.add(e.getMessage()); }
    };
    private AppCompatActivity host;
    private MBFrameworkEstacionamento fw;
    private NeposGatewayServer gateway;
    /** The host's answer to whether a ticket may be paid (null: it may). */
    private String podePagar;

    /**
     * Singletons.forget runs before getInstance so that the framework instance used here is
     * obtained against this test's new host activity and listeners.
     */
    @Before
    public void setUp() throws Exception {
        ParkMonitServer.start();
        gateway = NeposGatewayServer.start();
        Singletons.forget(MBFrameworkEstacionamento.class);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fw = MBFrameworkEstacionamento.getInstance(host);
        fw.setNeposListener(new MBFrameworkEstacionamentoNeposListener() {
            // Reads the field on each call, so a test can refuse one click ("" with no reason) and
            // allow the next (null) without reinstalling the listener.
            @Override public String podePagarTicketNepos(String ticket) { return podePagar; }
            // Produces entries such as "cartao VISA 1111", which the payment test asserts after
            // the card lookup finishes.
            @Override public void cartaoNeposGravadoComBandeira(String bandeira, String ultimosDigitos) { eventos.add("cartao " + bandeira + " " + ultimosDigitos); }
            @Override public void erroAoRealizarConsultaNepos(String ticket, String mensagem) { eventos.add("erro consulta " + ticket); }
            // Only the ticket and the integer amount are kept. For the fare shown as 14,00 the
            // test expects "pago 20000001 1400".
            @Override public void sucessoAoRealizarPagamentoNepos(String numeroTicket, String identificacaoIntegracao, int valorPago, String dataHoraLimite, String dataTransacao, String numeroRecibo, String serieRecibo, String enderecoGaragem) { eventos.add("pago " + numeroTicket + " " + valorPago); }
            @Override public void erroAoSolicitarPagamentoNepos(String numeroTicket, String mensagem, String statusPedido) { }
            @Override public void sucessoAoSolicitarPagamentoNepos(String numeroTicket, String identificacaoIntegracao, int valor) { }
            // Keeps the message and statusPedido so tests can match the exact text and status, for
            // example "7" after a refused order and "6" after an order that could not be matched.
            @Override public void erroAoRealizarPagamentoNepos(String numeroTicket, String mensagem, String statusPedido) { eventos.add("erro pagamento " + numeroTicket + " " + mensagem + " " + statusPedido); }
            @Override public void sucessoAoExibirComprovante(Activity activity) { eventos.add("comprovante"); }
        });
        fw.setFirebaseListener(new MBFrameworkEstacionamentoFirebaseListener() {
            @Override public void exibiuTela(String tela) { }
            // Only event names are recorded, prefixed with "firebase ". The payment test checks
            // that solicitar_pagamento_estacionamento_iniciado was sent.
            @Override public void realizouEvento(String nome, android.os.Bundle parametros) { eventos.add("firebase " + nome); }
        });
    }

    /**
     * Polls up to 100 times. Each miss advances the main looper clock by 250 ms, which runs
     * delayed posts such as polling retries, and sleeps 50 ms of real time so the connection
     * threads can reach the local servers. The worst case is about 25 s of looper time and 5 s of
     * wall time.
     */
    private static void aguarda(BooleanSupplier condicao) throws InterruptedException {
        boolean atendida = false;
        // The last evaluation is kept in atendida and asserted as is, instead of being evaluated
        // again. This matters because abre's condition consumes started intents.
        for (int i = 0; i < 100 && !(atendida = condicao.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        assertTrue(atendida);
    }

    /**
     * Intent of the last screen matched by abre. The payment test hands it back with receiveResult
     * so the opening screen gets its result.
     */
    private Intent ultima;

    /** Waits for the next started screen of that class, skipping others, and builds it. */
    private <T extends Activity> T abre(Class<T> tela) throws InterruptedException {
        aguarda(() -> {
            // getNextStartedActivity removes each intent it returns, so screens of other classes
            // started in between are dropped for good. A later abre for one of those classes would
            // wait until aguarda fails.
            for (Intent i; (i = shadowOf(host).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(tela.getName())) {
                    ultima = i;
                    return true;
                }
            }
            return false;
        });
        // Built from the captured intent, so the screen sees exactly the extras the framework put
        // in it.
        return Robolectric.buildActivity(tela, ultima).setup().get();
    }

    private static String mensagem() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // Yields null when no dialog was shown yet or the dialog has no message view, so waits
        // comparing a string with mensagem() keep polling instead of throwing.
        TextView texto = dialogo == null ? null : dialogo.findViewById(android.R.id.message);
        return texto == null ? null : texto.getText().toString();
    }

    private static void confirma() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive button's click posted to the main looper before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EstacionamentoNeposActivity iniciaEstacionamento() throws InterruptedException {
        // Garage "101" and user "u1" are the same keys guardaCartao stores under and the receipt
        // and card lookups read. 30 is the day limit the statement test relies on.
        fw.iniciarNeposComGaragem(new MBGaragemNepos(URL_GATEWAY, "101", "t1", "Garagem Central", 30), "u1", callback);
        return abre(EstacionamentoNeposActivity.class);
    }

    private static void consulta(Activity tela, String ticket) {
        ((EditText) tela.findViewById(R.id.estacionamento_numero_ticket)).setText(ticket);
        // The lookup answers asynchronously, so callers follow this with abre or aguarda.
        tela.findViewById(R.id.estacionamento_consultar_ticket).performClick();
    }

    private static void paga(PagarTicketNeposActivity tela) {
        ((ViewGroup) tela.findViewById(R.id.pagamento_wraper_botoes_formulario)).getChildAt(0).performClick();
    }

    /** Plays the browser on the card page: sends its form and answers where the gateway sends it. */
    private static String enviaCartao(String pagina, String numero) throws Exception {
        // Downloads the card page the gateway serves at that address.
        String html = new String(new URL(pagina).openStream().readAllBytes(), UTF_8);
        // With (?s) the dot also matches newlines, and the greedy leading .* makes the last
        // action="..." in the page the target. That target is resolved against the page address,
        // so relative actions work.
        HttpURLConnection envio = (HttpURLConnection) new URL(new URL(pagina), html.replaceAll("(?s).*action=\"([^\"]+)\".*", "$1")).openConnection();
        // Redirects are not followed, so the 303 and its Location header can be read. The Location
        // is the return address the web view has to recognise.
        envio.setInstanceFollowRedirects(false);
        envio.setDoOutput(true);
        // Form-encoded body. %2F encodes the slash in the expiry 12/40.
        envio.getOutputStream().write(("numero=" + numero + "&nome=Ana+Silva&validade=12%2F40&cvv=123").getBytes(UTF_8));
        assertEquals(303, envio.getResponseCode());
        return envio.getHeaderField("Location");
    }

    /** A card registered at the gateway and stored as the payment screen stores it. */
    private void guardaCartao(String numero) throws Exception {
        // Runs the token connection and then the card connection synchronously on the test thread,
        // where 0 from doInBackground means success for both. The card must be posted in between
        // so the tokenization id has a card behind it. Storing under "u1" and "101" makes the
        // payment screen offer this card.
        ConexaoSolicitarTokenNepos token = new ConexaoSolicitarTokenNepos(host, null);
        assertEquals(0, (int) token.doInBackground());
        enviaCartao(token.getUrlConsultado(), numero);
        ConexaoConsultarCartaoNepos cartao = new ConexaoConsultarCartaoNepos(host, null, token.getTokenizationIdConsultado());
        assertEquals(0, (int) cartao.doInBackground());
        PagarEstacionamentoUtil.salvarCartaoNepos(host, "u1", "101", cartao.getTokenId(), cartao.getToken(), cartao.getNumeroCartao(), cartao.getBandeira());
    }

    @Test
    public void payingATicketRegistersTheCardConfirmsTheOrderAndKeepsTheReceipt() throws Exception {
        // Registers the ticket at the local gateway before the lookup, so the consultation finds
        // it.
        gateway.adicionarTicket("101", "20000001", 130, 10, -1);
        consulta(iniciaEstacionamento(), "20000001");
        PagarTicketNeposActivity pagar = abre(PagarTicketNeposActivity.class);
        assertTrue(((TextView) pagar.findViewById(R.id.pagamento_tarifa_ticket)).getText().toString().contains("14,00"));

        ((ViewGroup) pagar.findViewById(R.id.pagamento_wrapper_cadastrar_cartao)).getChildAt(0).performClick();
        // The card registration asks for confirmation first. The site screen is only started after
        // the positive button is pressed.
        confirma();
        ExibirSiteNeposActivity site = abre(ExibirSiteNeposActivity.class);
        // Copied at once because the next abre call replaces ultima.
        Intent pedidoSite = ultima;
        String redirecionamento = enviaCartao(pedidoSite.getStringExtra("url"), "4111111111111111");
        // An address on another host that only carries the return address is not the return.
        shadowOf(site.webView).getWebViewClient().shouldOverrideUrlLoading(site.webView, "http://127.0.0.1/?volta=https://www.empresa.example/");
        assertFalse(site.isFinishing());
        // The gateway's real redirect is recognised as the return: the override returns true and
        // the screen finishes itself.
        assertTrue(shadowOf(site.webView).getWebViewClient().shouldOverrideUrlLoading(site.webView, redirecionamento));
        assertTrue(site.isFinishing());
        // Robolectric does not deliver the finished screen's result on its own, so the payment
        // screen receives RESULT_OK by hand.
        shadowOf(pagar).receiveResult(pedidoSite, Activity.RESULT_OK, new Intent());
        EditText cartao = pagar.findViewById(R.id.pagamento_numero_cartao_mascarado);
        // The masked number appears only after the card lookup started by that result completes on
        // its background thread.
        aguarda(() -> cartao.getText().toString().equals("411111******1111 (VISA)"));
        assertTrue(eventos.contains("cartao VISA 1111"));

        ((EditText) pagar.findViewById(R.id.pagamento_documento_cartao)).setText("52998224725");
        // The host refusing with no reason stops the payment and takes the loading away.
        podePagar = "";
        paga(pagar);
        // Waits until the loading dialog shown for the first click has been closed.
        aguarda(() -> !ShadowDialog.getLatestDialog().isShowing());
        podePagar = null;
        paga(pagar);
        assertTrue(eventos.contains("firebase solicitar_pagamento_estacionamento_iniciado"));
        // The order confirmation screen comes first. The receipt is opened from it once the
        // gateway reports the order as paid.
        abre(ConfirmarPedidoNeposActivity.class);
        ReciboNeposActivity recibo = abre(ReciboNeposActivity.class);
        assertEquals("20000001", ((TextView) recibo.findViewById(R.id.recibo_numero_ticket)).getText().toString());
        assertEquals("Garagem Central", ((TextView) recibo.findViewById(R.id.recibo_nepos_nome_estabelecimento)).getText().toString());
        assertTrue(eventos.containsAll(List.of("pago 20000001 1400", "comprovante")));
        // Exactly one receipt was kept for this user and garage within the 30-day limit.
        assertEquals(1, UtilExtrato.listarRecibos(host, "u1", "101", 30).size());
    }

    @Test
    public void theStatementListsTheKeptReceiptsWithinTheDayLimitAndARowOpensItsReceipt() throws Exception {
        // Dated far in the past, outside the garage's 30-day limit, so the statement must leave it
        // out.
        UtilExtrato.cadastrarRecibo(host, "u1", "101", "2020-01-10T10:00:00", "NEP-0", "5.0");
        // Dated now, so it is the single row expected below.
        UtilExtrato.cadastrarRecibo(host, "u1", "101", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date()), "NEP-1", "14.0");
        fw.iniciarNeposParaAbrirExtrato(new MBGaragemNepos(URL_GATEWAY, "101", "t1", "Garagem Central", 30), "u1", callback);
        ExtratoNeposActivity extrato = abre(ExtratoNeposActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ListView lista = extrato.findViewById(android.R.id.list);
        assertEquals(1, lista.getAdapter().getCount());
        TextView valor = lista.getAdapter().getView(0, null, lista).findViewById(R.id.extrato_lista_celula_tarifa);
        // Either decimal separator is accepted because the currency formatting depends on the
        // default locale.
        assertTrue(valor.getText().toString().matches("R\\$ 14[.,]00"));

        shadowOf(lista).performItemClick(0);
        ReciboNeposActivity recibo = abre(ReciboNeposActivity.class);
        // The ticket number is not part of the stored row, so the receipt screen got it from a
        // lookup against the local servers.
        assertEquals("10000003", ((TextView) recibo.findViewById(R.id.recibo_numero_ticket)).getText().toString());
    }

    @Test
    public void theLookupShowsAnUnknownTicketAndDeletesTheStoredCard() throws Exception {
        EstacionamentoNeposActivity tela = iniciaEstacionamento();
        consulta(tela, "99999999");
        // Waits for the not-found message, which comes only after the gateway's answer.
        aguarda(() -> host.getString(R.string.mb_erro_conexao_ticket_nao_encontrado).equals(mensagem()));
        assertTrue(eventos.contains("erro consulta 99999999"));

        guardaCartao("4111111111111111");
        shadowOf(tela).clickMenuItem(R.id.menu_bt_apagar_cartao);
        confirma();
        // After the delete is confirmed, the stored card token reads as an empty string.
        assertEquals("", PagarEstacionamentoUtil.recuperarCartaoTokenNepos(host, "u1", "101"));
        assertEquals(host.getString(R.string.mb_dados_cartao_apagados_sucesso), mensagem());
    }

    @Test
    public void aBadDocumentOrAnExpiredSessionStopsThePaymentAndARefusedOrderStopsThePolling() throws Exception {
        // Both tickets are set up on the gateway before the lookup screen opens.
        gateway.adicionarTicket("101", "20000002", 90, 0, -1);
        gateway.adicionarTicket("101", "20000003", 90, 10, -1);
        EstacionamentoNeposActivity tela = iniciaEstacionamento();
        guardaCartao("4000000000000002");
        consulta(tela, "20000002");
        PagarTicketNeposActivity pagar = abre(PagarTicketNeposActivity.class);
        EditText documento = pagar.findViewById(R.id.pagamento_documento_cartao);
        documento.setText("12345678900");
        paga(pagar);
        // An invalid document is rejected on the form itself, with an inline error message.
        assertEquals(host.getString(R.string.mb_cpf_cnpj_invalido), ((TextView) pagar.findViewById(R.id.pagamento_texto_erros)).getText().toString());
        documento.setText("");
        paga(pagar);
        // With the document field empty the request goes out, and the gateway's answer is shown as
        // an expired ticket session.
        aguarda(() -> host.getString(R.string.mb_erro_ticket_expirado).equals(mensagem()));

        consulta(tela, "20000003");
        paga(abre(PagarTicketNeposActivity.class));
        abre(ConfirmarPedidoNeposActivity.class);
        Thread.sleep(NeposGatewayServer.PROCESSAMENTO_MS); // refused before the first query
        String negada = host.getString(R.string.mb_erro_transacao, host.getString(R.string.mb_erro_transacao_negada));
        aguarda(() -> negada.equals(mensagem()));
        // Dialog count right after the refusal. If the order were still being polled, the 10 s
        // advance below would let more queries run and show more dialogs.
        int dialogos = ShadowDialog.getShownDialogs().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogos, ShadowDialog.getShownDialogs().size());
        // Exactly one payment error was reported, with the refusal message and status "7".
        assertEquals(List.of("erro pagamento 20000003 " + negada + " 7"), eventos.stream().filter(e -> e.startsWith("erro pagamento")).toList());
    }

    @Test
    public void anOrderFoundByTicketMoreThanTenMinutesOldIsNotTakenAsThisPayment() throws Exception {
        gateway.adicionarTicket("101", "20000004", 30, 10, 12);
        iniciaEstacionamento();
        guardaCartao("4111111111111111");
        // A hand-built quote whose session expiry lies far ahead, so the payment is not stopped as
        // expired.
        TicketNepos cotado = new TicketNepos(new JSONObject().put("identificacaoMidia", "20000004").put("valorAPagar", 800)
                .put("horaExpiracaoSessao", "2099-01-01T00:00:00"));
        paga(Robolectric.buildActivity(PagarTicketNeposActivity.class, new Intent(host, PagarTicketNeposActivity.class).putExtra("ticketNepos", cotado)).setup().get());
        ConfirmarPedidoNeposActivity confirmar = abre(ConfirmarPedidoNeposActivity.class);
        // The screen gets no integration id in its intent, so it has to find the order by ticket
        // number.
        assertNull(confirmar.getIntent().getStringExtra(ConfirmarPedidoNeposActivity.IDENTIFICACAO_INTEGRACAO));
        String erro = host.getString(R.string.mb_erro_ao_verificar_pagamento);
        aguarda(() -> erro.equals(mensagem()));
        // The order found by ticket is not accepted, and the host is told once, with status "6".
        assertEquals(List.of("erro pagamento 20000004 " + erro + " 6"), eventos.stream().filter(e -> e.startsWith("erro pagamento")).toList());

        // With no order for the ticket at all, the failed query ends the wait with the same error.
        confirma();
        TicketNepos semPedido = new TicketNepos(new JSONObject().put("identificacaoMidia", "20000099").put("valorAPagar", 800));
        // Built directly from an intent with only the ticket, bypassing the payment screen.
        Robolectric.buildActivity(ConfirmarPedidoNeposActivity.class, new Intent(host, ConfirmarPedidoNeposActivity.class).putExtra("ticketNepos", semPedido)).setup();
        // Requires the error dialog to still be showing, so the wait ended on this error rather
        // than on a leftover dialog.
        aguarda(() -> erro.equals(mensagem()) && ShadowDialog.getLatestDialog().isShowing());
    }
}
