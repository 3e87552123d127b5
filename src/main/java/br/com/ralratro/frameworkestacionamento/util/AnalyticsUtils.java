/*
 * Forwards screen views and events from the parking framework to two optional listeners held by
 * the MBFrameworkEstacionamento singleton: a general analytics listener and a Firebase listener.
 * Before forwarding, each send call works out the client code and whether a masked credit card is
 * stored, using the lookup that matches the active parking provider (WPS, LINKC or NEPOS). When no
 * provider matches, the client stays null and the card flag false. Shorter sendEvent overloads
 * fill trailing arguments with null and reach the nine-argument version, the only one that
 * dispatches. The eight-argument overload adds the id of the applied WPS coupon.
 */
package br.com.ralratro.frameworkestacionamento.util;

import android.content.Context;

import androidx.annotation.StringRes;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;

public class AnalyticsUtils {

    public static void sendEvent(Context context, String categoria, String acao, String rotulo, String valor,
                                 String patrocinador, String grupo, EventoFirebase evento) {
        // The coupon id comes from the framework's applied WPS coupon when one exists, otherwise
        // null; String.valueOf turns getIdCupom into text.
        sendEvent(context, categoria, acao, rotulo, valor, patrocinador, grupo,
                MBFrameworkEstacionamento.getInstance(context).getCupomEstacionamentoWPSAplicado() != null?
                        String.valueOf(MBFrameworkEstacionamento.getInstance(context).getCupomEstacionamentoWPSAplicado().getIdCupom()):
                        null,
                evento);
    }

    public static void sendScreenView(Context context, @StringRes int tela, @StringRes int telaFirebase) {
        // Resolves both string resources, one screen name for the analytics listener and a
        // separate one for Firebase.
        sendScreenView(context, context.getString(tela), context.getString(telaFirebase), null, null);
    }

    public static void sendScreenView(Context context, @StringRes int tela, @StringRes int telaFirebase, String grupo) {
        sendScreenView(context, context.getString(tela), context.getString(telaFirebase), grupo, null);
    }

    public static void sendScreenView(Context context, String tela, String telaFirebase) {
        sendScreenView(context, tela, telaFirebase, null, null);
    }

    public static void sendScreenView(Context context, String tela, String telaFirebase, String patrocinador,
                                      String grupo) {
        // These stay null and false unless the active provider matches one of the three checks
        // below.
        String idCliente = null;
        boolean cartaoCreditoAtivo = false;
	    if (MBFrameworkEstacionamento.getInstance(context).getEstacionamentoAtivado() ==  MBFrameworkEstacionamento.WPS) {
            idCliente = MBFrameworkEstacionamento.getInstance(context).getCodigoCliente();
            // A card counts as stored when the masked card lookup for this client returns a
            // non-empty result.
            cartaoCreditoAtivo = !(PagarEstacionamentoUtil.recuperarCartaoMascaradoWPS(context, MBFrameworkEstacionamento.getInstance(context).getCodigoCliente()).isEmpty());
		}
        if (MBFrameworkEstacionamento.getInstance(context).getEstacionamentoAtivado() ==  MBFrameworkEstacionamento.LINKC) {
            idCliente = MBFrameworkEstacionamento.getInstance(context).getCodigoCliente();
            cartaoCreditoAtivo = !(PagarEstacionamentoUtil.recuperarCartaoMascaradoLinkc(context, MBFrameworkEstacionamento.getInstance(context).getCodigoCliente()).isEmpty());
        }
        if (MBFrameworkEstacionamento.getInstance(context).getEstacionamentoAtivado() ==  MBFrameworkEstacionamento.NEPOS) {
            idCliente = MBFrameworkEstacionamento.getInstance(context).getCodigoCliente();
            // The NEPOS lookup is also keyed by the parking lot id of the current NEPOS garage, so
            // getMBGaragemNepos must return a garage whenever NEPOS is active.
            cartaoCreditoAtivo = !(PagarEstacionamentoUtil.recuperarCartaoMascaradoNepos(context, MBFrameworkEstacionamento.getInstance(context).getCodigoCliente(), MBFrameworkEstacionamento.getInstance(context).getMBGaragemNepos().getIdEstacionamento()).isEmpty());
        }
        // Each listener is checked on its own, as in sendEvent. A screen view still reaches
        // Firebase when no analytics listener is set.
        if (MBFrameworkEstacionamento.getInstance(context).getAnalyticsListener() != null) {
            MBFrameworkEstacionamento.getInstance(context).getAnalyticsListener()
                    .exibiuTela(tela, cartaoCreditoAtivo, idCliente, patrocinador, grupo);
        }
        if (MBFrameworkEstacionamento.getInstance(context).getFirebaseListener() != null) {
            MBFrameworkEstacionamento.getInstance(context).getFirebaseListener()
                    .exibiuTela(telaFirebase);
        }
    }

    public static void sendEvent(Context context, String categoria, String acao, String rotulo, String valor,
                                 String patrocinador, String grupo, String codigoCupom, EventoFirebase evento) {
        MBFrameworkEstacionamento framework = MBFrameworkEstacionamento.getInstance(context);

        String idCliente = null;
        boolean cartaoCreditoAtivo = false;
        if (framework.getEstacionamentoAtivado() ==  MBFrameworkEstacionamento.WPS) {
            idCliente = framework.getCodigoCliente();
            cartaoCreditoAtivo = !(PagarEstacionamentoUtil.recuperarCartaoMascaradoWPS(context, framework.getCodigoCliente()).isEmpty());
        }
        if (framework.getEstacionamentoAtivado() ==  MBFrameworkEstacionamento.LINKC) {
            idCliente = framework.getCodigoCliente();
            cartaoCreditoAtivo = !(PagarEstacionamentoUtil.recuperarCartaoMascaradoLinkc(context, framework.getCodigoCliente()).isEmpty());
        }
        if (framework.getEstacionamentoAtivado() ==  MBFrameworkEstacionamento.NEPOS) {
            idCliente = framework.getCodigoCliente();
            cartaoCreditoAtivo = !(PagarEstacionamentoUtil.recuperarCartaoMascaradoNepos(context, framework.getCodigoCliente(), framework.getMBGaragemNepos().getIdEstacionamento()).isEmpty());
        }
        // The analytics listener receives the raw category, action, label, value and coupon code,
        // and does not need an EventoFirebase.
        if (MBFrameworkEstacionamento.getInstance(context).getAnalyticsListener() != null) {
            MBFrameworkEstacionamento.getInstance(context).getAnalyticsListener()
                    .realizouEvento(categoria, acao, rotulo, cartaoCreditoAtivo, idCliente, valor, patrocinador, grupo, codigoCupom);
        }
        // Firebase receives nothing when evento is null, even if its listener is set. The card
        // flag is written into the event's own Bundle first, so an EventoFirebase sent twice
        // carries the latest value.
        if ((MBFrameworkEstacionamento.getInstance(context).getFirebaseListener() != null) && (evento != null)) {
            evento.addCartaoCreditoGravado(cartaoCreditoAtivo);
            MBFrameworkEstacionamento.getInstance(context).getFirebaseListener()
                    .realizouEvento(evento.getNomeEvento(), evento.getParametros());
        }
    }

    public static void sendEvent(Context context, String categoria, String acao, String rotulo, String valor,
                                 EventoFirebase evento) {
        // Fills sponsor and group with null; the next overload then looks up the coupon.
        sendEvent(context, categoria, acao, rotulo, valor, null, null, evento);
    }

    public static void sendEvent(Context context, String categoria, String acao, String rotulo,
                                 EventoFirebase evento) {
        // Label given, value null.
        sendEvent(context, categoria, acao, rotulo, null, evento);
    }

    public static void sendEvent(Context context, String categoria, String acao,
                                 EventoFirebase evento) {
        // Label and value are both null.
        sendEvent(context, categoria, acao, null, null, evento);
    }


}
