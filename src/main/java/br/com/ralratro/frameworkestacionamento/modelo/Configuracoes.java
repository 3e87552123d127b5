/*
 * Static helpers that read and write the framework's settings in one private SharedPreferences
 * file named by SHARED_PREF_PREFIX. Getters return a default or null when a key is missing. Each
 * garage getter rebuilds its object only when its required keys are present and valid, and returns
 * null otherwise. Setters write through an editor and return the result of commit(), which writes
 * synchronously and reports success. Payment methods are stored as a count plus keys indexed from
 * 0, so getMeiosPagamento reads back what setMeiosPagamento wrote only while both use the same key
 * prefixes and enum ordinals.
 */
package br.com.ralratro.frameworkestacionamento.modelo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class Configuracoes {

    /**
     * Name of the preferences file every method opens; changing it makes all reads look in a
     * different, initially empty file.
     */
    public static final String SHARED_PREF_PREFIX = "MBFrameworkEstacionamento";

    public static final String PLACA = "placa";
    public static final String ADICAO_CUPOM_ATIVADO = "adicao_cupom_ativado";
    public static final String ESTACIONAMENTO_ATIVADO = "estacionamento_ativado";
    public static final String TOTAL_MEIOS_PAGAMENTO = "total_meios_pagamento";
    /**
     * Prefix joined with the list index to form one key per payment method, e.g.
     * "nome_pagamento_0", "nome_pagamento_1".
     */
    public static final String NOME_PAGAMENTO = "nome_pagamento_";
    /**
     * Prefix joined with the index, e.g. "tipo_pagamento_0", holding the enum ordinal written by
     * setMeiosPagamento.
     */
    public static final String TIPO_PAGAMENTO = "tipo_pagamento_";
    public static final String GARAGEM_NEPOS_TRACKING_ID = "garagem_nepos_tracking_id";
    public static final String GARAGEM_NEPOS_URL_GATEWAY = "garagem_nepos_url_gateway";
    public static final String GARAGEM_NEPOS_ID_GARAGEM = "garagem_nepos_id_garagem";
    public static final String GARAGEM_NEPOS_LIMITE_DIAS_COMPROVANTES = "garagem_nepos_limite_dias_comprovantes";
    public static final String GARAGEM_NEPOS_NOME_GARAGEM = "garagem_nepos_nome_garagem";
    public static final String GARAGEM_LINKC_TRACKING_ID = "garagem_linkc_tracking_id";
    public static final String GARAGEM_LINKC_URL_GATEWAY = "garagem_linkc_url_gateway";
    public static final String GARAGEM_LINKC_USUARIO_GATEWAY = "garagem_linkc_usuario_gateway";
    public static final String GARAGEM_LINKC_SENHA_GATEWAY = "garagem_linkc_senha_gateway";
    public static final String GARAGEM_LINKC_NOME = "garagem_linkc_nome";
    public static final String GARAGEM_WPS_NOME = "garagem_wps_nome";
    public static final String GARAGEM_WPS_API_KEY_ID = "garagem_wps_apikey_id";
    public static final String GARAGEM_WPS_ID = "garagem_wps_id";
    public static final String GARAGEM_WPS_URL_GATEWAY = "garagem_wps_url_gateway";
    public static final String GARAGEM_WPS_SENHA_GATEWAY = "garagem_wps_senha_gateway";
    public static final String GARAGEM_WPS_TRACKING_ID = "garagem_wps_tracking_id";
    public static final String ID_USUARIO = "id_usuario";

    public static boolean getAdicaoCupomAtivado(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(ADICAO_CUPOM_ATIVADO,false);
    }

    /**
     * Returns 0 when the key was never written.
     */
    public static int getEstacionamentoAtivado(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(ESTACIONAMENTO_ATIVADO,0);
    }

    /**
     * Returns null both when never set and after setIdUsuario received an empty string, because
     * that setter stores null instead.
     */
    public static String getIdUsuario(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        return sharedPreferences.getString(ID_USUARIO,null);
    }

    /**
     * All five strings are required; if any key is missing the whole garage is reported as absent
     * with null.
     */
    public static MBGaragemLinkc getMBGaragemLinkc(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        String urlGateway = sharedPreferences.getString(GARAGEM_LINKC_URL_GATEWAY,null);
        String usuarioGateway = sharedPreferences.getString(GARAGEM_LINKC_USUARIO_GATEWAY,null);
        String senhaGateway = sharedPreferences.getString(GARAGEM_LINKC_SENHA_GATEWAY,null);
        String trackingId = sharedPreferences.getString(GARAGEM_LINKC_TRACKING_ID,null);
        String nome = sharedPreferences.getString(GARAGEM_LINKC_NOME,null);
        if(urlGateway==null || usuarioGateway==null || senhaGateway==null || trackingId==null || nome==null){
            return null;
        }else{
            return new MBGaragemLinkc(urlGateway,usuarioGateway,senhaGateway,trackingId,nome);
        }
    }

    public static MBGaragemNepos getMBGaragemNepos(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        String urlGateway = sharedPreferences.getString(GARAGEM_NEPOS_URL_GATEWAY,null);
        String idEstacionamento = sharedPreferences.getString(GARAGEM_NEPOS_ID_GARAGEM,null);
        String trackingId = sharedPreferences.getString(GARAGEM_NEPOS_TRACKING_ID,null);
        String nomeGaragem = sharedPreferences.getString(GARAGEM_NEPOS_NOME_GARAGEM,null);
        // A missing limit falls back to 360, matching the default in MBGaragemNepos; a stored
        // negative value makes the garage count as absent.
        int limiteDiasComprovantes = sharedPreferences.getInt(GARAGEM_NEPOS_LIMITE_DIAS_COMPROVANTES,360);

        if(urlGateway==null || idEstacionamento==null || trackingId==null || nomeGaragem==null || limiteDiasComprovantes<0){
            return null;
        }else{
            return new MBGaragemNepos(urlGateway,idEstacionamento,trackingId,nomeGaragem,limiteDiasComprovantes);
        }
    }

    /**
     * Only garagemId (must be above 0), URL, password and tracking id are checked; apiKeyId
     * defaults to 0 and nome may be null without rejecting the garage.
     */
    public static MBGaragemWPS getMBGaragemWPS(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        int garagemId = sharedPreferences.getInt(GARAGEM_WPS_ID,0);
        int apiKeyId = sharedPreferences.getInt(GARAGEM_WPS_API_KEY_ID,0);
        String urlGateway = sharedPreferences.getString(GARAGEM_WPS_URL_GATEWAY,null);
        String senhaGateway = sharedPreferences.getString(GARAGEM_WPS_SENHA_GATEWAY,null);
        String trackingId = sharedPreferences.getString(GARAGEM_WPS_TRACKING_ID,null);
        String nome = sharedPreferences.getString(GARAGEM_WPS_NOME,null);
        if(garagemId<=0 || urlGateway==null || senhaGateway==null || trackingId==null){
            return null;
        }else{
            return new MBGaragemWPS(garagemId,urlGateway,senhaGateway,apiKeyId,trackingId,nome);
        }
    }

    /**
     * Reads the stored count, then one name and type per index below it; with no count stored the
     * loop runs zero times and an empty list is returned. A missing name key yields an item with a
     * null name.
     */
    public static ArrayList<MBMeioPagamento> getMeiosPagamento(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        ArrayList<MBMeioPagamento> meiosPagamento = new ArrayList<>();
        int totalPagamentos = sharedPreferences.getInt(TOTAL_MEIOS_PAGAMENTO,0);
        for(int i=0;i<totalPagamentos;i++){
            String nome = sharedPreferences.getString(NOME_PAGAMENTO+i,null);
            int tipo = sharedPreferences.getInt(TIPO_PAGAMENTO+i,0);
            // Type 0 maps to card and any other value to Pix, so a stored 1 (Pix's ordinal) gives
            // Pix; this depends on the enum order in MBMeioPagamento.
            MBMeioPagamento.MBTipoPagamento mbTipoPagamento = tipo==0?MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoCartao: MBMeioPagamento.MBTipoPagamento.MBTipoPagamentoPix;
            meiosPagamento.add(new MBMeioPagamento(nome,mbTipoPagamento));
        }
        return meiosPagamento;
    }

    public static String getPlaca(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PLACA,null);
    }

    /**
     * Returns the value of commit(): true when the write reached storage.
     */
    public static boolean setAdicaoCupomAtivado(Context context, boolean ativo){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ADICAO_CUPOM_ATIVADO, ativo);
        return editor.commit();
    }

    public static boolean setEstacionamentoAtivado(Context context, int estacionamentoAtivado){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(ESTACIONAMENTO_ATIVADO, estacionamentoAtivado);
        return editor.commit();
    }

    public static boolean setIdUsuario(Context context, String idUsuario){
        // An empty id is turned into null; putString with null removes the key, so getIdUsuario
        // then returns null.
        idUsuario = idUsuario!=null && idUsuario.isEmpty()?null:idUsuario;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ID_USUARIO, idUsuario);
        return editor.commit();
    }

    /**
     * A null garage returns false and leaves stored values untouched. A null field removes its
     * key, which then makes getMBGaragemLinkc return null.
     */
    public static boolean setMBGaragemLinkc(Context context, MBGaragemLinkc mbGaragemLinkc){
        if(mbGaragemLinkc==null){
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(GARAGEM_LINKC_URL_GATEWAY, mbGaragemLinkc.getUrlGateway());
        editor.putString(GARAGEM_LINKC_USUARIO_GATEWAY, mbGaragemLinkc.getUsuarioGateway());
        editor.putString(GARAGEM_LINKC_SENHA_GATEWAY, mbGaragemLinkc.getSenhaGateway());
        editor.putString(GARAGEM_LINKC_TRACKING_ID, mbGaragemLinkc.getTrackingId());
        editor.putString(GARAGEM_LINKC_NOME, mbGaragemLinkc.getNomeGaragem());
        return editor.commit();
    }

    public static boolean setMBGaragemNepos(Context context, MBGaragemNepos mbGaragemNepos){
        if(mbGaragemNepos==null){
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(GARAGEM_NEPOS_URL_GATEWAY, mbGaragemNepos.getUrlGateway());
        editor.putString(GARAGEM_NEPOS_ID_GARAGEM, mbGaragemNepos.getIdEstacionamento());
        editor.putString(GARAGEM_NEPOS_TRACKING_ID, mbGaragemNepos.getTrackingId());
        editor.putString(GARAGEM_NEPOS_NOME_GARAGEM, mbGaragemNepos.getNomeGaragem());
        // A negative limit stored here later makes getMBGaragemNepos reject the whole garage.
        editor.putInt(GARAGEM_NEPOS_LIMITE_DIAS_COMPROVANTES, mbGaragemNepos.getLimiteDiasComprovantes());
        return editor.commit();
    }

    /**
     * A garagemId of 0 or less is stored as is, but getMBGaragemWPS then treats the garage as
     * absent.
     */
    public static boolean setMBGaragemWPS(Context context, MBGaragemWPS mbGaragemWPS){
        if(mbGaragemWPS==null){
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(GARAGEM_WPS_URL_GATEWAY, mbGaragemWPS.getUrlGateway());
        editor.putString(GARAGEM_WPS_SENHA_GATEWAY, mbGaragemWPS.getSenhaGateway());
        editor.putInt(GARAGEM_WPS_ID, mbGaragemWPS.getGaragemId());
        editor.putString(GARAGEM_WPS_TRACKING_ID, mbGaragemWPS.getTrackingId());
        editor.putInt(GARAGEM_WPS_API_KEY_ID, mbGaragemWPS.getApiKeyId());
        editor.putString(GARAGEM_WPS_NOME, mbGaragemWPS.getNome());
        return editor.commit();
    }

    /**
     * A null or empty list returns false without writing, so this method cannot clear a previously
     * saved list.
     */
    public static boolean setMeiosPagamento(Context context, ArrayList<MBMeioPagamento> meiosPagamento){
        if(meiosPagamento==null || meiosPagamento.isEmpty()){
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The count bounds the read loop. For example, saving 2 items after 3 leaves the index-2
        // keys in the file, but getMeiosPagamento ignores them.
        editor.putInt(TOTAL_MEIOS_PAGAMENTO,meiosPagamento.size());
        int indice = 0;
        for(MBMeioPagamento mbMeioPagamento : meiosPagamento){
            // Stores the enum ordinal (card 0, Pix 1). Each item needs a non-null tipo; otherwise
            // ordinal() throws before commit and nothing is saved.
            editor.putInt(TIPO_PAGAMENTO+indice,mbMeioPagamento.getTipo().ordinal());
            editor.putString(NOME_PAGAMENTO+indice,mbMeioPagamento.getNome());
            indice++;
        }
        return editor.commit();
    }

    /**
     * Same normalization as setIdUsuario: an empty plate becomes null, which removes the key.
     */
    public static boolean setPlaca(Context context, String placa){
        placa = placa!=null && placa.isEmpty()?null:placa;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_PREFIX, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PLACA, placa);
        return editor.commit();
    }


}
