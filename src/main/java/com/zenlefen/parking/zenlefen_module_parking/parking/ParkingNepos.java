/*
 * Connects the parking framework's Nepos flows to the app's analytics and response streams.
 * payTicket and showExtract each get the framework instance for the stored context, register this
 * object and the inner Nepos listener, apply the logo flag, and then start a flow with a garage
 * built from parkingNeposConfig. If a start fails, whether it throws at once or reports later
 * through the Callback, the exception message is shown as a toast. Framework callbacks on the
 * inner listener and on this object turn each event into an AnalyticsConfig, which is sent as JSON
 * through analyticsStream. Payment success and payment failure also push a ParkingResponseConfig
 * through parkingStream, carrying either the ticket or the text "erro".
 */
package com.zenlefen.parking.zenlefen_module_parking.parking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import br.com.ralratro.frameworkestacionamento.Callback;
import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamentoAnalyticsListener;
import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamentoFirebaseListener;
import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamentoNeposListener;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemNepos;

import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsConfig;
import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsStream;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingAnalyticsType;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingNeposConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingResponseConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.stream.ParkingStream;

public class ParkingNepos extends Parking implements MBFrameworkEstacionamentoFirebaseListener, MBFrameworkEstacionamentoAnalyticsListener {

    /**
     * The constructor sets these five fields and nothing here reassigns them. The flow methods and
     * the later framework callbacks read them.
     */
    Context context;
    String userId;
    AnalyticsStream analyticsStream;
    ParkingNeposConfig parkingNeposConfig;
    ParkingStream parkingStream;

    public ParkingNepos(Context context, String userId, AnalyticsStream analyticsStream, ParkingNeposConfig parkingNeposConfig, ParkingStream parkingStream) {
        this.context = context;
        this.userId = userId;
        this.analyticsStream = analyticsStream;
        this.parkingNeposConfig = parkingNeposConfig;
        this.parkingStream = parkingStream;
    }

    @Override
    public void payTicket() {

        // The listeners are set on the instance before the flow starts, so callbacks raised during
        // that flow reach this object and its Nepos listener.
        MBFrameworkEstacionamento mbFrameworkEstacionamento = MBFrameworkEstacionamento.getInstance(context);
        mbFrameworkEstacionamento.setNeposListener(mbFrameworkEstacionamentoNeposListener);
        mbFrameworkEstacionamento.setAnalyticsListener(this);
        mbFrameworkEstacionamento.setFirebaseListener(this);
        // Passes true only when getLogoHidden() is exactly "1". A null, "0" or "true" all pass
        // false.
        mbFrameworkEstacionamento.setEsconderLogoPoweredBy("1".equals(parkingNeposConfig.getLogoHidden()));

        try {
            // The garage takes the gateway URL, garage id, tracking id and name from the config,
            // plus a fixed 0. If this constructor throws, the catch below shows a toast and no
            // flow starts.
            MBGaragemNepos mbGaragemNepos = new MBGaragemNepos(parkingNeposConfig.getUrlGateway(), parkingNeposConfig.getIdGarage(), parkingNeposConfig.getTrackingId(), parkingNeposConfig.getNameGarage(), 0);
            // Starts the ticket payment flow for userId; showExtract uses the same garage
            // values but opens the statement instead.
            mbFrameworkEstacionamento.iniciarNeposComGaragem(mbGaragemNepos, userId, new Callback() {
                @Override
                public void onSuccess() {
                    // On success only a short toast appears. Nothing is sent to parkingStream when
                    // the flow starts.
                    Toast.makeText(context, "Framework iniciado", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(Exception e) {
                    // Failures the framework reports after the call returns arrive here and show
                    // the exception message as a long toast.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown synchronously while the garage is built or the flow
            // starts, so they end as a toast and do not propagate out of payTicket.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showExtract() {

        // Registers the same listeners and logo flag as payTicket, so callbacks from the statement
        // flow go to the same handlers.
        MBFrameworkEstacionamento mbFrameworkEstacionamento = MBFrameworkEstacionamento.getInstance(context);
        mbFrameworkEstacionamento.setNeposListener(mbFrameworkEstacionamentoNeposListener);
        mbFrameworkEstacionamento.setAnalyticsListener(this);
        mbFrameworkEstacionamento.setFirebaseListener(this);
        mbFrameworkEstacionamento.setEsconderLogoPoweredBy("1".equals(parkingNeposConfig.getLogoHidden()));

        try {
            MBGaragemNepos mbGaragemNepos = new MBGaragemNepos(parkingNeposConfig.getUrlGateway(), parkingNeposConfig.getIdGarage(), parkingNeposConfig.getTrackingId(), parkingNeposConfig.getNameGarage(), 0);
            mbFrameworkEstacionamento.iniciarNeposParaAbrirExtrato(mbGaragemNepos, userId, new Callback() {
                @Override
                public void onSuccess() {
                    Toast.makeText(context, "Framework iniciado", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(Exception e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Assigned when the object is constructed, before payTicket or showExtract can hand it to
     * setNeposListener. Each callback below reports to analyticsStream.
     */
    MBFrameworkEstacionamentoNeposListener mbFrameworkEstacionamentoNeposListener = new MBFrameworkEstacionamentoNeposListener() {
        @Override
        public void cartaoNeposGravadoComBandeira(String bandeira, String ultimosDigitos) {

            // Records the card brand and last digits exactly as the framework gives them. A null
            // value prints as "null".
            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: cartao gravado com bandeira",
                    "Type: Nepos, " +
                            "bandeira: " + bandeira + " " +
                            "ultimosDigitos: " + ultimosDigitos,
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
        }

        @Override
        public String podePagarTicketNepos(String ticket) {
            // Returns null for every ticket.
            return null;
        }

        @Override
        public void sucessoAoSolicitarPagamentoNepos(String ticket, String identificacaoIntegracao, int valor) {

            // Records the payment request. The valor amount is received but not put in the text.
            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: sucesso ao solicitar pagamento",
                    "Type: Nepos, " +
                            "ticket: " + ticket + " " +
                            "identificacaoIntegracao: " + identificacaoIntegracao,
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
        }

        @Override
        public void erroAoSolicitarPagamentoNepos(String ticket, String mensagem, String statusPedido) {

            // statusPedido is received but left out of the analytics text. No response goes to
            // parkingStream for a request error.
            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: erro ao solicitar pagamento",
                    "Type: Nepos, " +
                            "ticket: " + ticket + " " +
                            "mensagem: " + mensagem,
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

        }

        @Override
        public void sucessoAoRealizarPagamentoNepos(String ticket, String identificacaoIntegracao, int valorPago, String saidaAteData, String horaPagamento, String numeroRps, String serie, String enderecoGaragem) {

            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: sucesso ao realizar pagamento do ticket",
                    "Type: Nepos, " +
                            "ticket: " + ticket + " " +
                            "saidaAteData: " + saidaAteData + " " +
                            "horaPagamento: " + horaPagamento + " " +
                            "numeroRps: " + numeroRps,
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

            // A successful payment answers with the ticket number, e.g. "12345". Only ticket,
            // saidaAteData, horaPagamento and numeroRps go into the analytics text.
            ParkingResponseConfig responseConfig = new ParkingResponseConfig(ticket);
            // The analytics event goes out first, and the response follows on parkingStream.
            parkingStream.sendEventResponse(responseConfig.toJson());
        }

        @Override
        public void erroAoRealizarPagamentoNepos(String ticket, String mensagem, String status) {

            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: erro ao pagar",
                    "Type: Nepos, " +
                            "ticket: " + ticket + " " +
                            "mensagem: " + mensagem,
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

            // A failed payment answers with the fixed text "erro" in place of a ticket number.
            ParkingResponseConfig responseConfig = new ParkingResponseConfig("erro");
            parkingStream.sendEventResponse(responseConfig.toJson());
        }

        @Override
        public void sucessoAoExibirComprovante(Activity activity) {

            // Sends only an analytics event. The Activity argument is not used.
            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: sucesso ao exibir comprovante",
                    "Type: Nepos",
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

        }

        @Override
        public void erroAoRealizarConsultaNepos(String ticket, String mensagem) {

            // A failed ticket lookup is reported to analytics only. Unlike the payment errors, it
            // sends no response to parkingStream.
            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: erro ao consultar ticket",
                    "Type: Nepos, " +
                            "ticket: " + ticket + " " +
                            "mensagem: " + mensagem,
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
        }

    };

    /* MBFrameworkEstacionamentoFirebaseListener methods */

    @Override
    public void exibiuTela(String screenName) {

    }

    /* MBFrameworkEstacionamentoAnalyticsListener methods */

    @Override
    public void exibiuTela(String tela, boolean cartaoGravado, String codigoUsuario, String ticket, String placa) {
        // The screen name joins screen and ticket, e.g. tela "Pagamento" and ticket "123" give
        // "tela: Pagamento - ticket: 123". A null ticket prints as "null".
        AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                String.format("tela: %s - ticket: %s", tela, ticket),
                tela,
                ParkingAnalyticsType.screen.toString());
        // Screen views go only to analytics. cartaoGravado, codigoUsuario and placa are not
        // recorded.
        analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
    }

    @Override
    public void realizouEvento(String categoria, String acao, String label, boolean cartaoGravado, String codigoUsuario, String ticket, String placa, String idPromocao, String idCupom) {
        // The event name pairs acao with the ticket, while categoria becomes the second field.
        AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                String.format("acao: %s - ticket: %s", acao, ticket),
                categoria,
                ParkingAnalyticsType.event.toString());
        analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

        // Also writes every event to the error-level log with all nine arguments, including label,
        // codigoUsuario and placa, which the analytics record leaves out.
        Log.e("MBFrameworkEstac", String.format("realizouEvento - categoria:%s - acao:%s - label:%s - cartaoGravado:%s - codigoUsuario:%s - ticket:%s - idPromocao: %s - idCupom: %s - Placa: %s",
                categoria,
                acao,
                label,
                cartaoGravado,
                codigoUsuario,
                ticket,
                idPromocao,
                idCupom,
                placa));
    }

    /**
     * The Bundle variant does nothing. Only the nine-argument realizouEvento reports events.
     */
    @Override
    public void realizouEvento(String eventName, Bundle bundle) {}

}
