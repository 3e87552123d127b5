/*
 * Displays the receipt list handed over in its arguments and forwards taps to the hosting
 * activity. onAttach requires the host to implement OnReciboSelecionadoListener. onCreate then
 * builds an ExtratoNeposAdapter from the list stored under ExtratoNeposActivity.EXTRATO_NEPOS.
 * onListItemClick looks up the tapped ReciboNepos in that adapter and passes it, with its position
 * and the adapter, to the host.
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

import br.com.ralratro.frameworkestacionamento.adapters.ExtratoNeposAdapter;
import br.com.ralratro.frameworkestacionamento.modelo.ReciboNepos;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

public class ExtratoNeposFragment extends ListFragment {
    private OnReciboSelecionadoListener mListener;
    private boolean primeiraVezResume;
    private ExtratoNeposAdapter adapter;

    /**
     * Wraps the given list in an adapter with the current activity as context; called from
     * onCreate, which runs after onAttach, so getActivity is set.
     */
    public ExtratoNeposAdapter getExtratoAdapter(ArrayList<ReciboNepos> lista) {
        return new ExtratoNeposAdapter(getActivity(), lista);
    }

    public void listar() {
        setListAdapter(adapter);
    }

    /**
     * Fails at once with a ClassCastException naming the host when it does not implement the
     * listener, since every item tap is routed through mListener.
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

        // Arguments are required; if the fragment was created without them, getArguments returns
        // null and reading the list fails.
        Bundle args = getArguments();
        ArrayList<ReciboNepos> lista = args.getParcelableArrayList(ExtratoNeposActivity.EXTRATO_NEPOS);
        adapter = getExtratoAdapter(lista);
        // The adapter is set before the view exists; ListFragment attaches it to its ListView once
        // the view is created.
        listar();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mb_lista has to contain a ListView with the id android.R.id.list, the one ListFragment
        // looks up.
        View view = inflater.inflate(R.layout.mb_lista, container, false);
        ListView listView = view.findViewById(android.R.id.list);
        listView.setScrollingCacheEnabled(false);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Cast to ReciboNepos, the type the adapter was built with.
        ReciboNepos recibo = (ReciboNepos) adapter.getItem(position);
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

    public interface OnReciboSelecionadoListener {
        void onReciboSelecionado(ReciboNepos recibo, int position, ExtratoNeposAdapter adapter);
    }

    public ExtratoNeposAdapter getAdapter(){
        return adapter;
    }
}
