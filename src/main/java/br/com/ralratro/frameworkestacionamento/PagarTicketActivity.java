/*
 * Base screen for paying a parking ticket by card. Subclasses supply the layout, the brand list,
 * the ticket number, the saved-card deletion and which optional fields are required. onCreate
 * binds the views and chains text watchers, so typing a card number picks the brand and a brand
 * change clears the security code. The expiry date comes either from a dialog fragment or from the
 * card.io camera scanner, which fills the number and expiry itself. Before paying, cartaoComErro
 * checks every field and gathers one newline-separated message in the erro field for display.
 */
package br.com.ralratro.frameworkestacionamento;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoParkMonit;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;
import br.com.ralratro.frameworkestacionamento.util.UtilString;
import br.com.ralratro.frameworknepos.R;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class PagarTicketActivity extends BaseActivity implements ValidadeCartaoDialogFragment.ValidadeCartaoDialogListener {

    /**
     * Pattern used to parse the expiry field in cartaoComErro; the scanner and the dialog result
     * must write text in this same month/four-digit-year shape or parsing fails.
     */
    public static String FORMATO_DATA_VALIDADE = "MM/yyyy";

    /**
     * Request code that onActivityResult matches to recognise the scanner's result.
     */
    public static final int CARD_SCAN_REQUEST_CODE = 5465;
    /**
     * Request code that onRequestPermissionsResult matches for the camera permission prompt.
     */
    public static final int REQUEST_PERMISSAO_CAMERA = 1;

    public ProgressDialog carregando;
    public LinearLayout layoutComCartao;
    public LinearLayout layoutSemCartao;
    public LinearLayout layoutFormulario;
    public LinearLayout layoutErros;
    public TextView textoErros;

    /**
     * Messages from the last validation, one per line; empty when the last check found nothing.
     */
    public String erro;

    public EditText nomeImpresso;
    public EditText numeroCartaoMascarado;

    public EditText numeroCartao;
    private AutoCompleteTextView bandeiras;
    public EditText validadeCartao;
    public EditText codigoSegCartao;
    public EditText documento;

    public TextView numeroTicket;
    public TextView entradaTicket;
    public TextView tarifaTicket;
    private Button botaoScannerCartao;

    public CheckBox checkSalvarCartao;

    public abstract int getContentView();

    /**
     * Entries for the brand dropdown; choosing the entry at position 0 clears the brand instead of
     * selecting it.
     */
    public abstract String[] getBandeiras();

    /**
     * Called only after the user confirms deletion in the dialog from exibirDialogApagarCartao.
     */
    public abstract void apagarCartaoSalvo();

    public abstract String getNumeroTicket();

    /**
     * When false, cartaoComErro skips both printed-name checks.
     */
    public abstract boolean deveSolicitarNomeImpresso();

    /**
     * When false, cartaoComErro skips the security code checks entirely, including the Amex length
     * rule.
     */
    public abstract boolean deveSolicitarCodSeguranca();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must come from the subclass before any findViewById below, since every view
        // is looked up in it.
        setContentView(getContentView());
        configurarToolbar(R.string.mb_actionbar_pagamento);

        validadeCartao = findViewById(R.id.pagamento_validade_cartao);
        layoutFormulario = findViewById(R.id.pagamento_formulario);
        layoutErros = findViewById(R.id.pagamento_layout_erros);
        layoutComCartao = findViewById(R.id.pagamento_layout_cartao_salvo);
        layoutSemCartao = findViewById(R.id.pagamento_layout_sem_cartao);
        checkSalvarCartao = findViewById(R.id.pagamento_guardar_cartao_check);
        textoErros = findViewById(R.id.pagamento_texto_erros);
        nomeImpresso = findViewById(R.id.pagamento_nome_cartao);
        documento = findViewById(R.id.pagamento_documento_cartao);
        numeroCartaoMascarado = findViewById(R.id.pagamento_numero_cartao_mascarado);
        numeroTicket = findViewById(R.id.pagamento_numero_ticket);
        entradaTicket = findViewById(R.id.pagamento_entrada_ticket);
        tarifaTicket = findViewById(R.id.pagamento_tarifa_ticket);

        bandeiras = findViewById(R.id.pagamento_bandeira_cartao);
        // Any change to the brand wipes the security code, because its required length depends on
        // the brand. This watcher uses codigoSegCartao, which is assigned further down, so the
        // brand text must not change before that line runs.
        bandeiras.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                codigoSegCartao.setText("");
            }
            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });

        numeroCartao = findViewById(R.id.pagamento_numero_cartao);
        numeroCartao.clearFocus();
        // Each keystroke reruns brand detection, so pasting or scanning a number also updates the
        // brand and, through the brand watcher, clears the security code.
        numeroCartao.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                validarBandeira(cs.toString());
            }
            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });

        codigoSegCartao = findViewById(R.id.pagamento_codigo_cartao);
        codigoSegCartao.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Rechecks the code against whatever brand is currently shown, on every change.
                PagarEstacionamentoUtil.isCodigoSegurancaValido(codigoSegCartao, getBandeiraSelecionada());
            }
            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });

        botaoScannerCartao = findViewById(R.id.botao_scanner_cartao);
        botaoScannerCartao.setVisibility(View.VISIBLE);
        // The button is made visible first and then hidden again on devices where card.io cannot
        // use the camera, so its final state depends only on this check.
        if (CardIOActivity.canReadCardWithCamera()) {
            botaoScannerCartao.setOnClickListener(view -> verificarPermissaoAbrirScannerCartao());
        } else {
            esconderBotaoScannerCartao();
        }
    }

    private void esconderBotaoScannerCartao() {
        botaoScannerCartao.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ticket number is joined to an empty string, so a null number is sent as the text
        // "null" rather than failing.
        AnalyticsUtils.sendScreenView(this, getString(R.string.mb_ga_pagar_estacionamento),
                getString(R.string.mb_fb_sw_pagar_estacionamento),
                "" + getNumeroTicket(),
                MBFrameworkEstacionamento.getInstance(this).getPlaca());
        // Set on every resume; each call replaces the previous listener, so taps never open more
        // than one dialog.
        validadeCartao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirDialogValidade();
            }
        });
    }

    /**
     * The dropdown has no suggestions until this runs; onCreate does not call it.
     */
    public void preencherBandeiras() {
        ArrayAdapter<String> adapterBandeiras = new ArrayAdapter<>(this, R.layout.mb_lista_item, getBandeiras());
        bandeiras.setAdapter(adapterBandeiras);
        bandeiras.setOnItemClickListener((parent, view, posicao, id) -> {
            if (posicao == 0) {
                selecionarBandeira(null);
            }
        });
    }

    public void selecionarBandeira(String valor) {
        // Passing false to setText stops the AutoCompleteTextView from filtering and popping up
        // its list when text is set from code; null leaves the field empty.
        bandeiras.setText(valor, false);
    }

    public String getBandeiraSelecionada() {
        return bandeiras.getText().toString();
    }

    private boolean temBandeiraSelecionada() {
        return bandeiras.getText().length() > 0;
    }


    /**
     * Only numbers of 13 to 16 digits are classified; shorter or longer input clears the brand.
     * For a 15-digit number the helper reports as Amex, the field's maximum length drops to 15; an
     * unrecognised brand clears the selection and keeps the limit at 16.
     */
    private void validarBandeira(String numeroCartao) {
        int quantidadeDigitos = numeroCartao.length();
        if(quantidadeDigitos < 13 || quantidadeDigitos > 16) {
            selecionarBandeira(null);
        } else {
            String bandeira = PagarEstacionamentoUtil.descobrirBandeira(numeroCartao);
            int tamanhoMaximoNumeroCartao = 16;
            // The helper signals an unknown brand with this label, compared without regard to
            // case.
            if(!bandeira.equalsIgnoreCase("Indeterminada")) {
                if("Amex".equals(bandeira)) {
                    tamanhoMaximoNumeroCartao = 15;
                }
                selecionarBandeira(bandeira);
            } else {
                selecionarBandeira(null);
            }
            PagarEstacionamentoUtil.atualizarTamanhoEditText(this.numeroCartao, tamanhoMaximoNumeroCartao);
        }
    }

    /**
     * Does nothing when there is no connection. Error details, the label and the server response
     * are attached only when temErro is true; otherwise the report goes out without them.
     */
    public void enviarMonitoramento(Conexao conexao, boolean temErro, String labelConsulta, String codigoCliente) {
        if(conexao != null) {
            ConexaoParkMonit conexaoParkMonit = new ConexaoParkMonit(this, conexao, "pagamento_ticket", codigoCliente, getNumeroTicket());
            if(temErro) {
                conexaoParkMonit.setErro(temErro);
                conexaoParkMonit.setLabelErro(labelConsulta);
                conexaoParkMonit.setRespostaConexao(conexao.getResponse());
            }
            conexaoParkMonit.iniciar();
        }
    }

    /**
     * A saved card hides the manual entry block, and the save-card checkbox with it, since there
     * is nothing new to save.
     */
    public void exibirLayoutComCartaoSalvo() {
        layoutComCartao.setVisibility(View.VISIBLE);
        layoutSemCartao.setVisibility(View.GONE);
        checkSalvarCartao.setVisibility(View.GONE);
    }

    public void exibirLayoutSemCartao() {
        layoutComCartao.setVisibility(View.GONE);
        layoutSemCartao.setVisibility(View.VISIBLE);
        checkSalvarCartao.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View so it can serve as a click handler; it only asks for confirmation, and the
     * deletion runs in the subclass when the user answers yes.
     */
    public void apagarCartao(View v) {
        exibirDialogApagarCartao();
    }

    private void exibirDialogApagarCartao() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mb_titulo_confirmar_apagar).setMessage(R.string.mb_mensagem_confirmar_apagar)
                .setPositiveButton(R.string.mb_sim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        apagarCartaoSalvo();
                    }
                })
                .setNegativeButton(R.string.mb_nao, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }).show();
    }

    private void abrirDialogValidade() {
        ValidadeCartaoDialogFragment dialog = new ValidadeCartaoDialogFragment();
        Bundle args = new Bundle();
        // The current field text goes to the dialog as an argument, and the chosen value comes
        // back through onDialogPositiveClick.
        args.putString(ValidadeCartaoDialogFragment.VALIDADE, validadeCartao.getText().toString());
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "ValidadeCartaoDialogFragment");
    }

    @Override
    public void onDialogPositiveClick(ValidadeCartaoDialogFragment dialog) {
        validadeCartao.setText(dialog.getValidadeString());
    }

    /**
     * Runs every check even after a failure, so the user sees all problems at once; each new
     * message is prefixed with a newline only when erro already holds text. A number of 1 to 12
     * digits gets the invalid message, an empty one the empty message.
     */
    public boolean cartaoComErro() {
        boolean erro = false;
        this.erro = "";
        if(numeroCartao.length() == 0) {
            this.erro = getString(R.string.mb_numero_cartao_vazio);
            erro = true;
        } else if(numeroCartao.length() < 13) {
            this.erro = getString(R.string.mb_erro_numero_cartao_invalido);
            erro = true;
        }
        if(getBandeiraSelecionada().isEmpty()) {
            this.erro = this.erro + (this.erro.equalsIgnoreCase("") ? "" : "\n") + getString(R.string.mb_bandeira_vazia);
            erro = true;
        }
        if(validadeCartao.length() == 0) {
            erro = true;
            this.erro = this.erro + (this.erro.equalsIgnoreCase("") ? "" : "\n") + getString(R.string.mb_validade_vazio);
        } else {
            DateFormat df = new SimpleDateFormat(FORMATO_DATA_VALIDADE);
            // Strict parsing rejects out-of-range text such as month 13 with a ParseException
            // instead of rolling it into the next year.
            df.setLenient(false);
            Date data;
            try {
                data = df.parse(validadeCartao.getText().toString());
                Calendar c = Calendar.getInstance();
                c.setTime(data);
                // Calendar months are zero-based on both sides, so the comparison is consistent.
                // If the card says month 5 of the current year and today is in month 6, mesCartao
                // is 4 and today's month is 5, so the card counts as expired; a card expiring in
                // the current month passes.
                int mesCartao = c.get(Calendar.MONTH);
                int anoCartao = c.get(Calendar.YEAR);
                Calendar hoje = Calendar.getInstance();
                // the card stays valid until the end of its expiry month
                boolean menor = anoCartao < hoje.get(Calendar.YEAR)
                        || (anoCartao == hoje.get(Calendar.YEAR) && mesCartao < hoje.get(Calendar.MONTH));
                if(menor) {
                    this.erro = this.erro + (this.erro.equalsIgnoreCase("") ? "" : "\n") + getString(R.string.mb_validade_invalida_menor_atual);
                    erro = true;
                }
            } catch(ParseException e) {
                this.erro = this.erro + (this.erro.equalsIgnoreCase("") ? "" : "\n") + getString(R.string.mb_validade_invalida);
                erro = true;
            }
        }
        if(deveSolicitarCodSeguranca()) {
            if(codigoSegCartao.length() == 0) {
                this.erro = this.erro + (this.erro.equalsIgnoreCase("") ? "" : "\n") + getString(R.string.mb_cod_seguranca_vazio);
                erro = true;
            } else if("Amex".equalsIgnoreCase(getBandeiraSelecionada())) {
                if(codigoSegCartao.length() < 4) {
                    this.erro = this.erro + (this.erro.equalsIgnoreCase("") ? "" : "\n") + getString(R.string.mb_cod_seguranca_invalido);
                    erro = true;
                }
            } else if(codigoSegCartao.length() != 3) {
                this.erro = this.erro + (this.erro.equalsIgnoreCase("") ? "" : "\n") + getString(R.string.mb_cod_seguranca_invalido);
                erro = true;
            }
        }
        if(deveSolicitarNomeImpresso()) {
            if(nomeImpresso.getText().length() == 0) {
                this.erro = this.erro + (this.erro.equalsIgnoreCase("") ? "" : "\n") + getString(R.string.mb_nome_impresso_invalido);
                erro = true;
            } else {
                // An empty match cannot happen here, so only letters without accents and spaces
                // pass; a name with an accented letter or a digit gets the special-characters
                // message.
                if(!nomeImpresso.getText().toString().matches("[a-zA-Z ]*")) {
                    this.erro = this.erro + (this.erro.equalsIgnoreCase("") ? "" : "\n") + getString(R.string.mb_nome_impresso_invalido_caracteres_especiais);
                    erro = true;
                }
            }
        }
        // The document check is called first in the expression, so it always runs and adds its
        // message even when other fields already failed.
        return cpfCnpjComErro(documento) || erro;
    }

    public boolean cpfCnpjComErro(EditText documento) {
        // Guards against a call made before cartaoComErro has ever set the field.
        if(erro == null) erro = "";
        // The document is optional: an empty field passes, while any text must be a valid CPF or a
        // valid CNPJ.
        if(!(documento.length() == 0)
                && !UtilString.validaCPF(documento.getText().toString())
                && !UtilString.validaCNPJ(documento.getText().toString())) {
            this.erro = this.erro + (this.erro.equalsIgnoreCase("") ? "" : "\n") + getString(R.string.mb_cpf_cnpj_invalido);
            return true;
        }
        return false;
    }

    public void exibirMensagem(String msg) {
        exibirErro(this, msg);
    }

    private void verificarPermissaoAbrirScannerCartao() {
        // The scanner needs the camera, so it opens only when permission is already held;
        // otherwise the user is asked and the answer arrives in onRequestPermissionsResult.
        boolean temPermissao = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (temPermissao) {
            abrirScannerCartaoCredito();
        } else {
            requestCameraPermission();
        }
    }

    private void abrirScannerCartaoCredito() {
        // Logs the scan event before launching the scanner, tagged with the ticket number.
        EventoFirebase eventoFirebase = FirebaseUtil.escanearItem(this, R.string.mb_fb_cat_estacionamento, R.string.mb_fb_item_tipo_cartao_de_credito);
        AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_pagar_estacionamento), getString(R.string.mb_ga_escanear_cartao), null, "" + getNumeroTicket(), eventoFirebase);

        Intent scanIntent = new Intent(this, CardIOActivity.class);
        // The scanner must also read the expiry, skips its own confirmation screen, offers no
        // manual entry and hides its logo; the result returns to onActivityResult under
        // CARD_SCAN_REQUEST_CODE.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);

        startActivityForResult(scanIntent, CARD_SCAN_REQUEST_CODE);
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.CAMERA }, REQUEST_PERMISSAO_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes go back to the superclass untouched.
        if (requestCode != REQUEST_PERMISSAO_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as when the prompt is interrupted, is treated as a denial and
        // shows the no-permission message.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            abrirScannerCartaoCredito();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.mb_sem_permissao_camera)
                    .setPositiveButton(R.string.mb_ok, null)
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == CARD_SCAN_REQUEST_CODE) {
            // Only an intent carrying the scan result counts as a successful read.
            boolean escaneouCartao = (intent != null && intent.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT));
            if (escaneouCartao) {
                CreditCard resultado = intent.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                // Setting the number fires the number watcher, so the brand is detected and the
                // security code cleared, just as when typing.
                numeroCartao.setText(resultado.cardNumber);
                if (resultado.expiryMonth > 0 && resultado.expiryMonth > 0) {
                    // Pads one-digit months so the text matches FORMATO_DATA_VALIDADE: month 3
                    // becomes "03", followed by a slash and the four-digit year.
                    String mes = resultado.expiryMonth < 10 ? "0" + String.valueOf(resultado.expiryMonth) : String.valueOf(resultado.expiryMonth);
                    validadeCartao.setText(mes + "/" + String.valueOf(resultado.expiryYear));
                }
            } else if (!(resultCode == RESULT_CANCELED || resultCode == CardIOActivity.RESULT_ENTRY_CANCELED)) {
                exibirMensagem(this, getString(R.string.mb_erro_leitura_cartao_credito));
            }
        }
    }
}
