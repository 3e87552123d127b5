/*
 * Tests the zapt_web_view platform view that the plugin registers. Views are created through the
 * Host engine's PlatformViewsController with id 3. Each view then talks to Dart on channels named
 * after that id: zapt_web_view_3 for calls and on-page_finished_3 for finished pages. It also uses
 * one message channel per JavaScript channel name. Handlers set on the engine's messenger collect
 * what the view sends, and MethodChannel calls on the messenger act as Dart's requests.
 * LoadingWebView is a shadow that records whether a JavaScript interface already exists when
 * loadUrl runs.
 */
package tech.galvero.zapt_sdk_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import tech.galvero.sdk.location.ZaptSDKTest;
import testsupport.DartSide;

@RunWith(RobolectricTestRunner.class)
public class ZaptWebViewPlatFormViewTest {
    private FlutterEngine engine;
    private BinaryMessenger dart;

    @Before
    public void setUp() {
        ZaptSDKTest.freshSdk();
        // Host registers the plugin, so the engine's controller knows the zapt_web_view factory.
        engine = Robolectric.buildActivity(ZaptSdkFlutterPluginTest.Host.class).setup().get().getFlutterEngine();
        dart = engine.getDartExecutor().getDartMessenger();
    }

    /** Dart's platform view "zapt_web_view" with id 3: its web view. */
    private WebView createView(String url, String... javascriptChannels) {
        Map<String, Object> params = new HashMap<>();
        params.put("initialURL", url);
        params.put("injectedJavaScript", "window.mall = 1");
        params.put("javascriptChannels", new ArrayList<>(Arrays.asList(javascriptChannels)));
        // The id 3 passed here is what fixes the channel names used in the tests.
        return (WebView) engine.getPlatformViewsController().createView(3, "zapt_web_view", params).getView();
    }

    /** Dart's handler on the message channel name: the messages it gets. */
    private List<String> messages(String name) {
        List<String> got = new ArrayList<>();
        // Messages are decoded as strings; the reply is never answered.
        new BasicMessageChannel<>(dart, name, StringCodec.INSTANCE).setMessageHandler((message, reply) -> got.add(message));
        return got;
    }

    @Test
    public void theViewLoadsTheInitialUrlAndReportsEachFinishedPage() {
        List<String> finished = messages("on-page_finished_3");
        WebView view = createView("https://maps.example/#/map");
        ShadowWebView page = shadowOf(view);
        assertEquals("https://maps.example/#/map", page.getLastLoadedUrl());

        // The browser finishes loading the page.
        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());

        // Each finished page sends its URL as a plain string on on-page_finished_3.
        assertEquals(Arrays.asList("https://maps.example/#/map"), finished);
        // The injected script runs after the page finishes, with a semicolon added.
        assertTrue(page.getLastEvaluatedJavascript().contains("window.mall = 1;"));
    }

    @Test
    public void anEmptyInitialUrlLoadsABlankPage() {
        // An empty initialURL loads about:blank instead.
        assertEquals("about:blank", shadowOf(createView("")).getLastLoadedUrl());
    }

    @Test
    public void theViewChannelLoadsUrlsAndRunsScripts() {
        ShadowWebView page = shadowOf(createView("https://maps.example/"));
        MethodChannel channel = new MethodChannel(dart, "zapt_web_view_3");
        List<Object> replies = new ArrayList<>();

        // A null result means nobody waits for loadURL's answer.
        channel.invokeMethod("loadURL", "https://maps.example/#/map?floor=2", null);
        channel.invokeMethod("runJavascript", "document.title", new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void notImplemented() {
            }
        });
        assertEquals("https://maps.example/#/map?floor=2", page.getLastLoadedUrl());
        assertEquals("document.title", page.getLastEvaluatedJavascript());

        // The reply only arrives once the evaluation callback fires; the value is passed on
        // unchanged, JSON quotes included.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Mall map\"");

        assertEquals(Arrays.asList("\"Mall map\""), replies);
    }

    @Test
    public void loadUrlAnswersTheDartSide() {
        createView("https://maps.example/");

        // loadURL answers success with a null value.
        assertNull(new DartSide(engine).call("zapt_web_view_3", "loadURL", "https://maps.example/#/map"));
    }

    @Test
    public void disposingTheViewDropsItsChannelAndDestroysTheWebView() {
        WebView view = createView("https://maps.example/");

        engine.getPlatformViewsController().disposeViews();

        // After dispose, nothing handles zapt_web_view_3, so the call answers notImplemented.
        assertEquals("notImplemented", new DartSide(engine).call("zapt_web_view_3", "loadURL", "https://maps.example/#/map"));
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    /** The browser: notes whether the page's "MallBridge" object is there when a load starts. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        Object bridgeAtLoad;

        @Implementation
        protected void loadUrl(String url) {
            // Read before super.loadUrl so it shows the interface state at the very start of the
            // load.
            bridgeAtLoad = getJavascriptInterface("MallBridge");
            super.loadUrl(url);
        }
    }

    @Test
    @Config(shadows = LoadingWebView.class)
    public void theFirstPageAlreadyHasTheJavascriptChannels() {
        LoadingWebView page = Shadow.extract(createView("https://maps.example/", "MallBridge"));

        // The JavaScript channels are added before the initial URL is loaded, so the first page
        // already sees them.
        assertNotNull(page.bridgeAtLoad);
    }

    @Test
    public void aPagesPostMessageReachesTheChannelOfItsName() throws Exception {
        List<String> got = messages("MallBridge");
        JavascriptChannel bridge = (JavascriptChannel) shadowOf(createView("https://maps.example/", "MallBridge"))
                .getJavascriptInterface("MallBridge");

        // The page's script runs off the main thread.
        Thread script = new Thread(() -> bridge.postMessage("{\"store\":12}"));
        // postMessage is called from a non-main thread, as a page script would call it.
        script.start();
        script.join();
        // The message reaches the channel only after the main looper runs, so it is handed over to
        // the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("{\"store\":12}"), got);
    }
}
