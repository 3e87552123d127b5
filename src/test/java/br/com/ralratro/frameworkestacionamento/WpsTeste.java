/*
 * Shared setup for the WPS tests. Before each test it starts the licence and gateway replacements,
 * clears the gateway's failure mode, drops the framework singleton and builds a host activity with
 * a fresh framework. It registers a ticket numbered by a static counter and installs host
 * listeners that append each call to avisos. The helpers start flows, find the next started
 * screen, and wait while pumping the main looper, with a bounded wait that fails the test when its
 * condition never holds.
 */
package br.com.ralratro.frameworkestacionamento;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBMeioPagamento;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import localservers.LocalServers;
import localservers.ParkMonitServer;
import localservers.WpsGatewayServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import testsupport.Providers;
import testsupport.Singletons;

/**
 * What the WPS tests share: the gateway and licence replacements, a fresh framework, a host app
 * whose WPS, analytics and Firebase listeners write down what they are told, and a ticket and user
 * of each test's own (the gateway outlives a test).
 */
public abstract class WpsTeste {

    /**
     * The gateway's base address, handed to each garage that garagem() builds.
     */
    static final String URL = "http://" + LocalServers.HOST + ":" + LocalServers.WPS_PORT;
    /**
     * Static, so it keeps counting across every test in the JVM; ticket numbers and tracking ids
     * both draw on it and never repeat.
     */
    private static int sequencia;

    final List<String> avisos = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled by the callback's onError with each exception's message.
     */
    final List<String> erros = new ArrayList<>();
    /** The coupons the host app holds for its user. */
    final ArrayList<MBCupomEstacionamentoWPS> cupons = new ArrayList<>();
    final Callback callback = new Callback() {
        @Override public void onSuccess() { }
        @Override public void onError(Exception e) { erros.add(e.getMessage()); }
    };
    WpsGatewayServer gateway;
    AppCompatActivity host;
    MBFrameworkEstacionamento fw;
    String usuario;
    String ticket;
    String placa;

    @Before
    public void preparar() throws Exception {
        ParkMonitServer.start();
        gateway = WpsGatewayServer.start();
        // A failure mode set by an earlier test would otherwise still apply, since the same server
        // is reused.
        gateway.setFalha(WpsGatewayServer.Falha.NENHUMA);
        // Without this, getInstance would return the previous test's framework, with its listeners
        // and host.
        Singletons.forget(MBFrameworkEstacionamento.class);
        Providers.createAll();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fw = MBFrameworkEstacionamento.getInstance(host);
        // With n = 7: user "cliente7", ticket "900000000007" (a 9 and eleven zero-padded digits),
        // plate "TST0007".
        int n = ++sequencia;
        usuario = "cliente" + n;
        ticket = String.format("9%011d", n);
        placa = String.format("TST%04d", n);
        // 1200 is the ticket's amount in cents, shown on screen as 12,00.
        gateway.adicionarTicket(WpsGatewayServer.GARAGEM, ticket, placa, 95, 1200);
        fw.setWpsListener(new Anotador());
        fw.setAnalyticsListener(new MBFrameworkEstacionamentoAnalyticsListener() {
            @Override public void exibiuTela(String tela, boolean r, String n1, String c, String d) { avisos.add("tela " + tela); }
            @Override public void realizouEvento(String cat, String acao, String rot, boolean r, String n1, String c, String v, String p, String a) { avisos.add("evento " + acao); }
        });
        fw.setFirebaseListener(new MBFrameworkEstacionamentoFirebaseListener() {
            @Override public void exibiuTela(String tela) { avisos.add("firebase tela " + tela); }
            @Override public void realizouEvento(String nome, Bundle parametros) { avisos.add("firebase " + nome); }
        });
    }

    /** A new tracking id each time: the licence check blocks the one it answers. */
    MBGaragemWPS garagem() {
        // Bumps the same counter as preparar: after a test's n = 7, its first garage gets tracking
        // id "t8" and the next test's n is at least 9.
        return new MBGaragemWPS(WpsGatewayServer.GARAGEM, URL, WpsGatewayServer.SENHA, 6, "t" + ++sequencia, "Estacionamento Central");
    }

    static ArrayList<MBMeioPagamento> cartao() {
        // Copied into an ArrayList because List.of is immutable and callers append to the result.
        return new ArrayList<>(List.of(new MBMeioPagamento("Cartão", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao)));
    }

    /** The ticket lookup, opened by the start call (before the licence check answers). */
    EstacionamentoWPSActivity abrirConsulta(String placa) {
        // The flag false and a plate distinguish this start from the one in PixPromocoesWPSTest;
        // the lookup screen comes from the host's queue.
        fw.iniciarWPS(garagem(), usuario, false, placa, cartao(), callback);
        return Robolectric.buildActivity(EstacionamentoWPSActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    EstacionamentoWPSActivity abrirConsulta(MBCupomEstacionamentoWPS cupom) {
        fw.iniciarWPS(garagem(), usuario, cupom, false, null, cartao(), callback);
        return Robolectric.buildActivity(EstacionamentoWPSActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** The next screen de started of the given class (others are skipped), built and shown. */
    static <T extends Activity> T proximaTela(Activity de, Class<T> tela) throws InterruptedException {
        Intent[] achado = new Intent[1];
        aguarda(() -> {
            Intent intent;
            while (achado[0] == null && (intent = shadowOf(de).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(tela.getName())) {
                    achado[0] = intent;
                }
            }
            return achado[0] != null;
        });
        return Robolectric.buildActivity(tela, achado[0]).setup().get();
    }

    static void aguarda(BooleanSupplier condicao) throws InterruptedException {
        // At most 100 rounds of idling the main looper and sleeping 50 ms, about 5 s, so posted
        // callbacks and background threads can both progress.
        for (int i = 0; i < 100 && !condicao.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more, so a timeout fails the test here instead of returning silently.
        assertTrue(condicao.getAsBoolean());
    }

    /** Presses a dialog's button (its listener runs from the main looper). */
    static void clicar(androidx.appcompat.app.AlertDialog dialogo, int botao) {
        dialogo.getButton(botao).performClick();
        // The idle runs whatever the button click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog other than a progress one and gives its message. */
    static String aguardaMensagem() throws InterruptedException {
        aguarda(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Progress dialogs are skipped, so the wait ends only on a dialog that carries a
            // message.
            return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The WPS listener of the host app: writes down each call with its ticket. */
    class Anotador implements MBFrameworkEstacionamentoWPSListener {
        @Override public void cartaoGravadoComBandeira(String bandeira, String ultimosDigitos, String placa) { avisos.add("cartaoGravado " + bandeira + " " + ultimosDigitos); }
        @Override public String podePagarTicket(Context c, String t, String cupom, MBMeioPagamento.MBTipoPagamento tipo) { avisos.add("podePagar " + t); return null; }
        @Override public void sucessoAoRealizarPagamento(String saida, String t, String hora, int valor, int desconto, String c, String n, String idTransacao,
                                                         String comprovante, String garagem, int promocao, String cupom, String placa, int minimo, MBMeioPagamento.MBTipoPagamento meio) {
            avisos.add("pago " + t + " " + valor + " " + desconto);
        }
        @Override public void erroAoRealizarConsulta(String t, String mensagem, String cupom, String placa) { avisos.add("erroConsulta " + t + " " + mensagem); }
        @Override public void sucessoAoSolicitarPagamentoPixDoTicket(String t, String placa, String txid, String qrCode, Date limite, Date entrada, int promocao,
                                                                     String cupom, String descricao, int valor, int desconto) { avisos.add("pix " + t + " " + valor); }
        @Override public void erroAoSolicitarPagamentoPixDoTicket(String t, String mensagem, String cupom, String placa) { avisos.add("erroPix " + t + " " + mensagem); }
        @Override public void erroAoRealizarPagamento(String t, String mensagem, String cupom, String placa, int minimo, MBMeioPagamento.MBTipoPagamento meio) { avisos.add("erroPagamento " + t + " " + mensagem); }
        @Override public void sucessoAoExibirComprovante(Activity activity) { avisos.add("comprovante " + activity.getClass().getSimpleName()); }
        @Override public ArrayList<MBCupomEstacionamentoWPS> cuponsDisponiveis(Context context) { return cupons; }
    }
}
