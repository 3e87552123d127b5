/*
 * Lists parking promotions as cells with an image and a title, highlighting the selected row.
 * getView reuses a recycled cell's ViewHolder or inflates a new one, starts a Picasso load of the
 * promotion image and sets the title. clear and addAll change the constructor's list in place and
 * leave redrawing to the caller.
 */
package br.com.ralratro.frameworkestacionamento.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.frameworknepos.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ListaPromocoesEstacionamentoAdapter extends RalratroPlazaAdapter {
    public List<PromocaoEstacionamentoWPS> promocoesEstacionamento;
    public LayoutInflater inflater;
    /**
     * Starts at -1, so no row is highlighted; no method here changes it, so it only moves when the
     * public field is set from outside.
     */
    public int selecionada;

    public ListaPromocoesEstacionamentoAdapter(Context contexto, List<PromocaoEstacionamentoWPS> promocoesEstacionamento) {
        super(contexto);
        this.promocoesEstacionamento = promocoesEstacionamento;
        this.inflater = (LayoutInflater) contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selecionada = POSICAO_DEFAULT_MARCADA_PARA_INICIALIZAR_ADAPTER;
    }

    @Override
    public int getCount() {
        return promocoesEstacionamento.size();
    }

    @Override
    public PromocaoEstacionamentoWPS getItem(int posicao) {
        return promocoesEstacionamento.get(posicao);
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
            viewReciclada = inflater.inflate(R.layout.mb_lista_promocoes_estacionamento_celula, null);
            vh = new ViewHolder(viewReciclada);
            viewReciclada.setTag(vh);
        }

        PromocaoEstacionamentoWPS promocao = getItem(posicao);

        // Reset before loading so a recycled cell does not keep the MBImagemFundo background from
        // the row it showed before.
        vh.imagem.setBackgroundResource(android.R.color.transparent);

        // Every promotion starts a load from getImagem; the background turns MBImagemFundo on
        // success and stays transparent on failure.
        Picasso.get().load(Uri.parse(promocao.getImagem())).into(vh.imagem, new Callback() {
            @Override
            public void onSuccess() {
                vh.imagem.setBackgroundColor((context.getResources().getColor(R.color.MBImagemFundo)));
            }

            @Override
            public void onError(Exception e) {
                vh.imagem.setBackgroundResource(android.R.color.transparent);
            }
        });

        // Set on every bind so a reused cell never keeps another promotion's title.
        vh.titulo.setText(promocao.getTitulo());

        if (selecionada == posicao)
            colorirFundo(viewReciclada);
        else
            restaurarFundo(viewReciclada);

        return viewReciclada;
    }

    public void clear() {
        promocoesEstacionamento.clear();
    }

    /**
     * Appends to the shared list; call notifyDataSetChanged afterwards to show the new rows.
     */
    public void addAll(List<? extends PromocaoEstacionamentoWPS> promocoesEstacionamento) {
        this.promocoesEstacionamento.addAll(promocoesEstacionamento);
    }

    public class ViewHolder {

        public ImageView imagem;
        public TextView titulo;

        public ViewHolder(View v) {
            imagem = v.findViewById(R.id.imagem);
            titulo = v.findViewById(R.id.titulo);
        }
    }
}
