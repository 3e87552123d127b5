/*
 * Shows the payment receipt for a ticket passed as the "ticket" Parcelable extra. onCreate binds
 * the views, hides the powered-by logo when the framework asks for it, and fills in the ticket
 * data. onResume reports a screen view carrying the ticket number. Filling the views also tells
 * the framework's WPS listener, when one is registered, that the receipt was shown.
 */
package br.com.ralratro.frameworkestacionamento;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.UtilData;
import br.com.ralratro.frameworknepos.R;

public class ComprovantePagamentoEstacionamentoActivity extends BaseActivity {

    private TextView numeroTicket;
    private TextView comprovantePagamento;
    private TextView dataSaida;
    private ImageView poweredByView;
    private TicketWPS ticket;

    private void preencherTicket() {
        numeroTicket.setText(ticket.getNumeroTicket());
        comprovantePagamento.setText(ticket.getComprovante());
        // The exit time is optional; when it is null the field keeps the text from the layout.
        if ( ticket.getDataHoraSaida() != null ) {
            dataSaida.setText(UtilData.formatarDataHoraParaDDMMYYYYHHMM(ticket.getDataHoraSaida()));
        }
        // This success callback runs each time onCreate fills the screen. A recreated activity
        // reads the same intent extras, so it reports the callback again.
        if ( MBFrameworkEstacionamento.getInstance(this).getWPSListener() != null ) {
            MBFrameworkEstacionamento.getInstance(this).getWPSListener().sucessoAoExibirComprovante(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mb_comprovante_pagamento_estacionamento);

        configurarToolbar(R.string.mb_actionbar_comprovante);

        if ( getIntent() != null ) {
            ticket = getIntent().getExtras().getParcelable("ticket");

            numeroTicket = findViewById(R.id.comprovante_numero_ticket);
            comprovantePagamento = findViewById(R.id.comprovante_texto);
            dataSaida = findViewById(R.id.comprovante_hora_de_saida);
            poweredByView = findViewById(R.id.poweredbyView);

            if (MBFrameworkEstacionamento.getInstance(this).deveEsconderPoweredBy()) {
                poweredByView.setVisibility(View.GONE);
            }

            preencherTicket();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on ticket having been read from the extras in onCreate.
        AnalyticsUtils.sendScreenView(this, R.string.mb_ga_comprovante_estacionamento, R.string.mb_fb_sw_comprovante_estacionamento, ticket.getNumeroTicket());
    }
}
