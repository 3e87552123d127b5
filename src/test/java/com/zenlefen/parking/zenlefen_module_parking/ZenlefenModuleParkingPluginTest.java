/*
 * Exercises the parking plugin through its channel. Each call carries a gateway type and its
 * settings, and the test checks which lookup or statement screen the plugin starts and which
 * coupons it hands the framework's WPS listener. It also runs complete payments against local
 * gateway servers, whose outcome comes back on the parking event stream. Payments walk from screen
 * to screen with abre, which idles the main looper until the next screen starts. Bad arguments
 * must answer an error and start nothing.
 */
package com.zenlefen.parking.zenlefen_module_parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.ralratro.frameworkestacionamento.EstacionamentoLinkcActivity;
import br.com.ralratro.frameworkestacionamento.EstacionamentoNeposActivity;
import br.com.ralratro.frameworkestacionamento.EstacionamentoWPSActivity;
import br.com.ralratro.frameworkestacionamento.ExtratoLinkcActivity;
import br.com.ralratro.frameworkestacionamento.ExtratoNeposActivity;
import br.com.ralratro.frameworkestacionamento.ExtratoWPSActivity;
import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.PagarTicketLinkcActivity;
import br.com.ralratro.frameworkestacionamento.PagarTicketWPSActivity;
import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworknepos.R;

import com.velnolix.base.zenlefen_mobile.MainActivity;

import localservers.LinkcGatewayServer;
import localservers.ParkMonitServer;
import localservers.WpsGatewayServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testsupport.DartSide;
import testsupport.Singletons;

/** The Dart side opens each gateway's payment and statement through the plugin. */
@RunWith(RobolectricTestRunner.class)
public class ZenlefenModuleParkingPluginTest {

    /**
     * Two coupons; the second one's idPromo "32" is read back as the integer discount id 32.
     */
    private static final String COUPONS = "[{\"title\":\"10% off\",\"idCupom\":\"C1\",\"description\":\"Desconto\",\"idPromo\":\"31\",\"endDate\":\"2027-01-31\",\"urlPicture\":\"\"},"
            + "{\"title\":\"1h grátis\",\"idCupom\":\"C2\",\"description\":\"Uma hora\",\"idPromo\":\"32\",\"endDate\":\"2027-02-28\",\"urlPicture\":\"\"}]";

    private MainActivity app;
    private DartSide dart;

    @Before
    public void start() throws Exception {
        ParkMonitServer.start();
        // The framework singleton is forgotten so listeners and coupons from an earlier test don't
        // carry over.
        Singletons.forget(MBFrameworkEstacionamento.class);
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(app);
    }

    /**
     * Map.of takes at most ten pairs, so the arguments are built in two parts into a mutable
     * HashMap that tests can overwrite. The trackingId follows the coupon text's length: "wps-2"
     * for "[]".
     */
    static Map<String, Object> wps(String coupons) {
        Map<String, Object> args = new HashMap<>(Map.of("gatewayType", "wps", "urlGateway", "http://127.0.0.1:8092",
                "passwordGateway", "senha-wps", "trackingId", "wps-" + coupons.length(), "isPixOn", "1", "isLogoHidden", "0",
                "paymentZero", "0", "minValuePromo", "100", "idCupom", "", "idPromo", "0"));
        args.putAll(Map.of("titlePromo", "", "showAddCupom", "1", "idGarage", "7", "shoppingCode", "S1", "userId", "u1", "coupons", coupons));
        return args;
    }

    /**
     * User and password come from LinkcGatewayServer, so they match what the local gateway
     * expects; the copy is mutable so a test can change or remove keys.
     */
    static Map<String, Object> linkc() {
        return new HashMap<>(Map.of("gatewayType", "linkc", "urlGateway", "http://127.0.0.1:8093", "userGateway", LinkcGatewayServer.USUARIO,
                "passwordGateway", LinkcGatewayServer.SENHA, "trackingId", "linkc-1", "idGarage", "3", "isLogoHidden", "0",
                "shoppingCode", "S1", "userId", "u1", "coupons", "[]"));
    }

    /**
     * Unlike the other two, these settings carry a garage name and no gateway user.
     */
    static Map<String, Object> nepos() {
        return new HashMap<>(Map.of("gatewayType", "nepos", "urlGateway", "http://127.0.0.1:8094", "passwordGateway", "senha-nepos",
                "trackingId", "nepos-1", "idGarage", "12", "nameGarage", "Garagem Norte", "isLogoHidden", "1",
                "shoppingCode", "S1", "userId", "u1", "coupons", "[]"));
    }

    /**
     * Takes the next started screen off the queue, so a later call sees only newer starts; null
     * means nothing started.
     */
    private String aberta() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void openPakingPayForWpsOpensItsLookupWithTheCoupons() {
        // The plugin answers null once it has started the flow.
        assertNull(dart.call("zenlefen_module_parking", "open_paking_pay", wps(COUPONS)));
        assertEquals(EstacionamentoWPSActivity.class.getName(), aberta());

        // The plugin parses the coupon JSON into the framework's WPS listener, which hands the
        // coupons back here in order.
        List<MBCupomEstacionamentoWPS> cupons = MBFrameworkEstacionamento.getInstance(app).getWPSListener().cuponsDisponiveis(app);
        assertEquals(2, cupons.size());
        assertEquals("C2", cupons.get(1).getIdCupom());
        assertEquals(32, cupons.get(1).getIdDescontoWps());

        // A second call with "[]" replaces the coupons with an empty list.
        dart.call("zenlefen_module_parking", "open_paking_pay", wps("[]"));
        assertEquals(EstacionamentoWPSActivity.class.getName(), aberta());
        assertTrue(MBFrameworkEstacionamento.getInstance(app).getWPSListener().cuponsDisponiveis(app).isEmpty());
    }

    @Test
    public void openPakingPayForLinkcAndNeposOpensTheirLookups() {
        dart.call("zenlefen_module_parking", "open_paking_pay", linkc());
        assertEquals(EstacionamentoLinkcActivity.class.getName(), aberta());
        dart.call("zenlefen_module_parking", "open_paking_pay", nepos());
        assertEquals(EstacionamentoNeposActivity.class.getName(), aberta());
    }

    /** The screen {@code de} opens next, once its connections answer, built and shown. */
    private static <T extends Activity> T abre(Activity de, Class<T> tela) throws InterruptedException {
        // peekNextStartedActivity leaves the intent queued; the loop allows up to 100 rounds of 50
        // ms, about 5 seconds, for the screen's connections to answer.
        for (int i = 0; i < 100 && shadowOf(de).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // If nothing started in that time, the intent is null and the next line ends the test with
        // a NullPointerException.
        Intent intent = shadowOf(de).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    /** Pays a Linkc ticket on the payment screen the plugin's start opened; the card is typed. */
    private void pagaLinkc(String ticket, String cartao) throws InterruptedException {
        // Querying the ticket on the lookup screen is what starts the payment screen.
        EstacionamentoLinkcActivity busca = abre(app, EstacionamentoLinkcActivity.class);
        ((EditText) busca.findViewById(R.id.estacionamento_numero_ticket)).setText(ticket);
        busca.findViewById(R.id.estacionamento_consultar_ticket).performClick();
        // After the card fields are typed, the submit button is clicked by position, as the first
        // child of the button wrapper.
        PagarTicketLinkcActivity pagamento = abre(busca, PagarTicketLinkcActivity.class);
        ((EditText) pagamento.findViewById(R.id.pagamento_numero_cartao)).setText(cartao);
        ((EditText) pagamento.findViewById(R.id.pagamento_validade_cartao)).setText("12/2030");
        ((EditText) pagamento.findViewById(R.id.pagamento_codigo_cartao)).setText("123");
        ((EditText) pagamento.findViewById(R.id.pagamento_nome_cartao)).setText("ANA SILVA");
        ((ViewGroup) pagamento.findViewById(R.id.pagamento_wraper_botoes_formulario)).getChildAt(0).performClick();
    }

    @Test
    public void aFinishedPaymentSendsItsResponseOnTheParkingStream() throws Exception {
        // The acquirer is marked available before the flow starts.
        LinkcGatewayServer gateway = LinkcGatewayServer.start();
        gateway.setAdquirenteDisponivel(true);
        // The ticket is registered as entered 70 × 60000 ms = 4 200 000 ms, that is 70 minutes,
        // before now.
        gateway.adicionarTicket("31000001", new Date(System.currentTimeMillis() - 70 * 60000L));
        // Both streams are heard before the flow starts, so no event is missed.
        List<Object> respostas = dart.listen("com.zenlefen.base.zenlefen_mobile/parking");
        List<Object> analytics = dart.listen("com.zenlefen.base.zenlefen_mobile/event");

        dart.call("zenlefen_module_parking", "open_paking_pay", linkc());
        pagaLinkc("31000001", "4111111111111111");
        // Waits up to 100 rounds of 50 ms for the payment result, idling the main looper so posted
        // callbacks run.
        for (int i = 0; i < 100 && respostas.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A successful payment reports the ticket number as the response.
        assertEquals(List.of(Map.of("response", "31000001")), respostas);
        assertTrue(analytics.stream().anyMatch(e -> ((Map<?, ?>) e).get("action").equals("sdk: sucesso ao realizar pagamento do ticket")));

    }

    @Test
    public void aDeclinedPaymentSendsErroOnTheParkingStream() throws Exception {
        // The ticket is registered at the server's own garage; the arguments below take that
        // garage and password so the lookup finds it.
        WpsGatewayServer.start().adicionarTicket(WpsGatewayServer.GARAGEM, "931000000001", "ABC1D23", 95, 1200);
        List<Object> respostas = dart.listen("com.zenlefen.base.zenlefen_mobile/parking");
        Map<String, Object> args = wps("[]");
        // putAll overwrites the wps defaults for these two keys.
        args.putAll(Map.of("idGarage", String.valueOf(WpsGatewayServer.GARAGEM), "passwordGateway", WpsGatewayServer.SENHA));

        dart.call("zenlefen_module_parking", "open_paking_pay", args);
        EstacionamentoWPSActivity busca = abre(app, EstacionamentoWPSActivity.class);
        ((EditText) busca.findViewById(R.id.estacionamento_numero_ticket)).setText("931000000001");
        busca.findViewById(R.id.estacionamento_consultar_ticket).performClick();
        PagarTicketWPSActivity pagamento = abre(busca, PagarTicketWPSActivity.class);
        ((EditText) pagamento.findViewById(R.id.pagamento_numero_cartao)).setText("4111111111111112");
        ((EditText) pagamento.findViewById(R.id.pagamento_validade_cartao)).setText("12/2031");
        ((EditText) pagamento.findViewById(R.id.pagamento_codigo_cartao)).setText("123");
        ((EditText) pagamento.findViewById(R.id.pagamento_nome_cartao)).setText("ANA SILVA");
        ((ViewGroup) pagamento.findViewById(R.id.pagamento_wraper_botoes_formulario)).getChildAt(0).performClick();
        for (int i = 0; i < 100 && respostas.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // This payment answers the text "erro" instead of a ticket number.
        assertEquals(List.of(Map.of("response", "erro")), respostas);
    }

    @Test
    public void openReceiptOpensEachGatewaysStatement() {
        // open_receipt answers null and starts the statement screen that matches each gateway
        // type.
        assertNull(dart.call("zenlefen_module_parking", "open_receipt", wps("[]")));
        assertEquals(ExtratoWPSActivity.class.getName(), aberta());
        assertNull(dart.call("zenlefen_module_parking", "open_receipt", linkc()));
        assertEquals(ExtratoLinkcActivity.class.getName(), aberta());
        assertNull(dart.call("zenlefen_module_parking", "open_receipt", nepos()));
        assertEquals(ExtratoNeposActivity.class.getName(), aberta());
    }

    @Test
    public void aNonNumericMinimumPromoValueIsShownAsAToast() {
        Map<String, Object> args = wps("[]");
        // An empty minimum promo value can't be parsed as a number.
        args.put("minValuePromo", "");
        assertNull(dart.call("zenlefen_module_parking", "open_paking_pay", args));
        // The parse error's message is shown as a toast, and the call still answers null with no
        // screen started.
        assertEquals("For input string: \"\"", ShadowToast.getTextOfLatestToast());
        assertNull(aberta());
    }

    @Test
    public void badCallsAnswerAnErrorAndOpenNothing() {
        // An unknown gateway type, a missing userId and truncated coupon JSON each fail the call
        // in a different way.
        Map<String, Object> desconhecido = linkc();
        desconhecido.put("gatewayType", "outro");
        Map<String, Object> semUsuario = linkc();
        semUsuario.remove("userId");

        // Kotlin's exceptions leave the handler: the engine answers an empty reply, a null pointer
        // (the missing userId) an error.
        assertEquals("notImplemented", dart.call("zenlefen_module_parking", "open_paking_pay", desconhecido));
        assertTrue(((String) dart.call("zenlefen_module_parking", "open_receipt", semUsuario)).startsWith("error"));
        assertEquals("notImplemented", dart.call("zenlefen_module_parking", "open_paking_pay", wps("[{\"title\":")));
        // None of the failing calls started a screen.
        assertNull(aberta());
    }
}
