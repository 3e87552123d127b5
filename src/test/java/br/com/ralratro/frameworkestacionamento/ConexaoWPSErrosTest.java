package br.com.ralratro.frameworkestacionamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarTicketPorPlacaWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoConsultarTicketWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoExtratoWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoPagarTicketAutorizadoWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoPagarTicketComCCWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoPagarTicketWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoPagarTicketWPSComPix;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoPromocoesEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.conexao.ErroConexaoException;
import br.com.ralratro.frameworkestacionamento.modelo.Configuracoes;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemWPS;
import br.com.ralratro.frameworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworknepos.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Calendar;

import localservers.LocalServers;
import localservers.WpsGatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway's error answers, as Conexao and each Conexao*WPS map them to codes and messages. */
@RunWith(RobolectricTestRunner.class)
public class ConexaoWPSErrosTest extends WpsTeste {

    private static final ConexaoListener NADA = new ConexaoListener() {
        @Override public void conexaoRetornouComSucesso(Conexao conexao) { }
        @Override public void conexaoRetornouComErro(Conexao conexao) { }
    };

    private void usarGaragem(int id, String url, String senha) {
        Configuracoes.setMBGaragemWPS(host, new MBGaragemWPS(id, url, senha, 6, "t", "Garagem"));
    }

    /** Runs the connection to its end and gives "code message" of its error. */
    private static String erro(Conexao conexao) throws InterruptedException {
        conexao.iniciar();
        aguarda(() -> conexao.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return conexao.getErro() == null ? "ok" : conexao.getErro().getStatus() + " " + conexao.getErro().getMensagem();
    }

    private TicketWPS ticket(String numero, int tarifa) {
        TicketWPS t = new TicketWPS();
        t.setNumeroTicket(numero);
        t.setTarifa(tarifa);
        return t;
    }

    private ConexaoPagarTicketWPS cartao(TicketWPS t) {
        ConexaoPagarTicketWPS c = new ConexaoPagarTicketWPS(host, NADA, t, usuario, "JOSE");
        c.setCartaoDeCredito("4111111111111111");
        c.setValidade("12" + (Calendar.getInstance().get(Calendar.YEAR) + 1));
        c.setCodigoDeSeguranca("123");
        c.setBandeira("Visa");
        c.setCpfCnpj("0");
        return c;
    }

    @Test
    public void ticketLookupErrors() throws Exception {
        usarGaragem(WpsGatewayServer.GARAGEM, URL, WpsGatewayServer.SENHA);
        assertEquals("-400 Número do ticket inválido", erro(new ConexaoConsultarTicketWPS(host, NADA, ticket("123", 0), usuario)));
        assertEquals("-422 Ticket não encontrado", erro(new ConexaoConsultarTicketWPS(host, NADA, ticket("000000000000", 0), usuario)));
        TicketWPS comDesconto = ticket(ticket, 0);
        comDesconto.setPromocaoEstacionamento(new PromocaoEstacionamentoWPS());
        comDesconto.getPromocaoEstacionamento().setIdPromocao(99);
        assertEquals("-1003 Desconto não encontrado para esta garagem", erro(new ConexaoConsultarTicketWPS(host, NADA, comDesconto, usuario)));
        TicketWPS porPlaca = new TicketWPS();
        porPlaca.setPlaca("ZZZ9Z99");
        assertEquals("-404 Placa não encontrada", erro(new ConexaoConsultarTicketPorPlacaWPS(host, NADA, porPlaca, usuario)));

        usarGaragem(WpsGatewayServer.GARAGEM, URL, "outra senha");
        assertEquals("-401 Chave de acesso inválida", erro(new ConexaoConsultarTicketWPS(host, NADA, ticket(ticket, 0), usuario)));
        usarGaragem(99, URL, WpsGatewayServer.SENHA);
        assertEquals("-404 Garagem não encontrada", erro(new ConexaoConsultarTicketWPS(host, NADA, ticket(ticket, 0), usuario)));
    }

    @Test
    public void paymentErrors() throws Exception {
        usarGaragem(WpsGatewayServer.GARAGEM, URL, WpsGatewayServer.SENHA);
        gateway.setFalha(WpsGatewayServer.Falha.ADQUIRENTE_INDISPONIVEL);
        assertEquals("-500 Adquirente indisponível", erro(cartao(ticket(ticket, 1200))));
        gateway.setFalha(WpsGatewayServer.Falha.NENHUMA);
        assertEquals("-422 O valor do ticket mudou. Consulte o ticket novamente.", erro(cartao(ticket(ticket, 1000))));
        assertEquals("-404 Ticket não encontrado", erro(cartao(ticket("000000000000", 1200))));
        assertEquals("-422 Isenção não permitida para este ticket", erro(new ConexaoPagarTicketAutorizadoWPS(host, NADA, ticket(ticket, 1200), usuario)));
        TicketWPS salvo = ticket(ticket, 1200);
        salvo.setCartaoCriptografado("desconhecido");
        assertEquals("-422 Cartão salvo não encontrado. Informe os dados do cartão.",
                erro(new ConexaoPagarTicketComCCWPS(host, NADA, salvo, "Visa", "123", usuario, "0", "JOSE")));

        assertEquals("ok", erro(cartao(ticket(ticket, 1200))));
        assertEquals("-422 Este ticket já foi pago", erro(cartao(ticket(ticket, 1200))));
        usarGaragem(WpsGatewayServer.GARAGEM, URL, "outra senha");
        assertEquals("-401 Chave de acesso inválida", erro(cartao(ticket(ticket, 1200))));

        // A payment whose nested answer says the ticket was not paid is no success.
        assertEquals(-422, assertThrows(ErroConexaoException.class,
                () -> cartao(ticket(ticket, 1200)).trataResposta("{\"pagamento\":{\"ticketPago\":false}}")).getStatus());
        // The payment carries this device's own address.
        assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(cartao(ticket(ticket, 1200)).enderecoIP)));
    }

    @Test
    public void pixAndPromotionListErrors() throws Exception {
        usarGaragem(WpsGatewayServer.GARAGEM, URL, WpsGatewayServer.SENHA);
        assertEquals("-404 Ticket não encontrado", erro(new ConexaoPagarTicketWPSComPix(host, NADA, ticket("000000000000", 1200), usuario)));
        assertEquals("-422 O valor do ticket mudou. Consulte o ticket novamente.", erro(new ConexaoPagarTicketWPSComPix(host, NADA, ticket(ticket, 900), usuario)));
        assertEquals("-404 Ticket não encontrado", erro(new ConexaoPromocoesEstacionamentoWPS(host, NADA, "000000000000", usuario)));
        assertEquals("ok", erro(cartao(ticket(ticket, 1200))));
        assertEquals("-422 Este ticket já foi pago", erro(new ConexaoPagarTicketWPSComPix(host, NADA, ticket(ticket, 1200), usuario)));

        usarGaragem(WpsGatewayServer.GARAGEM, URL, "outra senha");
        assertEquals("-401 Chave de acesso inválida", erro(new ConexaoPagarTicketWPSComPix(host, NADA, ticket(ticket, 1200), usuario)));
        assertEquals("-401 Chave de acesso inválida", erro(new ConexaoPromocoesEstacionamentoWPS(host, NADA, ticket, usuario)));
    }

    @Test
    public void statementAndTransportErrors() throws Exception {
        usarGaragem(WpsGatewayServer.GARAGEM, URL, "outra senha");
        assertEquals("-401 " + host.getString(R.string.mb_erro_sessao_expirada), erro(new ConexaoExtratoWPS(host, NADA, usuario)));

        usarGaragem(WpsGatewayServer.GARAGEM, "http://127.0.0.1:1", WpsGatewayServer.SENHA);
        ConexaoExtratoWPS semServidor = new ConexaoExtratoWPS(host, NADA, usuario);
        assertEquals("-500 " + host.getString(R.string.mb_erro_conexao_inesperado), erro(semServidor));
        assertNull(semServidor.getResultado());

        // A status with no body keeps its own code.
        HttpServer semCorpo = HttpServer.create(new InetSocketAddress(LocalServers.HOST, 0), 0);
        semCorpo.createContext("/", troca -> {
            troca.sendResponseHeaders(404, -1);
            troca.close();
        });
        semCorpo.start();
        try {
            usarGaragem(WpsGatewayServer.GARAGEM, "http://" + LocalServers.HOST + ":" + semCorpo.getAddress().getPort(), WpsGatewayServer.SENHA);
            assertEquals("-404 " + new ErroConexaoException(host, -404).getMensagem(), erro(new ConexaoExtratoWPS(host, NADA, usuario)));
        } finally {
            semCorpo.stop(0);
        }
    }
}
