/*
 * Binds WPS receipts to extract cells with the exit date and amount paid, highlighting the
 * selected row. Beside the other extract adapters' methods it offers clear and addAll, which edit
 * the list given to the constructor in place, and its getItem returns ReciboWPS so getView needs
 * no cast. setExtrato, clear and addAll do not redraw; only setSelecionado calls
 * notifyDataSetChanged.
 */
package br.com.ralratro.frameworkestacionamento.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.ralratro.frameworkestacionamento.modelo.ReciboWPS;
import br.com.ralratro.frameworkestacionamento.util.UtilData;
import br.com.ralratro.frameworknepos.R;

import java.util.List;

public class ExtratoWPSAdapter extends RalratroPlazaAdapter {
    public List<ReciboWPS> extratos;
    public LayoutInflater inflater;
    public int selecionado;

    public ExtratoWPSAdapter(Context contexto, List<ReciboWPS> extrato) {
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
    public ReciboWPS getItem(int posicao) {
        return extratos.get(posicao);
    }

    @Override
    public long getItemId(int posicao) {
        return posicao;
    }

    @Override
    public View getView(int posicao, View viewReciclada, ViewGroup parent) {
        ViewHolder vh;

        if (viewReciclada != null && viewReciclada.getTag() != null)
            vh = (ViewHolder) viewReciclada.getTag();
        else {
            viewReciclada = inflater.inflate(R.layout.mb_extrato_celula, null);
            vh = new ViewHolder(viewReciclada);
            viewReciclada.setTag(vh);
        }

        ReciboWPS extrato = getItem(posicao);

        vh.dataSaida.setText(UtilData.formatarDataParaDDMMYYYY(extrato.getData()));
        // A receipt whose campo livre equals PAGAMENTO_ISENTO_POR_VALOR_MIN shows R$ 0.00 whatever
        // its paid value; getCampoLivre must not be null for the equals call.
        if (extrato.getCampoLivre().equals(ReciboWPS.PAGAMENTO_ISENTO_POR_VALOR_MIN))
            vh.valor.setText(String.format("R$ %s", String.format("%.02f", 0f)));
        else
            vh.valor.setText(String.format("R$ %s", String.format("%.02f", extrato.getValorPago())));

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

    public List<ReciboWPS> getExtratos() {
        return extratos;
    }

    public void setExtrato(List<ReciboWPS> extratos) {
        this.extratos = extratos;
    }

    /**
     * Empties the shared list in place; notifyDataSetChanged must follow for the list to redraw.
     */
    public void clear() {
        extratos.clear();
    }

    public void addAll(List<? extends ReciboWPS> extratos) {
        this.extratos.addAll(extratos);
    }

    public class ViewHolder {

        public TextView dataSaida;
        public TextView valor;

        public ViewHolder(View v) {
            dataSaida = (TextView) v.findViewById(R.id.extrato_lista_celula_data_saida);
            valor = (TextView) v.findViewById(R.id.extrato_lista_celula_tarifa);
        }
    }
}
