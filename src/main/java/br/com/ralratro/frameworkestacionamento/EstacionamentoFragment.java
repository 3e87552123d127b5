/*
 * Provides the abstract base for a parking screen: it inflates the shared layout, owns the options
 * menu and the barcode-scanner round trip, and leaves ticket lookup, receipts, card storage and
 * screen setup to six abstract hooks. onCreate turns the options menu on, and onViewCreated then
 * calls configurarPoweredbyView before exibirEstacionamento. The menu shows the erase-card item
 * according to recuperarCartaoMascarado. A scan started with escanearCodigoBarras comes back
 * through onActivityResult, which passes the decoded text to consultarTicketComResultadoLido.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.ralratro.frameworkestacionamento.barcode.BarcodeData;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;
import br.com.ralratro.frameworknepos.R;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class EstacionamentoFragment extends Fragment{
    /**
     * Tags the scanner launch so onActivityResult can tell its result apart from results of other
     * requests.
     */
    private static final int REQUEST_BARCODE = 1001;
    public static String TAG = "EstacionamentoActivity";

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.mb_menu_bt_opcoes,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both branches hide the soft keyboard through the fragment view's window token before
        // leaving the screen or opening a dialog, so they need the view to exist.
        if (item.getItemId() == R.id.menu_bt_comprovantes) {
            InputMethodManager inputManager = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
            irParaExtrato();
            return true;
        }else if (item.getItemId() == R.id.menu_bt_apagar_cartao) {
            InputMethodManager inputManager = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
            exibirDialogApagarCartao();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_bt_apagar_cartao);
        // Visibility is set only when the masked card is not null: "" hides the item, "****1234"
        // shows it, and null leaves the visibility the menu resource gives.
        if (recuperarCartaoMascarado() != null){
            item.setVisible(!recuperarCartaoMascarado().isEmpty());
        }
    }

    /**
     * typeBarcode becomes the BarcodeFormat extra. The result returns under REQUEST_BARCODE.
     */
    public void escanearCodigoBarras(int typeBarcode) {
        Intent intent = new Intent(requireContext(), BarcodeActivity.class);
        intent.putExtra("AutoFocus",true);
        intent.putExtra("UseFlash",false);
        intent.putExtra("BarcodeFormat",typeBarcode);
        intent.putExtra("BarcodeMessage",getString(R.string.mb_aponte_camera_barcode));
        intent.putExtra("GAScreenView",getString(R.string.mb_ga_scanner_de_ticket));
        intent.putExtra("FBScreenView",getString(R.string.mb_fb_sw_scanner_ticket));
        startActivityForResult(intent, REQUEST_BARCODE);
    }

    public void exibirErro(String mensagemErro){
        // A null listener on the positive button means the button only closes the dialog.
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.mb_atencao)
                .setMessage(mensagemErro)
                .setPositiveButton(R.string.mb_ok,null)
                .show();
    }

    /**
     * No button is set, so this dialog shows only its title and message.
     */
    public void exibirMensagem(String mensagem) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.mb_atencao)
                .setMessage(mensagem)
                .show();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mb_estacionamento_frag, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu callbacks above are invoked only after this call.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both hooks run once the view exists, because subclasses look up widgets with
        // requireView().
        configurarPoweredbyView();
        exibirEstacionamento();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results of this fragment's scan are handled. Cancelled scans and a null
        // data Intent lead to no lookup.
        if (requestCode == REQUEST_BARCODE && resultCode == CommonStatusCodes.SUCCESS) {
            if (data != null) {
                BarcodeData barcodeData = data.getParcelableExtra("Barcode");
                // Only displayValue from the parcelled BarcodeData is passed on to the subclass.
                consultarTicketComResultadoLido(barcodeData.displayValue);
            }
        }
    }

    public abstract void exibirEstacionamento ();
    public abstract void configurarPoweredbyView ();
    public abstract void consultarTicketComResultadoLido(String resultado);
    public abstract void irParaExtrato();
    public abstract void apagarCartao();
    public abstract String recuperarCartaoMascarado();

    /**
     * The dialog cannot be dismissed by back or an outside touch. Only the "sim" button calls
     * apagarCartao. The message ends with the text that PagarEstacionamentoUtil derives from the
     * masked card, followed by "?".
     */
    private void exibirDialogApagarCartao(){
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.mb_apagar_cartao)
                .setCancelable(false)
                .setMessage(getString(R.string.mb_apagar_cartao_mensagem) + " " +
                        PagarEstacionamentoUtil.retornaQuatroUltimosDigitos(recuperarCartaoMascarado()) + "?")
                .setPositiveButton(R.string.mb_sim,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        apagarCartao();
                    }
                })
                .setNegativeButton(getString(R.string.mb_nao),null)
                .show();

    }
}
