package br.com.ralratro.frameworkestacionamento.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UtilString {

    /**
     * SHA-1 of the UTF-8 bytes as 40 lower-case hex digits.
     */
    public static String sha1(String texto) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(String.valueOf(texto).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 11 digits, not all equal, with both check digits right. Anything else gives false.
     */
    public static boolean validaCPF(String cpf) {
        if (cpf == null || !cpf.matches("[0-9]{11}") || cpf.matches("(\\d)\\1{10}")) {
            return false;
        }
        return digitoVerificador(cpf, 9, false) == cpf.charAt(9) - '0'
                && digitoVerificador(cpf, 10, false) == cpf.charAt(10) - '0';
    }

    /**
     * 14 digits, not all equal, with both check digits right. Anything else gives false.
     */
    public static boolean validaCNPJ(String cnpj) {
        if (cnpj == null || !cnpj.matches("[0-9]{14}") || cnpj.matches("(\\d)\\1{13}")) {
            return false;
        }
        return digitoVerificador(cnpj, 12, true) == cnpj.charAt(12) - '0'
                && digitoVerificador(cnpj, 13, true) == cnpj.charAt(13) - '0';
    }

    /**
     * Check digit of the first tamanho digits, weighted from the right 2, 3, 4... (CPF) or 2 to 9
     * and again from 2 (CNPJ); a remainder below 2 gives 0.
     */
    private static int digitoVerificador(String numero, int tamanho, boolean cnpj) {
        int soma = 0;
        for (int i = 0; i < tamanho; i++) {
            int peso = cnpj ? 2 + (tamanho - 1 - i) % 8 : tamanho + 1 - i;
            soma += (numero.charAt(i) - '0') * peso;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }
}
