/*
 * Validates card input, works out a card brand from the number's prefix and length, builds SHA-1
 * based API keys for the WPS gateway, encrypts text with AES as hex, and keeps saved card data in
 * SharedPreferences. There are three stores. NEPOS is keyed by client code plus parking id and
 * holds token data. WPS and Linkc are keyed by client code and hold the encrypted number, the
 * masked number and the brand, and Linkc also holds the holder name. Each store's save writes all
 * of its entries in one commit, its getters return "" when nothing is saved, and its delete clears
 * the whole file. isCodigoSegurancaValido compares against the same BANDEIRA_AMEX name that
 * descobrirBandeira returns.
 */
package br.com.ralratro.frameworkestacionamento.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.util.Log;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworknepos.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PagarEstacionamentoUtil {
    /**
     * Matches only strings made entirely of 13 to 19 digits, so spaces or dashes make
     * isNumeroCartaoValido return false without running the loop.
     */
    private static final Pattern PATTERN = Pattern.compile("^\\d{13,19}$");
    public static final int MIN_NUMEROS_CARTAO = 13;
    /**
     * Most brands in descobrirBandeira require exactly this length; the 13-digit minimum is used
     * only by the Visa branch.
     */
    public static final int MAX_NUMEROS_CARTAO = 16;
    public static final int MAX_NUMEROS_CARTAO_AMEX = 15;
    public static final int MAX_COD_SEGURANCA_PADRAO = 3;
    public static final int MAX_COD_SEGURANCA_AMEX = 4;

    public static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static final String BANDEIRA_INDETERMINADA = "Indeterminada";
    public static final String BANDEIRA_AMEX = "Amex";
    public static final String BANDEIRA_AURA = "Aura";
    public static final String BANDEIRA_DINERS = "Diners";
    public static final String BANDEIRA_VISA = "Visa";
    public static final String BANDEIRA_DISCOVER = "Discover";
    public static final String BANDEIRA_ELO = "Elo";
    public static final String BANDEIRA_MASTER = "Mastercard";
    public static final String BANDEIRA_MASTER_LINKC = "Master";
    public static final String BANDEIRA_HIPERCARD = "Hipercard";
    public static final String BANDEIRA_JCB = "Jcb";

    /**
     * CARTAO_LINKC, CARTAO_WPS and CARTAO_NEPOS are prefixes of SharedPreferences file names,
     * joined to the client code (and, for NEPOS, the parking id); the other
     * CARTAO_/BANDEIRA_/PORTADOR_ string keys are entry names inside those files.
     */
    public static final String CARTAO_LINKC = "CARTAO_LINKC";
    public static final String PORTADOR_CARTAO = "PORTADORCARTAO";
    public static final String BANDEIRA_CARTAO = "BANDEIRACARTAO";
    public static final String CARTAO_CRIPTOGRAFADO = "CARTAOCRIPTOGRAFADO";
    public static final String CARTAO_MASCARADO = "CARTAOMASCARADO";

    public static final String CARTAO_WPS = "CARTAOWPS";

    public static final String CARTAO_NEPOS = "CARTAO_NEPOS";
    public static final String CARTAO_TOKEN = "CARTAOTOKEN";
    public static final String CARTAO_TOKENIZATIONID = "CARTAOTOKENIZATIONID";

    // Luhn check on a 13 to 19 digit card number
    public static boolean isNumeroCartaoValido(String cardNumber){
        boolean result = false;

        // Starting false means the rightmost (check) digit is added as is, and every second digit
        // moving left is doubled.
        boolean doubled = false;

        if (PATTERN.matcher(cardNumber).matches()) {
            int digitsSum = 0;

            // Worked case "4111111111111111": the eight undoubled 1s add 8, the seven doubled 1s
            // add 14, and the leading 4 doubled adds 8, giving a total of 30, which is valid.
            for (int i = cardNumber.length() -1; i >= 0; i--) {
                int number = Integer.parseInt(cardNumber.substring(i, i + 1));
                if (doubled) {
                    number = 2 * number;
                    if (number > 9) {
                        // Same as summing the two digits of the doubled value, e.g. 7 doubles to
                        // 14, and 14 % 10 + 1 = 5 = 1 + 4.
                        number = (number % 10) + 1;
                    }
                }
                digitsSum = digitsSum + number;
                doubled = !doubled;
            }

            // check sum
            result = 0 == digitsSum % 10;
        }

        return result;
    }

    public static boolean isCodigoSegurancaValido(EditText editText, String descricaoBandeira){
        // The field's length limit is reset to 3 on every call, so switching from Amex to another
        // brand shrinks it back; this call changes the field's filters, not just the result.
        atualizarTamanhoEditText(editText, MAX_COD_SEGURANCA_PADRAO);

        // The comparison ignores case; every other brand, including Indeterminada, must have
        // exactly 3 characters.
        if(BANDEIRA_AMEX.equalsIgnoreCase(descricaoBandeira)){
            atualizarTamanhoEditText(editText, MAX_COD_SEGURANCA_AMEX);

            if(editText.getText().length() != MAX_COD_SEGURANCA_AMEX){
                return false;
            }
        } else {
            if(editText.getText().length() != MAX_COD_SEGURANCA_PADRAO){
                return false;
            }
        }

        return true;
    }

    public static String descobrirBandeira(String numeroCartao){
        // Elo is tried first because some of its prefixes begin with 4 or 5 and would otherwise be
        // taken by the Visa, Aura or Mastercard branches below. Each alternative allows at most 16
        // digits in total, and the length check then requires exactly 16. The patterns are
        // compiled again on each call.
        Pattern pattern = Pattern.compile("^((((636368)|(438935)|(504175)|(451416)|(636297)|(509040)|(509042)|(509043)|(509045)|(509046)|(509047)|(509048)|(509049)" +
                "|(509050)|(509051)|(509052)|(509064)|(509066)|(509067)|(509068)|(509069)|(509074))\\d{0,10})|((5067)|(4576)|(4011))\\d{0,12})$");
        if(pattern.matcher(numeroCartao).find() && numeroCartao.length() == MAX_NUMEROS_CARTAO){
            return BANDEIRA_ELO;
        }

        // Because the length must be 16, a match here means 606282 followed by ten digits.
        pattern = Pattern.compile("^(606282\\d{10}(\\d{3})?)|(3841\\d{15})$"); //HiperCard
        if(pattern.matcher(numeroCartao).find() && numeroCartao.length() == MAX_NUMEROS_CARTAO){
            return BANDEIRA_HIPERCARD;
        }

        // Matches 6011, 644 to 649 or 65 followed by enough digits to make 16 in all.
        pattern = Pattern.compile("^((6011\\d{12})|(64[4-9]\\d{13})|(65\\d{14}))$"); //Discover
        if(pattern.matcher(numeroCartao).find() && numeroCartao.length() == MAX_NUMEROS_CARTAO){
            return BANDEIRA_DISCOVER;
        }

        //Visa: length 13 or 16, prefix 4.
        if (numeroCartao.startsWith("4") && (numeroCartao.length() == MIN_NUMEROS_CARTAO || numeroCartao.length() == MAX_NUMEROS_CARTAO)) {
            return BANDEIRA_VISA;
        }

        // Checked before Mastercard, so a 16-digit number starting with 50 that Elo did not claim
        // becomes Aura, and Mastercard in practice gets only 51 to 59.
        if(numeroCartao.startsWith("50") && numeroCartao.length() == MAX_NUMEROS_CARTAO){
            return BANDEIRA_AURA;
        }

        //Mastercard: length 16, prefix 5.
        if (numeroCartao.startsWith("5") && numeroCartao.length() == MAX_NUMEROS_CARTAO) {
            return BANDEIRA_MASTER;
        }

        if((numeroCartao.startsWith("34") || numeroCartao.startsWith("37")) && numeroCartao.length() == MAX_NUMEROS_CARTAO_AMEX){
            return BANDEIRA_AMEX; //American Express: length 15, prefix 34/37
        }

        if(numeroCartao.startsWith("35") && numeroCartao.length() == MAX_NUMEROS_CARTAO){
            return BANDEIRA_JCB; //JCB: length 16, prefix 35
        }

        // Reached only after JCB and Amex, so a 16-digit number starting with 36 or 38 is Diners
        // unless an earlier branch matched it.
        if((numeroCartao.startsWith("301") || numeroCartao.startsWith("305") || numeroCartao.startsWith("36") || numeroCartao.startsWith("38"))
                && (numeroCartao.length() == 14 || numeroCartao.length() == MAX_NUMEROS_CARTAO)){
            return BANDEIRA_DINERS; //Diners: length 14 or 16, prefix 301, 305, 36, 38
        }

        // Also returned for an empty string or any length that no branch accepts.
        return BANDEIRA_INDETERMINADA;
    }

    public static int getIdBandeira(Context context, String bandeira){
        // Returns the position in the string-array resource; a brand that is not found also gives
        // 0, the same as the first entry.
        String[] bandeiras = context.getResources().getStringArray(R.array.mb_bandeiras_ntk);
        for(int j=0; j<bandeiras.length; j++){
            if(bandeiras[j].equalsIgnoreCase(bandeira)){
                return j;
            }
        }
        return 0;
    }

    public static ArrayList<String> getBandeiras(Context mContext, int[] bandeiras){

        ArrayList<String> listaBandeiras = new ArrayList<>();
        String[] todasBandeiras = mContext.getResources().getStringArray(R.array.mb_bandeiras_ntk);
        // The first resource entry is always placed first. For example, indices {2, 99} with a
        // 5-entry array give [todas[0], todas[2]], because 99 is skipped.
        listaBandeiras.add(todasBandeiras[0]);

        for(int i=0; i< bandeiras.length; i++){
            if(bandeiras[i] >= todasBandeiras.length){
                continue;
            }
            listaBandeiras.add(todasBandeiras[bandeiras[i]]);
        }

        return listaBandeiras;
    }

    public static String criarIdTransacao(String udId){
        // Epoch milliseconds, then udId, then "42"; for example, millis 1234 and udId "abc" give
        // "1234abc42". Two calls in the same millisecond with the same udId give the same id.
        return new Date().getTime() + udId + "42";
    }

    public static void atualizarTamanhoEditText(EditText editText, int tamanho){
        // Replaces every filter already on the field instead of adding to them.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(tamanho)});
    }

    public static String[] getBandeirasCombo(Spinner spinner){
        Adapter modelos = spinner.getAdapter();
        String[] listaModelos = new String[modelos.getCount()];
        for (int i=0; i<modelos.getCount(); i++) {
            // Each adapter item is cast to String, so an adapter holding any other type throws
            // ClassCastException.
            listaModelos[i] = (String)modelos.getItem(i);
        }

        return listaModelos;
    }

    public static String criptData(String key, String input) {
        try {
            // The key is the platform-charset bytes of the string. AES accepts only 16, 24 or 32
            // bytes, so any other length makes init throw, which is caught below.
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(input.getBytes());

            // The result is uppercase hex with two characters per encrypted byte.
            return bytesToHex(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure gives null instead of an exception, so callers must check for null.
            return null;
        }
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for( int j = 0; j < bytes.length; j++ ) {
            // The mask turns the signed byte into 0 to 255; for example, byte -1 becomes 255 and
            // is written as "FF", and 0x3C is written as '3', 'C'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String recuperarNumeroBandeiraNepos(Context context, String codigoCliente, String idEstacionamento){
        SharedPreferences cartaoSP = context.getSharedPreferences(CARTAO_NEPOS + codigoCliente + idEstacionamento, Context.MODE_PRIVATE);
        String numeroCartao = cartaoSP.getString(CARTAO_MASCARADO, "");
        String bandeiraCartao = cartaoSP.getString(BANDEIRA_CARTAO, "");

        // Gives e.g. "XXXX-1234 (Visa)", or " ()" when nothing was saved for that client and
        // parking id.
        return numeroCartao + " (" + bandeiraCartao +")";
    }

    public static void salvarCartaoNepos(Context context, String codigoCliente, String idEstacionamento, String codigoTokenizationId,
                                  String codigoToken, String cartaoMascarado, String descricaoBandeira){
        // All four entries are written together, and commit writes synchronously (its boolean
        // result is ignored here).
        SharedPreferences.Editor cartaoSP = context.getSharedPreferences(CARTAO_NEPOS+ codigoCliente + idEstacionamento, Context.MODE_PRIVATE).edit();
        cartaoSP.putString(CARTAO_TOKENIZATIONID, codigoTokenizationId);
        cartaoSP.putString(CARTAO_TOKEN, codigoToken);
        cartaoSP.putString(CARTAO_MASCARADO, cartaoMascarado);
        cartaoSP.putString(BANDEIRA_CARTAO, descricaoBandeira);
        cartaoSP.commit();
    }

    public static String recuperarCartaoTokenizationIdNepos(Context context, String codigoCliente, String idEstacionamento){
        SharedPreferences cartaoSalvo = context.getSharedPreferences(CARTAO_NEPOS + codigoCliente+ idEstacionamento, Context.MODE_PRIVATE);
        return cartaoSalvo.getString(CARTAO_TOKENIZATIONID, "");
    }

    public static String recuperarCartaoTokenNepos(Context context, String codigoCliente, String idEstacionamento){
        SharedPreferences cartaoSalvo = context.getSharedPreferences(CARTAO_NEPOS + codigoCliente + idEstacionamento, Context.MODE_PRIVATE);
        return cartaoSalvo.getString(CARTAO_TOKEN, "");
    }

    public static String recuperarBandeiraCartaoNepos(Context context, String codigoCliente, String idEstacionamento){
        SharedPreferences cartaoSalvo = context.getSharedPreferences(CARTAO_NEPOS+ codigoCliente + idEstacionamento, Context.MODE_PRIVATE);
        return cartaoSalvo.getString(BANDEIRA_CARTAO, "");
    }

    public static String recuperarCartaoMascaradoNepos(Context context, String codigoCliente, String idEstacionamento){
        SharedPreferences cartaoSalvo = context.getSharedPreferences(CARTAO_NEPOS + codigoCliente + idEstacionamento, Context.MODE_PRIVATE);
        return cartaoSalvo.getString(CARTAO_MASCARADO, "");
    }

    public static void apagarCartaoSalvoNepos(Context context, String codigoCliente, String idEstacionamento){
        SharedPreferences.Editor cartaoSP = context.getSharedPreferences(CARTAO_NEPOS+ codigoCliente + idEstacionamento, Context.MODE_PRIVATE).edit();
        // clear removes every entry in this file; apply writes to disk in the background, while
        // readers in the same process see the cleared values at once.
        cartaoSP.clear();
        cartaoSP.apply();
    }

    public static String criarApiKeyPagamentoAutorizadoWPS(Context context, String numeroTicket, String udId, String bandeira,
                                                           String idTransacao){

        // The order is ticket, udId, brand, transaction id, then the gateway password; changing
        // the order or any value changes the key, and a null argument is joined as the text
        // "null".
        String param = numeroTicket + udId + bandeira + idTransacao;
        String senha = "";
        // When no MBGaragemWPS is set, the password is empty and the hash covers only the
        // parameters.
        if(MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS() != null){
            senha = MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS().getSenhaGateway();
        }

        param += senha;
        param = UtilString.sha1(param);
        // The digest text is lowercased with a fixed pt-BR locale, so the result does not depend
        // on the device locale.
        param = param.toLowerCase(new Locale("pt", "BR"));

        return param;
    }

    public static String criarApiKeyWPS(Context context){
        String senha = "";
        if(MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS() != null){
            senha = MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS().getSenhaGateway();
        }

        // With no garage configured this is always the hash of the empty string.
        senha = UtilString.sha1(senha);
        senha = senha.toLowerCase(new Locale("pt", "BR"));

        return senha;
    }

    public static String criarApiKeyWPS(Context context, String udId){
        // Same recipe as the password-only overload, but with udId placed before the password.
        udId += MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS() != null ? MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS().getSenhaGateway() : "";
        udId = UtilString.sha1(udId);
        udId = udId.toLowerCase(new Locale("pt", "BR"));

        return udId;
    }

    public static String criarApiKeyPagamentoPixWPS(Context context, String numeroTicket, String udId,
                                             String valor, String idTransacao){
        // Same as the authorized-payment key, except that the amount (valor) takes the place of
        // the brand.
        String param = numeroTicket + udId + valor + idTransacao;
        String senha = "";
        if(MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS() != null){
            senha = MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS().getSenhaGateway();
        }

        param += senha;
        param = UtilString.sha1(param);
        param = param.toLowerCase(new Locale("pt", "BR"));

        return param;
    }

    public static String criarApiKeyPagamentoWPS(Context context, String numeroTicket, String udId,
                                          String enderecoIP, String bandeira, String portador, String idTransacao){
        // The udId parameter is reused to build the text in the order ticket, udId, IP, brand,
        // holder, transaction id, and the password is added next.
        udId = numeroTicket + udId + enderecoIP + bandeira + portador + idTransacao;
        udId += MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS() != null ? MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS().getSenhaGateway() : "";
        udId = UtilString.sha1(udId);
        udId = udId.toLowerCase(new Locale("pt", "BR"));

        return udId;
    }

    public static void salvarCartaoWPS(Context context, String codigoCliente, String numeroCartaoCriptografado,
                                       String numeroCartao, String descricaoBandeira){
        SharedPreferences.Editor cartaoSP = context.getSharedPreferences(CARTAO_WPS+ codigoCliente, Context.MODE_PRIVATE).edit();
        cartaoSP.putString(CARTAO_CRIPTOGRAFADO, numeroCartaoCriptografado);
        // Only the last four digits of the plain number are kept, behind a fixed mask whatever the
        // length; for example, a 15-digit Amex ending in 0005 is stored as "XXXX-XXXX-XXXX-0005".
        cartaoSP.putString(CARTAO_MASCARADO, "XXXX-XXXX-XXXX-" + retornaQuatroUltimosDigitos(numeroCartao));
        cartaoSP.putString(BANDEIRA_CARTAO, descricaoBandeira);
        cartaoSP.commit();
    }

    public static String recuperarCartaoCriptografadoWPS(Context context, String codigoCliente){
        SharedPreferences cartaoSalvo = context.getSharedPreferences(CARTAO_WPS + codigoCliente, Context.MODE_PRIVATE);
        return cartaoSalvo.getString(CARTAO_CRIPTOGRAFADO, "");
    }

    public static String recuperarBandeiraCartaoWPS(Context context, String codigoCliente){
        SharedPreferences cartaoSalvo = context.getSharedPreferences(CARTAO_WPS+ codigoCliente, Context.MODE_PRIVATE);
        return cartaoSalvo.getString(BANDEIRA_CARTAO, "");
    }

    public static String recuperarCartaoMascaradoWPS(Context context, String codigoCliente){
        SharedPreferences cartaoSalvo = context.getSharedPreferences(CARTAO_WPS + codigoCliente, Context.MODE_PRIVATE);
        return cartaoSalvo.getString(CARTAO_MASCARADO, "");
    }

    public static void apagarCartaoSalvoWPS(Context context, String codigoCliente){
        SharedPreferences.Editor cartaoSP = context.getSharedPreferences(CARTAO_WPS + codigoCliente, Context.MODE_PRIVATE).edit();
        cartaoSP.clear();
        // Unlike the NEPOS and Linkc deletes, this one uses commit, so the file is written before
        // the method returns.
        cartaoSP.commit();
    }

    public static void salvarCartaoLinkc(Context context, String codigoCliente, String numeroCartaoCriptografado,
                                         String numeroCartao, String descricaoBandeira, String nomePortador){
        SharedPreferences.Editor cartaoSP = context.getSharedPreferences(CARTAO_LINKC+ codigoCliente, Context.MODE_PRIVATE).edit();
        cartaoSP.putString(CARTAO_CRIPTOGRAFADO, numeroCartaoCriptografado);
        cartaoSP.putString(CARTAO_MASCARADO, "XXXX-XXXX-XXXX-" + retornaQuatroUltimosDigitos(numeroCartao));
        cartaoSP.putString(BANDEIRA_CARTAO, descricaoBandeira);
        // The holder name is saved only in the Linkc store.
        cartaoSP.putString(PORTADOR_CARTAO, nomePortador);
        cartaoSP.commit();
    }

    public static String recuperarCartaoCriptografadoLinkc(Context context, String codigoCliente){
        SharedPreferences cartaoSalvo = context.getSharedPreferences(CARTAO_LINKC + codigoCliente, Context.MODE_PRIVATE);
        return cartaoSalvo.getString(CARTAO_CRIPTOGRAFADO, "");
    }

    public static String recuperarBandeiraCartaoLinkc(Context context, String codigoCliente){
        SharedPreferences cartaoSalvo = context.getSharedPreferences(CARTAO_LINKC+ codigoCliente, Context.MODE_PRIVATE);
        return cartaoSalvo.getString(BANDEIRA_CARTAO, "");
    }

    public static String recuperarCartaoMascaradoLinkc(Context context, String codigoCliente){
        SharedPreferences cartaoSalvo = context.getSharedPreferences(CARTAO_LINKC + codigoCliente, Context.MODE_PRIVATE);
        return cartaoSalvo.getString(CARTAO_MASCARADO, "");
    }

    public static String recuperarPortadorCartaoLinkc(Context context, String codigoCliente){
        SharedPreferences cartaoSalvo = context.getSharedPreferences(CARTAO_LINKC + codigoCliente, Context.MODE_PRIVATE);
        return cartaoSalvo.getString(PORTADOR_CARTAO, "");
    }

    public static void apagarCartaoSalvoLinkc(Context context, String codigoCliente){
        SharedPreferences.Editor cartaoSP = context.getSharedPreferences(CARTAO_LINKC+ codigoCliente, Context.MODE_PRIVATE).edit();
        cartaoSP.clear();
        cartaoSP.apply();
    }

    public static String retornaQuatroUltimosDigitos(String numeroCartao){
        // A number shorter than four characters is returned whole, e.g. "123" gives "123"; null
        // throws.
        if(numeroCartao.length() < 4){
            return numeroCartao;
        }
        return numeroCartao.substring(numeroCartao.length() - 4);
    }

    public static String getLocalIpAddress() {
        try {
            // Walks every interface in the order it is listed and returns the first address that
            // is not loopback, which may be IPv4 or IPv6.
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("getLocalIpAddress", ex.toString());
        }
        // Returned when no non-loopback address exists or when listing the interfaces throws
        // SocketException.
        return "0.0.0.0";
    }
}
