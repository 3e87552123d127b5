/*
 * Starts the parking-payment screens for three kinds of garage (WPS, Linkc and Nepos) from one
 * shared, lazily created instance. Each public entry point checks its arguments and reports
 * problems through the caller's Callback. It then writes the garage, user and parking type into
 * Configuracoes, starts a ConexaoBloqueioGaragem, and opens the asked-for activity or fragment
 * only if the garage is not flagged as blocked. The blocked flag lives in SharedPreferences under
 * the current tracking id and is updated by the shared ConexaoListener. When a success arrives
 * after a blocked state, the listener opens the screen the last entry point asked for, using
 * acaoSolicitada or the solicitouAbrirExtrato flags.
 */
package br.com.ralratro.frameworkestacionamento;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentManager;

import br.com.ralratro.frameworkestacionamento.conexao.Conexao;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoBloqueioGaragem;
import br.com.ralratro.frameworkestacionamento.conexao.ConexaoListener;
import br.com.ralratro.frameworkestacionamento.modelo.Configuracoes;
import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemLinkc;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemNepos;
import br.com.ralratro.frameworkestacionamento.modelo.MBGaragemWPS;
import br.com.ralratro.frameworkestacionamento.modelo.MBMeioPagamento;
import br.com.ralratro.frameworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TransacaoPixWPS;
import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * All state except the garage configuration is held in memory on the single instance. Garage data,
 * user id, plate, payment methods and the active parking type go through Configuracoes, so the
 * getters below return whatever the most recent entry point stored.
 */
public class MBFrameworkEstacionamento {

    /**
     * Parking-type ids written by Configuracoes.setEstacionamentoAtivado in each entry point and
     * compared in the connection success handler to pick which screen to reopen.
     */
    public static int WPS = 2;
    public static int LINKC = 3;
    public static int NEPOS = 4;

    /**
     * Values of acaoSolicitada for the WPS path; 0, set by iniciarWpsCupomOpcional, means the
     * plain parking screen.
     */
    public static int WPS_ACAO_ABRIR_EXTRATO = 1;
    public static int WPS_ACAO_ABRIR_TRANSACAO_PIX_PENDENTE = 2;
    /**
     * Upper bound that iniciarWpsCupomOpcional checks valorMinimoPagamentoComPromoWPS against: 100
     * passes, 101 is rejected.
     */
    public static int WPS_VALOR_MAXIMO_PAGAMENTO_COM_CUPOM = 100;

    /**
     * Created on the first getInstance call and reused afterwards, so the Context passed first is
     * the one every later call uses.
     */
    private static MBFrameworkEstacionamento instance;
    /**
     * Replaced by a new connection on each entry point that gets past validation.
     */
    private ConexaoBloqueioGaragem conexaoBloqueioGaragem;

    /**
     * Kept only in memory, not in Configuracoes. The coupon overloads and the Pix transaction path
     * set it, the no-coupon WPS overloads set it to null, and iniciarWPSParaExibirExtrato clears
     * it.
     */
    private MBCupomEstacionamentoWPS cupomEstacionamentoWPSAplicado;
    private MBFrameworkEstacionamentoWPSListener wpsListener;
    private MBFrameworkEstacionamentoLinkcListener linkcListener;
    private MBFrameworkEstacionamentoNeposListener neposListener;
    private MBFrameworkEstacionamentoAnalyticsListener analyticsListener;
    private MBFrameworkEstacionamentoFirebaseListener firebaseListener;

    private boolean adicaoCupomAtivado;
    private Callback callback;

    private boolean esconderLogoPoweredBy = false;
    private boolean solicitouAbrirExtratoWPS;
    private boolean solicitouAbrirExtratoLinkc;
    private boolean solicitouAbrirExtratoNepos;
    /**
     * Built by iniciarWPSParaExibirTransacao and kept so the success handler can still open it if
     * the garage was blocked when that call ran.
     */
    private TransacaoPixWPS transacaoPixWPSPendente;
    /**
     * Read only at the next iniciarWpsCupomOpcional call, so it must be set before the WPS entry
     * point for the range check to apply.
     */
    private int valorMinimoPagamentoComPromoWPS;

    /**
     * Which WPS screen the last WPS entry point asked for; the success handler reads it after an
     * unblock.
     */
    private int acaoSolicitada;
    private final Context context;
    /**
     * One listener instance serves every ConexaoBloqueioGaragem this class creates, so its
     * handlers always act on the current fields and the latest callback.
     */
    private final ConexaoListener conexaoListener;

    /**
     * Private so that getInstance is the only way to create the object; builds the listener that
     * keeps the blocked flag in step with the connection's results.
     */
    private MBFrameworkEstacionamento(Context context) {
        this.context = context;
        conexaoListener = new ConexaoListener() {
            @Override
            public void conexaoRetornouComErro(Conexao conexao) {
                // Two cases, chosen by the flag stored before this response. If already blocked, a
                // status of 403 or 0 keeps the block and reports an error through the callback,
                // and any other status does nothing. If not blocked, only 403 sets the block.
                if (isGaragemBloqueada()) {
                    if (conexao.getStatusCode() == 403 || conexao.getStatusCode() == 0) {
                        bloqueiaGaragem(true);
                        if (callback != null) {
                            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Garagem Bloqueada"));
                        }
                    }
                } else {
                    // A status of 0 here leaves the garage unblocked, so a screen already opened
                    // by the entry point stays open.
                    if (conexao.getStatusCode() == 403) {
                        bloqueiaGaragem(true);
                    }
                }
            }

            @Override
            public void conexaoRetornouComSucesso(Conexao conexao) {
                // Read before the flag is cleared, because bloqueiaGaragem(false) overwrites it. A
                // true value means the entry point held back its screen, and that screen must be
                // opened now.
                boolean bloqueiaGaragemAntereior = isGaragemBloqueada();
                bloqueiaGaragem(false);
                if (bloqueiaGaragemAntereior) {
                    // Uses the type stored by the last entry point. For example,
                    // iniciarNeposParaAbrirExtrato run while blocked stored NEPOS and set
                    // solicitouAbrirExtratoNepos, so a later success opens ExtratoNeposActivity.
                    if (Configuracoes.getEstacionamentoAtivado(context) == WPS) {
                        if (acaoSolicitada == WPS_ACAO_ABRIR_EXTRATO) {
                            irParaExtratoWPS();
                        } else if (acaoSolicitada == WPS_ACAO_ABRIR_TRANSACAO_PIX_PENDENTE) {
                            // Reuses the transaction stored by iniciarWPSParaExibirTransacao,
                            // since the Pix screen needs its ticket and QR code data.
                            irParaTransacaoPixPendente(transacaoPixWPSPendente);
                        } else {
                            // acaoSolicitada 0 lands here; this path always opens the activity,
                            // even when the entry point had asked for the fragment.
                            irParaEstacionamentoWPS();
                        }
                    } else if (Configuracoes.getEstacionamentoAtivado(context) == LINKC) {
                        if (solicitouAbrirExtratoLinkc) {
                            irParaExtratoLinkc();
                        } else {
                            irParaEstacionamentoLinkc();
                        }
                    } else if (Configuracoes.getEstacionamentoAtivado(context) == NEPOS) {
                        if (solicitouAbrirExtratoNepos) {
                            irParaExtratoNepos();
                        } else {
                            irParaEstacionamentoNepos();
                        }
                    }
                }
            }
        };
    }

    /**
     * Writes under the current tracking id, so each garage keeps its own flag. apply() updates the
     * in-memory preferences at once, so a following isGaragemBloqueada call already sees the new
     * value.
     */
    private void bloqueiaGaragem(boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_pref_bloqueio_gragem), Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(getTrackingId(), value).apply();
    }

    /**
     * Checks run in a fixed order, and the first failure is reported through callback.onError
     * before returning, so a rejected call writes no configuration. Callers must have set the
     * callback first, because every failure goes through it. If both a FragmentManager and a
     * non-zero container are given, the fragment is added; otherwise the activity is started.
     */
    private void iniciarWpsCupomOpcional(MBGaragemWPS mbGaragemWPS, String codigoUsuario, MBCupomEstacionamentoWPS cupomEstacionamentoWPS, boolean adicaoCupomAtivado, String placa, FragmentManager fragmentManager, int containerViewWps, ArrayList<MBMeioPagamento> listaMeioPagamento) {
        if (mbGaragemWPS == null) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto MBGaragemWPS deve ser preenchido."));
            return;
        }

        // The id must be positive: 0 is rejected as well as negatives.
        if (mbGaragemWPS.getGaragemId() <= 0) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Id garagem está com valor menor que zero."));
            return;
        }

        if (mbGaragemWPS.getUrlGateway() == null || mbGaragemWPS.getUrlGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Url do gateway está vazia."));
            return;
        }

        if (mbGaragemWPS.getSenhaGateway() == null || mbGaragemWPS.getSenhaGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Senha do gateway está vazia."));
            return;
        }

        if (mbGaragemWPS.getTrackingId() == null || mbGaragemWPS.getTrackingId().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. TrackingId está vazio."));
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Código do usuário deve ser preenchido."));
            return;
        }

        if (listaMeioPagamento == null || listaMeioPagamento.isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Informação dos meios de pagamento suportados ausente."));
            return;
        }

        // Zero and negative values pass; only values above WPS_VALOR_MAXIMO_PAGAMENTO_COM_CUPOM
        // are rejected. For example, 150 makes the call stop here and report an error, while 100
        // goes on.
        if (this.valorMinimoPagamentoComPromoWPS > 0 && this.valorMinimoPagamentoComPromoWPS > WPS_VALOR_MAXIMO_PAGAMENTO_COM_CUPOM) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Valor mínimo deve ser menor que 1 real."));
            return;
        }

        // A null coupon from the no-coupon overloads replaces any coupon applied earlier.
        cupomEstacionamentoWPSAplicado = cupomEstacionamentoWPS;
        // The parking screen is asked for: an extract or Pix asked for earlier must not open after an unblock.
        acaoSolicitada = 0;
        Configuracoes.setPlaca(context, placa);
        Configuracoes.setMBGaragemWPS(context, mbGaragemWPS);
        Configuracoes.setIdUsuario(context, codigoUsuario);
        Configuracoes.setEstacionamentoAtivado(context, WPS);
        Configuracoes.setMeiosPagamento(context, listaMeioPagamento);
        Configuracoes.setAdicaoCupomAtivado(context, adicaoCupomAtivado);

        // The garage id is sent as text; the Linkc and Nepos paths pass their own string keys
        // instead.
        conexaoBloqueioGaragem = new ConexaoBloqueioGaragem(context, conexaoListener, String.valueOf(mbGaragemWPS.getGaragemId()), mbGaragemWPS.getTrackingId());
        conexaoBloqueioGaragem.iniciar();

        // The garage was just stored, so getTrackingId looks up this WPS garage's flag. When the
        // flag is set, nothing opens now, and the success handler opens the screen once the block
        // clears.
        if (!isGaragemBloqueada()) {
            if ((fragmentManager != null && containerViewWps != 0)) {
                irParaFragmentWps(fragmentManager, containerViewWps);
            } else {
                irParaEstacionamentoWPS();
            }
        }
    }

    /**
     * The activity starters share FLAG_ACTIVITY_SINGLE_TOP, so asking again while the same
     * activity is on top reuses it instead of stacking a copy.
     */
    private void irParaEstacionamentoLinkc() {
        Intent intent = new Intent(context, EstacionamentoLinkcActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void irParaEstacionamentoNepos() {
        Intent intent = new Intent(context, EstacionamentoNeposActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void irParaEstacionamentoWPS() {
        Intent intent = new Intent(context, EstacionamentoWPSActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void irParaExtratoLinkc() {
        Intent intent = new Intent(context, ExtratoLinkcActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void irParaExtratoNepos() {
        Intent intent = new Intent(context, ExtratoNeposActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void irParaExtratoWPS() {
        Intent intent = new Intent(context, ExtratoWPSActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * add() puts a new fragment into the container; calling this twice leaves two instances there.
     * The class is passed with null arguments, so the fragment reads its data from elsewhere.
     */
    private void irParaFragmentWps(FragmentManager fragmentManager, int containerViewWps) {
        fragmentManager.beginTransaction().add(containerViewWps, EstacionamentoWPSFragment.class, null).commit();
    }

    /**
     * Opens the same activity as the parking screen, but passes the transaction under
     * "transacao_pix". This starter sets no SINGLE_TOP flag.
     */
    private void irParaTransacaoPixPendente(TransacaoPixWPS transacao) {
        Intent intent = new Intent(context, EstacionamentoWPSActivity.class);
        intent.putExtra("transacao_pix", transacao);
        context.startActivity(intent);
    }

    /**
     * Used only by the coupon overloads: the coupon must be present and its WPS discount id must
     * be above 0.
     */
    private boolean isCupomValido(MBCupomEstacionamentoWPS cupomEstacionamentoWPS) {
        if (cupomEstacionamentoWPS == null) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. MBCupomEstacionamentoWPS deve ser preenchido."));
            return false;
        }

        if (cupomEstacionamentoWPS.getIdDescontoWps() <= 0) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. id do desconto está com valor menor que zero ou igual a zero."));
            return false;
        }

        return true;
    }

    /**
     * A container id of 0 is rejected, because 0 cannot name the view the fragment is added to.
     */
    private boolean isFragmentValido(FragmentManager fragmentManager, int containerViewWps) {
        if (fragmentManager == null) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. FragmentManager não pode ser null"));
            return false;
        }

        if (containerViewWps == 0) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. ContainerView não pode ser zero"));
            return false;
        }

        return true;
    }

    /**
     * Defaults to false, so a tracking id with no stored entry counts as not blocked.
     */
    private boolean isGaragemBloqueada() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_pref_bloqueio_gragem), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(getTrackingId(), false);
    }

    public String getCodigoCliente() {
        return Configuracoes.getIdUsuario(context);
    }

    public int getEstacionamentoAtivado() {
        return Configuracoes.getEstacionamentoAtivado(context);
    }

    /**
     * Returns 0 when no WPS garage has been stored.
     */
    public int getGaragem() {
        return Configuracoes.getMBGaragemWPS(context) != null ? Configuracoes.getMBGaragemWPS(context).getGaragemId() : 0;
    }

    public MBGaragemLinkc getMBGaragemLinkc() {
        return Configuracoes.getMBGaragemLinkc(context);
    }

    public MBGaragemNepos getMBGaragemNepos() {
        return Configuracoes.getMBGaragemNepos(context);
    }

    public MBGaragemWPS getMBGaragemWPS() {
        return Configuracoes.getMBGaragemWPS(context);
    }

    public String getPlaca() {
        return Configuracoes.getPlaca(context);
    }

    /**
     * Checks the stored garages in a fixed order, WPS first, then Linkc, then Nepos, whichever
     * parking type is active. It returns null only when none is stored.
     */
    public String getTrackingId() {
        if (Configuracoes.getMBGaragemWPS(context) != null) {
            return Configuracoes.getMBGaragemWPS(context).getTrackingId();
        } else if (Configuracoes.getMBGaragemLinkc(context) != null) {
            return Configuracoes.getMBGaragemLinkc(context).getTrackingId();
        } else if (Configuracoes.getMBGaragemNepos(context) != null) {
            return Configuracoes.getMBGaragemNepos(context).getTrackingId();
        }

        return null;
    }

    /**
     * A null callback throws at once; every other problem, including a null FragmentManager or a
     * zero container, is reported through onError.
     */
    public void iniciarFragmentWps(MBGaragemWPS mbGaragemWPS, String codigoUsuario, boolean adicaoCupomAtivado, String placa, Callback callback, FragmentManager fragmentManager, int containerViewWps, ArrayList<MBMeioPagamento> listaMeioPagamento) {
        iniciarCallback(callback);

        if (isFragmentValido(fragmentManager, containerViewWps)) {
            iniciarWpsCupomOpcional(mbGaragemWPS, codigoUsuario, null, adicaoCupomAtivado, placa, fragmentManager, containerViewWps, listaMeioPagamento);
        }
    }

    /**
     * Passes no fragment data, so on success this always starts the activity.
     */
    public void iniciarWPS(MBGaragemWPS mbGaragemWPS, String codigoUsuario, boolean adicaoCupomAtivado, String placa, ArrayList<MBMeioPagamento> listaMeioPagamento, Callback callback) {
        iniciarCallback(callback);

        iniciarWpsCupomOpcional(mbGaragemWPS, codigoUsuario, null, adicaoCupomAtivado, placa, null, 0, listaMeioPagamento);
    }

    public boolean isAdicaoCupomAtivado() {
        return Configuracoes.getAdicaoCupomAtivado(context);
    }

    /**
     * Overwrites the stored Linkc token and sets its expiry to 0 in the preferences file
     * "MBFrameworkEstacionamento". Returns false only if that write throws.
     */
    public boolean limparTokenLinkc() {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MBFrameworkEstacionamento", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("linkc_token", "").putLong("linkc_token_exp", 0).apply();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void setPlaca(String placa) {
        Configuracoes.setPlaca(context, placa);
    }

    /**
     * A null context throws even when the instance already exists; otherwise later contexts are
     * ignored and the first one stays in use.
     */
    public static MBFrameworkEstacionamento getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Context não pode ser nulo.");
        }

        if (instance == null) {
            instance = new MBFrameworkEstacionamento(context);
        }

        return instance;
    }

    /**
     * Throws instead of calling onError, because there is no callback yet to report to. The stored
     * callback replaces the previous one and also receives the listener's blocked-garage errors.
     */
    private void iniciarCallback(Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto Callback não pode ser null.");
        }

        this.callback = callback;
    }

    /**
     * The coupon is checked before the garage, so a missing coupon is reported even if the garage
     * is also invalid.
     */
    public void iniciarWPS(MBGaragemWPS mbGaragemWPS, String codigoUsuario, MBCupomEstacionamentoWPS cupomEstacionamentoWPS, boolean adicaoCupomAtivado, String placa, ArrayList<MBMeioPagamento> listaMeioPagamento, Callback callback) {
        iniciarCallback(callback);

        if (isCupomValido(cupomEstacionamentoWPS)) {
            iniciarWpsCupomOpcional(mbGaragemWPS, codigoUsuario, cupomEstacionamentoWPS, adicaoCupomAtivado, placa, null, 0, listaMeioPagamento);
        }
    }

    public void iniciarFragmentWps(MBGaragemWPS mbGaragemWPS, String codigoUsuario, MBCupomEstacionamentoWPS cupomEstacionamentoWPS, boolean adicaoCupomAtivado, String placa, Callback callback, FragmentManager fragmentManager, int containerViewWps, ArrayList<MBMeioPagamento> listaMeioPagamento) {
        iniciarCallback(callback);

        // The && stops at the first failed check, so at most one error reaches the callback.
        if (isCupomValido(cupomEstacionamentoWPS) && isFragmentValido(fragmentManager, containerViewWps)) {
            iniciarWpsCupomOpcional(mbGaragemWPS, codigoUsuario, cupomEstacionamentoWPS, adicaoCupomAtivado, placa, fragmentManager, containerViewWps, listaMeioPagamento);
        }
    }

    /**
     * Validation failures return before any Configuracoes write. The Linkc gateway also needs a
     * user, which the WPS checks do not ask for.
     */
    public void iniciarLinkcComGaragem(MBGaragemLinkc mbGaragemLinkc, String codigoUsuario, Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto Callback não pode ser null.");
        }

        this.callback = callback;

        if (mbGaragemLinkc == null) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto MBGaragemLinkc deve ser preenchido."));
            return;
        }

        if (mbGaragemLinkc.getUrlGateway() == null || mbGaragemLinkc.getUrlGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Url do gateway está vazia."));
            return;
        }

        if (mbGaragemLinkc.getUsuarioGateway() == null || mbGaragemLinkc.getUsuarioGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Usuário do gateway está vazio."));
            return;
        }

        if (mbGaragemLinkc.getSenhaGateway() == null || mbGaragemLinkc.getSenhaGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Senha do gateway está vazia."));
            return;
        }

        if (mbGaragemLinkc.getTrackingId() == null || mbGaragemLinkc.getTrackingId().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. TrackingId está vazio."));
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Código do usuário devem ser preenchido."));
            return;
        }

        Configuracoes.setMBGaragemLinkc(context, mbGaragemLinkc);
        Configuracoes.setIdUsuario(context, codigoUsuario);
        Configuracoes.setEstacionamentoAtivado(context, LINKC);
        // Reset so that a later unblock opens the parking screen and not an extract asked for
        // earlier.
        solicitouAbrirExtratoLinkc = false;

        // Linkc uses its simplified garage string as the garage key for the block check.
        conexaoBloqueioGaragem = new ConexaoBloqueioGaragem(context, conexaoListener, mbGaragemLinkc.getGaragemSimplificada(), mbGaragemLinkc.getTrackingId());
        conexaoBloqueioGaragem.iniciar();

        if (!isGaragemBloqueada()) {
            irParaEstacionamentoLinkc();
        }
    }

    /**
     * Same checks and storage as iniciarLinkcComGaragem, but sets solicitouAbrirExtratoLinkc and
     * opens the extract.
     */
    public void iniciarLinkcParaExibirExtratoComGaragem(MBGaragemLinkc mbGaragemLinkc, String codigoUsuario, Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto Callback não pode ser null.");
        }

        this.callback = callback;

        if (mbGaragemLinkc == null) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto MBGaragemLinkc deve ser preenchido."));
            return;
        }

        if (mbGaragemLinkc.getUrlGateway() == null || mbGaragemLinkc.getUrlGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Url do gateway está vazia."));
            return;
        }

        if (mbGaragemLinkc.getUsuarioGateway() == null || mbGaragemLinkc.getUsuarioGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Usuário do gateway está vazio."));
            return;
        }

        if (mbGaragemLinkc.getSenhaGateway() == null || mbGaragemLinkc.getSenhaGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Senha do gateway está vazia."));
            return;
        }

        if (mbGaragemLinkc.getTrackingId() == null || mbGaragemLinkc.getTrackingId().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. TrackingId está vazio."));
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Código do usuário devem ser preenchido."));
            return;
        }

        Configuracoes.setMBGaragemLinkc(context, mbGaragemLinkc);
        Configuracoes.setIdUsuario(context, codigoUsuario);
        Configuracoes.setEstacionamentoAtivado(context, LINKC);

        solicitouAbrirExtratoLinkc = true;

        conexaoBloqueioGaragem = new ConexaoBloqueioGaragem(context, conexaoListener, mbGaragemLinkc.getGaragemSimplificada(), mbGaragemLinkc.getTrackingId());
        conexaoBloqueioGaragem.iniciar();

        if (!isGaragemBloqueada()) {
            irParaExtratoLinkc();
        }
    }

    public void iniciarNeposComGaragem(MBGaragemNepos mbGaragemNepos, String codigoUsuario, Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto Callback não pode ser null.");
        }

        this.callback = callback;

        if (mbGaragemNepos == null) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto MBGaragemNepos deve ser preenchido."));
            return;
        }

        if (mbGaragemNepos.getUrlGateway() == null || mbGaragemNepos.getUrlGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Url do gateway está vazia."));
            return;
        }

        if (mbGaragemNepos.getIdEstacionamento() == null || mbGaragemNepos.getIdEstacionamento().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. IdEstacionamento está vazio."));
            return;
        }

        if (mbGaragemNepos.getTrackingId() == null || mbGaragemNepos.getTrackingId().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. TrackingId está vazio."));
            return;
        }

        // The allowed range for the receipt-listing day limit is 0 to 1800 inclusive: 1800 passes,
        // 1801 and -1 are rejected.
        if (mbGaragemNepos.getLimiteDiasComprovantes() < 0) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Valor mínimo para listar comprovantes é de 0 dias "));
            return;
        }

        if (mbGaragemNepos.getLimiteDiasComprovantes() > 1800) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Valor máximo para listar comprovantes é de 1800 dias "));
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Código do usuário devem ser preenchido."));
            return;
        }

        Configuracoes.setMBGaragemNepos(context, mbGaragemNepos);
        Configuracoes.setIdUsuario(context, codigoUsuario);
        Configuracoes.setEstacionamentoAtivado(context, MBFrameworkEstacionamento.NEPOS);
        solicitouAbrirExtratoNepos = false;

        // Nepos uses IdEstacionamento as the garage key for the block check.
        conexaoBloqueioGaragem = new ConexaoBloqueioGaragem(context, conexaoListener, mbGaragemNepos.getIdEstacionamento(), mbGaragemNepos.getTrackingId());
        conexaoBloqueioGaragem.iniciar();

        if (!isGaragemBloqueada()) {
            irParaEstacionamentoNepos();
        }
    }

    /**
     * Unlike iniciarNeposComGaragem, this path does not check the receipt day limit.
     */
    public void iniciarNeposParaAbrirExtrato(MBGaragemNepos mbGaragemNepos, String codigoUsuario, Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto Callback não pode ser null.");
        }

        this.callback = callback;

        if (mbGaragemNepos == null) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto MBGaragemNepos deve ser preenchido."));
            return;
        }

        if (mbGaragemNepos.getUrlGateway() == null || mbGaragemNepos.getUrlGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Url do gateway está vazia."));
            return;
        }

        if (mbGaragemNepos.getIdEstacionamento() == null || mbGaragemNepos.getIdEstacionamento().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. IdEstacionamento está vazio."));
            return;
        }

        if (mbGaragemNepos.getTrackingId() == null || mbGaragemNepos.getTrackingId().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. TrackingId está vazio."));
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Código do usuário devem ser preenchido."));
            return;
        }

        Configuracoes.setMBGaragemNepos(context, mbGaragemNepos);
        Configuracoes.setIdUsuario(context, codigoUsuario);
        Configuracoes.setEstacionamentoAtivado(context, MBFrameworkEstacionamento.NEPOS);

        // Makes the success handler open the Nepos extract if the garage was blocked when this
        // call ran.
        solicitouAbrirExtratoNepos = true;

        conexaoBloqueioGaragem = new ConexaoBloqueioGaragem(context, conexaoListener, mbGaragemNepos.getIdEstacionamento(), mbGaragemNepos.getTrackingId());
        conexaoBloqueioGaragem.iniciar();

        if (!isGaragemBloqueada()) {
            irParaExtratoNepos();
        }
    }

    /**
     * Checks the gateway, password, tracking id and user, but not the garage id. It leaves the
     * stored plate and payment methods as they were.
     */
    public void iniciarWPSParaExibirExtrato(MBGaragemWPS garagemWPS, String codigoUsuario, Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto Callback não pode ser null.");
        }

        this.callback = callback;

        if (garagemWPS == null) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto MBGaragemWPS deve ser preenchido."));
            return;
        }

        if (garagemWPS.getUrlGateway() == null || garagemWPS.getUrlGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Url do gateway está vazia."));
            return;
        }

        if (garagemWPS.getSenhaGateway() == null || garagemWPS.getSenhaGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Senha do gateway está vazia."));
            return;
        }

        if (garagemWPS.getTrackingId() == null || garagemWPS.getTrackingId().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. TrackingId está vazio."));
            return;
        }

        if (codigoUsuario == null || codigoUsuario.isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Código do usuário devem ser preenchido."));
            return;
        }

        // Set before the connection starts, so an unblock opens the extract and not the parking
        // screen.
        acaoSolicitada = WPS_ACAO_ABRIR_EXTRATO;

        Configuracoes.setMBGaragemWPS(context, garagemWPS);
        Configuracoes.setIdUsuario(context, codigoUsuario);
        Configuracoes.setEstacionamentoAtivado(context, WPS);

        // Cleared so the extract does not carry a coupon applied by an earlier parking call.
        cupomEstacionamentoWPSAplicado = null;

        conexaoBloqueioGaragem = new ConexaoBloqueioGaragem(context, conexaoListener, String.valueOf(garagemWPS.getGaragemId()), garagemWPS.getTrackingId());
        conexaoBloqueioGaragem.iniciar();

        if (!isGaragemBloqueada()) {
            irParaExtratoWPS();
        }
    }

    /**
     * Rebuilds a pending Pix payment from plain values into a TicketWPS and TransacaoPixWPS, then
     * opens it in EstacionamentoWPSActivity. entrada must not be null, because its getTime() is
     * read.
     */
    public void iniciarWPSParaExibirTransacao(MBGaragemWPS garagemWPS, String idTransacao, String qrCodePix, Date dataLimite, Date entrada, int idDesconto, String tituloDesconto, String idCupomDesconto, int valor, int valorDesconto, String ticket, String codigoCliente, boolean adicaoCupomAtivado, ArrayList meiosPagamento, Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto Callback não pode ser null.");
        }

        this.callback = callback;

        if (garagemWPS == null) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Objeto MBGaragemWPS deve ser preenchido."));
            return;
        }

        if (garagemWPS.getUrlGateway() == null || garagemWPS.getUrlGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Url do gateway está vazia."));
            return;
        }

        if (garagemWPS.getSenhaGateway() == null || garagemWPS.getSenhaGateway().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Senha do gateway está vazia."));
            return;
        }

        if (garagemWPS.getTrackingId() == null || garagemWPS.getTrackingId().isEmpty()) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. TrackingId está vazio."));
            return;
        }

        // Only null is rejected here; an empty client code passes.
        if (codigoCliente == null) {
            callback.onError(new IllegalArgumentException("Não foi possível iniciar o MBFrameworkEstacionamento. Código do usuário devem ser preenchido."));
            return;
        }

        acaoSolicitada = WPS_ACAO_ABRIR_TRANSACAO_PIX_PENDENTE;

        // Clears the stored plate, since this ticket is identified by its number.
        this.setPlaca(null);

        Configuracoes.setEstacionamentoAtivado(context, MBFrameworkEstacionamento.WPS);
        Configuracoes.setMBGaragemWPS(context, garagemWPS);
        Configuracoes.setIdUsuario(context, codigoCliente);
        Configuracoes.setMeiosPagamento(context, meiosPagamento);
        Configuracoes.setAdicaoCupomAtivado(context, adicaoCupomAtivado);

        TicketWPS ticketWPS = new TicketWPS();
        ticketWPS.setNumeroTicket(ticket);
        ticketWPS.setTarifa(valor);
        // The price before discount is the charged value plus the discount: valor 800 and
        // valorDesconto 200 give 1000.
        ticketWPS.setTarifaSemDesconto(valor + valorDesconto);
        ticketWPS.setValorDesconto(valorDesconto);
        ticketWPS.setDataDeEntrada(entrada.getTime());
        ticketWPS.setIdGaragem(garagemWPS.getGaragemId());

        // A coupon id takes precedence. It builds a coupon that also becomes the applied coupon,
        // and the promotion comes from that coupon. With no coupon id, a non-zero idDesconto gives
        // a plain promotion. With neither, the ticket has no promotion.
        if (idCupomDesconto != null) {
            MBCupomEstacionamentoWPS cupomEstacionamentoWPS = new MBCupomEstacionamentoWPS();
            cupomEstacionamentoWPS.setTitulo(tituloDesconto);
            cupomEstacionamentoWPS.setIdCupom(idCupomDesconto);
            cupomEstacionamentoWPS.setIdDescontoWps(idDesconto);
            cupomEstacionamentoWPSAplicado = cupomEstacionamentoWPS;
            ticketWPS.setPromocaoEstacionamento(cupomEstacionamentoWPS.getPromocaoDoCupomSeHouver());
        } else {
            if (idDesconto != 0) {
                PromocaoEstacionamentoWPS promocao = new PromocaoEstacionamentoWPS();
                promocao.setTitulo(tituloDesconto);
                promocao.setIdPromocao(idDesconto);
                ticketWPS.setPromocaoEstacionamento(promocao);
            }
        }

        TransacaoPixWPS transacao = new TransacaoPixWPS();
        transacao.setTicket(ticketWPS);
        transacao.setQrCodePix(qrCodePix);
        transacao.setIdTransacao(idTransacao);
        transacao.setDataLimite(dataLimite);

        // Stored for the success handler, which reopens it if this call found the garage blocked.
        transacaoPixWPSPendente = transacao;

        conexaoBloqueioGaragem = new ConexaoBloqueioGaragem(context, conexaoListener, String.valueOf(garagemWPS.getGaragemId()), garagemWPS.getTrackingId());
        conexaoBloqueioGaragem.iniciar();

        if (!isGaragemBloqueada()) {
            irParaTransacaoPixPendente(transacao);
        }
    }

    /**
     * False unless setEsconderLogoPoweredBy changed it on this instance.
     */
    public boolean deveEsconderPoweredBy() {
        return esconderLogoPoweredBy;
    }

    public MBFrameworkEstacionamentoAnalyticsListener getAnalyticsListener() {
        return analyticsListener;
    }

    public MBCupomEstacionamentoWPS getCupomEstacionamentoWPSAplicado() {
        return cupomEstacionamentoWPSAplicado;
    }

    public MBFrameworkEstacionamentoFirebaseListener getFirebaseListener() {
        return firebaseListener;
    }

    public MBFrameworkEstacionamentoLinkcListener getLinkcListener() {
        return linkcListener;
    }

    public MBFrameworkEstacionamentoNeposListener getNeposListener() {
        return neposListener;
    }

    public int getValorMinimoPagamentoComPromoWPS() {
        return valorMinimoPagamentoComPromoWPS;
    }

    public MBFrameworkEstacionamentoWPSListener getWPSListener() {
        return wpsListener;
    }

    public void setAnalyticsListener(MBFrameworkEstacionamentoAnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
    }

    /**
     * Lets the screens replace or clear the coupon chosen at start; the value is held in memory
     * only.
     */
    public void setCupomEstacionamentoWPSAplicado(MBCupomEstacionamentoWPS cupomEstacionamentoWPSAplicado) {
        this.cupomEstacionamentoWPSAplicado = cupomEstacionamentoWPSAplicado;
    }

    public void setEsconderLogoPoweredBy(boolean esconderLogoPoweredBy) {
        this.esconderLogoPoweredBy = esconderLogoPoweredBy;
    }

    public void setFirebaseListener(MBFrameworkEstacionamentoFirebaseListener firebaseListener) {
        this.firebaseListener = firebaseListener;
    }

    public void setLinkcListener(MBFrameworkEstacionamentoLinkcListener linkcListener) {
        this.linkcListener = linkcListener;
    }

    public void setNeposListener(MBFrameworkEstacionamentoNeposListener neposListener) {
        this.neposListener = neposListener;
    }

    /**
     * No checks here; the range check against WPS_VALOR_MAXIMO_PAGAMENTO_COM_CUPOM runs at the
     * next WPS start.
     */
    public void setValorMinimoPagamentoComPromoWPS(int valorMinimoPagamentoComPromoWPS) {
        this.valorMinimoPagamentoComPromoWPS = valorMinimoPagamentoComPromoWPS;
    }

    public void setWpsListener(MBFrameworkEstacionamentoWPSListener wpsListener) {
        this.wpsListener = wpsListener;
    }
}
