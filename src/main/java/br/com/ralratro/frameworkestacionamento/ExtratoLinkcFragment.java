/*
 * Shows a receipt list received as Parcelable arguments and reports each tapped receipt to its
 * host activity. onAttach casts the context to OnReciboSelecionadoListener. onCreate builds the
 * adapter from the argument list and sets it. onListItemClick reads the item at the tapped
 * position from that adapter and forwards it with the position and the adapter.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import br.com.ralratro.frameworkestacionamento.adapters.ExtratoLinkcAdapter;
import br.com.ralratro.frameworkestacionamento.modelo.ReciboLinkc;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

public class ExtratoLinkcFragment extends ListFragment {
    private ExtratoLinkcAdapter adapter;

    private boolean primeiraVezResume;
    private OnReciboSelecionadoListener mListener;

    /**
     * Receives the tapped receipt, its position in the list and the adapter that holds it.
     */
    public interface OnReciboSelecionadoListener {
        public void onReciboSelecionado(ReciboLinkc recibo, int position, ExtratoLinkcAdapter adapter);
    }

    /**
     * Creates a new adapter over the given list on every call, bound to the current activity.
     */
    public ExtratoLinkcAdapter getExtratoAdapter(ArrayList<ReciboLinkc> extrato) {
        return new ExtratoLinkcAdapter(getActivity(), extrato);
    }

    public void listar() {
        this.setListAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (OnReciboSelecionadoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnReciboSelecionadoListener");
        }
    }

    /**
     * Needs arguments holding the list under ExtratoLinkcActivity.EXTRATO_LINKC; with no
     * arguments, getArguments returns null and this call fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        adapter = getExtratoAdapter(args.<ReciboLinkc>getParcelableArrayList(ExtratoLinkcActivity.EXTRATO_LINKC));
        listar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mb_lista, container, false);

        ListView lv = (ListView) view.findViewById(android.R.id.list);
        lv.setScrollingCacheEnabled(false);
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter item at the tapped position is cast to ReciboLinkc before being forwarded.
        ReciboLinkc recibo = (ReciboLinkc) adapter.getItem(position);
        mListener.onReciboSelecionado(recibo, position, adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Single-choice mode lets the list keep the tapped row checked.
        this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        if (primeiraVezResume) {
            primeiraVezResume = false;
        }
    }

    public ExtratoLinkcAdapter getAdapter() {
        return adapter;
    }
}
