package br.com.ralratro.frameworkestacionamento;

import android.os.Bundle;

import br.com.ralratro.frameworknepos.R;

public class EstacionamentoLinkcActivity extends EstacionamentoActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the FragmentManager restores the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.mb_estacionamento_container_frag, EstacionamentoLinkcFragment.class, null)
                    .commit();
        }
    }

}
