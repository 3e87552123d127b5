/*
 * Specializes the site viewer: it hides the navigation button bar and replaces the WebViewClient
 * so that reaching a fixed return address finishes with RESULT_OK. It also guards leaving with a
 * confirmation dialog. Two CountDownTimers share state with the lifecycle. A 5-second timer sets
 * deveConfirmarSaida, after which back and up navigation show the dialog. A 50 ms timer
 * reschedules itself and keeps hiding the page's snackbar elements by script. Both timers restart
 * on every page start and on onResume, and both are cancelled in onPause and onDestroy.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworknepos.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ExibirSiteNeposActivity extends ExibirSiteActivity {
    /**
     * Created lazily by iniciarTimerSaida and reused afterwards; the dialog's cancel listener also
     * restarts it.
     */
    private CountDownTimer timerConfirmarSaida;

    private RelativeLayout webViewBotoes;
    /**
     * Becomes true 5 s after the last page start or resume; only the dialog's cancel listener sets
     * it back to false.
     */
    private boolean deveConfirmarSaida;
    private CountDownTimer timer;
    private AlertDialog alertCancelar;

    /**
     * Builds and shows a non-cancelable dialog. "Yes" finishes the activity; "no" only closes the
     * dialog and leaves deveConfirmarSaida true, so the next back press asks again. The dialog is
     * kept in alertCancelar so onDestroy can dismiss it.
     */
    private void exibirDialogCancelarCadastrarCartao(){
        this.alertCancelar = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.mb_titulo_atencao)
                .setMessage(R.string.mb_mensagem_cancelar_cadastro_cartao)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_sim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.mb_nao, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    // Resets the flag and restarts the 5 s countdown, so leaving is allowed
                    // without asking until that countdown ends.
                    @Override
                    public void onCancel(DialogInterface dialog){
                        ExibirSiteNeposActivity.this.deveConfirmarSaida = false;
                        timerConfirmarSaida.start();
                    }
                })
                .create();

        this.alertCancelar.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass builds, configures and starts loading the WebView before this method
        // adjusts it.
        super.onCreate(savedInstanceState);

        webViewBotoes = (RelativeLayout) findViewById(R.id.webview_botoes);
        webViewBotoes.setVisibility(View.GONE);

        // Replaces the superclass client. Besides the progress handling, it restarts both timers
        // on every page start, so the 5 s exit countdown begins again with each navigation.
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

                iniciarTimerSaida();
                iniciarTimerWebView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the return address; the activity
                // finishes with RESULT_OK instead. Any other address is loaded here, once.
                if (url.startsWith("https://www.empresa.example/")) {
                    Intent result = new Intent();
                    setResult(RESULT_OK, result);
                    finish();
                    return true;
                }

                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismissing a showing dialog keeps its window from outliving the activity. Cancelling the
        // timers stops callbacks that would touch the WebView after destruction.
        if (alertCancelar != null && alertCancelar.isShowing()) {
            alertCancelar.dismiss();
        }

        if (timer != null) {
            timer.cancel();
        }

        if (timerConfirmarSaida != null) {
            timerConfirmarSaida.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs the screen view, then starts again both timers that onPause cancelled.
        AnalyticsUtils.sendScreenView(this, getString(R.string.mb_ga_gravar_cartao), getString(R.string.mb_fb_sw_gravar_cartao));
        iniciarTimerWebView();
        iniciarTimerSaida();
    }

    /**
     * Cancelling an existing timer before start restarts it from the full 5000 ms. Because the
     * tick interval equals the length, only onFinish does anything.
     */
    private void iniciarTimerSaida() {
        if (timerConfirmarSaida == null) {
            timerConfirmarSaida = new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    deveConfirmarSaida = true;
                }
            };
        }
        else {
            timerConfirmarSaida.cancel();
        }
        timerConfirmarSaida.start();
    }

    /**
     * Works as a loop: each onFinish after 50 ms injects the script and calls this method again,
     * which cancels and restarts the same timer. The script therefore repeats about every 50 ms
     * until onPause or onDestroy cancels it.
     */
    private void iniciarTimerWebView() {
        if (timer == null) {
            timer = new CountDownTimer(50, 50) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // esconde os snackbars exibidos pela página
                    webView.evaluateJavascript("javascript:for (let element of document.getElementsByClassName('MuiSnackbar-root')){ element.setAttribute('style', 'display:none'); }",null);
                    iniciarTimerWebView();
                }
            };
        }
        else {
            timer.cancel();
        }
        timer.start();
    }

    @Override
    public void onBackPressed() {
        // Before the 5 s have passed, back behaves normally; after that it asks for confirmation.
        if (deveConfirmarSaida) {
            exibirDialogCancelarCadastrarCartao();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        // Timers stay stopped while paused; onResume starts them again.
        if (timer != null) {
            timer.cancel();
        }

        if (timerConfirmarSaida != null) {
            timerConfirmarSaida.cancel();
        }

        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning false after showing the dialog keeps up navigation from happening, leaving the
        // choice to the dialog.
        if (deveConfirmarSaida) {
            exibirDialogCancelarCadastrarCartao();
            return false;
        }
        else {
            return super.onSupportNavigateUp();
        }

    }
}
