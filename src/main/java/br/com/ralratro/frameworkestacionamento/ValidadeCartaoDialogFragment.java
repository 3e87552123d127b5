/*
 * Dialog for choosing a card expiry month and year from two dropdown fields. The host activity
 * must implement ValidadeCartaoDialogListener, and onAttach enforces this with a cast.
 * onCreateDialog fills both lists and preselects values from the VALIDADE argument. onResume
 * replaces the OK button's click handler so the dialog stays open while either field is empty.
 * Once both are filled, the listener is called and can read the result through getValidadeString,
 * which maps the two-digit year shown back to its four-digit form.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import br.com.ralratro.frameworkestacionamento.util.UtilData;
import br.com.ralratro.frameworknepos.R;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ValidadeCartaoDialogFragment extends DialogFragment {

    public static String VALIDADE = "validade";

    private ValidadeCartaoDialogListener mListener;

    private AutoCompleteTextView mesesTextView, anosTextView;
    /**
     * Parallel lists: anosExibicao has a placeholder at index 0, so its entry at index k matches
     * anos at index k-1.
     */
    private ArrayList<String> anos, anosExibicao;
    private View view;
    /**
     * Reset on each validation and left holding the last error message set.
     */
    private String erro;

    private void preencherMeses() {
        ArrayList<String> meses = new ArrayList<>();

        // Index 0 is a placeholder label. Picking it clears the field through selecionarMes(null),
        // so the placeholder is never kept as a value and validation sees the field as empty.
        meses.add(getString(R.string.mb_mes));

        DecimalFormat formatoMes = new DecimalFormat("00");

        // Produces zero-padded months "01" through "12" after the placeholder.
        for (int i = 1; i < 13; i++) {
            meses.add(formatoMes.format(i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.mb_lista_item, meses);
        mesesTextView.setAdapter(adapter);
        mesesTextView.setOnItemClickListener((adapterView, view, i, l) -> {
            if (i == 0) {
                selecionarMes(null);
            }
        });
    }

    private void preencherAnos() {
        anosExibicao = new ArrayList<>();
        anos = new ArrayList<>();

        anosExibicao.add(getString(R.string.mb_ano));

        // Lists eleven years, from the current year to ten years ahead. The display keeps the last
        // two digits, so a year ending in 31 appears as "31" while anos keeps all four digits.
        int anoAtual = Calendar.getInstance().get(Calendar.YEAR);

        for(int i = anoAtual; i <= (anoAtual + 10); i++) {
            String ano = Integer.toString(i);
            anosExibicao.add(ano.substring(ano.length() - 2));
            anos.add(Integer.toString(i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.mb_lista_item, anosExibicao);
        anosTextView.setAdapter(adapter);
        anosTextView.setOnItemClickListener((adapterView, view, i, l) -> {
            if (i == 0) {
                selecionarAno(null);
            }
        });
    }

    private void selecionarMes(String mes) {
        // Passing false to setText changes the text without filtering or opening the dropdown. A
        // null argument empties the field.
        mesesTextView.setText(mes, false);
    }

    private void selecionarAno(String ano) {
        anosTextView.setText(ano, false);
    }

    public interface ValidadeCartaoDialogListener {
        void onDialogPositiveClick(ValidadeCartaoDialogFragment dialog);
    }

    public String getValidadeString() {
        // The displayed year is looked up in anosExibicao, and its index minus one selects the
        // full year in anos. For example, month "03" with "31" at index k yields "03/" plus
        // anos.get(k-1). The year text must match a listed entry; otherwise indexOf returns -1 and
        // anos.get(-2) throws.
        return mesesTextView.getText().toString() + "/" + anos.get(anosExibicao.indexOf(anosTextView.getText().toString()) - 1) ;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface fails here with a clearer
            // ClassCastException message.
            mListener = (ValidadeCartaoDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ValidadeCartaoDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.mb_validade));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.mb_validade_cartao_dialog, null);
        mesesTextView = view.findViewById(R.id.validade_cartao_mes);
        anosTextView = view.findViewById(R.id.validade_cartao_ano);

        preencherMeses();
        preencherAnos();

        // A missing or empty argument leaves both fields blank. If parsing fails, the error is
        // logged and any value already selected stays in place.
        if (getArguments() != null) {
            String validade = getArguments().getString(VALIDADE);
            if (validade != null && !validade.equalsIgnoreCase("")) {
                try {
                    String mes = UtilData.getMesDeMesEAno(validade);
                    String ano = UtilData.getAnoDeMesEAno(validade);
                    selecionarMes(mes);
                    selecionarAno(ano);
                } catch (Exception e) {
                    Log.e("", "Erro ao recuperar mês e ano da validade passada como parametro");
                }
            }
        }

        // The empty positive handler only creates the button, because AlertDialog dismisses on any
        // button click. onResume swaps in a validating listener once the button exists.
        builder.setView(view)
                .setPositiveButton(R.string.mb_ok, (dialog, id) -> {
                })
                .setNegativeButton(R.string.mb_cancelar, (dialog, id) -> ValidadeCartaoDialogFragment.this.getDialog().cancel());
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The button is looked up here because it exists only after the dialog has been shown,
        // which has happened by the time onResume runs.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);

        // When validation fails, the handler returns without dismissing, so the field errors stay
        // visible for correction.
        positiveButton.setOnClickListener(v -> {
            if (validadeComErro()) {
                return;
            } else {
                mListener.onDialogPositiveClick(this);
                ValidadeCartaoDialogFragment.this.getDialog().dismiss();
            }
        });
    }

    /**
     * Both fields are checked, so both errors can show at once, and a filled field loses an earlier
     * error. erro keeps the last message, the year one when both are empty.
     */
    private boolean validadeComErro() {
        boolean validadeComErro = false;
        erro = "";

        TextInputLayout mesView, anoView;

        if (mesesTextView.getText().length() == 0) {
            validadeComErro = true;
            erro = getString(R.string.mb_mes_vazio);
            mesView = view.findViewById(R.id.validade_cartao_mes_layout);
            mesView.setErrorEnabled(true);
            mesView.setError(erro);
        } else {
            mesView = view.findViewById(R.id.validade_cartao_mes_layout);
            mesView.setError(null);
        }

        if (anosTextView.getText().length() == 0) {
            validadeComErro = true;
            erro = getString(R.string.mb_ano_vazio);
            anoView = view.findViewById(R.id.validade_cartao_ano_layout);
            anoView.setErrorEnabled(true);
            anoView.setError(erro);
        } else {
            anoView = view.findViewById(R.id.validade_cartao_ano_layout);
            anoView.setError(null);
        }

        return validadeComErro;
    }
}
