/*
 * Fetches the parking promotions for the ticket received in the intent, lists them in a fragment
 * and opens the chosen promotion for a result. onCreate reads the ticket and starts a download
 * with ConexaoPromocoesEstacionamentoWPS while a cancelable progress dialog is shown. The activity
 * is the ConexaoListener, so its success or error callback closes the dialog and then builds the
 * list fragment or shows the empty layout, the offline layout or a Snackbar. The refresh menu item
 * runs the same download again. The fields conexao and carregando are shared by the download, its
 * callbacks, the dialog's cancel listener and onDestroy.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import br.com.ralratro.frameworkestacionamento.adapters.ListaPromocoesEstacionamentoAdapter;
import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoPromocoesEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ErroConexaoException;
import br.com.ralratro.frameworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworknepos.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Classe que representa a ListActivity das promoções da modalidade de
 * estacionamento WPS
 * 
 * 
 */
public class ListarPromocoesEstacionamentoWPSActivity	extends
														BaseActivity					implements
																						ConexaoListener,
																						ListarPromocoesEstacionamentoWPSFragment.OnPromocaoSelecionadaListener {

	/**
	 * Request code for PromocaoEstacionamentoWPSActivity, checked in onActivityResult.
	 */
	public static final int							REQUEST_PROMOCAO			= 101;
	/**
	 * Key for the promotion list in the fragment arguments; the fragment reads the same constant.
	 */
	public static final String						PROMOCOES_ESTACIONAMENTO	= "promocoesEstacionamento";

	/**
	 * Starts empty and is replaced by the connection result on success.
	 */
	private ArrayList<PromocaoEstacionamentoWPS>	promocoes;

	// UI
	public ProgressDialog							carregando;

	// Conexao
	private ConexaoPromocoesEstacionamentoWPS		conexao;

	/**
	 * Read from the "ticket" extra; its number identifies the request and every analytics event.
	 */
	private TicketWPS								ticket;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mb_lista_promocoes_estacionamento);
		configurarToolbar(R.string.mb_actionbar_descontos);
		promocoes = new ArrayList<>();
		Intent intent = getIntent();
		if (intent != null) {
			ticket = intent.getParcelableExtra("ticket");
		}

		// Conteudo que abarca a lista de promocoes
		preencherLayoutListaVazia(R.string.mb_nao_ha_descontos);

		// The download starts as soon as the screen is created.
		atualizarListaPromocoes();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the refresh button that onOptionsItemSelected handles.
		getMenuInflater().inflate(R.menu.mb_menu_bt_atualizar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void atualizarListaPromocoes() {
		// Hides the offline and empty layouts before each download, so a retry after a failure
		// does not leave an old state on screen.
		esconderLayoutSemInternet(R.id.promocoes_estacionamento_wrapper_layout);
		esconderLayoutListaVazia();
		baixarPromocoes();
	}

	private void baixarPromocoes() {
		// A new dialog is built for every download; backing out cancels it, and the cancel
		// listener stops the request and clears conexao, so onDestroy skips it.
		carregando = new ProgressDialog(this, R.style.MBAlertDialog);
		carregando.setMessage(getString(R.string.mb_carregando));
		carregando.setIndeterminate(true);
		carregando.setCancelable(true);
		carregando.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (conexao != null) {
					conexao.cancelar();
					conexao = null;
				}
			}
		});
		carregando.show();

		// The activity is passed for both of the first two arguments, together with the ticket
		// number and the client code from the MBFrameworkEstacionamento singleton.
		conexao = new ConexaoPromocoesEstacionamentoWPS(this, this,
				ticket.getNumeroTicket(),
				MBFrameworkEstacionamento.getInstance(this).getCodigoCliente());
		conexao.iniciar();
	}

	@Override
	public void conexaoRetornouComSucesso(Conexao conexao) {
		// On success the result is cast to the promotion list and replaces the current one.
		promocoes = (ArrayList<PromocaoEstacionamentoWPS>) conexao.getResultado();
		listarPromocoes();

		if (carregando.isShowing()) {
			carregando.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void conexaoRetornouComErro(Conexao conexao) {
		if (carregando.isShowing()) {
			carregando.dismiss();
		}
		// Os status -1000 e -1002 exibem o layout sem internet
		if (conexao.getErro().getStatus() == ErroConexaoException.SEM_INTERNET
				|| conexao.getErro().getStatus() == ErroConexaoException.ERRO_CACHE) {
			// Offline and cache errors show the offline layout inside the wrapper. Any other
			// status shows the server message in a Snackbar.
			exibirLayoutSemInternet(R.id.promocoes_estacionamento_wrapper_layout);
		} else {
			Snackbar.make(findViewById(R.id.lista_promocoes_estacionamento_layout), conexao.getErro().getMensagem(), Snackbar.LENGTH_LONG).show();
		}
	}

	private void listarPromocoes() {
		// With zero promotions, the offline layout is hidden and the empty layout is shown instead
		// of a fragment.
		if (promocoes.size() == 0) {
			esconderLayoutSemInternet(null);
			exibirLayoutListaVazia(R.id.promocoes_estacionamento_wrapper_layout, null);
		} else {
			criarFragmentsDeLista(promocoes);
		}
	}

	public void criarFragmentsDeLista(ArrayList<PromocaoEstacionamentoWPS> promocoes) {
		// Cria o fragment da lista de promoções
		ListarPromocoesEstacionamentoWPSFragment listFragment = new ListarPromocoesEstacionamentoWPSFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(PROMOCOES_ESTACIONAMENTO, promocoes);
		listFragment.setArguments(args);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace swaps out the fragment of an earlier download instead of stacking a second list.
		ft.replace(R.id.promocoes_estacionamento_lista_frag, listFragment);
		ft.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the promotion screen is forwarded, with its data, to this
		// activity's caller before finishing.
		if (requestCode == REQUEST_PROMOCAO && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onPromocaoSelecionada(PromocaoEstacionamentoWPS promocaoEstacionamento, int position, ListaPromocoesEstacionamentoAdapter adapter) {
		// The Firebase event is built first and then passed into sendEvent with the promotion
		// title, its id and the ticket number.
		EventoFirebase eventoFirebase = FirebaseUtil.aplicarDesconto(this, R.string.mb_fb_cat_desconto_estacionamento, R.string.mb_fb_item_tipo_desconto_simples, String.valueOf(promocaoEstacionamento.getIdPromocao()), ticket.getNumeroTicket());
		AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_promocoes),
				getString(R.string.mb_ga_selecionou_desconto_estacionamento),
				promocaoEstacionamento.getTitulo(), ticket.getNumeroTicket(),
				null, "" + promocaoEstacionamento.getIdPromocao(),
				eventoFirebase);
		Intent intent = new Intent(
				ListarPromocoesEstacionamentoWPSActivity.this,
				PromocaoEstacionamentoWPSActivity.class);
		intent.putExtra("promocaoEstacionamento", promocaoEstacionamento);
		intent.putExtra("ticket", ticket);
		// The promotion and the ticket go to the next screen, and its result comes back in
		// onActivityResult.
		startActivityForResult(intent, REQUEST_PROMOCAO);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_bt_atualizar) {
			// The refresh is logged before the list is downloaded again.
			EventoFirebase eventoFirebase = FirebaseUtil.recarregarLista(this, R.string.mb_fb_cat_desconto_estacionamento);
			AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_promocoes),
					getString(R.string.mb_ga_recarregar), null,
					"" + ticket.getNumeroTicket(), eventoFirebase);
			atualizarListaPromocoes();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// A screen view is logged each time the activity resumes.
		AnalyticsUtils.sendScreenView(this,
				R.string.mb_ga_descontos_estacionamento,
				R.string.mb_fb_sw_descontos_estacionamento);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// conexao is already null if the request was cancelled through the dialog. Otherwise the
		// request is cancelled and its dialog closed here.
		if (conexao != null) {
			conexao.cancelar();
			conexao = null;
			if (carregando.isShowing()) {
				carregando.dismiss();
			}
		}
		super.onDestroy();
	}
}
