/*
 * Tests ZaptWebView and the classes it wires up under Robolectric. setUp resets the SDK, places a
 * ZaptWebView in a live activity, and gives it an injected script and a page-finished callback
 * that records the URL in finished. Tests drive the view's ZaptWebClient through page-load
 * callbacks and call the AndroidTTS JavaScript interface. That interface's speech engine is the
 * shadow TextToSpeech the view created, and the engine only counts as ready once a test calls its
 * OnInitListener by hand.
 */
package tech.galvero.sdk.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import tech.galvero.sdk.location.ZaptSDKTest;

@RunWith(RobolectricTestRunner.class)
public class ZaptWebViewTest {
    /**
     * A data URL, so loading needs no network.
     */
    private static final String PAGE = "data:text/html,<html><body>Map</body></html>";
    private ZaptWebView webView;
    /**
     * Null until the page-finished callback fires.
     */
    private String finished;

    @Before
    public void setUp() {
        ZaptSDKTest.freshSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new ZaptWebView(activity);
        activity.setContentView(webView);
        webView.setInjectedJS("window.injected = 1");
        webView.setOnPageFinished(url -> finished = url);
    }

    @Test
    public void loadsAPageThenRunsTheInjectedScriptAndCallsBack() {
        ShadowWebView page = shadowOf(webView);
        // Without this the shadow fires no client callbacks on loadUrl, so neither the injected
        // script nor the callback would run.
        page.performSuccessfulPageLoadClientCallbacks();

        webView.loadUrl(PAGE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PAGE, page.getLastLoadedUrl());
        // The injected script is run wrapped in an immediately invoked function, with a semicolon
        // added after it.
        assertEquals("(function() {\nwindow.injected = 1;\n})();", page.getLastEvaluatedJavascript());
        assertEquals(PAGE, finished);
    }

    @Test
    public void aLoadWithAnErrorRunsNothing() {
        // The client is driven by hand so an error can fall between page start and page finish.
        ZaptWebClient client = (ZaptWebClient) shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, PAGE, null);
        // Even though the failed request is not for the main frame, the client then runs no script
        // and no callback for this load.
        client.onReceivedError(webView, new SubresourceRequest(), null);
        client.onPageFinished(webView, PAGE);

        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        assertNull(finished);
    }

    @Test
    public void androidTtsSpeaksAndReportsProgressToThePage() throws Exception {
        ZaptTTS bridge = (ZaptTTS) shadowOf(webView).getJavascriptInterface("AndroidTTS");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Marks the engine as ready; the last test shows speak answers ERROR before this happens.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // The options are JSON with text, locale and utteranceID; the locale "en_US" becomes
        // language en with country US.
        int result = bridge.speak("{\"text\":\"Welcome\",\"locale\":\"en_US\",\"utteranceID\":\"u1\"}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TextToSpeech.SUCCESS, result);
        assertEquals("Welcome", engine.getLastSpokenText());
        assertEquals(new Locale("en", "US"), engine.getCurrentLanguage());
        // When the utterance finishes, the page receives a ttsAndroidFinish event whose detail is
        // the utterance id.
        assertEquals("var event = new CustomEvent('ttsAndroidFinish',{detail:\"u1\"});window.dispatchEvent(event);",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void aLocaleWithoutCountrySpeaksWithAVoiceOfItsLanguage() throws Exception {
        ZaptTTS bridge = (ZaptTTS) shadowOf(webView).getJavascriptInterface("AndroidTTS");
        Voice portuguese = new Voice("Portuguese", new Locale("pt", "BR"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        // The voices are registered before the engine reports ready.
        ShadowTextToSpeech.addVoice(portuguese);
        ShadowTextToSpeech.addVoice(new Voice("English", new Locale("en", "US"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals(TextToSpeech.SUCCESS, bridge.speak("{\"text\":\"Bem-vindo\",\"locale\":\"pt\"}"));
        // A locale with only a language sets that language and picks the engine's voice for it,
        // pt-BR here, ignoring the English voice.
        assertEquals(new Locale("pt"), engine.getCurrentLanguage());
        assertEquals(portuguese, engine.getCurrentVoice());
    }

    @Test
    public void destroyingTheViewShutsTheSpeechEngineDown() {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        webView.destroy();

        assertTrue(engine.isShutdown());
    }

    @Test
    public void speakChecksItsOptionsAndTheEngine() throws Exception {
        ZaptTTS bridge = (ZaptTTS) shadowOf(webView).getJavascriptInterface("AndroidTTS");

        // Null options give ERROR and options without text give ERROR_INVALID_REQUEST. Text with
        // the engine not yet ready, or with a failed init, gives ERROR.
        assertEquals(TextToSpeech.ERROR, bridge.speak(null));
        assertEquals(TextToSpeech.ERROR_INVALID_REQUEST, bridge.speak("{\"locale\":\"pt-BR\"}"));
        assertEquals(TextToSpeech.ERROR, bridge.speak("{\"text\":\"Oi\"}"));

        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(TextToSpeech.ERROR, bridge.speak("{\"text\":\"Oi\"}"));
    }

    /** An image that failed to load: an error that is not the page's own. */
    private static class SubresourceRequest implements WebResourceRequest {
        public Uri getUrl() { return Uri.parse("https://maps.example/logo.png"); }
        /**
         * Returning false marks the failed request as not the page's own main frame.
         */
        public boolean isForMainFrame() { return false; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}
