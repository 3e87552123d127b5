/*
 * Shows the details of a parking promotion for a ticket and hands the discounted ticket back to
 * the caller. onCreate reads the promotion and ticket from the intent, attaches the promotion to
 * the ticket and adds a PromocaoEstacionamentoWPSFragment with both as arguments. The fragment
 * reports back through enviarDesconto, which finishes with RESULT_OK and the ticket. Back finishes
 * with RESULT_CANCELED.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.ralratro.frameworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworknepos.R;

public class PromocaoEstacionamentoWPSActivity extends BaseActivity implements PromocaoEstacionamentoWPSFragment.FuncoesPromocaoListener {

    private PromocaoEstacionamentoWPS promocaoEstacionamento;

    private TicketWPS ticket;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mb_promocao_estacionamento);
        configurarToolbar(R.string.mb_actionbar_desconto);
        Intent intentPromo = getIntent();
        if(intentPromo != null){
            promocaoEstacionamento = intentPromo.getParcelableExtra("promocaoEstacionamento");
            ticket = intentPromo.getParcelableExtra("ticket");
            if(ticket != null){
                // The ticket gets the promotion before the fragment is built, so the ticket passed
                // to the fragment already carries it.
                ticket.setPromocaoEstacionamento(promocaoEstacionamento);
            }
            // Without a promotion no fragment is added and the screen stays empty. A recreated
            // activity gets its fragment back from the FragmentManager.
            if(promocaoEstacionamento != null && savedInstanceState == null) {
                exibirFragment();
            }
        }
    }

    private void exibirFragment() {
        Fragment frag;
        frag = new PromocaoEstacionamentoWPSFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("promocaoEstacionamento",promocaoEstacionamento);
        bundle.putParcelable("ticket", ticket);
        frag.setArguments(bundle);
        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        // Uses add rather than replace, which is why the savedInstanceState check matters: a
        // second add would stack another fragment in the same container.
        fragTransaction.add(R.id.promocoes_estacionamento_detalhes_frag, frag);
        fragTransaction.commit();
    }

    @Override
    public void enviarDesconto(TicketWPS ticketComDesconto) {
        Intent returnIntent = new Intent();
        // Returns whatever ticket the fragment passes, under the same "ticket" key used for the
        // input.
        returnIntent.putExtra("ticket", ticketComDesconto);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    public void onBackPressed() {
        // ao voltar, retorna como cancelado
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
