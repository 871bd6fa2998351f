/*
 * Shows a grid of trading symbols for the single exchange given at construction. Each symbol is
 * turned into a BASE/QUOTE label through the ExchangeInfo singleton. Recycled views keep their
 * ViewHolder in the view tag, so a row is inflated only when no convertView is supplied.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import java.util.Locale

class CoinGridAdapter(val mContext: Context, val exchange: String) : BaseAdapter() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * A null list gives a count of 0. getItem and getView read it with !!, which assumes the grid
     * only asks for positions below getCount.
     */
    private var list: List<String>? = null

    fun setData(list: List<String>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        var count = 0
        if (list != null) {
            count = list!!.size
        }
        return count
    }

    override fun getItem(position: Int): Any {
        return list!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val holder: ViewHolder

        // A new view stores its holder in the tag, and a reused view gets it back from the tag.
        // Every view this adapter returns carries that tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_coin_grid, parent, false)
            holder = ViewHolder()
            holder.tv_text = convertView.findViewById(R.id.tv_text)

            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val symbol = list!![position]
        // The symbol is first mapped to its exchange-specific form, and base and quote are then
        // looked up with both the mapped and the raw symbol.
        val innerSymbol = ExchangeInfo.getInstance().getExchangeSymbol(exchange, symbol)
        val baseCoin = ExchangeInfo.getInstance().getSymbolBaseAsset(innerSymbol, symbol)
        val quoteCoin = ExchangeInfo.getInstance().getSymbolQuoteAsset(innerSymbol, symbol)

        // A null asset counts as length 0. Only when both assets are non-empty is the label built,
        // for example base "btc" and quote "usdt" give "BTC/USDT". Otherwise the raw symbol is
        // uppercased, using the device's default locale.
        if (baseCoin?.length ?: 0 > 0 && quoteCoin?.length ?: 0 > 0) {
            holder.tv_text!!.text = "${baseCoin!!.uppercase(Locale.getDefault())}/${quoteCoin!!.uppercase(Locale.getDefault())}"
        } else {
            holder.tv_text!!.text = symbol.uppercase(Locale.getDefault())
        }

        return convertView!!
    }

    inner class ViewHolder {
        var tv_text: TextView? = null
    }
}
