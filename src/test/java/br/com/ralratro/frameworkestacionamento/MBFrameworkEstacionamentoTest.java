/*
 * Runs the successful path of each start call against local servers and checks which screen it
 * starts, what it stores, and how a refused licence blocks later starts. Before each test the
 * licence server replacement is started and the framework singleton is reset. A host activity is
 * then built with a content container, for the fragment start. Started screens are read from the
 * host's shadow and built with their intent through abre. Asynchronous outcomes such as the garage
 * block flag are polled with aguarda.
 */
package br.com.ralratro.frameworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import br.com.ralratro.frameworkestacionamento.conexao.ConexaoLinkc;
import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemLinkc;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemNepos;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import localservers.LocalServers;
import localservers.ParkMonitServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.Singletons;

/** The start calls, behind the licence check of the framework-control server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MBFrameworkEstacionamentoTest {

    /**
     * Points the garages at the local WPS port; the Linkc and Nepos tests reuse the same URL.
     */
    private static final String URL = "http://" + LocalServers.HOST + ":" + LocalServers.WPS_PORT;
    private final List<String> erros = new ArrayList<>();
    private final Callback callback = new Callback() {
        @Override public void onSuccess() { }
        @Override public void onError(Exception e) { erros.add(e.getMessage()); }
    };
    private final ArrayList<MBMeioPagamento> meios = new ArrayList<>();
    private AppCompatActivity host;
    private FrameLayout container;
    private MBFrameworkEstacionamento fw;

    @Before
    public void setUp() throws Exception {
        // Started before the singleton is built, so the licence check made by each start call
        // finds a server.
        ParkMonitServer.start();
        Singletons.forget(MBFrameworkEstacionamento.class);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        container = new FrameLayout(host);
        container.setId(android.view.View.generateViewId());
        host.setContentView(container);
        fw = MBFrameworkEstacionamento.getInstance(host);
        meios.add(new MBMeioPagamento("Pix", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix));
    }

    /** The screen the last start call opened, built and shown. */
    private <T extends Activity> T abre(Class<T> tela) {
        // Takes the next intent the host started and fails if it names a different screen, so each
        // call to abre must follow exactly one start.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    /**
     * Polls up to 100 times, idling the main looper and sleeping 50 ms each time, so about 5 s,
     * then asserts so a timeout fails the test.
     */
    private static void aguarda(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 100 && !condicao.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condicao.getAsBoolean());
    }

    /**
     * Coupon with discount id 5, above the zero that the start call refuses.
     */
    private static MBCupomEstacionamentoWPS cupom() {
        MBCupomEstacionamentoWPS cupom = new MBCupomEstacionamentoWPS();
        cupom.setIdDescontoWps(5);
        cupom.setIdCupom("C5");
        return cupom;
    }

    @Test
    public void iniciarWPSStoresTheGarageAndOpensTheTicketLookup() {
        fw.iniciarWPS(new MBGaragemWPS(7, URL, "senha", 6, "t1", "Garagem"), "u1", true, null, meios, callback);
        EstacionamentoWPSActivity tela = abre(EstacionamentoWPSActivity.class);
        assertNotNull(tela.findViewById(R.id.estacionamento_numero_ticket));
        assertEquals(7, fw.getGaragem());
        assertEquals("u1", fw.getCodigoCliente());
        // The third argument of the first call is what turns coupon entry on.
        assertTrue(fw.isAdicaoCupomAtivado());

        MBCupomEstacionamentoWPS cupom = cupom();
        fw.iniciarWPS(new MBGaragemWPS(8, URL, "senha", 6, "t2", "Garagem"), "u1", cupom, false, null, meios, callback);
        assertNotNull(abre(EstacionamentoWPSActivity.class).findViewById(R.id.estacionamento_numero_ticket));
        // The very coupon object passed in is stored, not a copy.
        assertSame(cupom, fw.getCupomEstacionamentoWPSAplicado());
        assertEquals(List.of(), erros);
    }

    @Test
    public void iniciarFragmentWpsPutsTheTicketLookupIntoTheCallersContainer() {
        fw.iniciarFragmentWps(new MBGaragemWPS(7, URL, "senha", 6, "t1", "Garagem"), "u1", false, null, callback, host.getSupportFragmentManager(), container.getId(), meios);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the transaction commit so the fragment is found in the container.
        assertTrue(host.getSupportFragmentManager().findFragmentById(container.getId()) instanceof EstacionamentoWPSFragment);
        assertNotNull(container.findViewById(R.id.estacionamento_numero_ticket));

        fw.iniciarFragmentWps(new MBGaragemWPS(8, URL, "senha", 6, "t2", "Garagem"), "u1", cupom(), false, null, callback, host.getSupportFragmentManager(), container.getId(), meios);
        shadowOf(Looper.getMainLooper()).idle();
        // A second start adds another fragment to the manager rather than replacing the first, and
        // starts no activity.
        assertEquals(2, host.getSupportFragmentManager().getFragments().size());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(List.of(), erros);
    }

    @Test
    public void iniciarWPSParaExibirExtratoOpensTheStatement() {
        fw.iniciarWPSParaExibirExtrato(new MBGaragemWPS(7, URL, "senha", 6, "t1", "Garagem"), "u1", callback);
        assertNotNull(abre(ExtratoWPSActivity.class).findViewById(R.id.toolbar));
        // The statement call also marks WPS as the active job.
        assertEquals(MBFrameworkEstacionamento.WPS, fw.getEstacionamentoAtivado());
    }

    @Test
    public void iniciarWPSParaExibirTransacaoOpensThePendingPixPayment() {
        // The expiry is 600000 ms, ten minutes ahead, so the pending Pix payment is still valid
        // when its screen opens.
        fw.iniciarWPSParaExibirTransacao(new MBGaragemWPS(7, URL, "senha", 6, "t1", "Garagem"), "tx1", "00020126pix", new Date(System.currentTimeMillis() + 600000), new Date(), 0, null, null, 800, 200, "123456789012", "u1", false, meios, callback);
        EstacionamentoWPSActivity tela = abre(EstacionamentoWPSActivity.class);
        // The lookup screen itself starts the Pix payment screen once it is built, with no user
        // action.
        Intent pix = shadowOf(tela).getNextStartedActivity();
        assertEquals(PagarTicketPixWPSActivity.class.getName(), pix.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(PagarTicketPixWPSActivity.class, pix).setup().get().findViewById(R.id.toolbar));
    }

    @Test
    public void iniciarLinkcComGaragemOpensTheLinkcTicketLookup() {
        fw.iniciarLinkcComGaragem(new MBGaragemLinkc(URL, "garagem@linkc.com", "senha", "t1", "Garagem"), "u1", callback);
        assertNotNull(abre(EstacionamentoLinkcActivity.class).findViewById(R.id.estacionamento_numero_ticket));
        // The stored Linkc garage keeps the gateway user passed to the start call.
        assertEquals("garagem@linkc.com", fw.getMBGaragemLinkc().getUsuarioGateway());
    }

    @Test
    public void iniciarLinkcParaExibirExtratoComGaragemOpensTheLinkcStatement() {
        fw.iniciarLinkcParaExibirExtratoComGaragem(new MBGaragemLinkc(URL, "garagem@linkc.com", "senha", "t1", "Garagem"), "u1", callback);
        assertNotNull(abre(ExtratoLinkcActivity.class).findViewById(R.id.toolbar));
    }

    @Test
    public void iniciarNeposComGaragemOpensTheNeposTicketLookup() {
        fw.iniciarNeposComGaragem(new MBGaragemNepos(URL, "9", "t1", "Garagem", 30), "u1", callback);
        assertNotNull(abre(EstacionamentoNeposActivity.class).findViewById(R.id.estacionamento_numero_ticket));
        // The fifth constructor argument sets the receipt days limit; the other tests use the
        // four-argument form.
        assertEquals(30, fw.getMBGaragemNepos().getLimiteDiasComprovantes());
    }

    @Test
    public void iniciarNeposParaAbrirExtratoOpensTheNeposStatement() {
        fw.iniciarNeposParaAbrirExtrato(new MBGaragemNepos(URL, "9", "t1", "Garagem"), "u1", callback);
        assertNotNull(abre(ExtratoNeposActivity.class).findViewById(R.id.toolbar));
    }

    @Test
    public void refusedLicenceBlocksTheGarageSoTheNextStartOpensNothing() throws Exception {
        MBGaragemNepos garagem = new MBGaragemNepos(URL, "9", "t1", "Garagem");
        fw.iniciarNeposComGaragem(garagem, "u1", callback);
        // The first start still opens its screen; the refusal is recorded afterwards.
        assertNotNull(shadowOf(host).getNextStartedActivity());
        SharedPreferences bloqueio = host.getSharedPreferences(host.getString(R.string.shared_pref_bloqueio_gragem), Context.MODE_PRIVATE);
        // The block flag is stored asynchronously under the garage's tracking id, so it is polled.
        aguarda(() -> bloqueio.getBoolean("t1", false));
        assertEquals(List.of(), erros);

        // With the flag set, the next start for the same tracking id reports "Garagem Bloqueada"
        // and opens nothing.
        fw.iniciarNeposComGaragem(garagem, "u1", callback);
        aguarda(() -> !erros.isEmpty());
        assertEquals(List.of("Não foi possível iniciar o MBFrameworkEstacionamento. Garagem Bloqueada"), erros);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void limparTokenLinkcBlanksTheStoredToken() {
        SharedPreferences prefs = host.getSharedPreferences("MBFrameworkEstacionamento", Context.MODE_PRIVATE);
        // A token valid for one more hour is saved, so only limparTokenLinkc can blank it.
        new ConexaoLinkc.Token("abc", System.currentTimeMillis() + 3600000).save(prefs);

        assertTrue(fw.limparTokenLinkc());
        assertEquals("", prefs.getString("linkc_token", null));
        // A default of -1 shows the expiry key is present and set to 0, not removed.
        assertEquals(0, prefs.getLong("linkc_token_exp", -1));
    }
}
