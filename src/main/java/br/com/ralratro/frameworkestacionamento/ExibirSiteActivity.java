/*
 * Shows a web page inside a WebView with back, forward and reload buttons. It takes the address
 * and an optional toolbar title from the launching Intent. onCreate normalizes the address: PDF
 * links get an online viewer prefix, and bare "www" hosts get an http scheme. It then configures
 * the WebView and loads the page. The WebViewClient runs the progress bar from page start to
 * finish and re-evaluates the navigation buttons after each page, while the WebChromeClient feeds
 * intermediate progress. Subclasses use the public webView and progressBar fields and may install
 * their own client after calling onCreate.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.ralratro.frameworknepos.R;

public class ExibirSiteActivity extends BaseActivity {
    /**
     * Full background alpha for an enabled button; disabled buttons use ESMAECER_OPACITY, roughly
     * half of 255.
     */
    private static final int MAX_OPACITY = 255;
    private static final int ESMAECER_OPACITY = 125;

    public WebView          webView;
    public ProgressBar      progressBar;
    public String           url;

    public static final String URL = "url";
    public static final String TITULO_PAGINA = "titulo";

    private static final String LEITOR_PDF_URL = "http://docs.google.com/gview?embedded=true&url=";

    private static final String PDF = "pdf";
    private static final String WWW = "www";
    private static final String HTTP = "http://";

    private ImageButton btVoltar;
    private ImageButton btProximo;
    private ImageButton btAtualizar;

    /**
     * Disables the button and dims its background, so the button needs a background drawable or
     * getBackground() returns null here.
     */
    private void desligarBt(ImageView bt) {
        bt.setEnabled(false);
        bt.getBackground().setAlpha(ESMAECER_OPACITY);
    }

    private void ligarBt(ImageView bt) {
        bt.setEnabled(true);
        bt.getBackground().setAlpha(MAX_OPACITY);
    }

    /**
     * Returns true only when the text after the last dot is exactly "pdf", case-sensitive, which
     * is why callers pass a lower-cased address. "site.com/a.pdf" gives true, while "a.pdf?x=1"
     * yields "pdf?x=1" and false. An address with no dot, or whose only dot is at index 0, keeps
     * the empty extension and gives false.
     */
    public static boolean urlTemExtensaoPDF(String url) {
        int pos = url.lastIndexOf('.');
        String extensao = "";
        if (pos > 0) {
            extensao = url.substring(pos + 1);
        }
        return extensao.equals(PDF);
    }

    public void atualizarPagina(View view) {
        webView.reload();
    }

    /**
     * Syncs the back and forward buttons with the WebView history. onCreate starts both disabled,
     * and every finished page calls this again.
     */
    public void inicializarBotoes() {
        if (webView.canGoBack())
            ligarBt(btVoltar);
        else
            desligarBt(btVoltar);

        if (webView.canGoForward())
            ligarBt(btProximo);
        else
            desligarBt(btProximo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mb_webview_simples);

        webView = (WebView) findViewById(R.id.webview_exibicao);
        progressBar = (ProgressBar) findViewById(R.id.webview_progress_nota);
        // The WebChromeClient reports progress from 0 to 100, so the bar's maximum matches that
        // scale.
        progressBar.setMax(100);

        btVoltar = (ImageButton) findViewById(R.id.bt_voltar);
        desligarBt(btVoltar);

        btProximo = (ImageButton) findViewById(R.id.bt_avancar);
        desligarBt(btProximo);

        // The reload button is never disabled, unlike back and forward.
        btAtualizar = (ImageButton) findViewById(R.id.bt_atualizar);

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra(URL);

            // Wraps a PDF address in the viewer prefix unless it already starts with it, so the
            // document is shown through the viewer page.
            if (!url.toLowerCase().startsWith(LEITOR_PDF_URL) && urlTemExtensaoPDF(url.toLowerCase())) {
                url = LEITOR_PDF_URL + url;
            }

            if (url.toLowerCase().startsWith(WWW)) {
                url = HTTP + url;
            }

            // Without a title extra, the toolbar falls back to the generic browser string.
            String titulo = intent.getStringExtra(TITULO_PAGINA);
            if (titulo != null) {
                configurarToolbar(titulo);
            }
            else {
                configurarToolbar(R.string.mb_actionbar_navegador);
            }

            // JavaScript and DOM storage are enabled for script-driven pages. Zoom works by
            // gestures with the on-screen controls hidden, and wide viewport with overview mode
            // fits wide pages to the screen width.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setDomStorageEnabled(true);

            // Page start shows the bar at 0; page finish forces it to 100, hides it and refreshes
            // the navigation buttons.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.GONE);
                    //Atualiza o botão btAvancar e btVoltar
                    inicializarBotoes();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                }

                // Loading every link in this same WebView and returning true keeps navigation
                // inside the activity.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    progressBar.setProgress(newProgress);
                }

                // Received titles are ignored, so the toolbar keeps the title chosen in onCreate.
                @Override
                public void onReceivedTitle(WebView view, String title) {
                }
            });

            webView.loadUrl(url);
        }
    }

    /**
     * The WebView is paused before the activity and resumed after it, stopping its extra
     * processing while the screen is hidden.
     */
    @Override
    public void onPause () {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume () {
        super.onResume();
        webView.onResume();
    }

    public void proximaPagina(View view) {
        webView.goForward();
    }

    public void voltarPagina(View view) {
        webView.goBack();
    }
}
