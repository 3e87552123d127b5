/*
 * Abstract base for the parking screens: onCreate sets the shared layout and toolbar title, and
 * the options menu is rebuilt on each resume.
 */
package br.com.ralratro.frameworkestacionamento;

import android.os.Bundle;

import br.com.ralratro.frameworknepos.R;

public abstract class EstacionamentoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mb_estacionamento);

        configurarToolbar(R.string.mb_actionbar_estacionamento);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the menu to be prepared again, so its items reflect state that changed while the
        // screen was not in front.
        supportInvalidateOptionsMenu();
    }

}
