/*
 * Holds a garage's gateway URL, parking id, tracking id, name and a day limit for receipts.
 * Configuracoes saves these values and rebuilds them, and treats a negative limit as invalid.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

public class MBGaragemNepos {

    private String urlGateway;
    private String idEstacionamento;
    private String trackingId;
    private String nomeGaragem;
    private int limiteDiasComprovantes;


    /**
     * Uses 360 for the day limit, the same fallback Configuracoes applies when the limit key is
     * missing.
     */
    public MBGaragemNepos(String urlGateway, String idEstacionamento, String trackingId, String nomeGaragem) {
        this.urlGateway = urlGateway;
        this.idEstacionamento = idEstacionamento;
        this.trackingId = trackingId;
        this.nomeGaragem = nomeGaragem;
        this.limiteDiasComprovantes = 360;
    }

    /**
     * The limit is not checked here; a negative value can be stored but later makes
     * Configuracoes.getMBGaragemNepos return null.
     */
    public MBGaragemNepos(String urlGateway, String idEstacionamento, String trackingId, String nomeGaragem, int limiteDiasComprovantes) {
        this.urlGateway = urlGateway;
        this.idEstacionamento = idEstacionamento;
        this.trackingId = trackingId;
        this.nomeGaragem = nomeGaragem;
        this.limiteDiasComprovantes = limiteDiasComprovantes;
    }

    public String getIdEstacionamento() {
        return idEstacionamento;
    }

    public int getLimiteDiasComprovantes() {
        return limiteDiasComprovantes;
    }

    public String getNomeGaragem() {
        return nomeGaragem;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getUrlGateway() {
        return urlGateway;
    }

}
