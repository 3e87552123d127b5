/*
 * Shows a list of parking coupons taken from the fragment arguments and reports user actions to
 * the host activity. The host is cast to OnCupomSelecionadoListener in onAttach, so it is
 * available by the time onCreate builds the adapter and wires its add button. Tapping a row calls
 * onCupomSelecionado with the coupon at that position. The adapter's add button calls
 * adicionarCupomSelecionado with the coupon stored as the clicked view's tag.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import br.com.ralratro.frameworkestacionamento.adapters.ListaCuponsEstacionamentoAdapter;
import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;

public class ListarCuponsEstacionamentoWPSFragment extends ListFragment {

	/**
	 * Host activity, set in onAttach; both callbacks go through it.
	 */
	private OnCupomSelecionadoListener			mListener;
	private ListaCuponsEstacionamentoAdapter	adapter;

	// Método para preencher o adapter
	// Pode ser extendido, caso a aplicação queira usar uma versão customizada
	// do adapter
	public ListaCuponsEstacionamentoAdapter getCuponsEstacionamentoAdapter(ArrayList<MBCupomEstacionamentoWPS> cuponsEstacionamento) {
		// Called once from onCreate with the list read from the arguments; getActivity() is
		// already set there because onAttach runs first.
		return new ListaCuponsEstacionamentoAdapter(getActivity(), cuponsEstacionamento);
	}

	public void listar() {
		// Hands the current adapter to the ListFragment; onCreate calls this only after the
		// adapter exists.
		setListAdapter(adapter);
	}

	public interface OnCupomSelecionadoListener {
		public void onCupomSelecionado(MBCupomEstacionamentoWPS item);

		void adicionarCupomSelecionado(MBCupomEstacionamentoWPS item);
	};

	/*
	 * To ensure that the host activity has implemented the callback interface,
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, with its own name in the
			// message.
			mListener = (OnCupomSelecionadoListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnCupomSelecionadoListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The creator must call setArguments with the list under "cuponsEstacionamento" before the
		// fragment is added.
		adapter = getCuponsEstacionamentoAdapter(getArguments().<MBCupomEstacionamentoWPS> getParcelableArrayList("cuponsEstacionamento"));
		adapter.setOnAdicionarCupomSelecionadoListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Relies on the adapter tagging each add button with the coupon of its row.
				MBCupomEstacionamentoWPS cupomSelecionado = (MBCupomEstacionamentoWPS) v.getTag();
				mListener.adicionarCupomSelecionado(cupomSelecionado);
			}
		});
		listar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layoutView = inflater.inflate(R.layout.mb_lista, container, false);
		// ListFragment looks up its list by android.R.id.list, so the mb_lista layout must contain
		// a ListView with that id.
		ListView listView = (ListView) layoutView.findViewById(android.R.id.list);
		listView.setScrollingCacheEnabled(false);
		return layoutView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The position indexes the adapter directly, so it matches the list that was passed in.
		MBCupomEstacionamentoWPS item = adapter.getItem(position);
		// Notify the parent activity of selected item
		mListener.onCupomSelecionado(item);
	}

	public ListaCuponsEstacionamentoAdapter getAdapter() {
		return adapter;
	}

}
