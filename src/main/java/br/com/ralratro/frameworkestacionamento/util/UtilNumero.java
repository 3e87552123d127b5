/*
 * Static helpers for number text: a digits-only check, cents to decimal text, pt-BR currency
 * formatting for double and BigDecimal, and removal of leading zeros or of every non-digit
 * character.
 */
package br.com.ralratro.frameworkestacionamento.util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class UtilNumero {

    public static boolean ehNumeroInteiro(String texto) {
        if (texto == null)
            return false;

        // At least one ASCII digit and nothing else, so "" and "-5" give false while "007" gives
        // true.
        Pattern intPattern = Pattern.compile("[0-9]+");
        return intPattern.matcher(texto).matches();
    }

    public static String formatarCentavosParaReal(int valorEmCentavos) {
        // Gives plain double text, not currency: 150 gives "1.5".
        return String.valueOf((valorEmCentavos / 100.0));
    }

    public static String formatarValorParaPreco(double precoReal) {
        return NumberFormat.getCurrencyInstance(new Locale("pt", "br")).format(precoReal);
    }

    public static String removeZerosEsquerda(String texto) {
        // The lookahead keeps the last zero, so "000" becomes "0" and "0120" becomes "120".
        return texto.replaceFirst("^0+(?!$)", "");
    }

    public static String removerNotNumero(String valor) {
        return valor.replaceAll("[^0-9]", "");
    }

    public static String formatarValorParaPreco(BigDecimal precoReal) {
        return NumberFormat.getCurrencyInstance(new Locale("pt", "br")).format(precoReal);
    }

}
