/*
 * Base for the library's activities: applies the MBL theme on creation, sets up a toolbar whose up
 * arrow finishes the activity, and offers error dialogs. Every dialog is non-cancelable with a
 * single "mbl_entendi" button. The overloads differ only in the title (the default error title or
 * a given resource), the message (a resource id or a string) and whether a click listener is
 * given. Without a listener the button just dismisses the dialog.
 */
package br.com.ralratro.mbleitornf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Representa uma classe que sempre deverá estar como pai de todas as Activities para ganhar todos
 * os comportamentos padrões.
 */
public class MBLBaseActivity extends AppCompatActivity  {

    private static String TAG = "BaseActivity";

    /**
     * Aplica o estilo padrão à Activity.
     *
     * @param savedInstanceState Objeto salvo em uma experiência de vida anterior.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call setContentView after super.onCreate, so their layouts are inflated after
        // this theme is set.
        setTheme(R.style.MBLAppTheme);
    }

    /**
     * Utilizado para configurar a Toolbar da Activity que está chamando este comando.
     *
     * @param idTitulo Código do recurso de string que sera o título da tela.
     */
    public void configurarToolbar(int idTitulo) {
        // Needs a view with id toolbar in the layout already set; without one, only an error is
        // logged and the action bar is left unchanged.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(idTitulo);
            setSupportActionBar(toolbar);
            // The action bar is read right after setSupportActionBar, so it is the toolbar just
            // installed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            Log.e(TAG, "Não foi possivel configurar a toolbar, pois ela está null");
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow finishes the activity instead of navigating to a declared parent.
        finish();
        return true;
    }

    public void exibirMensagem(Context context, int idMensagem) {
        // Non-cancelable, so the only way out is the button, which just dismisses the dialog.
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.mbl_titulo_ocorreu_um_erro)
                .setMessage(idMensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mbl_entendi, null)
                .show();
    }

    /**
     * The listener runs when the button is pressed; the barcode screen uses it to finish.
     */
    public void exibirMensagem(Context context, int idMensagem, DialogInterface.OnClickListener onClickListener) {
        new MaterialAlertDialogBuilder(context)
            .setTitle(R.string.mbl_titulo_ocorreu_um_erro)
            .setMessage(idMensagem)
            .setCancelable(false)
            .setPositiveButton(R.string.mbl_entendi, onClickListener)
            .show();
    }

    /**
     * Same as above, but with a title resource in place of the default error title.
     */
    public void exibirMensagem(Context context, int idTitulo, int idMensagem, DialogInterface.OnClickListener onClickListener) {
        new MaterialAlertDialogBuilder(context)
            .setTitle(idTitulo)
            .setMessage(idMensagem)
            .setCancelable(false)
            .setPositiveButton(R.string.mbl_entendi, onClickListener)
            .show();
    }

    /**
     * Same steps as the resource-id version, with a literal title.
     */
    public void configurarToolbar(String titulo) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(titulo);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            Log.e(TAG, "Não foi possivel configurar a toolbar, pois ela está null");
        }
    }

    /**
     * Message given as text, for content not held in resources.
     */
    public void exibirMensagem(Context context, String mensagem) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.mbl_titulo_ocorreu_um_erro)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mbl_entendi, null)
                .show();
    }

    /**
     * Custom title resource with a text message and no listener.
     */
    public void exibirMensagem(Context context, int idTitulo, String mensagem) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(idTitulo)
                .setMessage(mensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mbl_entendi, null)
                .show();
    }

    /**
     * Both title and message come from resources, and there is no listener.
     */
    public void exibirMensagem(Context context, int idTitulo, int idMensagem) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(idTitulo)
                .setMessage(idMensagem)
                .setCancelable(false)
                .setPositiveButton(R.string.mbl_entendi, null)
                .show();
    }
}
