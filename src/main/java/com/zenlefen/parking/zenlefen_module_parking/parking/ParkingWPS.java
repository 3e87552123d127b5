/*
 * Connects the parking framework's WPS flows to the app's analytics and response streams.
 * payTicket and showExtract get the framework instance for the stored context, register this
 * object and the inner WPS listener, apply the logo flag, and build a garage from
 * parkingWPSConfig. payTicket also sets the minimum promo value and offers card plus, optionally,
 * PIX. It then starts with or without a preset coupon, depending on the promo id. During the flow
 * the framework asks the listener about exemption and about available coupons (taken from the
 * coupons field) and reports results. Those results become AnalyticsConfig JSON on
 * analyticsStream, and payment outcomes also answer on parkingStream.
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
import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamentoWPSListener;
import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBMeioPagamento;

import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsConfig;
import com.zenlefen.parking.zenlefen_module_parking.analytics.AnalyticsStream;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingAnalyticsType;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingResponseConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingWPSConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.models.ParkingWPSCupomConfig;
import com.zenlefen.parking.zenlefen_module_parking.parking.stream.ParkingStream;

import java.util.ArrayList;
import java.util.Date;

public class ParkingWPS extends Parking implements MBFrameworkEstacionamentoFirebaseListener, MBFrameworkEstacionamentoAnalyticsListener {

    /**
     * The constructor sets these fields and nothing here reassigns them. The coupons list is only
     * read.
     */
    Context context;
    String userId;
    AnalyticsStream analyticsStream;
    ParkingWPSConfig parkingWPSConfig;
    ParkingStream parkingStream;
    ArrayList<ParkingWPSCupomConfig> coupons;

    public ParkingWPS(Context context, String userId, AnalyticsStream analyticsStream, ParkingWPSConfig parkingWPSConfig, ParkingStream parkingStream, ArrayList<ParkingWPSCupomConfig> coupons) {
        this.context = context;
        this.userId = userId;
        this.analyticsStream = analyticsStream;
        this.parkingWPSConfig = parkingWPSConfig;
        this.parkingStream = parkingStream;
        this.coupons = coupons;
    }

    @Override
    public void payTicket() {

        // The listeners are set before any start call, so callbacks from the flow this method
        // begins reach this object and its WPS listener.
        MBFrameworkEstacionamento mbFrameworkEstacionamento = MBFrameworkEstacionamento.getInstance(context);
        mbFrameworkEstacionamento.setWpsListener(mbFrameworkEstacionamentoWPSListener);
        mbFrameworkEstacionamento.setAnalyticsListener(this);
        mbFrameworkEstacionamento.setFirebaseListener(this);
        // Passes true only when getLogoHidden() is exactly "1". Any other value, including null,
        // passes false.
        mbFrameworkEstacionamento.setEsconderLogoPoweredBy("1".equals(parkingWPSConfig.getLogoHidden()));

        try {
            // Parsed inside the try: a null or non-numeric minimum promo value shows the parse
            // error as a toast, and no flow starts.
            mbFrameworkEstacionamento.setValorMinimoPagamentoComPromoWPS(Integer.parseInt(parkingWPSConfig.getMinValuePromo()));
            // Credit card is always the first payment method. PIX is added after it only when
            // getPixOn() is exactly "1".
            ArrayList<MBMeioPagamento> meiosPagamento = new ArrayList<>();
            meiosPagamento.add(new MBMeioPagamento("Cartão de crédito", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao));

            if ("1".equals(parkingWPSConfig.getPixOn())) meiosPagamento.add(new MBMeioPagamento("PIX", MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix));

            // The garage uses the config's garage id, gateway URL, gateway password and tracking
            // id, plus the fixed 6 and the fixed display name as given. showExtract builds it the
            // same way.
            MBGaragemWPS mbGaragemWPS = new MBGaragemWPS(parkingWPSConfig.getIdGarage(), parkingWPSConfig.getUrlGateway(), parkingWPSConfig.getPasswordGateway(), 6, parkingWPSConfig.getTrackingId(), "Shopping da Ralratro");

            String idCupomConfig = parkingWPSConfig.getIdCupom();
            // Integer.parseInt throws for a null, empty or non-numeric idPromo. The catch then
            // shows a toast and nothing starts, but the minimum promo value set above has already
            // been applied.
            int idPromoConfig = Integer.parseInt(parkingWPSConfig.getIdPromo());
            String titlePromoConfig = parkingWPSConfig.getTitlePromo();
            // Uses the same exact-"1" test as the logo flag. The result is passed to iniciarWPS,
            // and the listener's cuponsDisponiveis applies the same test.
            Boolean showAddCupomConfig = "1".equals(parkingWPSConfig.getShowAddCupom());

            // Writes the four promo settings to the error-level log before either start path runs.
            Log.e("======================================", String.format("idCupom: %s, idPromo:%d, titlePromo:%s, showAddCupom:%b,",
                    idCupomConfig,
                    idPromoConfig,
                    titlePromoConfig,
                    showAddCupomConfig
            ));

            // An idPromo of 0 starts without a preset coupon. Any other value, for example 7 (or a
            // negative one), builds a coupon with id idCupom, discount id 7 and title titlePromo,
            // and starts through the coupon overload.
            if (idPromoConfig == 0) {

                mbFrameworkEstacionamento.iniciarWPS(mbGaragemWPS, userId, showAddCupomConfig, "", meiosPagamento, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The success texts differ by path, "Framework iniciado" here and
                        // "Framework iniciado com cupom" below, so the two starts can be told
                        // apart on screen.
                        Toast.makeText(context, "Framework iniciado", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception e) {
                        // Asynchronous start failures on the no-coupon path show the exception
                        // message as a long toast.
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }else {

                MBCupomEstacionamentoWPS mbCupomEstacionamentoWPS = new MBCupomEstacionamentoWPS();
                mbCupomEstacionamentoWPS.setIdCupom(idCupomConfig);
                mbCupomEstacionamentoWPS.setIdDescontoWps(idPromoConfig);
                mbCupomEstacionamentoWPS.setTitulo(titlePromoConfig);

                mbFrameworkEstacionamento.iniciarWPS(mbGaragemWPS, userId, mbCupomEstacionamentoWPS, showAddCupomConfig, "", meiosPagamento, new Callback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(context, "Framework iniciado com cupom", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception e) {
                        // Asynchronous start failures on the coupon path are handled the same way
                        // as on the no-coupon path.
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }

        } catch (Exception e) {
            // Catches parse failures and synchronous start exceptions from either path. Failures
            // reported later arrive through onError instead.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showExtract() {

        // Same listener and logo setup as payTicket. The minimum promo value and the payment
        // methods are not set here.
        MBFrameworkEstacionamento mbFrameworkEstacionamento = MBFrameworkEstacionamento.getInstance(context);
        mbFrameworkEstacionamento.setWpsListener(mbFrameworkEstacionamentoWPSListener);
        mbFrameworkEstacionamento.setAnalyticsListener(this);
        mbFrameworkEstacionamento.setFirebaseListener(this);
        mbFrameworkEstacionamento.setEsconderLogoPoweredBy("1".equals(parkingWPSConfig.getLogoHidden()));

        try {
            String idCupomConfig = parkingWPSConfig.getIdCupom();
            // idPromo is parsed before the statement starts, so a null or non-numeric value shows
            // a toast and the statement does not open.
            int idPromoConfig = Integer.parseInt(parkingWPSConfig.getIdPromo());
            String titlePromoConfig = parkingWPSConfig.getTitlePromo();
            Boolean showAddCupomConfig = "1".equals(parkingWPSConfig.getShowAddCupom());

            MBCupomEstacionamentoWPS mbCupomEstacionamentoWPS = new MBCupomEstacionamentoWPS();
            mbCupomEstacionamentoWPS.setIdCupom(idCupomConfig);
            mbCupomEstacionamentoWPS.setIdDescontoWps(idPromoConfig);
            mbCupomEstacionamentoWPS.setTitulo(titlePromoConfig);

            MBGaragemWPS mbGaragemWPS = new MBGaragemWPS(parkingWPSConfig.getIdGarage(), parkingWPSConfig.getUrlGateway(), parkingWPSConfig.getPasswordGateway(), 6, parkingWPSConfig.getTrackingId(), "Shopping da Ralratro");
            // Opens the statement for userId with the same garage values payTicket uses.
            mbFrameworkEstacionamento.iniciarWPSParaExibirExtrato(mbGaragemWPS, userId, new Callback() {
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
            // Catches the parse failure above and any synchronous exception from the statement
            // start.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Assigned when the object is constructed, before payTicket or showExtract hands it to
     * setWpsListener. Its callbacks read parkingWPSConfig and coupons and report through
     * analyticsStream and parkingStream.
     */
    MBFrameworkEstacionamentoWPSListener mbFrameworkEstacionamentoWPSListener = new MBFrameworkEstacionamentoWPSListener() {
        @Override
        public void cartaoGravadoComBandeira(String bandeira, String ultimosDigitos, String placa) {

            // Records the brand and last digits. The placa argument is received but left out of
            // the text.
            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: cartao gravado com bandeira",
                    "Type: WPS, " +
                            "bandeira: " + bandeira + " " +
                            "ultimosDigitos: " + ultimosDigitos,
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

        }

        @Override
        public String podePagarTicket(Context context, String ticket, String idCupom, MBMeioPagamento.MBTipoPagamento tipoPagamento) {
            // Returns null for every ticket, coupon and payment type.
            return null;
        }

        @Override
        public boolean deveRealizarPagamentoComIsencaoNaNovaTabela(String ticket, int idGaragem, int idPromocao, String idCupom, String placa) {
            // Returns true only when getPaymentZero() is exactly "1". The ticket, garage,
            // promotion, coupon and plate passed in do not change the answer.
            String payment = parkingWPSConfig.getPaymentZero();
            // The raw config value is logged before the comparison, so a null appears as "null" in
            // the log and the method returns false.
            Log.e("======================================", String.format("deveRealizarPagamentoComIsencaoNaNovaTabela - payment:%s", payment));
            return "1".equals(payment);
        }

        // Called by the framework with its context. It sleeps one second on the calling thread and
        // then builds a new list on each call.
        @Override
        public ArrayList<MBCupomEstacionamentoWPS> cuponsDisponiveis(Context context) {

            try {
                // An interrupt ends the wait early. The stack trace is printed and the list is
                // still built.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ArrayList<MBCupomEstacionamentoWPS> listCoupons = new ArrayList<>();
            // When showAddCupom is not exactly "1", an empty list is returned and none of the
            // configured coupons are offered.
            if (!"1".equals(parkingWPSConfig.getShowAddCupom())) {
                return listCoupons;
            }

            // Maps each config coupon field by field; for example, idPromo "12" becomes discount
            // id 12. A non-numeric idPromo throws NumberFormatException out of this callback,
            // because nothing here catches it.
            for (ParkingWPSCupomConfig c :coupons) {
                MBCupomEstacionamentoWPS mbCupomEstacionamentoWPS = new MBCupomEstacionamentoWPS();
                mbCupomEstacionamentoWPS.setTitulo(c.getTitle());
                mbCupomEstacionamentoWPS.setIdCupom(c.getIdCupom());
                mbCupomEstacionamentoWPS.setDescricao(c.getDescription());
                mbCupomEstacionamentoWPS.setIdDescontoWps(Integer.parseInt(c.getIdPromo()));
                mbCupomEstacionamentoWPS.setDataFim(c.getEndDate());
                mbCupomEstacionamentoWPS.setUrlImagem(c.getUrlPicture());

                listCoupons.add(mbCupomEstacionamentoWPS);
            }

            return listCoupons;
        }

        @Override
        public String textoBannerPromocoesDisponiveis(String ticket, int idGaragem, String placa) {
            // Returns the empty string for every ticket, garage and plate.
            return "";
        }

        @Override
        public void sucessoAoSolicitarPagamentoPixDoTicket(String numeroTicket, String placa, String idTransacao, String qrCodePix, Date dataHoraSaida, Date dataHoraEntrada, int idPromocao, String idCupom, String nomeCupomOuPromo, int valorPagamento, int valorDesconto) {

            // Formats all the callback's values into one text. The Date values print through their
            // toString, and a null string prints as "null".
            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: sucesso ao realizar pagamento pix do ticket",
                    "Type: WPS, " + String.format("numeroTicket: %s - idTransacao: %s - qrCodePix: %s - dataHoraSaida: %s - dataHoraEntrada: %s idPromocao: %d - idCupom: %s - nomeCupomOuPromo: %s - valorPagamento: %d - valorDesconto: %d - placa: %s ",
                            numeroTicket,
                            idTransacao,
                            qrCodePix,
                            dataHoraSaida,
                            dataHoraEntrada,
                            idPromocao,
                            idCupom,
                            nomeCupomOuPromo,
                            valorPagamento,
                            valorDesconto,
                            placa
                    ),
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

            // The PIX request answers with idPromocao as text, e.g. 7 is sent as "7".
            ParkingResponseConfig responseConfig = new ParkingResponseConfig(Integer.toString(idPromocao));
            parkingStream.sendEventResponse(responseConfig.toJson());
        }

        @Override
        public void erroAoSolicitarPagamentoPixDoTicket(String ticket, String mensagem, String idCupom, String placa) {

            // Records the ticket, plate, message and coupon of a failed PIX request.
            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: erro ao pagar pix",
                    "Type: WPS, " +
                            "ticket: " + ticket + " " +
                            "placa: " + placa + " " +
                            "mensagem: " + mensagem + " " +
                            "idCupom: " + idCupom,
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

            // A failed PIX request answers "erro", the same value a failed card payment sends. The
            // response alone does not show which method failed.
            ParkingResponseConfig responseConfig = new ParkingResponseConfig("erro");
            parkingStream.sendEventResponse(responseConfig.toJson());
        }

        @Override
        public void sucessoAoRealizarPagamento(String saidaAteData, String numeroTicket, String horaPagamento, int valorPagamento, int valorDesconto, String numeroRps, String serie, String identificadorTransacao, String textoComprovante, String idGaragem, int idPromocao, String idCupom, String placa, int valorMinimoComPromo, MBMeioPagamento.MBTipoPagamento tipoPagamento) {

            // Records most of the receipt fields. valorPagamento, valorDesconto,
            // valorMinimoComPromo and tipoPagamento are received but left out of the text.
            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: sucesso ao realizar pagamento do ticket",
                    "Type: WPS, " +
                            "ticket: " + numeroTicket + " " +
                            "placa: " + placa + " " +
                            "saidaAteData: " + saidaAteData + " " +
                            "horaPagamento: " + horaPagamento + " " +
                            "numeroRps: " + numeroRps + " " +
                            "serie: " + serie + " " +
                            "idTransacao: " + identificadorTransacao + " " +
                            "comprovante: " + textoComprovante + " " +
                            "garagem: " + idGaragem + " " +
                            "idPromo: " + idPromocao + " " +
                            "idCupom: " + idCupom,
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

            // Card success answers with the promotion id as text, not with the ticket number as
            // the Nepos flow does; e.g. idPromocao 0 is sent as "0".
            ParkingResponseConfig responseConfig = new ParkingResponseConfig(Integer.toString(idPromocao));
            parkingStream.sendEventResponse(responseConfig.toJson());
        }

        @Override
        public void erroAoRealizarPagamento(String ticket, String mensagem, String idCupom, String placa, int valorMinimoComPromo, MBMeioPagamento.MBTipoPagamento tipoPagamento) {

            // Uses the same text shape as the PIX error. valorMinimoComPromo and tipoPagamento are
            // dropped.
            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: erro ao pagar",
                    "Type: WPS, " +
                            "ticket: " + ticket + " " +
                            "placa: " + placa + " " +
                            "mensagem: " + mensagem + " " +
                            "idCupom: " + idCupom,
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

            // A failed card payment answers with the fixed text "erro".
            ParkingResponseConfig responseConfig = new ParkingResponseConfig("erro");
            parkingStream.sendEventResponse(responseConfig.toJson());
        }

        @Override
        public void erroAoRealizarConsulta(String ticket, String mensagem, String idCupom, String placa) {

            // Lookup errors go only to analytics. No response is sent to parkingStream.
            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: erro ao consultar ticket",
                    "Type: WPS, " +
                            "ticket: " + ticket + " " +
                            "placa: " + placa + " " +
                            "mensagem: " + mensagem + " " +
                            "idCupom: " + idCupom,
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

        }

        @Override
        public void sucessoAoExibirComprovante(Activity activity) {

            AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                    "sdk: sucesso ao exibir comprovante",
                    "Type: WPS",
                    ParkingAnalyticsType.event.toString()
            );
            analyticsStream.sendEventAnalytics(analyticsConfig.toJson());

            // After the analytics event, the interface's default sucessoAoExibirComprovante still
            // runs with the same activity. The Nepos listener does not make this call.
            MBFrameworkEstacionamentoWPSListener.super.sucessoAoExibirComprovante(activity);
        }

    };

    /* MBFrameworkEstacionamentoFirebaseListener methods */

    @Override
    public void exibiuTela(String screenName) {

    }

    /* MBFrameworkEstacionamentoAnalyticsListener methods */

    @Override
    public void exibiuTela(String tela, boolean cartaoGravado, String codigoUsuario, String ticket, String placa) {
        // The event name joins tela and ticket, and tela alone becomes the second field. The type
        // is screen rather than event, and the other three arguments are not recorded.
        AnalyticsConfig analyticsConfig = new AnalyticsConfig(
                String.format("tela: %s - ticket: %s", tela, ticket),
                tela,
                ParkingAnalyticsType.screen.toString());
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
