/*
 * Builds a POST to /permanencia_pagamentos that pays a stay by credit card, using either raw card
 * data or a stored token. It can also add an rps block built from a CPF or CNPJ. Callers fill
 * every value through the setters before the connection runs, and getParametros nests the whole
 * request under permanencia_pagamento. getParametrosString and getResponse return copies of the
 * traffic with card, rps and NFC-e keys removed. trataResposta rejects any return code other than
 * 4 or 6 when a code is present, and tratarErro maps 422 and 502 bodies before deferring to
 * ConexaoLinkc.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.modelo.ReciboLinkc;
import br.com.ralratro.frameworkestacionamento.util.UtilString;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("Duplicates")
public class ConexaoPagarTicketLinkc extends ConexaoLinkc {

    private String transacao;

    private String cartaoCreditoNumero;
    private String cartaoCreditoToken;
    private String cartaoCreditoPortador;
    private String cartaoCreditoValidade;
    private String cartaoCreditoCodigoSeguranca;
    private String cartaoCreditoBandeira;
    /**
     * Read only when no token is set: it is sent as tokeniza, and when true it also adds the
     * consumidor block.
     */
    private boolean cartaoCreditoTokeniza;

    private String udId;
    private String rpsCpfCnpj;

    public ConexaoPagarTicketLinkc(ConexaoListener listener, Context context) {
        super(listener, context);
    }

    @Override
    public HttpEntity getParametros() {
        StringEntity se = null;
        try {
            JSONObject parametros = new JSONObject();
            parametros.put("transacao", this.transacao);

            JSONObject cartaoCredito = new JSONObject();
            // An empty token counts as absent, so the raw number, holder, expiry and flag are sent
            // instead. Fields left null drop out, since put with null removes the key.
            if (this.cartaoCreditoToken == null || this.cartaoCreditoToken.equals("")) {
                cartaoCredito.put("numero", cartaoCreditoNumero);
                cartaoCredito.put("portador", cartaoCreditoPortador);
                cartaoCredito.put("validade", cartaoCreditoValidade);
                cartaoCredito.put("bandeira", cartaoCreditoBandeira);
                cartaoCredito.put("tokeniza", cartaoCreditoTokeniza);

                if (this.cartaoCreditoTokeniza) {
                    JSONObject consumidor = new JSONObject();
                    consumidor.put("id", udId);
                    consumidor.put("nome", cartaoCreditoPortador);

                    cartaoCredito.put("consumidor", consumidor);
                }
            } else {

                // With a token, no number, expiry or flag is sent; the consumidor block, with udId
                // as id and the holder as nome, always goes along.
                cartaoCredito.put("token", this.cartaoCreditoToken);

                JSONObject consumidor = new JSONObject();
                consumidor.put("id", udId);
                consumidor.put("nome", cartaoCreditoPortador);

                cartaoCredito.put("consumidor", consumidor);
            }
            // The security code is sent in both branches.
            cartaoCredito.put("codigo_seguranca", cartaoCreditoCodigoSeguranca);

            parametros.put("cartao_credito", cartaoCredito);

            // The rps block is added only for a non-empty CPF/CNPJ; its address and the remaining
            // personal fields are sent as empty strings.
            if (this.rpsCpfCnpj != null && !this.rpsCpfCnpj.isEmpty()) {
                JSONObject logradouro = new JSONObject();
                logradouro.put("tipo", "");
                logradouro.put("nome", "");
                logradouro.put("numero", "");
                logradouro.put("complemento", "");
                logradouro.put("bairro", "");
                logradouro.put("cidade", "");
                logradouro.put("uf", "");
                logradouro.put("cep", "");

                JSONObject juridica = new JSONObject();
                juridica.put("email", "");
                juridica.put("logradouro", logradouro);

                JSONObject rps = new JSONObject();

                // CNPJ is tried first. A value that is neither a valid CNPJ nor a valid CPF aborts
                // the build with IllegalArgumentException, which passes through the catch and
                // sneakyThrow unchanged.
                boolean cnpj = UtilString.validaCNPJ(this.rpsCpfCnpj);
                if (cnpj) {
                    juridica.put("cnpj", this.rpsCpfCnpj);
                    juridica.put("razao_social", "");
                    juridica.put("inscricao_municipal", "");
                    juridica.put("inscricao_estadual", "");

                    rps.put("pessoa_juridica", juridica);
                } else {
                    boolean cpf = UtilString.validaCPF(this.rpsCpfCnpj);
                    if (cpf) {
                        // The same object, already holding email and logradouro, is reused as
                        // pessoa_fisica with cpf and nome added.
                        juridica.put("cpf", this.rpsCpfCnpj);
                        juridica.put("nome", "");

                        rps.put("pessoa_fisica", juridica);
                    } else {
                        throw new IllegalArgumentException("CPF ou CNPJ inválido");
                    }
                }

                parametros.put("rps", rps);
            }

            parametros.put("tag", this.udId);

            JSONObject parametrosGerais = new JSONObject();
            // The whole request sits under one permanencia_pagamento key, which
            // getParametrosString depends on when it strips fields.
            parametrosGerais.put("permanencia_pagamento", parametros);

            String parametrosString = parametrosGerais.toString();
            se = new StringEntity(parametrosString, getEncoding());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        return se;
    }

    //Remove dados sigilosos
    @Override
    public String getParametrosString() {
        String parametros = super.getParametrosString();
        JSONObject obj = null;
        try {
            obj = new JSONObject(parametros);

            // getJSONObject throws if the wrapper is missing; the catch then nulls obj, so the
            // empty string is returned rather than an unstripped body.
            JSONObject objPermanenciaPag = obj.getJSONObject("permanencia_pagamento");
            objPermanenciaPag.remove("cartao_credito");
            objPermanenciaPag.remove("rps");
        } catch (Exception e) {
            obj = null;
        } finally {
            if (obj != null) {
                return obj.toString();
            } else {
                return "";
            }
        }
    }

    //Remove dados sigilosos
    @Override
    public String getResponse() {
        String response = super.getResponse();
        JSONObject obj = null;
        try {
            obj = new JSONObject(response);

            // Starts as an empty object, so a reply with neither permanencia_pagamento nor error
            // is returned whole, with nothing removed.
            JSONObject objPermanenciaPag = new JSONObject();

            if (!obj.isNull("permanencia_pagamento")) {
                objPermanenciaPag = obj.getJSONObject("permanencia_pagamento");

            } else if (!obj.isNull("error")) {
                // Error replies are stripped of the same keys under error instead.
                objPermanenciaPag = obj.getJSONObject("error");
            }

            objPermanenciaPag.remove("cartao_credito_token");
            objPermanenciaPag.remove("rps_numero");
            objPermanenciaPag.remove("nfce_qrcode");
            objPermanenciaPag.remove("nfce_chave_acesso");
        } catch (Exception e) {
            // Nulled for the same reason as in getParametrosString: a failure partway never
            // returns a partly stripped reply.
            obj = null;
        } finally {
            if (obj != null) {
                return obj.toString();
            } else {
                return "";
            }
        }
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public String getUrl() {
        return "/permanencia_pagamentos";
    }

    @Override
    public Object trataResposta(String response) throws ErroConexaoException, JSONException {
        JSONObject json = new JSONObject(response);

        if (!json.isNull("retorno_codigo")) {
            // The code arrives as a string and is parsed, so non-numeric text throws
            // NumberFormatException. A reply without retorno_codigo skips the check and still
            // yields a receipt.
            int codigo = Integer.parseInt(json.getString("retorno_codigo"));

            if (!(codigo == 4 || codigo == 6)) {
                // Somente os codigos 4 e 6 indicam pagamento efetuado
                String mensagem = json.getString("retorno_mensagem");
                throw new ErroConexaoException(ErroConexaoException.ERRO_VALIDACAO, mensagem);
            }

        }

        ReciboLinkc recibo = new ReciboLinkc();
        recibo.setComprovantePagamento(json);

        return recibo;
    }

    @Override
    public void tratarErro(int codigoErro, String mensagem) throws ErroConexaoException, JSONException {
        // 422 bodies carry the message at error.retorno_mensagem, while 502 bodies carry it as the
        // string value of error; every other code goes to ConexaoLinkc.
        if (codigoErro == 422) {
            JSONObject obj = new JSONObject(mensagem).getJSONObject("error");
            String retornoMsg = obj.getString("retorno_mensagem");
            throw new ErroConexaoException(ErroConexaoException.ERRO_VALIDACAO, retornoMsg);

        } else if (codigoErro == HttpURLConnection.HTTP_BAD_GATEWAY) {
            JSONObject obj = new JSONObject(mensagem);
            throw new ErroConexaoException(ErroConexaoException.GATEWAY_INVALIDO, obj.getString("error"));

        } else {
            super.tratarErro(codigoErro, mensagem);
        }
    }

    // Seters

    public void setTransacao(String transacao) {
        this.transacao = transacao;
    }

    public void setCartaoCreditoNumero(String cartaoCredito) {
        this.cartaoCreditoNumero = cartaoCredito;
    }

    public void setCartaoCreditoToken(String cartaoCreditoToken) {
        this.cartaoCreditoToken = cartaoCreditoToken;
    }

    public void setCartaoCreditoPortador(String portador) {
        this.cartaoCreditoPortador = portador;
    }

    public void setCartaoCreditoValidade(String validade) {
        this.cartaoCreditoValidade = validade;
    }

    public void setCartaoCreditoCodigoSeguranca(String cartaoCreditoCodigoSeguranca) {
        this.cartaoCreditoCodigoSeguranca = cartaoCreditoCodigoSeguranca;
    }

    public void setCartaoCreditoBandeira(String cartaoCreditoBandeira) {
        this.cartaoCreditoBandeira = cartaoCreditoBandeira;
    }

    public void setUdId(String udId) {
        this.udId = udId;
    }

    public void setCartaoCreditoTokeniza(boolean cartaoCreditoTokeniza) {
        this.cartaoCreditoTokeniza = cartaoCreditoTokeniza;
    }

    public void setCpfCnpj(String cpfCnpjConsumidor) {
        // A non-empty value makes getParametros add the rps block and validate the value as CNPJ
        // or CPF.
        this.rpsCpfCnpj = cpfCnpjConsumidor;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as RuntimeException at each call, so checked exceptions leave
        // getParametros undeclared.
        throw (T) t;
    }
}
