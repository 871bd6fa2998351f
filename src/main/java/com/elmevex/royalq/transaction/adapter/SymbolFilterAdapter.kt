/*
 * Fills a BaseAdapter with tappable symbol rows, at most maxSize of them, and keeps track of which
 * one is selected. Each row's label comes from ExchangeInfo, which maps the bean's exchange and
 * symbol to base and quote assets. A tap stores that row as selected, redraws every row so only it
 * is highlighted, and then calls the listener. getSymbol later reads the chosen symbol back.
 */
package com.elmevex.royalq.transaction.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.SymbolsBean
import java.util.Locale

class SymbolFilterAdapter(
    val mContext: Context,
    val onItemClickListener: OnItemClickListener,
    val maxSize: Int? = null,
) : BaseAdapter() {
    private var mInflater: LayoutInflater? = null
    private var list: List<SymbolsBean>? = null
    /**
     * -1 means nothing is selected; any other value is an index into list.
     */
    private var selection = -1

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    inner class ViewHolder {
        var textView: TextView? = null
    }

    fun setData(list: List<SymbolsBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setSelection(selection: Int) {
        this.selection = selection
        notifyDataSetChanged()
    }

    /**
     * Returns null when nothing is selected. Otherwise it indexes list, so the list must still be
     * set.
     */
    fun getSymbol(): String? {
        return if (selection == -1) null else list!![selection].symbol
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val view: View
        // Reused rows carry their ViewHolder in the tag, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            holder = ViewHolder()
            view = mInflater!!.inflate(R.layout.item_symbol_filter, parent, false)
            holder.textView = view.findViewById(R.id.textView)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }
        val bean = list!![position]
        val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(bean.exchange, bean.symbol)
        val base = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, bean.symbol)
        val quote = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, bean.symbol)
        if (holder.textView != null) {
            // Shows "BASE/QUOTE" in upper case when both assets are known, so "abc" and "xyz" give
            // "ABC/XYZ". If either is empty, it falls back to the upper-cased raw symbol.
            holder.textView!!.text = if (base.isNotEmpty() && quote.isNotEmpty()) {
                "${base.uppercase(Locale.getDefault())}/${quote.uppercase(Locale.getDefault())}"
            } else {
                bean.symbol.uppercase(Locale.getDefault())
            }
        }
        // Both branches set color and background because a reused row may still carry the other
        // style.
        if (selection == position) {
            holder.textView?.setTextColor(ContextCompat.getColor(mContext, R.color.color_white))
            holder.textView?.setBackgroundResource(R.drawable.bg_corner_4_f7c154_shape)
        } else {
            holder.textView?.setTextColor(ContextCompat.getColor(mContext, R.color.text_3))
            holder.textView?.setBackgroundResource(R.drawable.bg_corner_4_bg2_shape)
        }
        // Setting selection before notifyDataSetChanged lets the redraw highlight the tapped row
        // before the listener runs.
        holder.textView?.setOnClickListener {
            selection = position
            notifyDataSetChanged()
            onItemClickListener.onItemOnclick(position, bean)
        }
        return view
    }

    override fun getItem(position: Int): Any {
        return list!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The row count is capped by maxSize: 12 symbols with maxSize 8 show 8 rows, and with no
     * maxSize all 12 show.
     */
    override fun getCount(): Int {
        if (list == null) return 0
        if (maxSize != null && list!!.size > maxSize) return maxSize
        return list!!.size
    }

    interface OnItemClickListener {
        fun onItemOnclick(position: Int, item: SymbolsBean)
    }

}
