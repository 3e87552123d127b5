/*
 * Holds one parking ticket as returned by a JSON service, and lets Android pass it between
 * components as a Parcelable. The JSON constructor fills most fields from a keyed object, turning
 * absent or null keys into "", 0, false, an empty list or, for the plate, null. cadastrarPagamento
 * later lays the payment fields over the same instance. writeToParcel and readFromParcel move the
 * fields through a Parcel in one fixed sequence that both must share. Money fields are integers in
 * hundredths, and the methods ending in Apresentacao turn them into BigDecimal display amounts
 * with two decimal places.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketWPS implements Parcelable {
    public static final String ISENTO = "isento";
    public static final String ISENTO_VALOR_PEQUENO = "isento valor pequeno";
    /**
     * JSON key of the ticket number, read by the JSON constructor.
     */
    public static final String NUMERO_TICKET = "numeroTicket";
    public static final String TICKET = "ticket";
    /**
     * JSON keys read by the constructor and cadastrarPagamento. Each must match the service's
     * field name exactly, because JSONObject lookups are case-sensitive.
     */
    private static final String VALUE_CARTAO_CRIPTOGRAFADO = "cartaoCriptografado";
    private static final String VALUE_CARTAO_MASCARADO = "cartaoMascarado";
    private static final String VALUE_CNPJ_GARAGEM = "cnpjGaragem";
    private static final String VALUE_COMPROVANTE = "comprovante";
    private static final String VALUE_DATA_CONSULTA = "dataConsulta";
    private static final String VALUE_DATA_DE_ENTRADA = "dataDeEntrada";
    private static final String VALUE_DATA_PAGAMENTO = "dataPagamento";
    private static final String VALUE_DATA_PERMITIDA_SAIDA = "dataPermitidaSaida";

    /**
     * The key differs from the constant's name: the exit time arrives under dataHoraSaida, which
     * cadastrarPagamento reads.
     */
    private static final String VALUE_DATA_SAIDA = "dataHoraSaida";
    private static final String VALUE_ERRO_CODE = "errorCode";
    private static final String VALUE_GARAGEM = "garagem";
    private static final String VALUE_ID_GARAGEM = "idGaragem";
    private static final String VALUE_ID_PROMOCAO = "idPromocao";
    private static final String VALUE_IMAGEM_LINK = "imagemLink";
    /**
     * Read twice under the same key: cadastrarPagamento stores it in mensagem, and the JSON
     * constructor stores it in mensagemSaldo.
     */
    private static final String VALUE_MENSAGEM = "mensagem";
    private static final String VALUE_NOTAS = "notas";
    private static final String VALUE_PERMITE_RECORRENCIA = "permiteRecorrencia";
    private static final String VALUE_PLACA = "placa";
    private static final String VALUE_PROMOCAO = "promocao";
    private static final String VALUE_PROMOCAO_ATINGIDA = "promocaoAtingida";
    private static final String VALUE_PROMOCOES_DISPONIVEIS = "promocoesDisponiveis";
    private static final String VALUE_RECORRENTE = "recorrente";
    private static final String VALUE_SETOR = "setor";
    private static final String VALUE_SOLICITAR_COD_SEG = "solicitarCodigoSeguranca";
    private static final String VALUE_TARIFA = "tarifa";
    private static final String VALUE_TARIFA_PAGA = "tarifaPaga";
    private static final String VALUE_TARIFA_SEM_DESCONTO = "tarifaSemDesconto";
    private static final String VALUE_TICKET_VALIDO = "ticketValido";
    private static final String VALUE_VALOR_DESCONTO = "valorDesconto";

    /**
     * Android rebuilds tickets from a Parcel through this field, which must be public, static and
     * named CREATOR. createFromParcel hands the Parcel to the Parcel constructor.
     */
    public static final Creator<TicketWPS> CREATOR = new Creator<TicketWPS>() {
        @Override
        public TicketWPS createFromParcel(Parcel in) {
            return new TicketWPS(in);
        }

        @Override
        public TicketWPS[] newArray(int size) {
            // Only allocates the array; every slot stays null until the caller fills it.
            return new TicketWPS[size];
        }
    };
    /**
     * Set only by cadastrarPagamento or its setter. It is not part of the parcel, so a ticket
     * rebuilt from a Parcel has it null.
     */
    private String cartaoCriptografado;
    private String cartaoMascarado;
    private String cnpjGaragem;
    private String comprovante;
    /**
     * Each date field stays null until its setter receives a nonzero epoch-millisecond value.
     */
    private Date dataConsulta;
    private Date dataDeEntrada;
    private Date dataHoraSaida;
    private Date dataPagamento;
    private Date dataPermitidaSaida;
    private int errorCode;
    private String garagem;
    private int idGaragem;
    private String imagemLink;
    private String mensagem;
    /**
     * Holds the same mensagem text, but set by the JSON constructor, with escaped newlines turned
     * into real ones.
     */
    private String mensagemSaldo;
    /**
     * Not null after the JSON constructor, because a missing key yields an empty list.
     */
    private ArrayList<NotaDescontoWPS> notas;
    private String numeroTicket;
    private boolean permiteRecorrencia;
    /**
     * Unlike the other strings, left null rather than "" when the JSON lacks it.
     */
    private String placa;
    private boolean promocaoAtingida;
    private PromocaoEstacionamentoWPS promocaoEstacionamento;
    private boolean promocoesDisponiveis;
    private boolean recorrente;
    private String setor;
    private boolean solicitarCodigoSeguranca;
    /**
     * Amounts in hundredths of the display unit; for example, 1250 is shown as 12.50 by the
     * methods ending in Apresentacao.
     */
    private int tarifa;
    private int tarifaPaga;
    private int tarifaSemDesconto;
    private boolean ticketValido;
    /**
     * Read from JSON and carried through the parcel, but getValorDescontoApresentacao ignores it
     * and derives the discount from the tarifa fields.
     */
    private int valorDesconto;


    /**
     * Leaves every field at its Java default (null, 0 or false) for callers that fill it through
     * setters.
     */
    public TicketWPS() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any change to one list must be
     * mirrored in the other, or later values are read from the wrong positions. A date written as
     * 0 for null comes back as new Date(0), not null, so a round trip turns a missing date into
     * the epoch.
     */
    private void readFromParcel(Parcel in) {
        garagem = in.readString();
        tarifa = in.readInt();
        setor = in.readString();
        numeroTicket = in.readString();
        dataConsulta = new Date(in.readLong());
        dataDeEntrada = new Date(in.readLong());
        tarifaPaga = in.readInt();
        cartaoMascarado = in.readString();
        imagemLink = in.readString();
        recorrente = in.readByte() != 0;
        solicitarCodigoSeguranca = in.readByte() != 0;
        permiteRecorrencia = in.readByte() != 0;
        mensagem = in.readString();
        comprovante = in.readString();
        dataHoraSaida = new Date(in.readLong());
        cnpjGaragem = in.readString();
        dataPermitidaSaida = new Date(in.readLong());
        dataPagamento = new Date(in.readLong());
        errorCode = in.readInt();
        idGaragem = in.readInt();
        // Unchecked cast: the parcel holds whatever writeSerializable wrote, which is an ArrayList
        // or null.
        notas = (ArrayList<NotaDescontoWPS>)in.readSerializable();
        promocaoAtingida = in.readByte() != 0;
        ticketValido = in.readByte() != 0;
        valorDesconto = in.readInt();
        promocoesDisponiveis = in.readByte() != 0;
        // The class loader lets the Parcel find the CREATOR of PromocaoEstacionamentoWPS. A
        // promotion written as null reads back as null.
        promocaoEstacionamento =  in.readParcelable(PromocaoEstacionamentoWPS.class.getClassLoader());
        mensagemSaldo = in.readString();
        tarifaSemDesconto = in.readInt();
        placa = in.readString();
    }

    /**
     * Lays payment results over an existing ticket and leaves the other fields alone. Strings
     * missing from the JSON become "". A missing or 0 date goes through a setter that ignores 0,
     * so the date keeps whatever value it had before. Throws JSONException when a present value
     * cannot be read as the expected type.
     */
    public void cadastrarPagamento(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull(VALUE_MENSAGEM)) {
            setMensagem(jsonObject.getString(VALUE_MENSAGEM));
        } else {
            setMensagem("");
        }

        if (!jsonObject.isNull(VALUE_DATA_SAIDA)) {
            setDataHoraSaida(jsonObject.getLong(VALUE_DATA_SAIDA));
        } else {
            setDataHoraSaida(0);
        }

        if (!jsonObject.isNull(VALUE_DATA_PAGAMENTO)) {
            setDataPagamento(jsonObject.getLong(VALUE_DATA_PAGAMENTO));
        } else {
            setDataPagamento(0);
        }

        if (!jsonObject.isNull(VALUE_COMPROVANTE)) {
            setComprovante(jsonObject.getString(VALUE_COMPROVANTE));
        } else {
            setComprovante("");
        }

        if (!jsonObject.isNull(VALUE_CARTAO_CRIPTOGRAFADO)) {
            setCartaoCriptografado(jsonObject.getString(VALUE_CARTAO_CRIPTOGRAFADO));
        } else {
            setCartaoCriptografado("");
        }
    }

    /**
     * Shows the discount as the difference between the undiscounted and discounted amounts still
     * due. tarifaPaga cancels out, so the result equals tarifaSemDesconto - tarifa. For example,
     * tarifaSemDesconto 1500, tarifa 1200 and tarifaPaga 200 give 1300 - 1000 = 300, returned as
     * 3.00. Unlike the other two display methods it does not clamp, so a tarifa above
     * tarifaSemDesconto yields a negative value.
     */
    public BigDecimal getValorDescontoApresentacao() {
        int valorDesconto = getValorSemDesconto() - getValorTicket();

        // movePointLeft(2) divides by 100 and gives scale 2, so 300 becomes 3.00.
        return new BigDecimal(valorDesconto).movePointLeft(2);
    }



    /**
     * Amount still due before discount, tarifaSemDesconto - tarifaPaga, as a decimal. For example,
     * 1500 - 200 = 1300 gives 13.00.
     */
    public BigDecimal getValorOriginalApresentacao(){
        if(getValorSemDesconto()<0){
            // A negative amount (more paid than the undiscounted fee) shows as zero.
            // BigDecimal.ZERO has scale 0, so it prints as 0 rather than 0.00.
            return BigDecimal.ZERO;
        }
        return new BigDecimal(getValorSemDesconto()).movePointLeft(2);
    }



    /**
     * Amount still due after discount, tarifa - tarifaPaga, clamped at zero. Tarifa 1200 with
     * tarifaPaga 200 gives 10.00. Tarifa 1200 with tarifaPaga 1500 gives -300, which is shown as
     * 0.00.
     */
    public BigDecimal getValorTicketApresentacao(){
        int valorTicket = getValorTicket();
        if(valorTicket<0){
            valorTicket = 0;
        }
        return new BigDecimal(valorTicket).movePointLeft(2);
    }


    /**
     * Takes epoch milliseconds. A value of 0 means no value and returns without changing the
     * field, so passing 0 cannot clear an earlier date. The other date setters follow the same
     * rule.
     */
    public void setDataConsulta(long dataConsulta) {
        if(dataConsulta == 0){
            return;
        }
        this.dataConsulta = new Date(dataConsulta);
    }

    public void setDataDeEntrada(long dataDeEntrada) {
        if(dataDeEntrada == 0){
            return;
        }
        this.dataDeEntrada = new Date(dataDeEntrada);
    }

    public void setDataHoraSaida(long dataHoraSaida) {
        if(dataHoraSaida==0){
            return;
        }
        this.dataHoraSaida = new Date(dataHoraSaida);
    }

    public void setDataPagamento(long dataPagamento) {
        if(dataPagamento==0){
            return;
        }
        this.dataPagamento = new Date(dataPagamento);
    }

    public void setDataPermitidaSaida(long dataPermitidaSaida) {
        if(dataPermitidaSaida==0){
            return;
        }
        this.dataPermitidaSaida = new Date(dataPermitidaSaida);
    }

    /**
     * The parcel carries no file descriptors, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(garagem);
        parcel.writeInt(tarifa);
        parcel.writeString(setor);
        parcel.writeString(numeroTicket);
        parcel.writeLong(dataConsulta == null ? 0 : dataConsulta.getTime());
        parcel.writeLong(dataDeEntrada == null ? 0 : dataDeEntrada.getTime());
        parcel.writeInt(tarifaPaga);
        parcel.writeString(cartaoMascarado);
        parcel.writeString(imagemLink);
        parcel.writeByte((byte) (recorrente ? 1 : 0));
        parcel.writeByte((byte) (solicitarCodigoSeguranca ? 1 : 0));
        parcel.writeByte((byte) (permiteRecorrencia ? 1 : 0));
        parcel.writeString(mensagem);
        parcel.writeString(comprovante);
        parcel.writeLong(dataHoraSaida == null ? 0 : dataHoraSaida.getTime());
        parcel.writeString(cnpjGaragem);
        parcel.writeLong(dataPermitidaSaida == null ? 0 : dataPermitidaSaida.getTime());
        parcel.writeLong(dataPagamento == null ? 0 : dataPagamento.getTime());
        parcel.writeInt(errorCode);
        parcel.writeInt(idGaragem);
        // Uses Java serialization for the list, so every element must be Serializable or writing
        // fails at run time.
        parcel.writeSerializable(notas);
        parcel.writeByte((byte) (promocaoAtingida ? 1 : 0));
        parcel.writeByte((byte) (ticketValido ? 1 : 0));
        parcel.writeInt(valorDesconto);
        parcel.writeByte((byte) (promocoesDisponiveis ? 1 : 0));
        // A null promotion is written as a null marker, which readParcelable turns back into null.
        parcel.writeParcelable(promocaoEstacionamento, 0);
        parcel.writeString(mensagemSaldo);
        parcel.writeInt(tarifaSemDesconto);
        parcel.writeString(placa);
    }

    /**
     * Used by CREATOR; all state comes from readFromParcel.
     */
    public TicketWPS(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Builds a ticket from a service response. Each key that is absent or JSON null takes a
     * default, so a partial object still produces a ticket. A present value of the wrong type
     * makes the getter throw JSONException, which passes to the caller. mensagem and
     * cartaoCriptografado are not read here and stay null until cadastrarPagamento or their
     * setters run.
     */
    public TicketWPS(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull(NUMERO_TICKET)) {
            setNumeroTicket(jsonObject.getString(NUMERO_TICKET));
        } else {
            setNumeroTicket("");
        }

        if (!jsonObject.isNull(VALUE_CARTAO_MASCARADO)) {
            setCartaoMascarado(jsonObject.getString(VALUE_CARTAO_MASCARADO));
        } else {
            setCartaoMascarado("");
        }

        // A 0 timestamp leaves the date null, whether it comes from the JSON or the default
        // branch, because the setter ignores 0.
        if (!jsonObject.isNull(VALUE_DATA_CONSULTA)) {
            setDataConsulta(jsonObject.getLong(VALUE_DATA_CONSULTA));
        } else {
            setDataConsulta(0);
        }

        if (!jsonObject.isNull(VALUE_DATA_DE_ENTRADA)) {
            setDataDeEntrada(jsonObject.getLong(VALUE_DATA_DE_ENTRADA));
        } else {
            setDataDeEntrada(0);
        }

        if (!jsonObject.isNull(VALUE_GARAGEM)) {
            setGaragem(jsonObject.getString(VALUE_GARAGEM));
        } else {
            setGaragem("");
        }

        if (!jsonObject.isNull(VALUE_IMAGEM_LINK)) {
            setImagemLink(jsonObject.getString(VALUE_IMAGEM_LINK));
        } else {
            setImagemLink("");
        }

        // getBoolean also accepts the strings "true" and "false", and throws for other values.
        if (!jsonObject.isNull(VALUE_PERMITE_RECORRENCIA)) {
            setPermiteRecorrencia(jsonObject.getBoolean(VALUE_PERMITE_RECORRENCIA));
        } else {
            setPermiteRecorrencia(false);
        }

        if (!jsonObject.isNull(VALUE_RECORRENTE)) {
            setRecorrente(jsonObject.getBoolean(VALUE_RECORRENTE));
        } else {
            setRecorrente(false);
        }

        if (!jsonObject.isNull(VALUE_SETOR)) {
            setSetor(jsonObject.getString(VALUE_SETOR));
        } else {
            setSetor("");
        }

        if (!jsonObject.isNull(VALUE_SOLICITAR_COD_SEG)) {
            setSolicitarCodigoSeguranca(jsonObject.getBoolean(VALUE_SOLICITAR_COD_SEG));
        } else {
            setSolicitarCodigoSeguranca(false);
        }

        // getInt throws for non-numeric values and truncates a fractional number toward zero.
        if (!jsonObject.isNull(VALUE_TARIFA)) {
            setTarifa(jsonObject.getInt(VALUE_TARIFA));
        } else {
            setTarifa(0);
        }

        if (!jsonObject.isNull(VALUE_TARIFA_PAGA)) {
            setTarifaPaga(jsonObject.getInt(VALUE_TARIFA_PAGA));
        } else {
            setTarifaPaga(0);
        }

        // A missing plate stays null, not "", so callers must check for null.
        if (!jsonObject.isNull(VALUE_PLACA)) {
            setPlaca(jsonObject.getString(VALUE_PLACA));
        } else {
            setPlaca(null);
        }

        if (!jsonObject.isNull(VALUE_CNPJ_GARAGEM)) {
            setCnpjGaragem(jsonObject.getString(VALUE_CNPJ_GARAGEM));
        } else {
            setCnpjGaragem("");
        }

        if (!jsonObject.isNull(VALUE_DATA_PERMITIDA_SAIDA)) {
            setDataPermitidaSaida(jsonObject.getLong(VALUE_DATA_PERMITIDA_SAIDA));
        } else {
            setDataDeEntrada(0);
        }

        if (!jsonObject.isNull(VALUE_DATA_PAGAMENTO)) {
            setDataPagamento(jsonObject.getLong(VALUE_DATA_PAGAMENTO));
        } else {
            setDataPagamento(0);
        }

        if (!jsonObject.isNull(VALUE_ERRO_CODE)) {
            setErrorCode(jsonObject.getInt(VALUE_ERRO_CODE));
        } else {
            setErrorCode(0);
        }

        if (!jsonObject.isNull(VALUE_ID_GARAGEM)) {
            setIdGaragem(jsonObject.getInt(VALUE_ID_GARAGEM));
        } else {
            setIdGaragem(0);
        }

        // Each array element becomes one NotaDescontoWPS, kept in array order. An element that is
        // not an object makes getJSONObject throw.
        if (!jsonObject.isNull(VALUE_NOTAS)) {
            JSONArray jsonNotas = jsonObject.getJSONArray(VALUE_NOTAS);

            ArrayList<NotaDescontoWPS> notas = new ArrayList<>();

            for (int i = 0; i < jsonNotas.length(); i++) {
                notas.add(new NotaDescontoWPS(jsonNotas.getJSONObject(i)));
            }

            setNotas(notas);
        } else {
            // An empty list rather than null, so callers can iterate without a null check.
            setNotas(new ArrayList<>());
        }

        if (!jsonObject.isNull(VALUE_PROMOCAO_ATINGIDA)) {
            setPromocaoAtingida(jsonObject.getBoolean(VALUE_PROMOCAO_ATINGIDA));
        } else {
            setPromocaoAtingida(false);
        }

        if (!jsonObject.isNull(VALUE_TICKET_VALIDO)) {
            setTicketValido(jsonObject.getBoolean(VALUE_TICKET_VALIDO));
        } else {
            setTicketValido(false);
        }

        if (!jsonObject.isNull(VALUE_VALOR_DESCONTO)) {
            setValorDesconto(jsonObject.getInt(VALUE_VALOR_DESCONTO));
        } else {
            setValorDesconto(0);
        }

        if (!jsonObject.isNull(VALUE_PROMOCOES_DISPONIVEIS)) {
            setPromocoesDisponiveis(jsonObject.getBoolean(VALUE_PROMOCOES_DISPONIVEIS));
        } else {
            setPromocoesDisponiveis(false);
        }

        // The mensagem key feeds mensagemSaldo here. Each two-character sequence of a backslash
        // followed by n becomes a real line break, so such text splits into separate lines.
        if (!jsonObject.isNull(VALUE_MENSAGEM)) {
            setMensagemSaldo(jsonObject.getString(VALUE_MENSAGEM).replace("\\n", "\n"));
        } else {
            setMensagemSaldo("");
        }

        if (!jsonObject.isNull(VALUE_TARIFA_SEM_DESCONTO)) {
            setTarifaSemDesconto(jsonObject.getInt(VALUE_TARIFA_SEM_DESCONTO));
        } else {
            setTarifaSemDesconto(0);
        }

        // In a newly constructed ticket the promotion is still null at this point, so an
        // idPromocao key always creates a new empty promotion to carry the id.
        if (!jsonObject.isNull(VALUE_ID_PROMOCAO)) {
            if (getPromocaoEstacionamento() == null) {
                setPromocaoEstacionamento(new PromocaoEstacionamentoWPS());
            }
            getPromocaoEstacionamento().setIdPromocao(jsonObject.getInt(VALUE_ID_PROMOCAO));
        }

        // A full promocao object replaces any promotion built above, so when both keys are present
        // the one made from idPromocao is discarded.
        if(!jsonObject.isNull(VALUE_PROMOCAO)){
            setPromocaoEstacionamento(new PromocaoEstacionamentoWPS(jsonObject.getJSONObject(VALUE_PROMOCAO)));
        }
    }

    public String getCartaoCriptografado() {
        return cartaoCriptografado;
    }

    public String getCartaoMascarado() {
        return cartaoMascarado;
    }

    public String getCnpjGaragem() {
        return cnpjGaragem;
    }

    public String getComprovante() {
        return comprovante;
    }

    public Date getDataConsulta() {
        return dataConsulta;
    }

    public Date getDataDeEntrada() {
        return dataDeEntrada;
    }

    public Date getDataHoraSaida() {
        return dataHoraSaida;
    }

    public Date getDataPagamento() {
        return dataPagamento;
    }

    public Date getDataPermitidaSaida() { return dataPermitidaSaida; }

    public int getErrorCode() {
        return errorCode;
    }

    public String getGaragem() {
        return garagem;
    }

    public int getIdGaragem() {
        return idGaragem;
    }

    public String getImagemLink() {
        return imagemLink;
    }

    public String getMensagem() {
        return mensagem;
    }

    public String getMensagemSaldo(){
        return mensagemSaldo;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this ticket.
     */
    public ArrayList<NotaDescontoWPS> getNotas() {
        return notas;
    }

    public String getNumeroTicket() {
        return numeroTicket;
    }

    public String getPlaca() {
        return placa;
    }

    public PromocaoEstacionamentoWPS getPromocaoEstacionamento() {
        return promocaoEstacionamento;
    }

    public String getSetor() {
        return setor;
    }

    public int getTarifa() {
        return tarifa;
    }

    public int getTarifaPaga() {
        return tarifaPaga;
    }

    public int getTarifaSemDesconto() {return tarifaSemDesconto;}

    public int getValorDesconto() {
        return valorDesconto;
    }

    /**
     * Undiscounted amount still due, in hundredths; negative when tarifaPaga exceeds
     * tarifaSemDesconto.
     */
    public int getValorSemDesconto(){
        return tarifaSemDesconto - tarifaPaga;
    }

    /**
     * Discounted amount still due, in hundredths. It can be negative, and only
     * getValorTicketApresentacao clamps it.
     */
    public int getValorTicket(){
        return tarifa - tarifaPaga;
    }

    public boolean isPermiteRecorrencia() {
        return permiteRecorrencia;
    }

    public boolean isPromocaoAtingida() {
        return promocaoAtingida;
    }

    public boolean isPromocoesDisponiveis() {
        return promocoesDisponiveis;
    }

    public boolean isRecorrente() {
        return recorrente;
    }

    public boolean isSolicitarCodigoSeguranca() {
        return solicitarCodigoSeguranca;
    }

    public boolean isTicketValido() {
        return ticketValido;
    }

    public void setCartaoCriptografado(String cartaoCriptografado) {
        this.cartaoCriptografado = cartaoCriptografado;
    }

    public void setCartaoMascarado(String cartaoMascarado) {
        this.cartaoMascarado = cartaoMascarado;
    }

    public void setCnpjGaragem(String cnpjGaragem) {
        this.cnpjGaragem = cnpjGaragem;
    }

    public void setComprovante(String comprovante) {
        this.comprovante = comprovante;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setGaragem(String garagem) {
        this.garagem = garagem;
    }

    public void setIdGaragem(int idGaragem) {
        this.idGaragem = idGaragem;
    }

    public void setImagemLink(String imagemLink) {
        this.imagemLink = imagemLink;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public void setMensagemSaldo(String mensagemSaldo) {
        this.mensagemSaldo = mensagemSaldo;
    }

    /**
     * Stores the given list without copying it. Passing null makes writeToParcel write a null
     * list, which reads back as null.
     */
    public void setNotas(ArrayList<NotaDescontoWPS> notas) {
        this.notas = notas;
    }

    public void setNumeroTicket(String numeroTicket) {
        this.numeroTicket = numeroTicket;
    }

    public void setPermiteRecorrencia(boolean permiteRecorrencia) {
        this.permiteRecorrencia = permiteRecorrencia;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public void setPromocaoAtingida(boolean promocaoAtingida) {
        this.promocaoAtingida = promocaoAtingida;
    }

    /**
     * Accepts null, which the JSON constructor never stores but a parcel round trip preserves.
     */
    public void setPromocaoEstacionamento(
            PromocaoEstacionamentoWPS promocaoEstacionamento) {
        this.promocaoEstacionamento = promocaoEstacionamento;
    }

    public void setPromocoesDisponiveis(boolean promocoesDisponiveis) {
        this.promocoesDisponiveis = promocoesDisponiveis;
    }

    public void setRecorrente(boolean recorrente) {
        this.recorrente = recorrente;
    }

    public void setSetor(String setor) {
        this.setor = setor;
    }

    public void setSolicitarCodigoSeguranca(boolean solicitarCodigoSeguranca) {
        this.solicitarCodigoSeguranca = solicitarCodigoSeguranca;
    }

    /**
     * No range check, so a negative value flows straight into getValorTicket and the display
     * methods.
     */
    public void setTarifa(int tarifa) {
        this.tarifa = tarifa;
    }

    public void setTarifaPaga(int tarifaPaga) {
        this.tarifaPaga = tarifaPaga;
    }

    public void setTarifaSemDesconto(int tarifaSemDesconto) { this.tarifaSemDesconto = tarifaSemDesconto; }

    public void setTicketValido(boolean ticketValido) {
        this.ticketValido = ticketValido;
    }

    public void setValorDesconto(int valorDesconto) {
        this.valorDesconto = valorDesconto;
    }
}
