/*
 * Builds a Firebase event as a name plus a Bundle of parameters, starting with a category resolved
 * from a string resource. Each add or optional method puts one key and returns the same instance,
 * so calls chain. The optional variants skip the key when the input is absent or out of range. The
 * Context is kept so that later yes/no and item-type values can be resolved from resources.
 * AnalyticsUtils adds the stored-card flag just before it reads the name and Bundle to send them.
 */
package br.com.ralratro.frameworkestacionamento.util;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.StringRes;

import br.com.ralratro.frameworknepos.R;

public class EventoFirebase {

    private final String nomeEvento;
    private final Bundle parametros;
    private final Context context;

    /**
     * Key names used by the builder methods; as private members of a nested class they are usable
     * only inside EventoFirebase, and the private constructor blocks instances.
     */
    public static final class PARAMETROS {
        private PARAMETROS() {}

        private static final String CUPOM_ID = "cupom_id";
        private static final String CATEGORIA = "categoria";
        private static final String ITEM_TIPO = "item_tipo";
        private static final String MENSAGEM = "mensagem";
        private static final String PLACA = "placa";
        private static final String PROMOCAO_ID = "promocao_id";
        private static final String SUCESSO = "sucesso";
        private static final String TICKET = "ticket";
        private static final String VALOR_MINIMO = "valor_minimo";
        private static final String CARTAO_CREDITO_GRAVADO = "cartao_credito_gravado";
    }

    public EventoFirebase(Context context, String nomeEvento, @StringRes int categoria) {
        this.context = context;
        this.nomeEvento = nomeEvento;
        this.parametros = new Bundle();
        this.parametros.putString(PARAMETROS.CATEGORIA, context.getString(categoria));
    }

    public EventoFirebase addCupomId(String cupomId) {
        // The value goes through String.valueOf; optionalCupomId is the variant that skips null
        // and empty ids.
        this.parametros.putString(PARAMETROS.CUPOM_ID, String.valueOf(cupomId));
        return this;
    }

    public EventoFirebase addItemTipo(@StringRes int rotulo) {
        this.parametros.putString(PARAMETROS.ITEM_TIPO, context.getString(rotulo));
        return this;
    }

    public EventoFirebase addMensagem(String mensagem) {
        this.parametros.putString(PARAMETROS.MENSAGEM, mensagem);
        return this;
    }

    public EventoFirebase addPlaca(String placa) {
        this.parametros.putString(PARAMETROS.PLACA, placa);
        return this;
    }

    public EventoFirebase addPromocaoId(String promocaoId) {
        this.parametros.putString(PARAMETROS.PROMOCAO_ID, promocaoId);
        return this;
    }

    public EventoFirebase addSucesso(boolean sucesso) {
        // Stored as localized yes or no text from resources, not as a boolean.
        this.parametros.putString(PARAMETROS.SUCESSO,
                sucesso ? context.getString(R.string.mb_fb_sim) : context.getString(R.string.mb_fb_nao));
        return this;
    }

    public EventoFirebase addTicket(String ticket) {
        // A null ticket leaves the Bundle untouched, so any earlier ticket value stays.
        if (ticket != null)
            this.parametros.putString(PARAMETROS.TICKET, ticket);
        return this;
    }

    public EventoFirebase addValorMinimo(int valorMinimo) {
        // The only int-valued parameter; all the others are stored as strings.
        this.parametros.putInt(PARAMETROS.VALOR_MINIMO, valorMinimo);
        return this;
    }

    public EventoFirebase optionalCupomId(String cupomId) {
        return (cupomId != null && !cupomId.isEmpty()) ? this.addCupomId(cupomId) : this;
    }

    public EventoFirebase optionalPlaca(String placa) {
        return placa != null ? this.addPlaca(placa) : this;
    }

    public EventoFirebase optionalPromocaoId(String promocaoId) {
        return promocaoId != null ? this.addPromocaoId(promocaoId) : this;
    }

    public EventoFirebase optionalTicket(String ticket) {
        return ticket != null ? this.addTicket(ticket) : this;
    }

    public EventoFirebase optionalValorMinimo(int valorMinimo) {
        // Zero and negative values are left out: 0 adds nothing, while 15 adds valor_minimo = 15.
        return (valorMinimo > 0) ? this.addValorMinimo(valorMinimo) : this;
    }

    /**
     * Unlike the other adders this returns void, so it cannot be chained; each call overwrites the
     * earlier flag.
     */
    public void addCartaoCreditoGravado(boolean cartaoCreditoGravado) {
        this.parametros.putString(PARAMETROS.CARTAO_CREDITO_GRAVADO,
                cartaoCreditoGravado ? context.getString(R.string.mb_fb_sim) : context.getString(R.string.mb_fb_nao));
    }

    public String getNomeEvento() {
        return nomeEvento;
    }

    public Bundle getParametros() {
        // Returns the live Bundle, so later add calls also change what any holder of this
        // reference sees.
        return parametros;
    }

}
