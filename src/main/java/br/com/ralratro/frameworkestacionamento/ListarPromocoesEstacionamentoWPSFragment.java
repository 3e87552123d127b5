/*
 * Lists the promotions that ListarPromocoesEstacionamentoWPSActivity puts in its arguments and
 * reports a tapped row to the host. The host is cast to OnPromocaoSelecionadaListener in onAttach.
 * onCreate then builds the adapter from the arguments and sets it on the list. onListItemClick
 * passes the item, its position and the adapter to the host.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import br.com.ralratro.frameworkestacionamento.adapters.ListaPromocoesEstacionamentoAdapter;
import br.com.ralratro.frameworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

/**
 * Fragment para listar as promoções disponíveis
 * 
 * 
 */
public class ListarPromocoesEstacionamentoWPSFragment extends ListFragment {

	/**
	 * Host activity, set in onAttach and used on every row tap.
	 */
	private OnPromocaoSelecionadaListener		mListener;
	private ListaPromocoesEstacionamentoAdapter	adapter;

	public ListaPromocoesEstacionamentoAdapter getPromocoesEstacionamentoAdapter(ArrayList<PromocaoEstacionamentoWPS> promocoes) {
		// Override point for a custom adapter; called once from onCreate after attach, so
		// getActivity() is set.
		return new ListaPromocoesEstacionamentoAdapter(getActivity(), promocoes);
	}

	public void listar() {
		setListAdapter(adapter);
	}

	public interface OnPromocaoSelecionadaListener {
		/**
		 * Método para tratar a seleção de uma Promoção na Lista
		 * 
		 */
		public void onPromocaoSelecionada(PromocaoEstacionamentoWPS promocaoEstacionamento, int position, ListaPromocoesEstacionamentoAdapter adapter);
	};

	/*
	 * To ensure that the host activity has implemented the callback interface,
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, with its own name in the
			// message.
			mListener = (OnPromocaoSelecionadaListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPromocaoSelecionadaListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the list under the activity's PROMOCOES_ESTACIONAMENTO key, which
		// criarFragmentsDeLista sets before adding the fragment.
		adapter = getPromocoesEstacionamentoAdapter(getArguments().<PromocaoEstacionamentoWPS> getParcelableArrayList(ListarPromocoesEstacionamentoWPSActivity.PROMOCOES_ESTACIONAMENTO));
		listar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layoutView = inflater.inflate(R.layout.mb_lista, container, false);
		// ListFragment needs a ListView with the id android.R.id.list in the inflated layout.
		ListView listView = (ListView) layoutView.findViewById(android.R.id.list);
		listView.setScrollingCacheEnabled(false);
		return layoutView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		PromocaoEstacionamentoWPS item = adapter.getItem(position);
		// The adapter is passed along so the host can work with the same list that was shown.
		mListener.onPromocaoSelecionada(item, position, adapter);
	}

	public ListaPromocoesEstacionamentoAdapter getAdapter() {
		return adapter;
	}

}
