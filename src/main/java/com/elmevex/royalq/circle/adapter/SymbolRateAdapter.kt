/*
 * Shows trading symbols in a list, one row per SymbolRateBean, each with a coin logo, a base/quote
 * pair label and a total profit rate. Callers pass the list through setData, which swaps the whole
 * list and redraws every row; getItemCount reads the same field, so a null list shows nothing.
 * Each bind asks the ExchangeInfo singleton to split the bean's symbol into base and quote assets,
 * and falls back to the raw symbol when either part is empty.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.SymbolRateBean
import io.dcloud.baselib.util.DarkModeUtils
import io.dcloud.baselib.util.OtherUtils
import java.util.Locale

class SymbolRateAdapter(val mContext: Context) :
    RecyclerView.Adapter<SymbolRateAdapter.ViewHolder>() {

    /**
     * Held by reference, not copied: rows read it on each bind, so a caller that changes the list
     * must call setData again to refresh the rows.
     */
    private var list: MutableList<SymbolRateBean>? = null
    private val mInflater: LayoutInflater
    fun setData(list: MutableList<SymbolRateBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.item_symbol_rate, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The non-null assertion holds because getItemCount reports 0 while list is null, so no
        // bind happens before setData.
        val bean: SymbolRateBean = list!![position]
        val exchange = ExchangeInfo.getInstance().getExchangeSymbol(bean.exchange, bean.symbol)
        val symbolBaseAsset =
            ExchangeInfo.getInstance().getSymbolBaseAsset(exchange, bean.symbol)
        val symbolQuoteAsset =
            ExchangeInfo.getInstance().getSymbolQuoteAsset(exchange, bean.symbol)
        // Recycled rows keep their last image, so an empty logo clears the view instead of leaving
        // another coin's logo in place.
        if (bean.logo.isNullOrEmpty()) {
            holder.itemView.findViewById<ImageView>(R.id.ic_coin_logo).setImageDrawable(null)
        } else {
            Glide.with(mContext).load("https://api.sample-host.example/sso/image/" + bean.logo).into(holder.itemView.findViewById<ImageView>( R.id.ic_coin_logo))
        }
        // Both parts are needed for the split label; e.g. base "btc" and quote "usdt" render as
        // BTC followed by a smaller "/USDT" in the theme color.
        if (symbolBaseAsset.isNotEmpty() && symbolQuoteAsset.isNotEmpty()) {
            val color: String
            color = if (DarkModeUtils.isDarkMode(mContext)) {
                "#FFFFFF"
            } else {
                "#666666"
            }

            // Quote asset is shown smaller and in a secondary color after the base asset
            holder.itemView.findViewById<TextView>( R.id.tv_symbol).text = HtmlCompat.fromHtml(
                symbolBaseAsset.uppercase(Locale.getDefault()) + "<font color='" + color + "'><small>" + "/" + symbolQuoteAsset.uppercase(Locale.getDefault()) + "</small></font>",
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        } else {
            // Fallback label is the raw symbol upper-cased, e.g. "ethusdt" becomes "ETHUSDT".
            holder.itemView.findViewById<TextView>( R.id.tv_symbol).text = bean.symbol.uppercase(Locale.getDefault())
        }
        // A null or empty rate becomes "0", which the check below shows as the no-profit text.
        val rate = if (bean.profitRate.isNullOrEmpty()) {
            "0"
        } else {
            bean.profitRate!!
        }
        // Zero and negative rates both show none_profit; a positive rate such as "0.125" is shown
        // after the total_profit_rate label using OtherUtils' percent formatting.
        if (rate.toDouble() <= 0) {
            holder.itemView.findViewById<TextView>( R.id.tv_total_profit).text =
                mContext.getString(R.string.none_profit)
        } else {
            holder.itemView.findViewById<TextView>( R.id.tv_total_profit).text =
                mContext.getString(R.string.total_profit_rate) + "  " + OtherUtils.percentNumberFormatLocal(rate)
        }
        if (position >= list!!.size - 1) {
            holder.itemView.findViewById<View>( R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>( R.id.divider).visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return if (null == list) 0 else list!!.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
