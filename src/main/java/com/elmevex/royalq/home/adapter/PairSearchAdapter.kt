/*
 * Shows trading-pair search results, one row per SymbolsBean with a coin logo, the symbol text and
 * a divider. On bind, ExchangeInfo resolves the exchange-specific symbol and splits it into base
 * and quote assets. When both are found the row shows "BASE/QUOTE", with the quote part smaller
 * and tinted for dark mode; otherwise it shows the raw symbol in uppercase. setData replaces the
 * whole list, and a click reports the row position and its bean.
 */
package com.elmevex.royalq.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.SymbolsBean
import io.dcloud.baselib.util.DarkModeUtils
import java.util.Locale

class PairSearchAdapter(val mContext: Context) : RecyclerView.Adapter<PairSearchAdapter.ViewHolder>() {
    /**
     * Stays null until setData is called. getItemCount then returns 0, so the !! in
     * onBindViewHolder is not reached.
     */
    private var list: List<SymbolsBean>? = null
    private var onItemClickListener: OnItemClickListener? = null
    private val mInflater: LayoutInflater by lazy {
        LayoutInflater.from(mContext)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int,
                        item: SymbolsBean)
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        onItemClickListener = itemClickListener
    }

    fun setData(list: List<SymbolsBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_pair_search, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list!![position]

        val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(item.exchange, item.symbol)
        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, item.symbol)
        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, item.symbol)
        // A null or empty logo clears the image, so a recycled row does not keep the previous
        // coin's picture.
        if (!item.logo.isNullOrEmpty()) {
            Glide.with(mContext)
                .load("https://api.exchange-app.example/sso/image/" + item.logo)
                .into(holder.itemView.findViewById<AppCompatImageView>(R.id.ic_coin_logo))
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.ic_coin_logo).setImageDrawable(null)
        }

        // Example: base "btc" and quote "usdt" render as "BTC" followed by a smaller "/USDT" in
        // #666666, or in #FFFFFF in dark mode.
        if (baseAsset.isNotEmpty() && quoteAsset.isNotEmpty()) {
            val quoteColor = if (DarkModeUtils.isDarkMode(mContext)) "#FFFFFF" else "#666666"
            holder.itemView.findViewById<TextView>(R.id.tv_symbol).text = HtmlCompat.fromHtml("${baseAsset.uppercase(Locale.getDefault())}<font color='$quoteColor'><small>/${quoteAsset.uppercase(Locale.getDefault())}</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else {
            // This fallback throws if symbol is null.
            holder.itemView.findViewById<TextView>(R.id.tv_symbol).text = item.symbol!!.uppercase(Locale.getDefault())
        }

        // The last row hides its divider with INVISIBLE, which keeps the row height the same as
        // the others.
        if (position < list!!.size - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.INVISIBLE
        }
        holder.itemView.setOnClickListener {
            // The position and item are captured when the row is bound.
            onItemClickListener?.onItemClick(position, item)
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }
}
