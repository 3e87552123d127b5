/*
 * Binds Linkc receipts to extract cells, each showing the payment date and time and the amount
 * paid, and highlights one chosen row. getView reuses the ViewHolder kept in a recycled cell's tag
 * or inflates a new cell, fills it from the receipt at that position and applies the shared
 * highlight helpers. setSelecionado moves the highlight and redraws, while setExtrato only swaps
 * the list.
 */
package br.com.ralratro.frameworkestacionamento.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.modelo.ReciboLinkc;
import br.com.ralratro.frameworkestacionamento.util.UtilData;
import br.com.ralratro.frameworknepos.R;

import java.text.ParseException;
import java.util.List;

public class ExtratoLinkcAdapter extends RalratroPlazaAdapter {
    public List<ReciboLinkc> extratos;
    public LayoutInflater inflater;
    /**
     * Position of the highlighted row; the starting value -1 matches no position, so nothing is
     * highlighted until setSelecionado is called.
     */
    public int selecionado;

    public ExtratoLinkcAdapter(Context contexto, List<ReciboLinkc> extrato) {
        super(contexto);
        this.extratos = extrato;
        this.inflater = (LayoutInflater) contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selecionado = POSICAO_DEFAULT_MARCADA_PARA_INICIALIZAR_ADAPTER;
    }

    @Override
    public int getCount() {
        return extratos.size();
    }

    @Override
    public Object getItem(int posicao) {
        return extratos.get(posicao);
    }

    @Override
    public long getItemId(int posicao) {
        // The id is just the position, so it changes whenever the list changes.
        return posicao;
    }

    @Override
    public View getView(int posicao, View viewReciclada, ViewGroup parent) {
        ViewHolder vh;

        // A view without a tag is treated as new and inflated again, so every returned cell
        // carries its ViewHolder in its tag.
        if (viewReciclada != null && viewReciclada.getTag() != null)
            vh = (ViewHolder) viewReciclada.getTag();
        else {
            viewReciclada = inflater.inflate(R.layout.mb_extrato_celula, null);
            vh = new ViewHolder(viewReciclada);
            viewReciclada.setTag(vh);
        }

        ReciboLinkc extrato = (ReciboLinkc) getItem(posicao);

        try {
            // The ISO timestamp is shown as day/month/year with hours and minutes; a parse failure
            // is logged and leaves the date empty, so a recycled cell shows no other row's date.
            vh.dataPagamento.setText(UtilData.formatarIsoParaDDMMYYYYHHMM(extrato.getRegistroDatahora()));
        } catch (ParseException e) {
            vh.dataPagamento.setText("");
            Log.e("ExtratoLinkcAdapter", "getView: ", e);
        }
        // getValorPago must hold a decimal string; "7.5" becomes "R$ 7.50", using the default
        // locale's decimal separator.
        vh.valor.setText("R$ " + String.format("%.02f", Double.parseDouble(extrato.getValorPago())));

        if (selecionado == posicao)
            colorirFundo(viewReciclada);
        else
            restaurarFundo(viewReciclada);

        return viewReciclada;
    }

    public void setSelecionado(int posicaoSelecionada) {
        this.selecionado = posicaoSelecionada;
        notifyDataSetChanged();
    }

    public List<ReciboLinkc> getExtratos() {
        return extratos;
    }

    public void setExtrato(List<ReciboLinkc> extratos) {
        // Does not call notifyDataSetChanged, so the caller has to for the new list to be drawn.
        this.extratos = extratos;
    }

    public class ViewHolder {

        public TextView dataPagamento;
        public TextView valor;

        public ViewHolder(View v) {
            dataPagamento = (TextView) v.findViewById(R.id.extrato_lista_celula_data_saida);
            valor = (TextView) v.findViewById(R.id.extrato_lista_celula_tarifa);
        }
    }
}
