/*
 * Drives the invoice reader end to end under Robolectric. A plain host activity installs a
 * listener and starts the reader, and the scanner screen is built from the intent the reader
 * fires. A QR code is then shown inside the camera frame, and with a key the note screen loads the
 * page, sends its HTML to the local invoice service and reports back. Every listener callback
 * lands in eventos as text, so each test asserts the exact sequence. The setup forgets the reader
 * singleton first, so no listener or key from an earlier test lingers.
 */
package br.com.ralratro.mbleitornf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import br.com.ralratro.mbleitornf.conexao.MBLConexaoConsultarMetadados;

import com.google.mlkit.vision.camera.CameraXSource;

import localservers.InvoiceServiceServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import testsupport.CameraFrames;
import testsupport.Providers;
import testsupport.Singletons;

@RunWith(RobolectricTestRunner.class)
public class MBLeitorNFTest {

    /**
     * The code every test scans. Its page can be fetched by htmlDaPagina, and the service's record
     * is checked against it.
     */
    private static final String URL_NFCE = "http://127.0.0.1:8091/nfce/qrcode?p=35241112345678000190650010000012341000012345%7C2%7C1%7C1%7CABCDEF";

    /**
     * Listener callbacks as "lido <url>" or "cancelado <action>", in arrival order. Tests compare
     * the whole list, so a duplicate or missing callback fails them.
     */
    private final List<String> eventos = new ArrayList<>();
    private InvoiceServiceServer servico;

    @Before
    public void iniciar() throws Exception {
        // The invoice service must be up before any note is confirmed; its getNotas list is what
        // the main flow test reads back.
        servico = InvoiceServiceServer.start();
        Providers.createAll();
        // With the camera permission granted, the scanner screen starts a camera source, which the
        // main test checks through CameraXSource.getCurrent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Singletons.forget(MBLeitorNF.class);
    }

    /** The host app starts the reader; returns the scanner screen it opened. */
    private ActivityController<MBLBarcodeActivity> abrirLeitor(String apiKey) {
        // A set-up bare Activity plays the host app, so the reader's startActivity call can be
        // read from its shadow.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        MBLeitorNF leitor = MBLeitorNF.getInstance(app);
        // Each call installs a new listener, and all of them write to the same eventos list, so
        // several scanner screens in one test add to one sequence.
        leitor.setMBLeitorNFListener(new MBLeitorNFListener() {
            @Override
            public void completouLeituraComQrCode(String url) {
                eventos.add("lido " + url);
            }

            @Override
            public void cancelouLeituraComAcao(MBLeitorNF.TipoAcao acao) {
                eventos.add("cancelado " + acao);
            }
        });
        leitor.iniciarLeitor(apiKey);
        Intent aberta = shadowOf(app).getNextStartedActivity();
        assertEquals(MBLBarcodeActivity.class.getName(), aberta.getComponent().getClassName());
        // Building from the very intent the reader fired keeps whatever extras the reader put on
        // it.
        return Robolectric.buildActivity(MBLBarcodeActivity.class, aberta).setup();
    }

    /**
     * Polls until the condition holds, idling the main looper each round so callbacks posted from
     * server threads run, and fails the test after 10 000 ms. With 20 ms sleeps that is at most
     * about 500 rounds, fewer when idling takes time.
     */
    private static void aguardar(BooleanSupplier condicao) throws InterruptedException {
        long limite = System.currentTimeMillis() + 10_000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Plays the browser engine: the page's HTML, as evaluateJavascript hands back a string. */
    private static String htmlDaPagina(String url) throws Exception {
        // JSONObject.quote turns the body into a quoted, escaped string literal, the form
        // evaluateJavascript's callback receives: a page <p>x</p> comes back as "\"<p>x</p>\"".
        try (InputStream in = new URL(url).openStream()) {
            return JSONObject.quote(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String mensagemDoDialogo() {
        // The latest dialog must still be showing; its message sits in the platform's
        // android.R.id.message TextView.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aReadInvoiceGoesFromTheScannerThroughTheNoteScreenToTheListener() throws Exception {
        // A non-empty key sends an NFC-e code through the note screen rather than straight to the
        // listener.
        ActivityController<MBLBarcodeActivity> leitor = abrirLeitor("chave");
        // The scanner has started a camera source by the time setup returns.
        assertNotNull(CameraXSource.getCurrent());

        CameraFrames.showCodeInsideFrame(leitor.get(), URL_NFCE);
        Intent[] aberta = new Intent[1];
        // getNextStartedActivity consumes each intent it returns. The array keeps the last one,
        // and polling goes on until the note screen's intent appears, so earlier intents are
        // dropped.
        aguardar(() -> (aberta[0] = shadowOf(leitor.get()).getNextStartedActivity()) != null
                && aberta[0].getComponent().getClassName().equals(MBLExibirNotaActivity.class.getName()));
        Intent nota = aberta[0];
        // The note screen receives the scanned URL unchanged.
        assertEquals(URL_NFCE, nota.getStringExtra(MBLExibirNotaActivity.URL));

        MBLExibirNotaActivity tela = Robolectric.buildActivity(MBLExibirNotaActivity.class, nota).setup().get();
        WebView web = tela.findViewById(R.id.webview_nota);
        assertEquals(URL_NFCE, shadowOf(web).getLastLoadedUrl());
        // Confirming asks the WebView for the page's HTML through evaluateJavascript; the next
        // line hands the callback the real page.
        tela.findViewById(R.id.botao_confirmar_nota).performClick();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(htmlDaPagina(URL_NFCE));
        // Sending the note to the service is asynchronous, so the listener event is awaited.
        aguardar(() -> !eventos.isEmpty());

        assertEquals(List.of("lido " + URL_NFCE), eventos);
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        assertTrue(tela.isFinishing());
        // The last note the service recorded is the one just sent.
        JSONObject recebida = servico.getNotas().get(servico.getNotas().size() - 1);
        assertEquals(URL_NFCE, recebida.getString("url"));
        assertTrue(recebida.getString("html").contains("NFC-e"));

        // Feeding the note screen's OK result back to the scanner makes it finish too, closing
        // both screens.
        shadowOf(leitor.get()).receiveResult(nota, Activity.RESULT_OK, null);
        assertTrue(leitor.get().isFinishing());
    }

    @Test
    public void aCodeOfAnotherKindOrWithoutKeyGoesStraightToTheListener() throws Exception {
        // With a key, a code that is not an NFC-e URL still reaches the listener, but the test has
        // to wait for it.
        ActivityController<MBLBarcodeActivity> comChave = abrirLeitor("chave");
        CameraFrames.showCodeInsideFrame(comChave.get(), "http://127.0.0.1:8091/cupom");
        aguardar(() -> !eventos.isEmpty());
        assertEquals(List.of("lido http://127.0.0.1:8091/cupom"), eventos);
        assertTrue(comChave.get().isFinishing());

        eventos.clear();
        ActivityController<MBLBarcodeActivity> semChave = abrirLeitor("");
        CameraFrames.showCodeInsideFrame(semChave.get(), URL_NFCE);
        // Without a key the read is reported during showCodeInsideFrame itself: no wait precedes
        // this assertion.
        assertEquals(List.of("lido " + URL_NFCE), eventos);
        assertTrue(semChave.get().isFinishing());
    }

    @Test
    public void aCodeOutsideTheFrameIsNotRead() {
        ActivityController<MBLBarcodeActivity> leitor = abrirLeitor("");
        // A 5 by 5 pixel box at the top-left corner is outside the frame, so no read is reported
        // and the scanner stays open.
        CameraFrames.showCode(URL_NFCE, new android.graphics.Rect(0, 0, 5, 5));
        assertTrue(eventos.isEmpty());
        assertTrue(!leitor.get().isFinishing());
    }

    @Test
    public void aRefusedKeyStillReportsTheReadValue() throws Exception {
        // With a key of three spaces, the read value still reaches the listener after a wait, and
        // the scanner closes.
        ActivityController<MBLBarcodeActivity> leitor = abrirLeitor("   ");
        CameraFrames.showCodeInsideFrame(leitor.get(), URL_NFCE);
        aguardar(() -> !eventos.isEmpty());
        assertEquals(List.of("lido " + URL_NFCE), eventos);
        assertTrue(leitor.get().isFinishing());
    }

    @Test
    public void theServiceErrorsAreShownOnTheNoteScreen() throws Exception {
        Intent nota = new Intent().putExtra(MBLExibirNotaActivity.URL, URL_NFCE);
        // Opening the reader here only registers the listener and the key; the returned scanner
        // screen is not used.
        abrirLeitor("chave");
        MBLExibirNotaActivity tela = Robolectric.buildActivity(MBLExibirNotaActivity.class, nota).setup().get();
        tela.findViewById(R.id.botao_confirmar_nota).performClick();
        // A page whose body can't be read gives no HTML: the service answers 400 with its errors.
        shadowOf((WebView) tela.findViewById(R.id.webview_nota)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        // The error dialog shows up only after the service replies, hence the wait for an
        // AlertDialog.
        aguardar(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals("O conteúdo da nota é obrigatório", mensagemDoDialogo());
        // An error keeps the note screen open and tells the listener nothing.
        assertTrue(eventos.isEmpty());
        assertTrue(!tela.isFinishing());
    }

    @Test
    public void confirmingWithoutKeyReportsTheUrlAndCloses() {
        // With an empty key the note screen reports the URL as soon as the HTML arrives, with no
        // dialog and no wait.
        abrirLeitor("");
        MBLExibirNotaActivity tela = Robolectric.buildActivity(MBLExibirNotaActivity.class,
                new Intent().putExtra(MBLExibirNotaActivity.URL, URL_NFCE)).setup().get();
        tela.findViewById(R.id.botao_confirmar_nota).performClick();
        shadowOf((WebView) tela.findViewById(R.id.webview_nota)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<p>NFC-e</p>\"");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("lido " + URL_NFCE), eventos);
        assertTrue(tela.isFinishing());
    }

    @Test
    public void aGzipBodyIsReadDecompressed() throws Exception {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            // The JSON holds a line break, so the assertion also shows that line breaks survive
            // the conversion.
            out.write("{\"tipo\":\n\"nfce2\"}".getBytes(StandardCharsets.UTF_8));
        }
        MBLConexaoConsultarMetadados conexao = new MBLConexaoConsultarMetadados(RuntimeEnvironment.getApplication(), null, URL_NFCE, "chave");
        // converteStreamEmString unzips a gzip stream before turning it into text.
        assertEquals("{\"tipo\":\n\"nfce2\"}", conexao.converteStreamEmString(new ByteArrayInputStream(gzip.toByteArray())));
    }

    @Test
    public void theCancelActionsReachTheListener() {
        // Each abrirLeitor call opens a fresh scanner screen, so every cancel action starts from
        // its own screen.
        abrirLeitor("chave").get().findViewById(R.id.botao_fechar).performClick();
        abrirLeitor("chave").get().findViewById(R.id.botao_mudar_envio).performClick();
        abrirLeitor("chave").get().onBackPressed();
        MBLExibirNotaActivity tela = Robolectric.buildActivity(MBLExibirNotaActivity.class,
                new Intent().putExtra(MBLExibirNotaActivity.URL, URL_NFCE)).setup().get();
        tela.findViewById(R.id.botao_mudar_envio).performClick();

        // The actions arrive in the order they were triggered: close, send another way from the
        // camera, back, and send another way from the note screen.
        assertEquals(List.of("cancelado AcaoFechar", "cancelado AcaoCameraEnvioOutraForma", "cancelado AcaoVoltar",
                "cancelado AcaoWebviewEnvioOutraForma"), eventos);
        // The note screen finishes with RESULT_OK even on this cancel action.
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
    }
}
