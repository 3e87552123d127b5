/*
 * A WebView screen turns a confirm tap into an asynchronous send and reacts to its result. The tap
 * runs capturarHTML, whose JavaScript callback fills html and calls iniciarConexaoEnviarHTML. That
 * method either finishes at once or starts MBLConexaoProcessarNF, whose outcome comes back through
 * conexaoRetornouComSucesso or conexaoRetornouComErro. The fields url, html, carregando and
 * conexaoProcessarNF carry state between these steps. The MBLeitorNF singleton supplies the API
 * key and the listener that is told of each outcome.
 */
package br.com.ralratro.mbleitornf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import br.com.ralratro.mbleitornf.componentes.MBLCustomLoadingDialog;
import br.com.ralratro.mbleitornf.conexao.MBLConexao;
import br.com.ralratro.mbleitornf.conexao.MBLConexaoListener;
import br.com.ralratro.mbleitornf.conexao.MBLConexaoProcessarNF;
import br.com.ralratro.mbleitornf.conexao.MBLErroConexaoException;
import br.com.ralratro.mbleitornf.utils.MBLStringUtils;

/**
 * Loads the URL from the intent extra URL. On confirm, it sends the page HTML with that URL to
 * MBLConexaoProcessarNF. The screen closes with RESULT_OK after a successful send, when no API
 * key is set (the URL then goes straight to the listener), or when the user picks another way to
 * send.
 */
public class MBLExibirNotaActivity extends MBLBaseActivity implements MBLConexaoListener {

    public Button botaoEnviarHtml;
    public Button botaoMudarEnvio;
    /**
     * Set only from the intent extra. Navigation inside the WebView never changes it, so the
     * refresh item and both listener calls use this first address.
     */
    public String url;
    public WebView webView;
    /**
     * Filled by the JavaScript callback just before the send. It holds the decoded inner HTML, not
     * the JSON literal that evaluateJavascript returns.
     */
    public String html;
    private MBLConexaoProcessarNF conexaoProcessarNF;
    public ProgressBar progressBar;
    private MBLCustomLoadingDialog carregando;
    /**
     * Intent extra key under which callers pass the page address.
     */
    public static final String URL = "url";

    /**
     * The dialog can't be cancelled, so it stays up until a connection callback, the no-key path of
     * iniciarConexaoEnviarHTML or onDestroy dismisses it.
     */
    private void capturarHTML() {
        carregando = new MBLCustomLoadingDialog(this);
        carregando.setCancelable(false);
        carregando.show();

        // Captura o HTML da página, ou do primeiro iframe quando houver
        String script = "(function() {" +
                "let documentBody = document.body; " +
                "if (document.querySelector(\"iframe\") != undefined && document.querySelector(\"iframe\").contentDocument != undefined) { documentBody = document.querySelector(\"iframe\").contentDocument.body; };" +
                " return (documentBody.innerHTML);} ) ()";

        // contentDocument is null for an iframe from another origin, and the loose != undefined
        // treats null like undefined, so such a page falls back to the main body.
        // evaluateJavascript delivers its result on the UI thread as a JSON value, such as a
        // quoted and escaped string, so parseJsonToString must unwrap it before use.
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String valor) {
                html = MBLStringUtils.parseJsonToString(valor);
                iniciarConexaoEnviarHTML();
            }
        });
    }

    /**
     * Nothing is sent while getApiKey() is null: as in the scanner without a key, the URL is
     * reported to the listener right away and the screen closes. MBLeitorNF stores both a null key
     * and an empty key as null.
     */
    private void iniciarConexaoEnviarHTML() {
        if (MBLeitorNF.getInstance(this).getApiKey() != null) {
            // A new task is made for each send, because an AsyncTask can be executed only once.
            // The reference is kept so that onDestroy can cancel it.
            conexaoProcessarNF = new MBLConexaoProcessarNF(this, this, url, html, MBLeitorNF.getInstance(this).getApiKey());
            conexaoProcessarNF.iniciar();
        } else {
            carregando.dismiss();
            if (MBLeitorNF.getInstance(this).getMBLeitorNFListener() != null) {
                MBLeitorNF.getInstance(this).getMBLeitorNFListener().completouLeituraComQrCode(url);
            }
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void conexaoRetornouComErro(MBLConexao conexao) {
        if (carregando != null && carregando.isShowing()) {
            carregando.dismiss();
        }
        // Only errors from the HTML send show a message. The screen stays open, so the user can
        // tap confirm again.
        if (conexao instanceof MBLConexaoProcessarNF) {
            String stringErro = getString(R.string.mbl_erro_conexao_inesperado);
            // The server's own message is shown only for SOLICITACAO_INVALIDA with non-empty text.
            // Any other status, or an empty text, shows the mbl_erro_conexao_inesperado string.
            if (conexao.getErro().getStatus() == MBLErroConexaoException.SOLICITACAO_INVALIDA && !conexao.getErro().getMensagem().equalsIgnoreCase("")) {
                stringErro = conexao.getErro().getMensagem();
                exibirMensagem(this, R.string.mbl_titulo_atencao, stringErro);
            } else {
                exibirMensagem(this, R.string.mbl_titulo_atencao, stringErro);
            }
        }
    }

    @Override
    public void conexaoRetornouComSucesso(MBLConexao conexao) {
        if (carregando != null && carregando.isShowing()) {
            carregando.dismiss();
        }
        // Same listener call and RESULT_OK as the no-key path, so callers see one kind of
        // completion whether or not a key is set.
        if (conexao instanceof MBLConexaoProcessarNF) {
            if (MBLeitorNF.getInstance(this).getMBLeitorNFListener() != null) {
                MBLeitorNF.getInstance(this).getMBLeitorNFListener().completouLeituraComQrCode(url);
            }
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbl_webview_nota);
        configurarToolbar(null);
        webView = findViewById(R.id.webview_nota);
        progressBar = findViewById(R.id.webview_progress_bar);
        // WebChromeClient reports progress from 0 to 100, so with this max, newProgress can be
        // applied directly.
        progressBar.setMax(100);
        botaoEnviarHtml = findViewById(R.id.botao_confirmar_nota);
        botaoEnviarHtml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                capturarHTML();
            }
        });

        botaoMudarEnvio = findViewById(R.id.botao_mudar_envio);
        botaoMudarEnvio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result code is RESULT_OK here too, so only the listener call tells this path
                // apart from a completed send.
                if (MBLeitorNF.getInstance(MBLExibirNotaActivity.this).getMBLeitorNFListener() != null) {
                    MBLeitorNF.getInstance(MBLExibirNotaActivity.this).getMBLeitorNFListener().cancelouLeituraComAcao(MBLeitorNF.TipoAcao.AcaoWebviewEnvioOutraForma);
                }
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        if (getIntent() != null) {
            url = getIntent().getStringExtra(URL);
            // The capture script in capturarHTML relies on JavaScript being enabled here.
            webView.getSettings().setJavaScriptEnabled(true);
            // Pinch zoom stays on while the on-screen zoom buttons are hidden. Overview mode with
            // a wide viewport scales the page to the screen width.
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The bar is set to 100 and hidden here, then reset to 0 and shown again by
                    // onPageStarted on the next load.
                    super.onPageFinished(view, url);
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                }

                // The url parameter shadows the field, so following a link loads the new address
                // in this WebView without changing the field.
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    view.loadUrl(url);
                    return false;
                }
            });
            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onReceivedTitle(WebView view, String title) {
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    progressBar.setProgress(newProgress);
                }
            });
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the refresh item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.mbl_menu_bt_atualizar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask runs onCancelled, which does nothing here, instead of
        // onPostExecute. Without this, a send that finishes after the screen closes would still
        // call the listener and finish().
        if (conexaoProcessarNF != null) {
            conexaoProcessarNF.cancelar();
            conexaoProcessarNF = null;
        }
        // A dialog still showing when its activity is destroyed would leak its window.
        if (carregando != null && carregando.isShowing()) {
            carregando.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_bt_atualizar) {
            // Reloads the original intent URL, not whatever page the user has navigated to.
            webView.loadUrl(url);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // The WebView is paused and resumed together with the activity.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }
}
