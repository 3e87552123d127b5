/*
 * Lists parking coupons, each cell with an image, a title, an optional expiry line and a button
 * for adding that coupon, and highlights one row. getView reuses the recycled cell's ViewHolder or
 * inflates a new cell, loads the image with Picasso, fills the texts and wires the add button. One
 * click listener is shared by every row, and each button's tag carries its own coupon so the
 * listener can tell which was pressed. clear and addAll edit the constructor's list in place and
 * do not redraw.
 */
package br.com.ralratro.frameworkestacionamento.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.modelo.MBCupomEstacionamentoWPS;
import br.com.ralratro.frameworknepos.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ListaCuponsEstacionamentoAdapter extends RalratroPlazaAdapter {
    public List<MBCupomEstacionamentoWPS> cupons;
    public LayoutInflater inflater;
    public int selecionada;

    /**
     * Read each time getView runs, so it should be set before rows are drawn; rows already drawn
     * keep the listener they got.
     */
    private View.OnClickListener onAdicionarCupomSelecionadoListener;

    public ListaCuponsEstacionamentoAdapter(Context contexto, List<MBCupomEstacionamentoWPS> cupons) {
        super(contexto);
        this.cupons = cupons;
        this.inflater = (LayoutInflater) contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selecionada = POSICAO_DEFAULT_MARCADA_PARA_INICIALIZAR_ADAPTER;
    }

    @Override
    public int getCount() {
        return cupons.size();
    }

    @Override
    public MBCupomEstacionamentoWPS getItem(int posicao) {
        return cupons.get(posicao);
    }

    @Override
    public long getItemId(int posicao) {
        return posicao;
    }

    @Override
    public View getView(int posicao, View viewReciclada, ViewGroup parent) {
        final ViewHolder vh;

        if (viewReciclada != null && viewReciclada.getTag() != null)
            vh = (ViewHolder) viewReciclada.getTag();
        else {
            viewReciclada = inflater.inflate(R.layout.mb_lista_cupons_estacionamento_celula, null);
            vh = new ViewHolder(viewReciclada);
            viewReciclada.setTag(vh);
        }

        MBCupomEstacionamentoWPS cupom = getItem(posicao);

        // Clears the background a recycled cell may keep from an earlier successful load before
        // this coupon's image arrives.
        vh.imagem.setBackgroundResource(android.R.color.transparent);

        // On a successful load the image gets the MBImagemFundo background; on failure it stays
        // transparent.
        if (cupom.getUrlImagem() != null) {
            Picasso.get()
                    .load(Uri.parse(cupom.getUrlImagem()))
                    .into(vh.imagem, new Callback() {
                        @Override
                        public void onSuccess() {
                            vh.imagem.setBackgroundColor(context.getResources().getColor(R.color.MBImagemFundo));
                        }

                        @Override
                        public void onError(Exception e) {
                            vh.imagem.setBackgroundResource(android.R.color.transparent);
                        }
                    });
        } else {
            // A recycled cell neither keeps nor still receives another coupon's image.
            Picasso.get().cancelRequest(vh.imagem);
            vh.imagem.setImageDrawable(null);
        }

        // A missing or empty title falls back to the default discount name, so every cell shows a
        // title.
        if (cupom.getTitulo() != null && !cupom.getTitulo().isEmpty())
            vh.titulo.setText(cupom.getTitulo());
        else
            vh.titulo.setText(context.getString(R.string.mb_nome_desconto_padrao));

        // The expiry line is filled and shown only when an end date exists; otherwise it is
        // hidden, which also hides a line left visible by a recycled cell.
        if (cupom.getDataFim() != null && !cupom.getDataFim().isEmpty()) {
            vh.expiraEm.setText(context.getString(R.string.mb_expira_em, cupom.getDataFim()));
            vh.expiraEm.setVisibility(View.VISIBLE);
        } else
            vh.expiraEm.setVisibility(View.GONE);

        vh.btAdicionarCupom.setOnClickListener(onAdicionarCupomSelecionadoListener);
        // Set on every bind, so a reused button always points at the coupon now in its row.
        vh.btAdicionarCupom.setTag(cupom);

        if (selecionada == posicao)
            colorirFundo(viewReciclada);
        else
            restaurarFundo(viewReciclada);

        return viewReciclada;
    }

    public void setOnAdicionarCupomSelecionadoListener(View.OnClickListener listener) {
        this.onAdicionarCupomSelecionadoListener = listener;
    }

    public void clear() {
        cupons.clear();
    }

    public void addAll(List<? extends MBCupomEstacionamentoWPS> cupons) {
        this.cupons.addAll(cupons);
    }

    public class ViewHolder {

        public ImageView imagem;
        public TextView titulo;
        public TextView expiraEm;
        public Button btAdicionarCupom;

        public ViewHolder(View v) {
            imagem = v.findViewById(R.id.imagem);
            titulo = v.findViewById(R.id.titulo);
            expiraEm = v.findViewById(R.id.expira_em);
            btAdicionarCupom = v.findViewById(R.id.bt_adicionar_cupom);
        }
    }
}
