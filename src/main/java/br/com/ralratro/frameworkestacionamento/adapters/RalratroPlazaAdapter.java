/*
 * Base for the list adapters here: keeps the Context and gives them the selected and plain cell
 * backgrounds.
 */
package br.com.ralratro.frameworkestacionamento.adapters;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import br.com.ralratro.frameworknepos.R;

public abstract class RalratroPlazaAdapter extends BaseAdapter {

    /**
     * Used as the starting selection; positions start at 0, so -1 highlights no row.
     */
    public static final int POSICAO_DEFAULT_MARCADA_PARA_INICIALIZAR_ADAPTER = -1;

    public Context context;

    public RalratroPlazaAdapter(Context context) {
        this.context = context;
    }

    public void colorirFundo(View view) {
        view.setBackground(context.getDrawable(R.drawable.mb_lista_selector_selecionado));
    }

    public void restaurarFundo(View view) {
        view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
    }

    /**
     * Paints a cell with any color resource instead of the selection drawable.
     */
    public void colorirFundo(View view, int idCor) {
        view.setBackgroundColor(context.getResources().getColor(idCor));
    }
}
