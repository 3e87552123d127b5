/*
 * Downloads the client's parking receipts and lists them, with a toolbar action that downloads
 * them again. The activity is itself the ConexaoListener. baixarExtrato starts a ConexaoExtratoWPS
 * for the client code from MBFrameworkEstacionamento and shows a cancellable progress dialog. The
 * success callback stores the returned list and either shows the empty-list layout or places an
 * ExtratoWPSFragment; the error callback shows the empty-list layout. A tap from the fragment
 * opens ReciboWPSActivity directly with the tapped receipt, with no further request.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import br.com.ralratro.frameworkestacionamento.adapters.ExtratoWPSAdapter;
import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoExtratoWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.modelo.ReciboWPS;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

public class ExtratoWPSActivity extends BaseActivity implements ConexaoListener, ExtratoWPSFragment.OnReciboSelecionadoListener {
    /**
     * Handle to the running download; the dialog's cancel listener and onDestroy cancel it and set
     * it to null.
     */
    public ConexaoExtratoWPS conexaoWPS;
    public ProgressDialog carregando;
    private ArrayList<ReciboWPS> extrato;

    /**
     * Bundle key for the receipt list; it must stay equal to the literal extrato that
     * ExtratoWPSFragment reads.
     */
    public static final String EXTRATO = "extrato";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_extrato_estacionamento);
        configurarToolbar(R.string.mb_actionbar_comprovantes);

        // Non-null placeholder until a download returns a list.
        extrato = new ArrayList<>();

        preencherLayoutListaVazia(R.string.mb_nao_ha_pagamento_extrato);

        atualizarListaExtrato();
    }

    /**
     * Runs on creation and from the refresh action; clears leftover no-internet and empty-list
     * layouts before each new download.
     */
    private void atualizarListaExtrato() {
        esconderLayoutSemInternet(R.id.extrato_wrapper_layout);
        esconderLayoutListaVazia();

        baixarExtrato();
    }

    private void baixarExtrato() {
        // The activity passes itself as context and as listener, so the outcome arrives in
        // conexaoRetornouComSucesso or conexaoRetornouComErro.
        conexaoWPS = new ConexaoExtratoWPS(this, this, MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
        conexaoWPS.iniciar();

        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_carregando));
        carregando.setIndeterminate(true);
        carregando.setCancelable(true);
        // Cancelling the dialog cancels the download and clears conexaoWPS, so onDestroy later
        // skips it.
        carregando.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(conexaoWPS != null) {
                    conexaoWPS.cancelar();
                    conexaoWPS = null;
                }
            }
        });
        carregando.show();
    }

    private void listarExtrato() {
        // An empty result shows the empty-list layout; otherwise a new fragment replaces any list
        // from an earlier refresh in extrato_lista_frag instead of adding a second one.
        if(extrato.size() == 0) {
            esconderLayoutSemInternet(null);
            exibirLayoutListaVazia(R.id.extrato_wrapper_layout, null);
        } else {
            ExtratoWPSFragment lista = new ExtratoWPSFragment();
            Bundle args = new Bundle();
            args.putParcelableArrayList(EXTRATO, extrato);
            lista.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.extrato_lista_frag, lista);
            transaction.commit();
        }
    }

    @Override
    public void conexaoRetornouComErro(Conexao conexao) {
        if(carregando.isShowing())
            carregando.dismiss();
        // A failed download shows the empty-list layout rather than an error message.
        exibirLayoutListaVazia(R.id.extrato_wrapper_layout, null);
    }

    @Override
    public void conexaoRetornouComSucesso(Conexao conexao) {
        if(carregando.isShowing())
            carregando.dismiss();
        // The result replaces extrato; it has to be an ArrayList, and its elements are used as
        // ReciboWPS.
        extrato = (ArrayList<ReciboWPS>) conexao.getResultado();
        listarExtrato();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mb_menu_bt_atualizar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh action logs a reload event and then repeats the same download as onCreate.
        if (item.getItemId() == R.id.menu_bt_atualizar) {
            EventoFirebase eventoFirebase = FirebaseUtil.recarregarLista( this, R.string.mb_fb_cat_recibos_estacionamento);
            AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_lista_extrato), getString(R.string.mb_ga_recarregar), eventoFirebase);

            atualizarListaExtrato();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReciboSelecionado(final ReciboWPS recibo, int position, ExtratoWPSAdapter adapter) {
        EventoFirebase eventoFirebase = FirebaseUtil.selecionarItemNaLista( this, R.string.mb_fb_cat_recibos_estacionamento, true);
        AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_lista_extrato), getString(R.string.mb_ga_selecionar_recibo), eventoFirebase);

        Intent intent = new Intent(this, ReciboWPSActivity.class);
        // The tapped receipt is passed whole to ReciboWPSActivity under the key recibo.
        intent.putExtra("recibo", recibo);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsUtils.sendScreenView(this, R.string.mb_ga_lista_extrato, R.string.mb_fb_sw_recibos_pagamentos_estacionamento);
    }

    @Override
    public void onDestroy() {
       // Cancels a download still pending when the activity is destroyed, and closes its dialog.
       if(conexaoWPS != null) {
            conexaoWPS.cancelar();
            conexaoWPS = null;
            // carregando is assigned in the same baixarExtrato call that set conexaoWPS, so it is
            // available here.
            if(carregando.isShowing())
                carregando.dismiss();
        }
        super.onDestroy();
    }
}
