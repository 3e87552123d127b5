package br.com.ralratro.frameworkestacionamento;

import android.content.Intent;
import android.os.Bundle;

import br.com.ralratro.frameworknepos.R;

public class EstacionamentoWPSActivity extends EstacionamentoActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start. After recreation the FragmentManager
        // restores it, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.mb_estacionamento_container_frag, EstacionamentoWPSFragment.class, null)
                    .commit();
        }
        // A "transacao_pix" extra forwards every extra to the Pix payment screen, on a fresh start
        // only: a recreated activity already has it above.
        if(savedInstanceState == null && getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().getParcelable("transacao_pix") != null) {
                Intent intent = new Intent(this, PagarTicketPixWPSActivity.class);
                intent.putExtras(getIntent());
                startActivity(intent);
            }
        }
    }

}
