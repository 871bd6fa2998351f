/*
 * Shows supported trading symbols as a pickable list and tracks which ones the user has chosen, in
 * single- or multi-select mode depending on `multi`. `setData` stores the list and pre-marks rows
 * whose symbol appears in `selectedSymbols`. Each bind draws the logo, a base/quote label and the
 * check mark, and attaches a tap handler that edits `selectedArray` and refreshes the affected
 * rows. `selectedList` reads the chosen symbols back out of `selectedArray`, so `setData` must run
 * before any binding or reading.
 */
package com.elmevex.royalq.transaction.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.SparseArray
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
import com.elmevex.royalq.module.SupportSymbolBean
import io.dcloud.baselib.util.DarkModeUtils

class CoinSelectAdapter(val mContext: Context, val selectedSymbols: List<String>? = null, val multi: Boolean? = false): RecyclerView.Adapter<CoinSelectAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var list: List<SupportSymbolBean>? = null
    /**
     * Maps a row position to its bean; a key present means that row is selected, and in single
     * mode it holds at most one entry.
     */
    private val selectedArray = SparseArray<SupportSymbolBean>()

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<SupportSymbolBean>?) {
        this.list = list
        // Only the first list index matching each preselected symbol is marked. For example,
        // selectedSymbols ["ethusdt"] against [btcusdt, ethusdt] stores key 1.
        if (!list.isNullOrEmpty() && !selectedSymbols.isNullOrEmpty()) {
            selectedSymbols.forEach { symbol ->
                for (i in 0 .. list.size - 1) {
                    if (symbol == list[i].symbol) {
                        selectedArray.put(i, list[i])
                        break
                    }
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * SparseArray iterates keys in ascending order, so the symbols come back in list order, not in
     * the order they were tapped.
     */
    val selectedList: ArrayList<String> get() {
        val selectedList = ArrayList<String>()
        for (i in 0 .. selectedArray.size() -1) {
            selectedList.add(selectedArray.valueAt(i).symbol)
        }
        return selectedList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_coin_select, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding relies on `setData` having supplied a non-null list.
        val bean = list!![position]
        val item = ExchangeInfo.getInstance().getExchangeSymbol(bean.exchange, bean.symbol)
        val base = ExchangeInfo.getInstance().getSymbolBaseAsset(item, bean.symbol)
        val counter = ExchangeInfo.getInstance().getSymbolQuoteAsset(item, bean.symbol)
        if (!bean.logo.isNullOrEmpty()) {
            Glide.with(mContext).load("https://api.coinapp.example/sso/image/${bean.logo}").into(holder.itemView.findViewById<ImageView>(R.id.ic_coin_logo))
        } else {
            holder.itemView.findViewById<ImageView>(R.id.ic_coin_logo).setImageDrawable(null)
        }
        // With both assets resolved, "btc" and "usdt" render as "BTC" followed by a smaller,
        // recoloured "/USDT"; otherwise the raw symbol is upper-cased.
        if (base.isNotEmpty() && counter.isNotEmpty()) {
            val smallColor = if (DarkModeUtils.isDarkMode(mContext)) "#FFFFFF" else "#666666"
            holder.itemView.findViewById<TextView>(R.id.tv_symbol).text = HtmlCompat.fromHtml("${base.toUpperCase()}<font color='$smallColor'><small>/${counter.toUpperCase()}</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_symbol).text = bean.symbol.toUpperCase()
        }
        // INVISIBLE rather than GONE keeps the check mark's space so row layout does not shift.
        if (selectedArray[position] != null) {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.INVISIBLE
        }
        holder.itemView.setOnClickListener {
            // Multi mode toggles just the tapped row and redraws it.
            if (multi == true) {
                if (selectedArray[position] != null) {
                    selectedArray.remove(position)
                } else {
                    selectedArray.put(position, bean)
                }
                notifyItemChanged(position)
            } else {
                // Single mode remembers the previously selected key (or -1), clears the array,
                // then selects the tapped row, so tapping the already-selected row leaves it
                // selected.
                val oldIdx = if (selectedArray.size() > 0) selectedArray.keyAt(0) else -1
                selectedArray.clear()
                notifyItemChanged(oldIdx)
                selectedArray.put(position, bean)
                notifyItemChanged(position)
            }
        }
        // The first row gets no divider above it.
        if (position > 0) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
