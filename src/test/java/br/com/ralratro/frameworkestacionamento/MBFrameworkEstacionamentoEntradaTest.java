/*
 * Checks the input validation of every public start call of MBFrameworkEstacionamento across the
 * WPS, Linkc and Nepos jobs. Every test sends one bad field at a time through recusa. Recusa
 * demands exactly one onError message, made of the fixed prefix and that field's message, and
 * demands that no activity was started. After each test the stored garage getter must still be
 * null, so a refused call never leaves partial state behind.
 */
package br.com.ralratro.frameworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemLinkc;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemNepos;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBMeioPagamento;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.Singletons;

/** Each start call reports each bad field through Callback.onError, stores nothing, opens nothing. */
@RunWith(RobolectricTestRunner.class)
public class MBFrameworkEstacionamentoEntradaTest {

    /**
     * Any well-formed URL passes these checks; no test here reaches a server.
     */
    private static final String URL = "http://127.0.0.1:8092";
    /**
     * Collects each onError message so recusa can compare the full list, catching both missing and
     * repeated reports.
     */
    private final List<String> erros = new ArrayList<>();
    private final Callback callback = new Callback() {
        @Override public void onSuccess() { }
        @Override public void onError(Exception e) { erros.add(e.getMessage()); }
    };
    private AppCompatActivity host;
    private MBFrameworkEstacionamento fw;
    private final ArrayList<MBMeioPagamento> meios = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The framework is a singleton; forgetting it gives each test a fresh instance with no
        // garage from an earlier test.
        Singletons.forget(MBFrameworkEstacionamento.class);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fw = MBFrameworkEstacionamento.getInstance(host);
        // A non-empty payment list, so only the field under test is ever wrong.
        meios.add(new MBMeioPagamento("Cartão", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao));
    }

    /**
     * Clearing first makes each check independent of earlier ones in the same test.
     */
    private void recusa(String mensagem, Runnable chamada) {
        erros.clear();
        chamada.run();
        assertEquals(List.of("Não foi possível iniciar o MBFrameworkEstacionamento. " + mensagem), erros);
        // No activity may have been started by the refused call.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    private static MBGaragemWPS wps(int id, String url, String senha, String tracking) {
        // Only id, URL, password and tracking id vary; the other constructor arguments stay fixed
        // and valid.
        return new MBGaragemWPS(id, url, senha, 6, tracking, "Garagem");
    }

    private static MBCupomEstacionamentoWPS cupom(int idDesconto) {
        MBCupomEstacionamentoWPS cupom = new MBCupomEstacionamentoWPS();
        cupom.setIdDescontoWps(idDesconto);
        return cupom;
    }

    @Test
    public void iniciarWPSChecksGarageUserPaymentsAndMinimumValue() {
        recusa("Objeto MBGaragemWPS deve ser preenchido.", () -> fw.iniciarWPS(null, "u", false, null, meios, callback));
        // An id of 0 is already refused.
        recusa("Id garagem está com valor menor que zero.", () -> fw.iniciarWPS(wps(0, URL, "s", "t"), "u", false, null, meios, callback));
        recusa("Url do gateway está vazia.", () -> fw.iniciarWPS(wps(1, "", "s", "t"), "u", false, null, meios, callback));
        recusa("Senha do gateway está vazia.", () -> fw.iniciarWPS(wps(1, URL, null, "t"), "u", false, null, meios, callback));
        recusa("TrackingId está vazio.", () -> fw.iniciarWPS(wps(1, URL, "s", ""), "u", false, null, meios, callback));
        recusa("Código do usuário deve ser preenchido.", () -> fw.iniciarWPS(wps(1, URL, "s", "t"), "", false, null, meios, callback));
        // An empty list counts as missing, just like null would under this message.
        recusa("Informação dos meios de pagamento suportados ausente.", () -> fw.iniciarWPS(wps(1, URL, "s", "t"), "u", false, null, new ArrayList<>(), callback));
        // The minimum is set one above the framework's upper bound for coupon payments, which the
        // next start call must refuse.
        fw.setValorMinimoPagamentoComPromoWPS(MBFrameworkEstacionamento.WPS_VALOR_MAXIMO_PAGAMENTO_COM_CUPOM + 1);
        recusa("Valor mínimo deve ser menor que 1 real.", () -> fw.iniciarWPS(wps(1, URL, "s", "t"), "u", false, null, meios, callback));
        assertNull(fw.getMBGaragemWPS());
        // A null callback cannot take an onError report, so it throws IllegalArgumentException
        // instead.
        assertThrows(IllegalArgumentException.class, () -> fw.iniciarWPS(wps(1, URL, "s", "t"), "u", false, null, meios, null));
    }

    @Test
    public void couponIsCheckedBeforeTheFragmentContainer() {
        FragmentManager fm = host.getSupportFragmentManager();
        // Passing null to the coupon overload is refused even though a coupon is optional in the
        // other overloads.
        recusa("MBCupomEstacionamentoWPS deve ser preenchido.", () -> fw.iniciarWPS(wps(1, URL, "s", "t"), "u", null, false, null, meios, callback));
        // A coupon id of 0 is reported even with a null FragmentManager and a container of 0,
        // showing the coupon is checked first.
        recusa("id do desconto está com valor menor que zero ou igual a zero.", () -> fw.iniciarFragmentWps(wps(1, URL, "s", "t"), "u", cupom(0), false, null, callback, null, 0, meios));
        // Without a coupon, the null FragmentManager is the first fault reported.
        recusa("FragmentManager não pode ser null", () -> fw.iniciarFragmentWps(wps(1, URL, "s", "t"), "u", false, null, callback, null, 1, meios));
        // A valid coupon with id 5 lets the check reach the zero container id.
        recusa("ContainerView não pode ser zero", () -> fw.iniciarFragmentWps(wps(1, URL, "s", "t"), "u", cupom(5), false, null, callback, fm, 0, meios));
        assertNull(fw.getMBGaragemWPS());
    }

    @Test
    public void wpsExtractAndPixTransactionCheckTheirFields() {
        // Both lambdas take only the garage and the user, so one loop runs the same five checks on
        // both start calls.
        BiConsumer<MBGaragemWPS, String> extrato = (g, u) -> fw.iniciarWPSParaExibirExtrato(g, u, callback);
        BiConsumer<MBGaragemWPS, String> transacao = (g, u) -> fw.iniciarWPSParaExibirTransacao(g, "tx", "pix", new Date(), new Date(), 0, null, null, 500, 0, "123456789012", u, false, meios, callback);
        for (BiConsumer<MBGaragemWPS, String> inicio : List.of(extrato, transacao)) {
            recusa("Objeto MBGaragemWPS deve ser preenchido.", () -> inicio.accept(null, "u"));
            recusa("Url do gateway está vazia.", () -> inicio.accept(wps(1, null, "s", "t"), "u"));
            recusa("Senha do gateway está vazia.", () -> inicio.accept(wps(1, URL, "", "t"), "u"));
            recusa("TrackingId está vazio.", () -> inicio.accept(wps(1, URL, "s", null), "u"));
            recusa("Código do usuário devem ser preenchido.", () -> inicio.accept(wps(1, URL, "s", "t"), null));
        }
        // An empty user is checked on the extract call only; the loop used null.
        recusa("Código do usuário devem ser preenchido.", () -> extrato.accept(wps(1, URL, "s", "t"), ""));
        assertNull(fw.getMBGaragemWPS());
    }

    @Test
    public void linkcStartsCheckGarageAndUser() {
        // The explicit type witness lets List.of hold the two lambdas as BiConsumers.
        for (BiConsumer<MBGaragemLinkc, String> inicio : List.<BiConsumer<MBGaragemLinkc, String>>of(
                (g, u) -> fw.iniciarLinkcComGaragem(g, u, callback),
                (g, u) -> fw.iniciarLinkcParaExibirExtratoComGaragem(g, u, callback))) {
            recusa("Objeto MBGaragemLinkc deve ser preenchido.", () -> inicio.accept(null, "u"));
            // The Linkc constructor's second argument is the gateway user, checked between the URL
            // and the password.
            recusa("Url do gateway está vazia.", () -> inicio.accept(new MBGaragemLinkc("", "g@l.com", "s", "t", "G"), "u"));
            recusa("Usuário do gateway está vazio.", () -> inicio.accept(new MBGaragemLinkc(URL, null, "s", "t", "G"), "u"));
            recusa("Senha do gateway está vazia.", () -> inicio.accept(new MBGaragemLinkc(URL, "g@l.com", "", "t", "G"), "u"));
            recusa("TrackingId está vazio.", () -> inicio.accept(new MBGaragemLinkc(URL, "g@l.com", "s", null, "G"), "u"));
            recusa("Código do usuário devem ser preenchido.", () -> inicio.accept(new MBGaragemLinkc(URL, "g@l.com", "s", "t", "G"), ""));
        }
        assertNull(fw.getMBGaragemLinkc());
    }

    @Test
    public void neposStartsCheckGarageUserAndReceiptDays() {
        for (BiConsumer<MBGaragemNepos, String> inicio : List.<BiConsumer<MBGaragemNepos, String>>of(
                (g, u) -> fw.iniciarNeposComGaragem(g, u, callback),
                (g, u) -> fw.iniciarNeposParaAbrirExtrato(g, u, callback))) {
            recusa("Objeto MBGaragemNepos deve ser preenchido.", () -> inicio.accept(null, "u"));
            recusa("Url do gateway está vazia.", () -> inicio.accept(new MBGaragemNepos(null, "9", "t", "G"), "u"));
            recusa("IdEstacionamento está vazio.", () -> inicio.accept(new MBGaragemNepos(URL, "", "t", "G"), "u"));
            recusa("TrackingId está vazio.", () -> inicio.accept(new MBGaragemNepos(URL, "9", "", "G"), "u"));
            recusa("Código do usuário devem ser preenchido.", () -> inicio.accept(new MBGaragemNepos(URL, "9", "t", "G"), null));
        }
        // Both bounds of the receipt days are checked only on iniciarNeposComGaragem: -1 is below
        // 0 and 1801 is above 1800.
        recusa("Valor mínimo para listar comprovantes é de 0 dias ", () -> fw.iniciarNeposComGaragem(new MBGaragemNepos(URL, "9", "t", "G", -1), "u", callback));
        recusa("Valor máximo para listar comprovantes é de 1800 dias ", () -> fw.iniciarNeposComGaragem(new MBGaragemNepos(URL, "9", "t", "G", 1801), "u", callback));
        assertNull(fw.getMBGaragemNepos());
    }
}
