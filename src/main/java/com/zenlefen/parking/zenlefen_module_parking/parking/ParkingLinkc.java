/*
 * Runs the LinkC parking flows of the parking framework and reports their results. payTicket and
 * showExtract set up the framework instance the same way: the LinkC listener, this object as
 * analytics and Firebase listener, and the logo flag. Each then starts its own flow, payment or
 * extract, for a garage built from the config and the user id. Framework callbacks become JSON
 * analytics events on analyticsStream, and a payment also sends the ticket or "erro" on
 * parkingStream. Start-up failures, whether thrown or reported through Callback, are shown as
 * toasts.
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
import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamentoLinkcListener;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemLinkc;

import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsConfig;
import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsStream;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingAnalyticsType;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingLinkcConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingResponseConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.stream.ParkingStream;

public class ParkingLinkc extends Parking implements MBFrameworkEstacionamentoFirebaseListener, MBFrameworkEstacionamentoAnalyticsListener {
    Context context;
    String userId;
    AnalyticsStream analyticsStream;
    ParkingLinkcConfig parkingLinkcConfig;
    ParkingStream parkingStream;

    /**
     * Built once in the constructor and handed to the framework by both flows, so results from
     * either start reach the same two streams.
     */
    MBFrameworkEstacionamentoLinkcListener mbFrameworkEstacionamentoLinkcListener;

    /**
     * Nothing is started here; the framework is touched only when payTicket or showExtract runs.
     */
    public ParkingLinkc(Context context, String userId, AnalyticsStream analyticsStream, ParkingLinkcConfig parkingLinkcConfig, ParkingStream parkingStream) {
        this.context = context;
        this.userId = userId;
        this.analyticsStream = analyticsStream;
        this.parkingLinkcConfig = parkingLinkcConfig;
        this.parkingStream = parkingStream;

        mbFrameworkEstacionamentoLinkcListener = new MBFrameworkEstacionamentoLinkcListener() {
            @Override
            public String podePagarTicketLinkc(String ticket) {
                return null;
            }

            // Analytics only: the card brand and last digits go into the event detail, and nothing
            // is sent on parkingStream.
            @Override
            public void cartaoLinkcGravadoComBandeira(String bandeira, String ultimosDigitos) {
                AnalyticsConfig analyticsConfig =
                        new AnalyticsConfig("sdk: cartao gravado com bandeira", "Type: LinkC, bandeira: " + bandeira + " ultimosDigitos: " + ultimosDigitos, ParkingAnalyticsType.event.toString());

                analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
            }

            // A failed ticket lookup is only reported to analytics; unlike a failed payment, it
            // sends no response on parkingStream.
            @Override
            public void erroAoRealizarConsultaLinkcDoTicket(String ticket, String mensagem) {
                AnalyticsConfig analyticsConfig =
                        new AnalyticsConfig("sdk: erro ao consultar ticket", "Type: LinkC, ticket: " + ticket + " mensagem: " + mensagem, ParkingAnalyticsType.event.toString());

                analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
            }

            @Override
            public void erroAoRealizarPagamentoLinkcDoTicket(String ticket, String mensagem) {
                AnalyticsConfig analyticsConfig =
                        new AnalyticsConfig("sdk: erro ao pagar", "Type: LinkC, ticket: " + ticket + " mensagem: " + mensagem, ParkingAnalyticsType.event.toString());

                analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

                // The literal "erro" is the response for any payment failure; the framework's
                // message goes only to analytics.
                ParkingResponseConfig parkingResponseConfig = new ParkingResponseConfig("erro");
                parkingStream.sendEventResponse(parkingResponseConfig.toJson());
            }

            // Only the ticket becomes the response, and valor appears in neither the analytics
            // text nor the response.
            @Override
            public void sucessoAoRealizarPagamentoLinkcDoTicket(String saidaAteData, String ticket, String horaPagamento, String horaEntrada, int valor, String numeroRps, String idTransacao) {

                AnalyticsConfig analyticsConfig =
                        new AnalyticsConfig("sdk: sucesso ao realizar pagamento do ticket", "Type: LinkC, ticket: " + ticket + " saidaAteData: " +  saidaAteData + " horaPagamento: " + horaPagamento + " horaEntrada: " + horaEntrada + " numeroRps: " + numeroRps + " idTransacao: " + idTransacao, ParkingAnalyticsType.event.toString());

                analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
                ParkingResponseConfig parkingResponseConfig = new ParkingResponseConfig(ticket);
                parkingStream.sendEventResponse(parkingResponseConfig.toJson());
            }

            // Showing the receipt is reported to analytics only.
            @Override
            public void sucessoAoExibirComprovanteLinkc(Activity activity) {
                AnalyticsConfig analyticsConfig =
                        new AnalyticsConfig("sdk: sucesso ao exibir comprovante", "Type: LinkC", ParkingAnalyticsType.event.toString());

                analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
            }
        };

    }

    @Override
    public void payTicket() {
        // Listeners and the logo flag are set on every call, before the flow starts, so this run's
        // callbacks come back to this object.
        MBFrameworkEstacionamento mbFrameworkEstacionamento = MBFrameworkEstacionamento.getInstance(context);
        mbFrameworkEstacionamento.setLinkcListener(mbFrameworkEstacionamentoLinkcListener);
        mbFrameworkEstacionamento.setAnalyticsListener(this);
        mbFrameworkEstacionamento.setFirebaseListener(this);
        // Only the exact string "1" hides the logo; null, "0", "true" or any other value keeps it.
        // Calling equals on the literal avoids a null check.
        mbFrameworkEstacionamento.setEsconderLogoPoweredBy("1".equals(parkingLinkcConfig.getLogoHidden()));

        // An exception thrown while starting is toasted with its message. Errors reported later
        // arrive through onError and are toasted the same way.
        try {
            mbFrameworkEstacionamento.iniciarLinkcComGaragem(new MBGaragemLinkc(parkingLinkcConfig.getUrlGateway(), parkingLinkcConfig.getUsername(), parkingLinkcConfig.getPassword(),
                    parkingLinkcConfig.getTrackingId(), parkingLinkcConfig.getIdGarage()), userId, new Callback() {
                @Override
                public void onSuccess() {
                    // Success is shown only as a toast; nothing goes to parkingStream until a
                    // payment callback fires.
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

    @Override
    public void showExtract() {
        MBFrameworkEstacionamento mbFrameworkEstacionamento = MBFrameworkEstacionamento.getInstance(context);
        // Same setup as payTicket; only the start call differs, opening the extract instead of the
        // payment flow.
        mbFrameworkEstacionamento.setLinkcListener(mbFrameworkEstacionamentoLinkcListener);
        mbFrameworkEstacionamento.setAnalyticsListener(this);
        mbFrameworkEstacionamento.setFirebaseListener(this);
        mbFrameworkEstacionamento.setEsconderLogoPoweredBy("1".equals(parkingLinkcConfig.getLogoHidden()));

        try {
            mbFrameworkEstacionamento.iniciarLinkcParaExibirExtratoComGaragem(new MBGaragemLinkc(parkingLinkcConfig.getUrlGateway(), parkingLinkcConfig.getUsername(), parkingLinkcConfig.getPassword(),
                    parkingLinkcConfig.getTrackingId(), parkingLinkcConfig.getIdGarage()), userId, new Callback() {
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

    @Override
    public void exibiuTela(String screenName) {

    }

    /**
     * Screens are forwarded with a name built from the screen and the ticket, so tela X with a
     * null ticket gives "tela: X - ticket: null". cartaoGravado, codigoUsuario and placa are
     * dropped.
     */
    @Override
    public void exibiuTela(String tela, boolean cartaoGravado, String codigoUsuario, String ticket, String placa) {
        AnalyticsConfig analyticsConfig =
                new AnalyticsConfig(String.format("tela: %s - ticket: %s", tela, ticket), tela, ParkingAnalyticsType.screen.toString());

        analyticsStream.sendEventAnalytics(analyticsConfig.toJson());
    }

    @Override
    public void realizouEvento(String eventName, Bundle bundle) {

    }

    /**
     * The event name pairs acao with the ticket, and categoria becomes the detail. label,
     * cartaoGravado, codigoUsuario, placa and the promotion and coupon ids reach only the log line
     * below.
     */
    @Override
    public void realizouEvento(String categoria, String acao, String label, boolean cartaoGravado, String codigoUsuario, String ticket, String placa, String idPromocao, String idCupom) {
        AnalyticsConfig analyticsConfig =
                new AnalyticsConfig(String.format("acao: %s - ticket: %s", acao, ticket), categoria, ParkingAnalyticsType.event.toString());

        analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

        // Logged at error level with every argument, including those left out of the analytics
        // event.
        Log.e("MBFrameworkEstac", String.format("realizouEvento - categoria:%s - acao:%s - label:%s - cartaoGravado:%s - codigoUsuario:%s - ticket:%s - idPromocao: %s - idCupom: %s - Placa: %s", categoria, acao, label, cartaoGravado, codigoUsuario, ticket, idPromocao, idCupom, placa));

    }
}
