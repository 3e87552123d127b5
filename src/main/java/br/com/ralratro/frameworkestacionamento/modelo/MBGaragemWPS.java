package br.com.ralratro.frameworkestacionamento.modelo;

public class MBGaragemWPS {

    private int garagemId;
    private String urlGateway;
    private String senhaGateway;
    private int apiKeyId;
    private String trackingId;
    private String nome;

    public MBGaragemWPS(int garagemId, String urlGateway, String senhaGateway, int apiKeyId, String trackingId, String nome) {
        this.garagemId = garagemId;
        this.urlGateway = urlGateway;
        this.senhaGateway = senhaGateway;
        this.apiKeyId = apiKeyId;
        this.trackingId = trackingId;
        this.nome = nome;
    }

    public int getApiKeyId() {
        return apiKeyId;
    }

    public int getGaragemId() {
        return garagemId;
    }

    public String getNome() {
        return nome;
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

}
