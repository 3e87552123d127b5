/*
 * Immutable holder of a garage's gateway URL, user, password, tracking id and name, which
 * Configuracoes saves and rebuilds. It also derives a short garage identifier from the gateway
 * user.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import br.com.ralratro.frameworkestacionamento.util.UtilString;

public class MBGaragemLinkc {

    private String urlGateway;
    private String usuarioGateway;
    private String senhaGateway;
    private String trackingId;
    private String nomeGaragem;

    public MBGaragemLinkc(String urlGateway, String usuarioGateway, String senhaGateway, String trackingId, String nomeGaragem) {
        this.urlGateway = urlGateway;
        this.usuarioGateway = usuarioGateway;
        this.senhaGateway = senhaGateway;
        this.trackingId = trackingId;
        this.nomeGaragem = nomeGaragem;
    }

    /**
     * Joins the part of the gateway user before the first "@" with "_" and UtilString.sha1 of the
     * whole user. For "garagem@dominio" this gives "garagem_" followed by that hash. A user
     * without "@" keeps its whole text as the first part, and a null user throws.
     */
    public String getGaragemSimplificada(){
        return getUsuarioGateway().split("@")[0] + "_" + UtilString.sha1(getUsuarioGateway());
    }

    public String getNomeGaragem() {
        return nomeGaragem;
    }

    public String getSenhaGateway() {
        return senhaGateway;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getUrlGateway() {
        return urlGateway;
    }

    public String getUsuarioGateway() {
        return usuarioGateway;
    }

}
