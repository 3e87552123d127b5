/*
 * Displays the receipt list handed over in its arguments and forwards taps to the hosting
 * activity. It follows the same lifecycle as ExtratoNeposFragment: the host must implement
 * OnReciboSelecionadoListener, and onCreate builds an ExtratoWPSAdapter from the arguments. A
 * click hands the adapter's ReciboWPS at that position, the position and the adapter to the host.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import br.com.ralratro.frameworkestacionamento.adapters.ExtratoWPSAdapter;
import br.com.ralratro.frameworkestacionamento.modelo.ReciboWPS;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

public class ExtratoWPSFragment extends ListFragment {
    private OnReciboSelecionadoListener mListener;
    private boolean primeiraVezResume;
    private ExtratoWPSAdapter adapter;

    public ExtratoWPSAdapter getExtratoAdapter(ArrayList<ReciboWPS> lista) {
        return new ExtratoWPSAdapter(getActivity(), lista);
    }

    public void listar() {
        setListAdapter(adapter);
    }

    /**
     * Throws a ClassCastException naming the host when it does not implement the listener, since
     * taps are routed through mListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnReciboSelecionadoListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnReciboSelecionadoListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The key extrato equals ExtratoWPSActivity.EXTRATO, so both have to change together;
        // arguments are required, or reading the list fails.
        ArrayList<ReciboWPS> lista = args.getParcelableArrayList("extrato");
        adapter = getExtratoAdapter(lista);
        // The adapter is set before the view exists; ListFragment attaches it once its ListView is
        // created.
        listar();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout has to provide a ListView with android.R.id.list, which ListFragment looks
        // up; its scrolling cache is turned off.
        View view = inflater.inflate(R.layout.mb_lista, container, false);
        ListView listView = view.findViewById(android.R.id.list);
        listView.setScrollingCacheEnabled(false);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The click position indexes the adapter directly, and getItem already yields a ReciboWPS.
        ReciboWPS recibo = adapter.getItem(position);
        mListener.onReciboSelecionado(recibo, position, adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Single choice mode is applied on each resume, when the list view already exists.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (primeiraVezResume)
            primeiraVezResume = false;
    }

    /**
     * Contract the host activity must fulfil; onAttach enforces it.
     */
    public interface OnReciboSelecionadoListener {
        void onReciboSelecionado(ReciboWPS recibo, int position, ExtratoWPSAdapter adapter);
    }

    public ExtratoWPSAdapter getAdapter(){
        return adapter;
    }
}
