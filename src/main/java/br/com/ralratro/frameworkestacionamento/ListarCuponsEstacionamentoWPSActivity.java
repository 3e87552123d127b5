/*
 * Lists the parking coupons passed in by the caller and returns the one the user applies. The
 * coupons arrive in the launching intent under CUPONS_ESTACIONAMENTO. A missing or empty list
 * shows the empty-list layout; otherwise a ListarCuponsEstacionamentoWPSFragment shows them.
 * Choosing a coupon opens VerCupomActivity for a result. When that screen returns RESULT_OK with a
 * coupon, the coupon is logged and handed back to this activity's caller with RESULT_OK, and this
 * activity finishes.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

public class ListarCuponsEstacionamentoWPSActivity extends BaseActivity implements ListarCuponsEstacionamentoWPSFragment.OnCupomSelecionadoListener {
    /**
     * Request code for VerCupomActivity; onActivityResult only acts on results carrying it.
     */
    public static final int REQUEST_ADICIONAR_CUPOM = 1001;
    public static final String CUPONS_ESTACIONAMENTO = "cuponsEstacionamento";

    public ProgressDialog carregando;
    private ArrayList<MBCupomEstacionamentoWPS> cupons;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mb_lista_promocoes_estacionamento);
        configurarToolbar(R.string.mb_actionbar_cupons);

        // Default when there is no intent; the intent extra then replaces it and is null if the
        // extra was not set, which listar checks for.
        cupons = new ArrayList<>();

        Intent intent = getIntent();
        if(intent != null) {
            cupons = intent.getParcelableArrayListExtra(CUPONS_ESTACIONAMENTO);
        }

        preencherLayoutListaVazia(R.string.mb_nao_ha_cupons);

        listar();

    }

    private void listar() {
        // Verifica se nao existem cupons
        if(cupons == null || (cupons != null && cupons.size() == 0)) {
            esconderLayoutSemInternet(null);
            exibirLayoutListaVazia(R.id.promocoes_estacionamento_wrapper_layout, null);
        } else {
            criarFragmentsDeLista(cupons);
        }
    }

    private void verCupom(MBCupomEstacionamentoWPS cupom) {
        EventoFirebase eventoFirebase = FirebaseUtil.selecionarItemNaLista(this,
                R.string.mb_fb_cat_cupom_estacionamento, cupom.getIdCupom());
        // The coupon id is sent as a string label alongside the Firebase event.
        AnalyticsUtils.sendEvent(this,
                getString(R.string.mb_ga_cupons_estacionamento),
                getString(R.string.mb_ga_selecionou_cupom_estacionamento),
                null, null, null,
                cupom.getIdCupom()+"", eventoFirebase);

        Intent it = new Intent(this, VerCupomActivity.class);
        it.putExtra("cupom", cupom);
        // Started for a result so the coupon confirmed in VerCupomActivity comes back through
        // onActivityResult.
        startActivityForResult(it, REQUEST_ADICIONAR_CUPOM);
    }

    /**
     * Part of OnCupomSelecionadoListener and also called from onActivityResult; either way it logs
     * the discount and ends this screen with the coupon as its result.
     */
    @Override
    public void adicionarCupomSelecionado(MBCupomEstacionamentoWPS cupom) {
        EventoFirebase eventoFirebase = FirebaseUtil.aplicarDesconto(this, R.string.mb_fb_cat_cupom_estacionamento, cupom.getIdCupom());
        AnalyticsUtils.sendEvent(this,
                getString(R.string.mb_ga_cupons_estacionamento),
                getString(R.string.mb_ga_aplicou_cupom_estacionamento),
                null, null, null,
                null,
                cupom.getIdCupom()+"",
                eventoFirebase);

        // Devolve o cupom escolhido para a activity chamadora.
        Intent it = new Intent();
        // The same key cupom is used towards VerCupomActivity, back from it, and towards this
        // activity's caller.
        it.putExtra("cupom", cupom);
        setResult(RESULT_OK, it);
        finish();
    }

    /**
     * Cria o fragment da lista com os cupons disponiveis.
     */
    public void criarFragmentsDeLista(ArrayList<MBCupomEstacionamentoWPS> listaCupons) {
        ListarCuponsEstacionamentoWPSFragment lista = new ListarCuponsEstacionamentoWPSFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(CUPONS_ESTACIONAMENTO, listaCupons);
        lista.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace puts the new list in place of any fragment already in
        // promocoes_estacionamento_lista_frag.
        transaction.replace(R.id.promocoes_estacionamento_lista_frag, lista);
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with another request code, a cancelled result or no data are ignored, and the
        // coupon list stays open.
        if (requestCode == REQUEST_ADICIONAR_CUPOM && resultCode == RESULT_OK) {
            if (data != null) {
                // Passing the returned coupon on finishes this activity too, so confirming in
                // VerCupomActivity closes both screens.
                adicionarCupomSelecionado(data.getParcelableExtra("cupom"));
            }
        }
    }

    @Override
    public void onResume() {
        AnalyticsUtils.sendScreenView(this, R.string.mb_ga_cupons_estacionamento, R.string.mb_fb_sw_cupons_estacionamento);
        super.onResume();
    }

    @Override
    public void onCupomSelecionado(MBCupomEstacionamentoWPS cupom) {
        // A tap only opens the coupon's details; applying it happens once VerCupomActivity returns
        // RESULT_OK.
        verCupom(cupom);
    }
}
