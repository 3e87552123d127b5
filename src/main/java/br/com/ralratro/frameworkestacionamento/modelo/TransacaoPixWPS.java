/*
 * Models a Pix payment transaction with its QR code payload, status, deadline date and linked
 * ticket, built either from a JSON object or from an Android Parcel. The JSON constructor maps
 * each optional key onto a field and substitutes an empty string, a zero-millisecond date or a
 * null ticket when a key is absent or JSON null. writeToParcel and readFromParcel must keep the
 * same field order, because a Parcel is read by position, and CREATOR routes unparcelling through
 * the Parcel constructor.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TransacaoPixWPS implements Parcelable {

    /**
     * JSON keys read by the JSONObject constructor; the ticket key holds only the ticket number,
     * which becomes a new TicketWPS.
     */
    private static final String VALUE_STATUS = "status";
    private static final String VALUE_QRCODE_PIX = "qrcodePix";
    private static final String VALUE_DATA_LIMITE = "departureDateLimit";
    private static final String VALUE_ORDER_ID = "orderId";
    private static final String VALUE_PAYMENT_ID = "paymentId";
    private static final String VALUE_TRANSACTIONID = "transactionId";
    private static final String VALUE_TICKET = "ticket";

    public static final String TRANSACAO_PIX = "transacao_pix";
    public static final String TRANSACAO_PIX_PENDENTE = "abrirTransacaoPendente";

    private String idTransacao;
    private String idPagamento;
    private String idOrdem;
    private String qrCodePix;
    private String status;
    private Date dataLimite;
    private TicketWPS ticket;

    /**
     * Known status strings; setStatus and the JSON constructor accept any string, so status need
     * not equal one of these.
     */
    public static String STATUS_PENDING = "PENDING";
    public static String STATUS_PAID = "PAID";
    public static String STATUS_PAID_AND_SYNC = "PAID_AND_SYNC";
    public static String STATUS_CANCELLED = "CANCELLED";

    public TransacaoPixWPS() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every value into the wrong field. A date written as 0 because it was null comes back here as
     * Date(0), the epoch, not as null.
     */
    private void readFromParcel(Parcel in) {
        idTransacao = in.readString();
        idPagamento = in.readString();
        idOrdem = in.readString();
        qrCodePix = in.readString();
        status = in.readString();
        dataLimite = new Date(in.readLong());
        ticket = in.readParcelable(TicketWPS.class.getClassLoader());
    }

    /**
     * Overload taking epoch milliseconds; the JSON constructor passes 0 when the deadline is
     * missing, which yields the epoch date rather than null.
     */
    public void setDataLimite(long dataLimiteMiliseconds) {
        dataLimite = new Date(dataLimiteMiliseconds);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.idTransacao);
        dest.writeString(this.idPagamento);
        dest.writeString(this.idOrdem);
        dest.writeString(this.qrCodePix);
        dest.writeString(this.status);
        // A Parcel has no null long, so a null date is encoded as 0.
        dest.writeLong(this.dataLimite == null ? 0 : this.dataLimite.getTime());
        // The ticket is written through its own Parcelable code; readFromParcel needs TicketWPS's
        // class loader to rebuild it.
        dest.writeParcelable(this.ticket, 0);
    }

    public TransacaoPixWPS(Parcel in) {
        readFromParcel(in);
    }

    public TransacaoPixWPS(JSONObject jsonObject) throws JSONException {
        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // leaves the ticket null.
        if (!jsonObject.isNull(VALUE_TICKET)) {
            ticket = new TicketWPS();
            ticket.setNumeroTicket(jsonObject.getString(VALUE_TICKET));
        } else setTicket(null);
        // getLong throws JSONException if the value is present but not numeric, which aborts
        // construction.
        if (!jsonObject.isNull(VALUE_DATA_LIMITE)) setDataLimite(jsonObject.getLong(VALUE_DATA_LIMITE));
        else setDataLimite(0);
        // The missing transaction, payment and order ids, QR code and status fall back to ""
        // rather than null, so a JSON-built instance has non-null strings for these five fields.
        if (!jsonObject.isNull(VALUE_TRANSACTIONID)) setIdTransacao(jsonObject.getString(VALUE_TRANSACTIONID));
        else setIdTransacao("");
        if (!jsonObject.isNull(VALUE_PAYMENT_ID)) setIdPagamento(jsonObject.getString(VALUE_PAYMENT_ID));
        else setIdPagamento("");
        if (!jsonObject.isNull(VALUE_ORDER_ID)) setIdOrdem(jsonObject.getString(VALUE_ORDER_ID));
        else setIdOrdem("");
        if (!jsonObject.isNull(VALUE_QRCODE_PIX)) setQrCodePix(jsonObject.getString(VALUE_QRCODE_PIX));
        else setQrCodePix("");
        if (!jsonObject.isNull(VALUE_STATUS)) setStatus(jsonObject.getString(VALUE_STATUS));
        else setStatus("");
    }

    public static final Parcelable.Creator<TransacaoPixWPS> CREATOR = new Parcelable.Creator<TransacaoPixWPS>() {

        @Override
        public TransacaoPixWPS createFromParcel(Parcel in) {
            return new TransacaoPixWPS(in);
        }

        @Override
        public TransacaoPixWPS[] newArray(int size) {
            return new TransacaoPixWPS[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so no content flags are reported.
        return 0;
    }

    public Date getDataLimite() {
        return dataLimite;
    }

    public String getIdOrdem() {
        return idOrdem;
    }

    public String getIdPagamento() {
        return idPagamento;
    }

    public String getIdTransacao() {
        return idTransacao;
    }

    public String getQrCodePix() {
        return qrCodePix;
    }

    public String getStatus() {
        return status;
    }

    public TicketWPS getTicket() {
        return ticket;
    }

    public void setDataLimite(Date dataLimite) {
        this.dataLimite = dataLimite;
    }

    public void setIdOrdem(String idOrdem) {
        this.idOrdem = idOrdem;
    }

    public void setIdPagamento(String idPagamento) {
        this.idPagamento = idPagamento;
    }

    public void setIdTransacao(String idTransacao) {
        this.idTransacao = idTransacao;
    }

    public void setQrCodePix(String qrCodePix) {
        this.qrCodePix = qrCodePix;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTicket(TicketWPS ticket) {
        this.ticket = ticket;
    }
}
