/*
 * Static factory methods build analytics event objects of type EventoFirebase from a Context, an
 * escopo integer and the parameters each event records. Every chain starts with a new
 * EventoFirebase whose event name comes from the nested EVENTO holder and then attaches values
 * through chained add* and optional* calls. Longer overloads reuse a shorter overload of the same
 * event and append more values, so the shortest form fixes the base parameter set. Nothing here
 * sends the event; the built object is returned for the caller to use.
 */
package br.com.ralratro.frameworkestacionamento.util;

import android.content.Context;

/**
 * Contains no instance state; each factory call ends in a fresh EventoFirebase constructor call,
 * either directly or through the overload it delegates to, so results from separate calls are
 * separate objects.
 */
public class FirebaseUtil {

    /**
     * Although the class is public, every constant is private, so only FirebaseUtil can read the
     * names. Java grants the enclosing top-level class access to a nested class's private members.
     * Other code can only get an event name through the factories below.
     */
    public static final class EVENTO {
        /**
         * The private constructor and the lack of instance members mean EVENTO is only a namespace
         * for constants.
         */
        private EVENTO() {
        }

        /**
         * Event names are lowercase snake_case literals. Each factory hard-codes one of these
         * fields, so renaming a value changes the name sent for every overload of that event.
         */
        private static final String APAGAR_ITEM = "apagar_item";
        private static final String APLICAR_DESCONTO = "aplicar_desconto";
        private static final String AUTORIZAR_PARCEIRO = "autorizar_parceiro";
        private static final String CANCELAR_DESCONTO = "cancelar_desconto";
        private static final String CANCELAR_ITEM = "cancelar_item";
        private static final String CANCELAR_PAGAR_ESTACIONAMENTO = "cancelar_pagar_estacionamento";
        private static final String CONSULTAR_ITEM = "consultar_item";
        private static final String CONSULTAR_ITEM_CONCLUIDO = "consultar_item_concluido";
        private static final String CONSULTAR_ITEM_INICIADO = "consultar_item_iniciado";
        private static final String COPIAR_ITEM = "copiar_item";
        private static final String ENVIAR_ITEM = "enviar_item";
        private static final String ESCANEAR_ITEM = "escanear_item";
        private static final String EXIBIR_TERMOS = "exibir_termos";
        private static final String PAGAR_ESTACIONAMENTO_CONCLUIDO = "pagar_estacionamento_concluido";
        private static final String PAGAR_ESTACIONAMENTO_INICIADO = "pagar_estacionamento_iniciado";
        private static final String PAGAR_ESTACIONAMENTO_PIX_CONCLUIDO = "pagar_estacionamento_pix_concluido";
        private static final String PAGAR_ESTACIONAMENTO_TEMPO_EXPIRADO = "pagar_estacionamento_tempo_expirado";
        private static final String RECARREGAR_LISTA = "recarregar_lista";
        private static final String SALVAR_ITEM = "salvar_item";
        private static final String SELECIONAR_ITEM_NA_LISTA = "selecionar_item_na_lista";
        private static final String SOLICITAR_PAGAMENTO_ESTACIONAMENTO_CONCLUIDO = "solicitar_pagamento_estacionamento_concluido";
        private static final String SOLICITAR_PAGAMENTO_ESTACIONAMENTO_INICIADO = "solicitar_pagamento_estacionamento_iniciado";
        private static final String SOLICITAR_PAGAMENTO_ESTACIONAMENTO_PIX_CONCLUIDO = "solicitar_pagamento_estacionamento_pix_concluido";
        private static final String SOLICITAR_PAGAMENTO_ESTACIONAMENTO_PIX_INICIADO = "solicitar_pagamento_estacionamento_pix_iniciado";
        private static final String SOLICITAR_SALVAR_ITEM = "solicitar_salvar_item";
        private static final String VER_ITEM = "ver_item";
        private static final String VER_LISTA_DE_ITENS = "ver_lista_de_itens";
    }

    /**
     * Base form of the apagar_item event with only the item type. The four- and seven-argument
     * apagarItem overloads call this one first and then add their values.
     */
    public static EventoFirebase apagarItem(Context context, int escopo, int itemTipo) {
        return new EventoFirebase(context, EVENTO.APAGAR_ITEM, escopo)
                .addItemTipo(itemTipo);
    }

    public static EventoFirebase aplicarDesconto(Context context, int escopo) {
        return new EventoFirebase(context, EVENTO.APLICAR_DESCONTO, escopo);
    }

    public static EventoFirebase autorizarParceiro(Context context, int escopo) {
        return new EventoFirebase(context, EVENTO.AUTORIZAR_PARCEIRO, escopo);
    }

    /**
     * Records item type, promotion id and ticket, each through add*, in that order.
     */
    public static EventoFirebase cancelarDesconto(Context context, int escopo, int itemTipo, String promocaoId, String ticket) {
        return new EventoFirebase(context, EVENTO.CANCELAR_DESCONTO, escopo)
                .addItemTipo(itemTipo)
                .addPromocaoId(promocaoId)
                .addTicket(ticket);
    }

    public static EventoFirebase cancelarItem(Context context, int escopo, int itemTipo) {
        return new EventoFirebase(context, EVENTO.CANCELAR_ITEM, escopo)
                .addItemTipo(itemTipo);
    }

    /**
     * Ticket-only base for cancelar_pagar_estacionamento. The six-argument overload adds
     * promotion, coupon and plate on top of it.
     */
    public static EventoFirebase cancelarPagarEstacionamento(Context context, int escopo, String ticket) {
        return new EventoFirebase(context, EVENTO.CANCELAR_PAGAR_ESTACIONAMENTO, escopo)
                .addTicket(ticket);
    }

    /**
     * Unlike most ticket-carrying events, this one passes the ticket to optionalTicket instead of
     * addTicket.
     */
    public static EventoFirebase consultarItem(Context context, int escopo, String ticket) {
        return new EventoFirebase(context, EVENTO.CONSULTAR_ITEM, escopo)
                .optionalTicket(ticket);
    }

    /**
     * Base for the consultar_item_concluido overloads, which layer message, promotion, coupon,
     * plate and item type on it.
     */
    public static EventoFirebase consultarItemConcluido(Context context, int escopo, boolean sucesso, String ticket) {
        return new EventoFirebase(context, EVENTO.CONSULTAR_ITEM_CONCLUIDO, escopo)
                .addSucesso(sucesso)
                .addTicket(ticket);
    }

    /**
     * The ticket also goes through optionalTicket here, while the item type and promotion id use
     * add*.
     */
    public static EventoFirebase consultarItemIniciado(Context context, int escopo, int itemTipo, String promocaoId, String ticket) {
        return new EventoFirebase(context, EVENTO.CONSULTAR_ITEM_INICIADO, escopo)
                .addItemTipo(itemTipo)
                .addPromocaoId(promocaoId)
                .optionalTicket(ticket);
    }

    public static EventoFirebase enviarItem(Context context, int escopo, int itemTipo, String promocaoId, String ticket) {
        return new EventoFirebase(context, EVENTO.ENVIAR_ITEM, escopo)
                .addItemTipo(itemTipo)
                .addPromocaoId(promocaoId)
                .addTicket(ticket);
    }

    public static EventoFirebase escanearItem(Context context, int escopo, int itemTipo) {
        return new EventoFirebase(context, EVENTO.ESCANEAR_ITEM, escopo)
                .addItemTipo(itemTipo);
    }

    public static EventoFirebase exibirTermos(Context context, int escopo, String promocaoId, String ticket) {
        return new EventoFirebase(context, EVENTO.EXIBIR_TERMOS, escopo)
                .addPromocaoId(promocaoId)
                .addTicket(ticket);
    }

    /**
     * Success flag plus ticket. The five-, eight- and nine-argument overloads all start from this
     * form.
     */
    public static EventoFirebase pagarEstacionamentoConcluido(Context context, int escopo, boolean sucesso, String ticket) {
        return new EventoFirebase(context, EVENTO.PAGAR_ESTACIONAMENTO_CONCLUIDO, escopo)
                .addSucesso(sucesso)
                .addTicket(ticket);
    }

    /**
     * The ticket-only form. The four-argument overload below builds the same event name itself
     * rather than calling this method.
     */
    public static EventoFirebase pagarEstacionamentoIniciado(Context context, int escopo, String ticket) {
        return new EventoFirebase(context, EVENTO.PAGAR_ESTACIONAMENTO_INICIADO, escopo)
                .addTicket(ticket);
    }

    public static EventoFirebase pagarEstacionamentoTempoExpirado(Context context, int escopo) {
        return new EventoFirebase(context, EVENTO.PAGAR_ESTACIONAMENTO_TEMPO_EXPIRADO, escopo);
    }

    public static EventoFirebase recarregarLista(Context context, int escopo) {
        return new EventoFirebase(context, EVENTO.RECARREGAR_LISTA, escopo);
    }

    /**
     * The novoItem flag is recorded through addSucesso, so it lands in the same slot that other
     * events use for a success result.
     */
    public static EventoFirebase salvarItem(Context context, int escopo, int itemTipo, boolean novoItem) {
        return new EventoFirebase(context, EVENTO.SALVAR_ITEM, escopo)
                .addItemTipo(itemTipo)
                .addSucesso(novoItem);
    }

    public static EventoFirebase selecionarItemNaLista(Context context, int escopo) {
        return new EventoFirebase(context, EVENTO.SELECIONAR_ITEM_NA_LISTA, escopo);
    }

    /**
     * The method name says Pagar while the constant it uses says PAGAMENTO. Search by the constant
     * when tracing where solicitar_pagamento_estacionamento_concluido is produced.
     */
    public static EventoFirebase solicitarPagarEstacionamentoConcluido(Context context, int escopo, boolean sucesso, String ticket) {
        return new EventoFirebase(context, EVENTO.SOLICITAR_PAGAMENTO_ESTACIONAMENTO_CONCLUIDO, escopo)
                .addSucesso(sucesso)
                .addTicket(ticket);
    }

    public static EventoFirebase solicitarPagarEstacionamentoIniciado(Context context, int escopo, String ticket) {
        return new EventoFirebase(context, EVENTO.SOLICITAR_PAGAMENTO_ESTACIONAMENTO_INICIADO, escopo)
                .addTicket(ticket);
    }

    public static EventoFirebase solicitarSalvarItem(Context context, int escopo, int itemTipo) {
        return new EventoFirebase(context, EVENTO.SOLICITAR_SALVAR_ITEM, escopo)
                .addItemTipo(itemTipo);
    }

    /**
     * Ticket, promotion id, coupon id and message are four adjacent String parameters, so a
     * swapped argument still compiles. The ticket and message use add*, while the promotion and
     * coupon use optional*.
     */
    public static EventoFirebase verItem(Context context, int escopo, int itemTipo, String ticket, String promocaoId, String cupomId, String mensagem) {
        return new EventoFirebase(context, EVENTO.VER_ITEM, escopo)
                .addItemTipo(itemTipo)
                .addTicket(ticket)
                .addMensagem(mensagem)
                .optionalPromocaoId(promocaoId)
                .optionalCupomId(cupomId);
    }

    public static EventoFirebase verListaDeItens(Context context, int escopo, int itemTipo) {
        return new EventoFirebase(context, EVENTO.VER_LISTA_DE_ITENS, escopo)
                .addItemTipo(itemTipo);
    }

    /**
     * Extends the three-argument apagarItem with a ticket. Overloads are chosen by arity, so
     * adding one more String here would move callers to a different overload.
     */
    public static EventoFirebase apagarItem(Context context, int escopo, int itemTipo, String ticket) {
        return apagarItem(context, escopo, itemTipo)
                .addTicket(ticket);
    }

    /**
     * Builds on the two-argument aplicarDesconto and adds the item type, promotion id and ticket.
     */
    public static EventoFirebase aplicarDesconto(Context context, int escopo, int itemTipo, String promocaoId, String ticket) {
        return aplicarDesconto(context, escopo)
                .addItemTipo(itemTipo)
                .addPromocaoId(promocaoId)
                .addTicket(ticket);
    }

    public static EventoFirebase consultarItemConcluido(Context context, int escopo, boolean sucesso, String ticket, String mensagem) {
        return consultarItemConcluido(context, escopo, sucesso, ticket)
                .addMensagem(mensagem);
    }

    public static EventoFirebase pagarEstacionamentoConcluido(Context context, int escopo, boolean sucesso, String ticket, String mensagem) {
        return pagarEstacionamentoConcluido(context, escopo, sucesso, ticket)
                .addMensagem(mensagem);
    }

    /**
     * Shares its arity with the String cupomId overload further down. A literal null argument
     * resolves to that String version, because boolean cannot take null.
     */
    public static EventoFirebase selecionarItemNaLista(Context context, int escopo, boolean novoItem) {
        return selecionarItemNaLista(context, escopo)
                .addSucesso(novoItem);
    }

    /**
     * Chain order is base (item type), then ticket, then optional promotion, coupon and plate.
     */
    public static EventoFirebase apagarItem(Context context, int escopo, int itemTipo, String ticket, String promocaoId, String cupomId, String placa) {
        return apagarItem(context, escopo, itemTipo, ticket)
                .optionalPromocaoId(promocaoId)
                .optionalCupomId(cupomId)
                .optionalPlaca(placa);
    }

    /**
     * Coupon-only variant. Unlike most coupon values in this class, it uses addCupomId rather than
     * optionalCupomId.
     */
    public static EventoFirebase aplicarDesconto(Context context, int escopo, String cupomId) {
        return aplicarDesconto(context, escopo)
                .addCupomId(cupomId);
    }

    public static EventoFirebase cancelarPagarEstacionamento(Context context, int escopo, String ticket, String promocaoId, String cupomId, String placa) {
        return cancelarPagarEstacionamento(context, escopo, ticket)
                .optionalPromocaoId(promocaoId)
                .optionalCupomId(cupomId)
                .optionalPlaca(placa);
    }

    /**
     * Inherits the optionalTicket handling of the three-argument consultarItem and then attaches
     * the optional promotion, coupon and plate.
     */
    public static EventoFirebase consultarItem(Context context, int escopo, String ticket, String promocaoId, String cupomId, String placa) {
        return consultarItem(context, escopo, ticket)
                .optionalPromocaoId(promocaoId)
                .optionalCupomId(cupomId)
                .optionalPlaca(placa);

    }

    /**
     * Seven-argument form that the two eight-argument overloads below both delegate to.
     */
    public static EventoFirebase consultarItemConcluido(Context context, int escopo, boolean sucesso, String ticket, String promocaoId, String cupomId, String placa) {
        return consultarItemConcluido(context, escopo, sucesso, ticket)
                .optionalPromocaoId(promocaoId)
                .optionalCupomId(cupomId)
                .optionalPlaca(placa);
    }

    /**
     * Differs from the next overload only in the fourth parameter: here it is a String ticket,
     * there an int itemTipo. The compiler picks the overload by that parameter's type. The message
     * here sits between cupomId and placa.
     */
    public static EventoFirebase consultarItemConcluido(Context context, int escopo, boolean sucesso, String ticket, String promocaoId, String cupomId, String mensagem, String placa) {
        return consultarItemConcluido(context, escopo, sucesso, ticket, promocaoId, cupomId, placa)
                .addMensagem(mensagem);
    }

    /**
     * Puts itemTipo before ticket, unlike most factories in the class, and appends it last in the
     * chain after the promotion, coupon and plate.
     */
    public static EventoFirebase consultarItemConcluido(Context context, int escopo, boolean sucesso, int itemTipo, String ticket, String promocaoId, String cupomId, String placa) {
        return consultarItemConcluido(context, escopo, sucesso, ticket, promocaoId, cupomId, placa)
                .addItemTipo(itemTipo);
    }

    public static EventoFirebase copiarItem(Context context, int escopo, int itemTipo, String ticket, String promocaoId, String cupomId, String placa) {
        return new EventoFirebase(context, EVENTO.COPIAR_ITEM, escopo)
                .addItemTipo(itemTipo)
                .addTicket(ticket)
                .optionalPromocaoId(promocaoId)
                .optionalCupomId(cupomId)
                .optionalPlaca(placa);
    }

    /**
     * Delegates to the eight-argument overload by dropping mensagem, which is added at the end.
     * For example, the arguments (c, 1, true, "t", "p", "k", "m", "x", 500) become (c, 1, true,
     * "t", "p", "k", "x", 500) plus message "m".
     */
    public static EventoFirebase pagarEstacionamentoConcluido(Context context, int escopo, boolean sucesso, String ticket, String promocaoId, String cupomId, String mensagem, String placa, int valorMinimo) {
        return pagarEstacionamentoConcluido(context, escopo, sucesso, ticket, promocaoId, cupomId, placa, valorMinimo)
                .addMensagem(mensagem);
    }

    /**
     * valorMinimo is a primitive int, so it can never be null; how optionalValorMinimo treats zero
     * is decided in EventoFirebase.
     */
    public static EventoFirebase pagarEstacionamentoConcluido(Context context, int escopo, boolean sucesso, String ticket, String promocaoId, String cupomId, String placa, int valorMinimo) {
        return pagarEstacionamentoConcluido(context, escopo, sucesso, ticket)
                .optionalPromocaoId(promocaoId)
                .optionalCupomId(cupomId)
                .optionalPlaca(placa)
                .optionalValorMinimo(valorMinimo);
    }

    /**
     * Passes ticket and placa to the four-argument overload, so the plate is attached before the
     * promotion and coupon.
     */
    public static EventoFirebase pagarEstacionamentoIniciado(Context context, int escopo, String ticket, String promocaoId, String cupomId, String placa) {
        return pagarEstacionamentoIniciado(context, escopo, ticket, placa)
                .optionalPromocaoId(promocaoId)
                .optionalCupomId(cupomId);
    }

    /**
     * Has the same event name as the three-argument pagarEstacionamentoIniciado but builds the
     * event directly and adds an optional plate.
     */
    public static EventoFirebase pagarEstacionamentoIniciado(Context context, int escopo, String ticket, String placa) {
        return new EventoFirebase(context, EVENTO.PAGAR_ESTACIONAMENTO_INICIADO, escopo)
                .addTicket(ticket)
                .optionalPlaca(placa);
    }

    /**
     * Records the same set of values as the eight-argument pagarEstacionamentoConcluido but under
     * pagar_estacionamento_pix_concluido, and it builds the chain itself.
     */
    public static EventoFirebase pagarEstacionamentoPixConcluido(Context context, int escopo, boolean sucesso, String ticket, String promocaoId, String cupomId, String placa, int valorMinimo) {
        return new EventoFirebase(context, EVENTO.PAGAR_ESTACIONAMENTO_PIX_CONCLUIDO, escopo)
                .addSucesso(sucesso)
                .addTicket(ticket)
                .optionalPromocaoId(promocaoId)
                .optionalCupomId(cupomId)
                .optionalPlaca(placa)
                .optionalValorMinimo(valorMinimo);
    }

    /**
     * Adds a success flag and a message on top of the bare recarregar_lista event.
     */
    public static EventoFirebase recarregarLista(Context context, int escopo, boolean sucesso, String mensagem) {
        return recarregarLista(context, escopo)
                .addSucesso(sucesso)
                .addMensagem(mensagem);
    }

    /**
     * Extends salvarItem, so novoItem is still stored as sucesso, and then appends the optional
     * promotion, coupon and plate.
     */
    public static EventoFirebase salvarItem(Context context, int escopo, int itemTipo, boolean novoItem, String promocaoId, String cupomId, String placa) {
        return salvarItem(context, escopo, itemTipo, novoItem)
                .optionalPromocaoId(promocaoId)
                .optionalCupomId(cupomId)
                .optionalPlaca(placa);
    }

    /**
     * Uses addCupomId, matching the three-argument aplicarDesconto rather than the optionalCupomId
     * pattern.
     */
    public static EventoFirebase selecionarItemNaLista(Context context, int escopo, String cupomId) {
        return selecionarItemNaLista(context, escopo)
                .addCupomId(cupomId);
    }

    /**
     * sucesso is the last parameter here, while the other success-carrying factories take it right
     * after escopo, so positional calls differ between PIX and non-PIX variants.
     */
    public static EventoFirebase solicitarPagamentoEstacionamentoPixConcluido(Context context, int escopo, String ticket, String promocaoId, String cupomId, String placa, boolean sucesso) {
        return new EventoFirebase(context, EVENTO.SOLICITAR_PAGAMENTO_ESTACIONAMENTO_PIX_CONCLUIDO, escopo)
                .addTicket(ticket)
                .addSucesso(sucesso)
                .optionalPromocaoId(promocaoId)
                .optionalCupomId(cupomId)
                .optionalPlaca(placa);
    }

    /**
     * Opening counterpart of the previous event. It has no success flag and takes the ticket
     * through addTicket.
     */
    public static EventoFirebase solicitarPagamentoEstacionamentoPixIniciado(Context context, int escopo, String ticket, String promocaoId, String cupomId, String placa) {
        return new EventoFirebase(context, EVENTO.SOLICITAR_PAGAMENTO_ESTACIONAMENTO_PIX_INICIADO, escopo)
                .addTicket(ticket)
                .optionalPromocaoId(promocaoId)
                .optionalCupomId(cupomId)
                .optionalPlaca(placa);
    }

}
