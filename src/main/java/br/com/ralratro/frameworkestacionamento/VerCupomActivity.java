/*
 * Shows one parking coupon received in the launching Intent under the "cupom" extra and lets the
 * user accept it. onCreate inflates the layout, reads the coupon into the cupom field and fills
 * the views through exibirCupom; onResume logs a screen view; adicionarCupom logs the accepted
 * coupon and hands it back as the activity result before closing. The cupom field is shared by all
 * these steps, so it has to be set in onCreate before exibirCupom or adicionarCupom read it.
 */
package br.com.ralratro.frameworkestacionamento;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.util.AnalyticsUtils;
import br.com.ralratro.frameworkestacionamento.util.EventoFirebase;
import br.com.ralratro.frameworkestacionamento.util.FirebaseUtil;
import br.com.ralratro.frameworknepos.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class VerCupomActivity extends BaseActivity {

    /**
     * Coupon read from the Intent; adicionarCupom puts this same coupon back into the result
     * Intent.
     */
    public MBCupomEstacionamentoWPS cupom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mb_ver_cupom);

        configurarToolbar(R.string.mb_actionbar_cupom);

        Intent intent = getIntent();
        if (intent != null) {
            cupom = intent.getParcelableExtra("cupom");
            exibirCupom();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only after creation, so coming back to this screen logs
        // another screen view.
        AnalyticsUtils.sendScreenView(this, R.string.mb_ga_cupom, R.string.mb_fb_sw_cupom_estacionamento);
    }

    private void exibirCupom() {
        final ImageView imagem = findViewById(R.id.imagem_cupom);
        final ProgressBar progresso = findViewById(R.id.imagem_cupom_progress);
        final TextView titulo = findViewById(R.id.titulo);
        final TextView descricao = findViewById(R.id.descricao);
        final TextView expiraEm = findViewById(R.id.expira_em);

        // The image loads only for a non-empty URL; both callbacks hide the progress bar, and a
        // failed load leaves a transparent placeholder.
        if (cupom.getUrlImagem() != null && !cupom.getUrlImagem().isEmpty()) {
            Picasso.get()
                    .load(Uri.parse(cupom.getUrlImagem()))
                    .error(android.R.color.transparent)
                    .into(imagem, new Callback(){

                        @Override
                        public void onSuccess() {
                            progresso.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            progresso.setVisibility(View.GONE);
                        }
                    });
        }

        // A missing or empty title leaves the title view with the text the layout gives it.
        if(cupom.getTitulo() != null && !cupom.getTitulo().isEmpty())
            titulo.setText(cupom.getTitulo());

        if(cupom.getDescricao() != null && !cupom.getDescricao().isEmpty())
            descricao.setText(cupom.getDescricao());
        else
            descricao.setVisibility(View.GONE);

        // The end date is inserted into the mb_expira_em format string; without a date the whole
        // line is hidden.
        if(cupom.getDataFim() != null && !cupom.getDataFim().isEmpty()) {
            expiraEm.setText(getString(R.string.mb_expira_em, cupom.getDataFim()));
            expiraEm.setVisibility(View.VISIBLE);
        }
        else
            expiraEm.setVisibility(View.GONE);
    }

    /**
     * Logs the discount event and the analytics event with the coupon id as text, then ends with
     * RESULT_OK and the coupon under the same "cupom" key used to receive it, so the caller reads
     * it from its result Intent.
     */
    public void adicionarCupom(View v) {
        // Analytics
        EventoFirebase eventoFB = FirebaseUtil.aplicarDesconto(this, R.string.mb_fb_cat_cupom_estacionamento, cupom.getIdCupom());
        AnalyticsUtils.sendEvent(this, getString(R.string.mb_ga_cupom_estacionamento), getString(R.string.mb_ga_aplicou_cupom_estacionamento), null, null, null, cupom.getIdCupom()+"", eventoFB);


        Intent intent = new Intent();
        intent.putExtra("cupom", cupom);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
