/*
 * Shows the client's parking receipts and opens the full receipt for the one the user taps. On
 * creation it fetches the receipts through UtilExtrato, which returns them directly. The call uses
 * the client code, the parking id and the receipt day limit held by the MBFrameworkEstacionamento
 * singleton. It then shows the empty-list layout or hands the list to an ExtratoNeposFragment as
 * arguments. When the fragment reports a tap, a cancellable progress dialog appears and a
 * ConexaoExtratoNepos fetches the receipt by its integration identification; on success the result
 * is passed to ReciboNeposActivity. The dialog and connection fields are shared by the tap
 * handler, its callbacks and onDestroy.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import br.com.ralratro.frameworkestacionamento.adapters.ExtratoNeposAdapter;
import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoExtratoNepos;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.modelo.ReciboNepos;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworkestacionamento.util.UtilExtrato;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

public class ExtratoNeposActivity extends BaseActivity implements ExtratoNeposFragment.OnReciboSelecionadoListener {
    /**
     * Bundle key under which the receipt list is passed to ExtratoNeposFragment, which reads it
     * back through this same constant.
     */
    public static final String EXTRATO_NEPOS = "extrato_nepos";

    /**
     * Recreated on every tap, so it only refers to the dialog of the latest receipt lookup.
     */
    public ProgressDialog carregando;
    private ArrayList<ReciboNepos> extrato;
    /**
     * Kept so the dialog's cancel listener and onDestroy can cancel the running lookup; each tap
     * overwrites it with a new connection.
     */
    private ConexaoExtratoNepos conexaoExtratoNepos;

    /**
     * Hides the no-internet and empty-list layouts first so an earlier empty state does not stay
     * on screen, then replaces extrato with what UtilExtrato returns for the current client,
     * parking and day limit.
     */
    private void atualizarListaExtrato() {
        esconderLayoutSemInternet(R.id.extrato_wrapper_layout);
        esconderLayoutListaVazia();

        extrato = UtilExtrato.listarRecibos(ExtratoNeposActivity.this,
                MBFrameworkEstacionamento.getInstance(getApplicationContext()).getCodigoCliente(),
                MBFrameworkEstacionamento.getInstance(getApplicationContext()).getMBGaragemNepos().getIdEstacionamento(),
                MBFrameworkEstacionamento.getInstance(getApplicationContext()).getMBGaragemNepos().getLimiteDiasComprovantes()
        );
    }

    /**
     * Expects atualizarListaExtrato to have filled extrato. An empty list shows the empty-list
     * layout inside extrato_wrapper_layout; otherwise a new fragment replaces whatever occupies
     * extrato_lista_frag, so repeated calls do not stack fragments.
     */
    private void listarExtrato() {
        if(extrato.size() == 0) {
            esconderLayoutSemInternet(null);
            exibirLayoutListaVazia(R.id.extrato_wrapper_layout, null);
        } else {
            ExtratoNeposFragment lista = new ExtratoNeposFragment();
            Bundle args = new Bundle();
            args.putParcelableArrayList(EXTRATO_NEPOS, extrato);
            lista.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.extrato_lista_frag, lista);
            transaction.commit();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_extrato_estacionamento);
        configurarToolbar(R.string.mb_actionbar_comprovantes);

        // Gives extrato a non-null value before atualizarListaExtrato replaces it.
        extrato = new ArrayList<>();

        // The empty-list message has to be set before listarExtrato can show that layout.
        preencherLayoutListaVazia(R.string.mb_nao_ha_pagamento_extrato);

        atualizarListaExtrato();
        listarExtrato();
    }

    /**
     * Called by the fragment when a receipt is tapped; the full receipt is fetched through
     * ConexaoExtratoNepos using the tapped item's integration identification.
     */
    @Override
    public void onReciboSelecionado(final ReciboNepos recibo, int position, ExtratoNeposAdapter adapter) {
        carregando = new ProgressDialog(this, R.style.MBAlertDialog);
        carregando.setMessage(getString(R.string.mb_consultando));
        carregando.setIndeterminate(true);
        carregando.setCancelable(true);
        // Backing out of the dialog also cancels the running connection, if one was created.
        carregando.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(carregando.isShowing())
                    carregando.dismiss();

                if(conexaoExtratoNepos != null)
                    conexaoExtratoNepos.cancelar();
            }
        });
        // The dialog is shown before the connection is built and started, so either callback finds
        // it in place to dismiss.
        carregando.show();

        conexaoExtratoNepos = new ConexaoExtratoNepos(this, new ConexaoListener() {
            @Override
            public void conexaoRetornouComErro(Conexao conexao) {
                if(carregando.isShowing())
                    carregando.dismiss();

                // Same analytics event as the success path but with false instead of true, so
                // failed and successful selections can be told apart.
                EventoFirebase eventoFirebase = FirebaseUtil.selecionarItemNaLista(ExtratoNeposActivity.this, R.string.mb_fb_cat_recibos_estacionamento, false);
                AnalyticsUtils.sendEvent(ExtratoNeposActivity.this, getString(R.string.mb_ga_lista_extrato), getString(R.string.mb_ga_erro_ao_selecionar_recibo), eventoFirebase);

                exibirErro(ExtratoNeposActivity.this,getString(R.string.mb_erro_carregar_ao_recibo));
            }

            @Override
            public void conexaoRetornouComSucesso(Conexao conexao) {
                if(carregando.isShowing())
                    carregando.dismiss();

                EventoFirebase eventoFirebase = FirebaseUtil.selecionarItemNaLista(ExtratoNeposActivity.this, R.string.mb_fb_cat_recibos_estacionamento, true);
                AnalyticsUtils.sendEvent(ExtratoNeposActivity.this, getString(R.string.mb_ga_lista_extrato), getString(R.string.mb_ga_selecionar_recibo), eventoFirebase);

                // The connection's result is cast to ReciboNepos and sent under the key
                // recibo_nepos, which the receiving screen has to read with the same key.
                ReciboNepos reciboCompleto = (ReciboNepos) conexao.getResultado();

                Intent intent = new Intent(ExtratoNeposActivity.this, ReciboNeposActivity.class);
                intent.putExtra("recibo_nepos", reciboCompleto);
                startActivity(intent);
            }
        }, recibo.getIdentificacaoIntegracao());
        conexaoExtratoNepos.iniciar();
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsUtils.sendScreenView(this, R.string.mb_ga_lista_extrato, R.string.mb_fb_sw_recibos_pagamentos_estacionamento);
    }

    @Override
    public void onDestroy() {
        // Cancels a lookup still in progress and drops the reference when the screen goes away.
        if(conexaoExtratoNepos != null){
            conexaoExtratoNepos.cancelar();
            conexaoExtratoNepos = null;
        }

        // carregando stays null until the first tap, hence the null check before closing a dialog
        // that is still open.
        if(carregando != null){
            if(carregando.isShowing()) {
                carregando.dismiss();
            }
        }
        super.onDestroy();
    }
}
