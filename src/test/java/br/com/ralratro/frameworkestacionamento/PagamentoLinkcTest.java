/*
 * Drives the Linkc flows under Robolectric, from the framework's start calls through lookup,
 * payment, statement and receipt screens, against a local gateway server and a local ParkMonit
 * server. setUp gives each test a fresh framework instance and a listener proxy that records every
 * listener call by name in eventos. Tickets come from a static counter, so each one is new to the
 * gateway. Unlike the Nepos tests, abre requires the very next screen started by the given
 * activity to be of the expected class, so tests must consume screens in the exact order they are
 * started.
 */
package br.com.ralratro.frameworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.ralratro.frameworkestacionamento.barcode.BarcodeData;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemLinkc;
import br.com.ralratro.frameworkestacionamento.modelo.ReciboLinkc;
import br.com.ralratro.frameworknepos.R;

import com.google.android.gms.common.api.CommonStatusCodes;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import localservers.LinkcGatewayServer;
import localservers.LocalServers;
import localservers.ParkMonitServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import testsupport.Singletons;

/** The Linkc jobs, from the start calls (behind the licence check) to the receipt. */
@RunWith(RobolectricTestRunner.class)
public class PagamentoLinkcTest {

    /**
     * Uses the local gateway's own credentials, so the token request is accepted. Tracking id "t1"
     * is the garage the statement test reads.
     */
    private static final MBGaragemLinkc GARAGEM = new MBGaragemLinkc("http://" + LocalServers.HOST + ":" + LocalServers.LINKC_PORT,
            LinkcGatewayServer.USUARIO, LinkcGatewayServer.SENHA, "t1", "Garagem");
    /**
     * Static, so it keeps growing across the tests of this class and no two tests reuse a ticket
     * number.
     */
    private static int tickets;
    private final List<String> eventos = new ArrayList<>();
    private final Callback callback = new Callback() {
        @Override public void onSuccess() { }
        // Any error from a start call fails the test at once, unlike the Nepos tests that only
        // record it.
        @Override public void onError(Exception e) { throw new AssertionError(e); }
    };
    private LinkcGatewayServer gateway;
    private AppCompatActivity host;
    private MBFrameworkEstacionamento fw;

    @Before
    public void setUp() throws Exception {
        ParkMonitServer.start();
        gateway = LinkcGatewayServer.start();
        // Every test starts with the acquirer available. Only the declined-payment test switches
        // it off.
        gateway.setAdquirenteDisponivel(true);
        Singletons.forget(MBFrameworkEstacionamento.class);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fw = MBFrameworkEstacionamento.getInstance(host);
        fw.setLinkcListener((MBFrameworkEstacionamentoLinkcListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MBFrameworkEstacionamentoLinkcListener.class}, (p, metodo, args) -> {
                    // Records every listener call by method name, in call order. Calls whose name
                    // starts with "cartao" also carry their arguments, giving entries such as
                    // "cartaoLinkcGravadoComBandeira[Visa, 1111]". Every call is answered with
                    // null.
                    eventos.add(metodo.getName() + (metodo.getName().startsWith("cartao") ? List.of(args) : ""));
                    return null;
                }));
    }

    /** A car that entered 70 minutes ago: two hours, R$ 15,00. */
    private String novoTicket() {
        // Pre-increment makes the first number 20000001, the next 20000002, and so on.
        String numero = String.valueOf(20000000 + ++tickets);
        gateway.adicionarTicket(numero, new Date(System.currentTimeMillis() - 70 * 60000L));
        return numero;
    }

    private static void aguarda(BooleanSupplier condicao) throws InterruptedException {
        // idle only runs tasks already due and never moves the clock. The wait therefore relies on
        // about 100 × 50 ms of real time for background connections to finish.
        for (int i = 0; i < 100 && !condicao.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condicao.getAsBoolean());
    }

    /** The screen {@code de} opens next, once its connections answer, built and shown. */
    private static <T extends Activity> T abre(Activity de, Class<T> tela) throws InterruptedException {
        // peekNextStartedActivity leaves the intent in place, so waiting consumes nothing. The
        // intent taken next must belong to the expected screen or the assertion fails.
        aguarda(() -> shadowOf(de).peekNextStartedActivity() != null);
        Intent intent = shadowOf(de).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    private static String texto(Activity tela, int id) {
        // Non-breaking spaces become plain spaces, so currency texts compare equal to literals
        // such as "R$ 15,00".
        return ((TextView) tela.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    private static String mensagem() {
        TextView texto = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return texto.getText().toString();
    }

    /** The ticket lookup, opened by the start call (the licence check then blocks later starts of the garage). */
    private EstacionamentoLinkcActivity busca(MBGaragemLinkc garagem, String usuario) throws InterruptedException {
        // Consumes the lookup screen's intent from the host, so the host's later intents start
        // fresh.
        fw.iniciarLinkcComGaragem(garagem, usuario, callback);
        return abre(host, EstacionamentoLinkcActivity.class);
    }

    private static void consulta(EstacionamentoLinkcActivity busca, String ticket) {
        ((EditText) busca.findViewById(R.id.estacionamento_numero_ticket)).setText(ticket);
        busca.findViewById(R.id.estacionamento_consultar_ticket).performClick();
    }

    /**
     * Fills every card field except the document, which stays as the form already holds it.
     */
    private static void preenche(PagarTicketLinkcActivity tela, String numero, String validade, String codigo) {
        ((EditText) tela.findViewById(R.id.pagamento_numero_cartao)).setText(numero);
        ((EditText) tela.findViewById(R.id.pagamento_validade_cartao)).setText(validade);
        ((EditText) tela.findViewById(R.id.pagamento_codigo_cartao)).setText(codigo);
        ((EditText) tela.findViewById(R.id.pagamento_nome_cartao)).setText("ANA SILVA");
    }

    private static void pagar(PagarTicketLinkcActivity tela) {
        ((ViewGroup) tela.findViewById(R.id.pagamento_wraper_botoes_formulario)).getChildAt(0).performClick();
    }

    @Test
    public void aTicketIsPaidWithATypedCardThenAnotherWithTheSavedCard() throws Exception {
        String primeiro = novoTicket();
        EstacionamentoLinkcActivity busca = busca(GARAGEM, "u-pagar");
        busca.findViewById(R.id.estacionamento_scanner_ticket).performClick();
        // The scanner screen's intent is taken and never built; its result is delivered by hand
        // below.
        Intent leitor = shadowOf(busca).getNextStartedActivity();
        // The scanned code is an address whose tkt parameter carries the ticket number, which the
        // lookup uses.
        shadowOf(busca).receiveResult(leitor, CommonStatusCodes.SUCCESS,
                new Intent().putExtra(BarcodeActivity.BarcodeObject, new BarcodeData("https://linkc.com.br/t?tkt=" + primeiro, "", 256)));
        PagarTicketLinkcActivity pagamento = abre(busca, PagarTicketLinkcActivity.class);
        assertEquals(primeiro, texto(pagamento, R.id.pagamento_numero_ticket));
        assertEquals("R$ 15,00", texto(pagamento, R.id.pagamento_tarifa_ticket));

        // card.io hands back the card it read; the rest is typed
        pagamento.onActivityResult(PagarTicketActivity.CARD_SCAN_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 12, 2030, null, null, null)));
        // Expiry month 12 and year 2030 from the scanned card are shown as 12/2030.
        assertEquals("12/2030", texto(pagamento, R.id.pagamento_validade_cartao));
        ((EditText) pagamento.findViewById(R.id.pagamento_codigo_cartao)).setText("123");
        ((EditText) pagamento.findViewById(R.id.pagamento_nome_cartao)).setText("ANA SILVA");
        ((EditText) pagamento.findViewById(R.id.pagamento_documento_cartao)).setText("52998224725");
        ((CheckBox) pagamento.findViewById(R.id.pagamento_guardar_cartao_check)).setChecked(true);
        pagar(pagamento);
        ReciboLinkcActivity recibo = abre(pagamento, ReciboLinkcActivity.class);
        assertEquals(primeiro, texto(recibo, R.id.recibo_numero_ticket));
        assertEquals("R$ 15,00", texto(recibo, R.id.recibo_valor_pago));
        assertEquals("52998224725", texto(recibo, R.id.recibo_cpf_cnpj));
        // The exact sequence of listener calls for one successful payment with a stored card.
        assertEquals(List.of("podePagarTicketLinkc", "cartaoLinkcGravadoComBandeira[Visa, 1111]", "sucessoAoRealizarPagamentoLinkcDoTicket", "sucessoAoExibirComprovanteLinkc"), eventos);
        recibo.findViewById(R.id.btn_recibo_nfse_qr_code).performClick();
        WebView nota = abre(recibo, ExibirSiteActivity.class).findViewById(R.id.webview_exibicao);
        // The receipt's tax-document button opens a web page whose address must carry the QR code
        // request.
        assertTrue(shadowOf(nota).getLastLoadedUrl().contains("/nfce/qrcode?p=35"));

        // the same ticket again: nothing owed, no form
        consulta(busca, primeiro);
        // A ticket that is already paid still opens the payment screen, but with its form hidden.
        assertEquals(View.GONE, abre(busca, PagarTicketLinkcActivity.class).findViewById(R.id.pagamento_formulario).getVisibility());

        consulta(busca, novoTicket());
        PagarTicketLinkcActivity segundo = abre(busca, PagarTicketLinkcActivity.class);
        assertEquals("XXXX-XXXX-XXXX-1111", texto(segundo, R.id.pagamento_numero_cartao_mascarado));
        pagar(segundo);
        // Paying with the saved card first asks for the security code in a dialog fragment, which
        // appears asynchronously.
        aguarda(() -> segundo.getSupportFragmentManager().findFragmentByTag("CodigoSegurancaDialogFragment") != null);
        AlertDialog codigo = (AlertDialog) ((CodigoSegurancaDialogFragment) segundo.getSupportFragmentManager().findFragmentByTag("CodigoSegurancaDialogFragment")).getDialog();
        ((EditText) codigo.findViewById(R.id.numero_codigo_seguranca)).setText("321");
        codigo.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming the code completes the payment, and the receipt shows the same amount as the
        // first ticket.
        assertEquals("R$ 15,00", texto(abre(segundo, ReciboLinkcActivity.class), R.id.recibo_valor_pago));
    }

    @Test
    public void theStatementListsTheUsersPaymentsAndARowOpensItsReceipt() throws Exception {
        // paid at another garage (tracking id) of the same gateway, whose start the licence check then blocks
        EstacionamentoLinkcActivity busca = busca(new MBGaragemLinkc(GARAGEM.getUrlGateway(), LinkcGatewayServer.USUARIO, LinkcGatewayServer.SENHA, "t0", "Garagem"), "u-extrato");
        consulta(busca, novoTicket());
        PagarTicketLinkcActivity pagamento = abre(busca, PagarTicketLinkcActivity.class);
        preenche(pagamento, "5555555555554444", "01/2031", "456");
        pagar(pagamento);
        abre(pagamento, ReciboLinkcActivity.class);
        // the ticket lookup's menu opens the statement
        shadowOf(busca).clickMenuItem(R.id.menu_bt_comprovantes);
        // The statement screen's intent is consumed but not built. The statement is opened below
        // through the start call instead.
        assertEquals(ExtratoLinkcActivity.class.getName(), shadowOf(busca).getNextStartedActivity().getComponent().getClassName());

        fw.iniciarLinkcParaExibirExtratoComGaragem(GARAGEM, "u-extrato", callback);
        ExtratoLinkcActivity extrato = abre(host, ExtratoLinkcActivity.class);
        // The list view exists only after the statement's load completes.
        aguarda(() -> extrato.findViewById(android.R.id.list) != null);
        ListView lista = extrato.findViewById(android.R.id.list);
        // The one payment made under "t0" is listed under "t1" for the same user.
        assertEquals(1, lista.getAdapter().getCount());
        View linha = lista.getAdapter().getView(0, null, lista);
        // Formatted with the default locale, matching whatever separator the statement row uses.
        assertEquals(String.format("R$ %.02f", 15.0), ((TextView) linha.findViewById(R.id.extrato_lista_celula_tarifa)).getText().toString());
        lista.performItemClick(linha, 0, 0);
        ReciboLinkcActivity recibo = abre(extrato, ReciboLinkcActivity.class);
        // No document was typed for this payment, so the receipt hides the CPF/CNPJ row but shows
        // the entry date.
        assertEquals(View.GONE, recibo.findViewById(R.id.wrapper_recibo_cpf_cnpj).getVisibility());
        assertEquals(View.VISIBLE, recibo.findViewById(R.id.recibo_data_entrada_layout).getVisibility());
    }

    @Test
    public void declinedPaymentsShowTheGatewaysMessage() throws Exception {
        EstacionamentoLinkcActivity busca = busca(GARAGEM, "u-recusa");
        consulta(busca, novoTicket());
        PagarTicketLinkcActivity pagamento = abre(busca, PagarTicketLinkcActivity.class);
        preenche(pagamento, "4111111111111112", "12/2030", "123");
        pagar(pagamento);
        // The gateway's own message for a rejected card number is shown verbatim in the dialog.
        aguarda(() -> "Número do cartão inválido".equals(mensagem()));

        // From here on the gateway reports its acquirer as unavailable.
        gateway.setAdquirenteDisponivel(false);
        preenche(pagamento, "4111111111111111", "12/2030", "123");
        pagar(pagamento);
        aguarda(() -> "Adquirente indisponível, tente novamente".equals(mensagem()));
        // A payment that failed starts no receipt screen.
        assertNull(shadowOf(pagamento).getNextStartedActivity());
    }

    @Test
    public void anUnknownTicketIsNotFoundAndAnExpiredTokenIsFetchedAgain() throws Exception {
        EstacionamentoLinkcActivity busca = busca(GARAGEM, "u-erros");
        consulta(busca, "99999999");
        aguarda(() -> host.getString(R.string.mb_erro_conexao_ticket_nao_encontrado).equals(mensagem()));
        // The unknown ticket produced only the lookup error event.
        assertEquals(List.of("erroAoRealizarConsultaLinkcDoTicket"), eventos);

        // The prefs file and the linkc_token and linkc_token_exp keys the framework uses to keep
        // the gateway token.
        SharedPreferences prefs = host.getSharedPreferences("MBFrameworkEstacionamento", Context.MODE_PRIVATE);
        String token = prefs.getString("linkc_token", "");
        // four minutes left count as expired: a new token is fetched before the lookup
        prefs.edit().putLong("linkc_token_exp", System.currentTimeMillis() + 4 * 60000L).commit();
        consulta(busca, novoTicket());
        abre(busca, PagarTicketLinkcActivity.class);
        // A new token replaced the stored one before the lookup.
        assertNotEquals(token, prefs.getString("linkc_token", ""));

        // a token the gateway doesn't know is refused
        prefs.edit().putString("linkc_token", "revogado").commit();
        consulta(busca, novoTicket());
        // With the unknown token the lookup fails with the generic lookup error, not the not-found
        // message.
        aguarda(() -> host.getString(R.string.mb_erro_conexao_consultar_ticket).equals(mensagem()));
    }

    @Test
    public void aReceiptWhoseEntryDateDoesNotParseHidesOnlyThatRow() throws Exception {
        // The entry date "ontem" cannot be parsed as a date, while the other dates can.
        ReciboLinkc lido = new ReciboLinkc(new JSONObject().put("ticket", "20000001").put("entrada_datahora", "ontem")
                .put("validade_datahora", "2026-01-02T10:00:00").put("registro_datahora", "2026-01-02T09:00:00")
                .put("valor_pago", "15.00").put("rps_numero", "7").put("tag", "u1"));
        ReciboLinkcActivity recibo = Robolectric.buildActivity(ReciboLinkcActivity.class,
                new Intent(host, ReciboLinkcActivity.class).putExtra(ReciboLinkcActivity.RECIBO_LINKC, lido)).setup().get();
        // Only the entry-date row is hidden.
        assertEquals(View.GONE, recibo.findViewById(R.id.recibo_data_entrada_layout).getVisibility());
        // The valid-until date still shows, formatted as day/month/year hour:minute.
        assertEquals("02/01/2026 10:00", texto(recibo, R.id.recibo_data_saida_ate));
    }
}
