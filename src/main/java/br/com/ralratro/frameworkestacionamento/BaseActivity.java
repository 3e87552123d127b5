/*
 * Base activity for screens that share a theme and window transition and an up button that
 * finishes. It also offers toolbar setup, switching between content, empty-list and no-internet
 * panels by view id, opening a URL, and alert dialogs with an OK button. The panel helpers expect
 * the layout to contain the lista_vazia and sem_internet views.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.ralratro.frameworknepos.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class BaseActivity extends AppCompatActivity {

    private static String TAG = "BaseActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so that a subclass calling setContentView after super.onCreate inflates its
        // views with this theme.
        setTheme(R.style.MBAppTheme);
        // Writes the transition style straight into the current window's attributes.
        getWindow().getAttributes().windowAnimations = R.style.MBAppTheme_MBTransition;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this activity.
        finish();
        return true;
    }

    /**
     * The argument is a string resource id; nothing happens when the layout has no such text view.
     */
    public void preencherLayoutListaVazia(int textoListaVazia) {
        TextView textoListaVaziaView = (TextView) findViewById(R.id.lista_vazia_texto);
        if (textoListaVaziaView != null) {
            textoListaVaziaView.setText(textoListaVazia);
        }
    }

    /**
     * Needs setContentView to have run first; without an R.id.toolbar view it only logs an error.
     */
    public void configurarToolbar(String titulo) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(titulo);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            return;
        }
        Log.e(TAG, "Não foi possivel configurar a toolbar, pois ela está null");
    }

    public void configurarToolbar(int tituloId) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(tituloId);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            return;
        }
        Log.e(TAG, "Não foi possivel configurar a toolbar, pois ela está null");
    }

    public void exibirLayoutSemInternet(Integer layoutConteudoId) {
        // A null or 0 id means there is no content view to hide; otherwise that view is hidden
        // before the no-internet panel is shown.
        if(layoutConteudoId != null && layoutConteudoId != 0)
            findViewById(layoutConteudoId).setVisibility(View.GONE);
        findViewById(R.id.sem_internet_layout).setVisibility(View.VISIBLE);
    }

    public void exibirLayoutListaVazia(Integer layoutConteudoId, Integer layoutInativos) {

        // Passing null only hides the no-internet panel, so it is never shown together with the
        // empty-list panel.
        esconderLayoutSemInternet(null);

        if(layoutConteudoId != null && layoutConteudoId != 0)
            findViewById(layoutConteudoId).setVisibility(View.GONE);

        if(layoutInativos != null && layoutInativos != 0)
            findViewById(layoutInativos).setVisibility(View.GONE);

        findViewById(R.id.lista_vazia_layout).setVisibility(View.VISIBLE);
    }

    public void esconderLayoutListaVazia() {
        findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);
    }

    /**
     * Shows the given list view again when an id is passed, then hides the no-internet panel if
     * the layout has one.
     */
    public void esconderLayoutSemInternet(Integer layoutListaId) {
        if(layoutListaId != null && layoutListaId != 0)
            findViewById(layoutListaId).setVisibility(View.VISIBLE);
        View semInternet = findViewById(R.id.sem_internet_layout);
        if(semInternet != null)
            semInternet.setVisibility(View.GONE);
    }

    /**
     * Hands the URL to any app that handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when no app does.
     */
    public void abrirUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void exibirMensagemComTitulo(Context context, @StringRes int titulo, @StringRes int mensagem) {
        // The dialog cannot be cancelled, so it closes only through OK, and a null listener just
        // dismisses it.
        new MaterialAlertDialogBuilder(context)
                .setTitle(titulo)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_ok, null)
                .show();
    }

    /**
     * exibirErro and exibirMensagem build the same dialog under the mb_atencao title.
     */
    public void exibirErro(Context context, String mensagem) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.mb_atencao)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_ok, null)
                .show();
    }

    public void exibirMensagem(Context context, String mensagem) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.mb_atencao)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_ok, null)
                .show();
    }

    /**
     * The listener receives the OK click, so the caller decides what happens once the dialog
     * closes.
     */
    public void exibirErroComAcao(Context context, @StringRes int mensagem, DialogInterface.OnClickListener listener) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.mb_atencao)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_ok, listener)
                .setCancelable(false)
                .show();
    }
}
