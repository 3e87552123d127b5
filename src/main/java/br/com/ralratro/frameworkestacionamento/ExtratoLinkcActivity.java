/*
 * Downloads and lists receipts for the client code held by MBFrameworkEstacionamento. onCreate and
 * the refresh menu item both go through atualizarListaExtrato. It hides the no-connection and
 * empty-list layouts, then starts a ConexaoExtratoLinkc with this activity as listener while a
 * cancelable progress dialog is shown. The connection answers through conexaoRetornouComSucesso or
 * conexaoRetornouComErro. On success the list goes as Parcelable arguments to a new
 * ExtratoLinkcFragment, or the empty-list layout is shown. The fragment reports taps through
 * onReciboSelecionado, which opens the receipt screen.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.ralratro.frameworkestacionamento.adapters.ExtratoLinkcAdapter;
import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoExtratoLinkc;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.modelo.ReciboLinkc;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

public class ExtratoLinkcActivity extends BaseActivity
        implements ConexaoListener, ExtratoLinkcFragment.OnReciboSelecionadoListener {

    /**
     * Arguments key shared with ExtratoLinkcFragment, which reads the list back under the same
     * name.
     */
    public static final String EXTRATO_LINKC = "extrato_linkc";
    /**
     * Starts empty in onCreate and is replaced by each successful download.
     */
    private ArrayList<ReciboLinkc> extrato;
    public ProgressDialog carregando;
    /**
     * Set by each download. The dialog's cancel listener and onDestroy cancel it and set it to
     * null.
     */
    public ConexaoExtratoLinkc conexaoLinkc;

    private void atualizarListaExtrato() {
        esconderLayoutSemInternet(R.id.extrato_wrapper_layout);
        esconderLayoutListaVazia();
        baixarExtrato();
    }

    /**
     * Each call creates a new connection and a new dialog, replacing the previous references.
     */
    private void baixarExtrato() {
        conexaoLinkc = new ConexaoExtratoLinkc(this, getApplication(),
                MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        conexaoLinkc.iniciar();

        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_carregando));
        carregando.setIndeterminate(true);
        carregando.setCancelable(true);
        // Cancelling the dialog cancels the download and clears the reference, leaving nothing for
        // onDestroy to cancel.
        carregando.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (conexaoLinkc != null) {
                    conexaoLinkc.cancelar();
                    conexaoLinkc = null;
                }
            }
        });
        carregando.show();
    }

    /**
     * With zero receipts, the empty-list layout is shown and no fragment is added. Otherwise the
     * fragment in extrato_lista_frag is replaced, so a refresh swaps in a new list instead of
     * stacking one.
     */
    private void listarExtrato() {
        if (extrato.size() == 0) {
            esconderLayoutSemInternet(null);
            exibirLayoutListaVazia(R.id.extrato_wrapper_layout, null);
            return;
        }

        ExtratoLinkcFragment lista = new ExtratoLinkcFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRATO_LINKC, extrato);
        lista.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        t.replace(R.id.extrato_lista_frag, lista);
        t.commit();
    }

    /**
     * On error the dialog is closed and the same empty-list layout is shown as for an empty
     * result.
     */
    @Override
    public void conexaoRetornouComErro(Conexao conexao) {
        if (carregando.isShowing()) {
            carregando.dismiss();
        }
        exibirLayoutListaVazia(R.id.extrato_wrapper_layout, null);
    }

    @Override
    public void conexaoRetornouComSucesso(Conexao conexao) {
        if (carregando.isShowing()) {
            carregando.dismiss();
        }
        // Unchecked cast, so the connection's result must be a list of ReciboLinkc.
        extrato = (ArrayList<ReciboLinkc>) conexao.getResultado();
        listarExtrato();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_extrato_estacionamento);

        configurarToolbar(R.string.mb_actionbar_comprovantes);

        extrato = new ArrayList<>();

        // Sets the empty-list text before any download can show that layout.
        preencherLayoutListaVazia(R.string.mb_nao_ha_pagamento_extrato);
        atualizarListaExtrato();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mb_menu_bt_atualizar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_bt_atualizar) {
            // Logs the reload event to analytics before downloading again.
            EventoFirebase ev = FirebaseUtil.recarregarLista(this, R.string.mb_fb_cat_recibos_estacionamento);
            AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_lista_extrato), getString(R.string.mb_ga_recarregar), ev);
            atualizarListaExtrato();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Logs the selection and opens ReciboLinkcActivity with the tapped receipt under the
     * "recibo_linkc" extra; posicao and adapter are not used here.
     */
    @Override
    public void onReciboSelecionado(ReciboLinkc recibo, int posicao, ExtratoLinkcAdapter adapter) {
        EventoFirebase ev = FirebaseUtil.selecionarItemNaLista(this, R.string.mb_fb_cat_recibos_estacionamento, true);
        AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_lista_extrato), getString(R.string.mb_ga_selecionar_recibo), ev);

        Intent i = new Intent(this, ReciboLinkcActivity.class);
        i.putExtra("recibo_linkc", recibo);
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.sendScreenView(this,
                R.string.mb_ga_lista_extrato, R.string.mb_fb_sw_recibos_pagamentos_estacionamento);
    }

    @Override
    public void onDestroy() {
        // Cancels a download still running so its callbacks do not reach a destroyed activity, and
        // closes the dialog that they would have closed.
        if (conexaoLinkc != null) {
            conexaoLinkc.cancelar();
            conexaoLinkc = null;
            if (carregando.isShowing()) {
                carregando.dismiss();
            }
        }
        super.onDestroy();
    }
}
