/*
 * Web view that on construction installs ZaptWebClient and a default chrome client, exposes a
 * ZaptTTS instance to page scripts as "AndroidTTS", enables JavaScript, DOM storage, file and
 * content access and zoom without on-screen controls, and registers itself with ZaptSDK. Remote
 * debugging is turned on in debuggable builds. After each page load without an error, the client
 * calls callInjectedJS and then callCallbackOnPageFinished, so both values should be set before
 * loading. destroy shuts the speech bridge down before the view itself.
 */
package tech.galvero.sdk.webapp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import tech.galvero.sdk.location.ZaptSDK;

public class ZaptWebView  extends WebView {
    String injectedJS;
    Callback onPageFinished;
    ZaptTTS tts;

    public ZaptWebView(Context context) {
        super(context);
        init(context);
    }
    public ZaptWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public ZaptWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by every constructor, so each instance gets the client, the bridge and the settings.
     */
    private void init(Context context){
        setWebViewClient(new ZaptWebClient());
        setWebChromeClient(new WebChromeClient());

        tts = new ZaptTTS(context, this);
        // Only the @JavascriptInterface methods speak and stop are callable from page scripts.
        addJavascriptInterface(tts, "AndroidTTS");

        WebSettings settings = getSettings();

        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);

        //INFO: register this web view with the zapt sdk
        ZaptSDK.getInstance(context).setWebViewClient(this);

        // Set only when the app's manifest marks it debuggable.
        if ( 0 != ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) ) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Also releases the AndroidTTS bridge's speech engine and headset proxy.
     */
    @Override
    public void destroy() {
        tts.shutdown();
        super.destroy();
    }

    /**
     * Direct pass-through to evaluateJavascript; ZaptTTS uses this entry point to dispatch its
     * events.
     */
    public void evaluateJavaScriptWithFallback(String js, ValueCallback<String> valueCallback){
        evaluateJavascript(js, valueCallback);
    }

    public void callInjectedJS(){
        // Wrapping in a function keeps the script's var declarations out of the page's global
        // scope. "x=1" becomes "(function() {\nx=1;\n})();"
        if (getSettings().getJavaScriptEnabled() && injectedJS != null && !TextUtils.isEmpty(injectedJS)) {
            evaluateJavaScriptWithFallback(
                    "(function() {\n" +
                            injectedJS + ";\n" +
                            "})();",
                    null);
        }
    }

    public void callCallbackOnPageFinished(String url){
        // A null callback is skipped.
        if(onPageFinished != null) onPageFinished.execute(url);
    }

    /**
     * Read at each successful page finish, so a new value applies from the next load on.
     */
    public void setInjectedJS(String value){
        this.injectedJS = value;
    }

    public void setOnPageFinished(Callback onPageFinished) {
        this.onPageFinished = onPageFinished;
    }
}
