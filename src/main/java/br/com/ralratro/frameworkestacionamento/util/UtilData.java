/*
 * Splits the time between an entry Date and an exit Date into whole days, hours, minutes and
 * seconds, and formats them from a pattern of unit markers. getPermanenciaFormatada runs the four
 * calculators and passes their results to formatarDataPermanencia. The rest converts date strings
 * between SimpleDateFormat patterns and checks timestamp strings against the device clock; each
 * method creates its own formatter, so no state is shared.
 */
package br.com.ralratro.frameworkestacionamento.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class UtilData {
    /**
     * D, H, MIN and SEG are searched for as substrings of a pattern, and the combined constants
     * simply join them, e.g. D_H_MIN_SEG is "dhmins".
     */
    public static final String D = "d";
    public static final String H = "h";
    public static final String MIN = "min";
    public static final String SEG = "s";
    public final static String D_H = "dh";
    public final static String D_H_MIN = "dhmin";
    public final static String D_H_MIN_SEG = "dhmins";
    public final static String H_MIN = "hmin";
    public final static String H_MIN_SEG = "hmins";
    public final static String MIN_SEG = "mins";

    public static long calcularDiasPermanencia(Date dataHoraEntrada, Date dataHoraSaida){
        // When the exit is at or before the entry, the difference is not positive and 0 days is
        // returned.
        long permanenciaDias = calcularMilisegPermanencia(dataHoraEntrada, dataHoraSaida);
        //Deve ser divido por 86400000 no caso teremos dias
        permanenciaDias = permanenciaDias > 0 ? permanenciaDias  / 86400000 : 0;
        return permanenciaDias;
    }

    public static long calcularHorasPermanencia(Date dataHoraEntrada, Date dataHoraSaida){
        // The hours are what remains after whole days are removed, so they never exceed 23, and
        // days are never folded into the hours.
        long permanenciaHoras = calcularMilisegPermanencia(dataHoraEntrada, dataHoraSaida);
        //Primeiro deve tirar os dias completos para depois calcular as horas.
        permanenciaHoras = permanenciaHoras > 0 ? permanenciaHoras  % 86400000 / 3600000 : 0; //86400000 é a quantidade de milisegundos em um dia, 3600000 é a quantidade de milisegundos em hora
        return permanenciaHoras;
    }

    public static long calcularMinutosPermanencia(Date dataHoraEntrada, Date dataHoraSaida){
        long permanenciaMinutos = calcularMilisegPermanencia(dataHoraEntrada, dataHoraSaida);
        //Primeiro deve tirar os dias e horas completos para depois calcular os minutos.
        permanenciaMinutos = permanenciaMinutos > 0 ? permanenciaMinutos  % 86400000 % 3600000 / 60000 : 0; //86400000 é a quantidade de milisegundos em um dia, 3600000 é a quantidade de milisegundos em hora, 60000 é a quantidade de milisegundos em 1 min
        return permanenciaMinutos;
    }

    public static long calcularSegundosPermanencia(Date dataHoraEntrada, Date dataHoraSaida){
        long permanenciaSegundos = calcularMilisegPermanencia(dataHoraEntrada, dataHoraSaida);
        //Primeiro deve tirar os dias, horas e minutos completos para depois calcular os segundos.
        permanenciaSegundos = permanenciaSegundos > 0 ? permanenciaSegundos  % 86400000 % 3600000 % 60000 / 1000 : 0; //86400000 é a quantidade de milisegundos em um dia, 3600000 é a quantidade de milisegundos em hora, 60000 é a quantidade de milisegundos em 1 min
        return permanenciaSegundos;
    }

    public static long calcularMilisegPermanencia(Date dataHoraEntrada, Date dataHoraSaida){
        // Negative when the exit is before the entry; every calculator above turns that into 0.
        return dataHoraSaida.getTime() - dataHoraEntrada.getTime();
    }

    public static String formatarDataPermanencia(long dias, long horas, long minutos, long segundos, String padraoPermanencia){
        StringBuffer permanencia = new StringBuffer();

        // A null pattern, or one containing none of the unit markers, falls back to "hmin".
        // Because matching is by substring, any text that contains the letters d, h or s, or the
        // text min, enables that unit.
        if(padraoPermanencia == null  || !(padraoPermanencia.contains(D) || padraoPermanencia.contains(H) ||
                                            padraoPermanencia.contains(MIN) || padraoPermanencia.contains(SEG))){
            padraoPermanencia = H_MIN;
        }

        // Days appear only when above zero, but hours are printed even when zero, e.g. "0h05min".
        if(padraoPermanencia.contains(D) && dias > 0) {
            permanencia.append(dias);
            permanencia.append("d");
        }
        if(padraoPermanencia.contains(H)) {
            permanencia.append(horas);
            permanencia.append("h");
        }
        if(padraoPermanencia.contains(MIN)){
            // Minutes and seconds are padded to two digits; hours are not.
            if(minutos < 10) {
                permanencia.append("0");
            }
            permanencia.append(minutos);
            permanencia.append("min");
        }

        if(padraoPermanencia.contains(SEG)){
            if(segundos < 10) {
                permanencia.append("0");
            }
            permanencia.append(segundos);
            permanencia.append("s");
        }

        return permanencia.toString();
    }

    public static String getPermanenciaFormatada(Date dataHoraEntrada, Date dataHoraSaida, String padraoPermanencia){
        // Worked case for a difference of 95445000 ms: 1 day, 9045000 ms left gives 2 hours,
        // 1845000 ms left gives 30 minutes and 45 seconds, so "dhmins" gives "1d2h30min45s" and
        // "hmin" gives "2h30min".
        long dias = UtilData.calcularDiasPermanencia(dataHoraEntrada, dataHoraSaida);
        long horas = UtilData.calcularHorasPermanencia(dataHoraEntrada, dataHoraSaida);
        long min = UtilData.calcularMinutosPermanencia(dataHoraEntrada, dataHoraSaida);
        long seg = UtilData.calcularSegundosPermanencia(dataHoraEntrada, dataHoraSaida);

        return UtilData.formatarDataPermanencia(dias, horas, min, seg, padraoPermanencia);
    }

    public static String formatarDataHoraParaDDMMYYYYHHMM(Date data){
        // Uses the device's default locale and time zone.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(data);
    }

    public static String formatarIsoParaDDMMYYYYHHMM(String data) throws ParseException {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        Date date;

        // A "." selects the pattern with milliseconds and a zone offset. Without one, the text
        // must be in plain seconds form and is read in the device's time zone. Text that cannot be
        // parsed throws ParseException to the caller.
        if(data.contains(".")){
            date = isoFormat.parse(data);
        } else {
            isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            date = isoFormat.parse(data);
        }
        SimpleDateFormat conformFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        return conformFormat.format(date);
    }

    public static String formatarDataParaMMDDYYYY(String data) throws ParseException {
        // The formatter is lenient by default, so out-of-range days or months roll over instead of
        // failing.
        SimpleDateFormat formatoEntrada = new SimpleDateFormat("dd/MM/yyyy");
        Date date = formatoEntrada.parse(data);

        SimpleDateFormat formatoSaida = new SimpleDateFormat("MM/dd/yyyy");
        return formatoSaida.format(date);
    }

    public static String formatarDataParaMMYY(String data) throws ParseException {
        SimpleDateFormat formatoEntrada = new SimpleDateFormat("MM/yyyy");
        Date date = formatoEntrada.parse(data);
        SimpleDateFormat formatoSaida = new SimpleDateFormat("MM/yy");
        return formatoSaida.format(date);
    }

    public static String formatarDataParaDDMMYYYY(Date data){
        return new SimpleDateFormat("dd/MM/yyyy").format(data);
    }

    public static String formatarDataParaDDMMYYYY(long data){
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(data));
    }

    public static String formatarIsoParaDDMMYYYY(String data) throws ParseException {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        Date date;

        if(data.contains(".")){
            date = isoFormat.parse(data);
        } else {
            isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            date = isoFormat.parse(data);
        }

        SimpleDateFormat conformFormat = new SimpleDateFormat("dd/MM/yyyy");
        return conformFormat.format(date);
    }

    public static boolean isDataAposDezMinutos(String dataToken){
        // The string is read in the device's time zone; a parse failure makes the method return
        // false.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        boolean tokenValido = true;

        try {
            Date dataExpiracaoToken = isoFormat.parse(dataToken);
            // The reference point is ten minutes before now, so a timestamp up to ten minutes in
            // the past still counts as valid.
            Date dataAgora = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10));
            tokenValido = dataExpiracaoToken.after(dataAgora);
        } catch (ParseException e) {
            e.printStackTrace();
            tokenValido = false;
        }

        return tokenValido;
    }

    public static boolean isDataExpirada(String dataToken){
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Starting as true means a string that cannot be parsed counts as expired.
        boolean expirada = true;

        try {
            Date dataExpiracaoToken = isoFormat.parse(dataToken);
            Date dataAgora = new Date(System.currentTimeMillis());
            // The comparison is strict, so a timestamp equal to the current millisecond is not
            // expired.
            expirada = dataExpiracaoToken == null || dataExpiracaoToken.before(dataAgora);
        } catch (ParseException e) {
            e.printStackTrace();
            expirada = true;
        }

        return expirada;
    }

    public static boolean isDataAnteriorAoLimite(String data, int limiteDias){
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        boolean anterior = true;

        try {
            Date dataInformada = isoFormat.parse(data);

            Calendar calendar = Calendar.getInstance();
            // A negative limiteDias moves the limit into the future.
            calendar.add(Calendar.DATE, -limiteDias);

            // Formatting and parsing again drops the time of day, so the limit is midnight of that
            // day. With limiteDias 30, a date exactly 30 days ago equals the limit and gives
            // false, and a date 31 days ago gives true.
            Date dataLimite = isoFormat.parse(isoFormat.format(calendar.getTime()));

            anterior = dataInformada == null || dataInformada.before(dataLimite);
        } catch (ParseException e) {
            e.printStackTrace();
            // A date that cannot be parsed is treated as earlier than the limit.
            anterior = true;
        }

        return anterior;
    }

    public static String getAnoDeMesEAno(String data) throws ParseException {
        // The input must use a two-digit year, unlike the "MM/yyyy" inputs of the other month-year
        // methods.
        SimpleDateFormat formatoEntrada = new SimpleDateFormat("MM/yy");
        Date date = formatoEntrada.parse(data);

        SimpleDateFormat formatoSaida = new SimpleDateFormat("yy");
        return formatoSaida.format(date);
    }

    public static String getMesDeMesEAno(String data) throws ParseException {
        SimpleDateFormat formatoEntrada = new SimpleDateFormat("MM/yyyy");
        Date date = formatoEntrada.parse(data);

        SimpleDateFormat formatoSaida = new SimpleDateFormat("MM");
        return formatoSaida.format(date);
    }

    public static String formatarDataParaMMYYYYSemBarra(String data) throws ParseException {
        SimpleDateFormat formatoEntrada = new SimpleDateFormat("MM/yyyy");
        Date date = formatoEntrada.parse(data);

        SimpleDateFormat formatoSaida = new SimpleDateFormat("MMyyyy");
        return formatoSaida.format(date);
    }

    public static Date parseStringParaDate(String data, String padrao) {
        SimpleDateFormat sdf = new SimpleDateFormat(padrao, Locale.getDefault());

        // With strict parsing, a value such as day 31 in a 30-day month fails and returns null
        // instead of rolling into the next month, so callers must check for null.
        sdf.setLenient(false);

        Date date;
        try {
            date = sdf.parse(data);
        } catch (ParseException pe) {
            date = null;
            pe.printStackTrace();
        }

        return date;
    }
}
