/*
 * Asks for a card's security code in a dialog and passes the accepted code back to the host
 * activity, which must implement the nested listener interface. onCreateDialog inflates the
 * layout, reads the card brand from the arguments and sizes the input field for that brand.
 * onResume then replaces the OK and Cancel click handlers, so an invalid code keeps the dialog
 * open with an error under the field. On a valid code the text is stored before the listener is
 * called, so the activity can read it through getCodigoSeguranca inside the callback.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;
import br.com.ralratro.frameworknepos.R;

import com.google.android.material.textfield.TextInputLayout;

public class CodigoSegurancaDialogFragment extends DialogFragment {

    private CodigoSegurancaDialogListener mListener;
    private View view;
    private String codigoSeguranca;
    private EditText editTextCodigo;
    private String erro;
    /**
     * Card brand. Only "Amex", in any letter case, changes behaviour, to a four-digit code; any
     * other value or null means three digits.
     */
    private String bandeira;

    public interface CodigoSegurancaDialogListener {
        void onDialogPositiveClick(CodigoSegurancaDialogFragment dialog);
    }

    /**
     * Applies the brand's code length to the input field: 4 for Amex and 3 otherwise. It must run
     * after onCreateDialog has set editTextCodigo.
     */
    private void validaCodigoSeguranca() {
        if ( "Amex".equalsIgnoreCase(bandeira) ) {
            PagarEstacionamentoUtil.atualizarTamanhoEditText(editTextCodigo, 4);
        } else {
            PagarEstacionamentoUtil.atualizarTamanhoEditText(editTextCodigo, 3);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity is the listener, so an activity that doesn't implement the
            // interface fails here at attach time rather than at the first OK click.
            mListener = (CodigoSegurancaDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ValidadeCartaoDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.mb_codigo_seguranca_titulo));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.mb_codigo_seguranca_cartao_dialog, null);
        editTextCodigo = view.findViewById(R.id.numero_codigo_seguranca);

        // When arguments are present they override setBandeira. A missing "bandeira" key gives
        // null, which then means a three-digit code.
        if (getArguments() != null) {
            bandeira = getArguments().getString("bandeira");
        }
        validaCodigoSeguranca();
        // The empty OK handler only makes the dialog create the button. The real handler is set in
        // onResume, because the default one would dismiss the dialog even when the code is
        // rejected.
        builder.setView(view)
                .setPositiveButton(R.string.mb_ok, (dialog, id) -> {
                    // sem nada
                })
                .setNegativeButton(R.string.mb_cancelar, (dialog, id) -> {
                    CodigoSegurancaDialogFragment.this.getDialog().cancel();
                });
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        final AlertDialog dialog = (AlertDialog)getDialog();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The buttons exist only after the dialog has been shown, and DialogFragment shows it in
        // onStart, so these handlers are attached here rather than in onCreateDialog.
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(view -> {
            if (codigoComErro()) {
                TextInputLayout codigoComErro = this.view.findViewById(R.id.codigo_seguranca_layout);
                codigoComErro.setErrorEnabled(true);
                codigoComErro.setError(erro);
                return;
            }
            // Stored before the callback so that getCodigoSeguranca returns the entered code
            // inside onDialogPositiveClick.
            codigoSeguranca = editTextCodigo.getText().toString();
            mListener.onDialogPositiveClick(CodigoSegurancaDialogFragment.this);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            getDialog().dismiss();
        });

        Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            getDialog().dismiss();
        });
    }

    /**
     * Sets erro to the message to display and returns true when the code must be rejected. An
     * empty field is always rejected. For Amex, fewer than 4 digits fails, e.g. "123". For other
     * brands, any length other than exactly 3 fails, so "12" and "1234" both fail.
     */
    private boolean codigoComErro() {
        erro = "";

        if ( editTextCodigo.length() == 0 ) {
            erro = getString(R.string.mb_cod_seguranca_vazio);
            return true;
        } else if ( "Amex".equalsIgnoreCase(bandeira) ) {
            if ( editTextCodigo.length() < 4 ) {
                erro = getString(R.string.mb_cod_seguranca_invalido);
                return true;
            }
        } else if ( editTextCodigo.length() != 3 ) {
            erro = getString(R.string.mb_cod_seguranca_invalido);
            return true;
        }

        return false;
    }

    /**
     * Null until OK has accepted a code.
     */
    public String getCodigoSeguranca() {
        return codigoSeguranca;
    }

    public void setBandeira(String bandeira) {
        this.bandeira = bandeira;
    }
}
