/*
 * A RecyclerView adapter that lists SymbolSelectBean rows, each showing a pair name, last price,
 * daily change percentage and a star toggle. setData swaps the list and redraws every row. Tapping
 * a row flips that bean's selected flag in place and tells the listener, so getSelectedList later
 * reads those same mutated beans. Price text comes from the ExchangeInfo singleton through
 * refreshLastPrice, which runs on every bind and again from updateLastPrice when the caller wants
 * visible rows refreshed without a full rebind.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.SymbolSelectBean

import io.dcloud.baselib.util.OtherUtils

import java.math.BigDecimal

class SymbolSelectAdapter(val mContext: Context) :
    RecyclerView.Adapter<SymbolSelectAdapter.ViewHolder>() {

    /**
     * Null until setData runs; getItemCount then reports 0, so the `!!` in onBindViewHolder is
     * never reached while this is null.
     */
    private var list: List<SymbolSelectBean>? = null

    private val mInflater = LayoutInflater.from(mContext)
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Keeps the caller's list reference rather than a copy, so selection toggles write into the
     * caller's beans.
     */
    fun setData(list: List<SymbolSelectBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    /**
     * Collects beans whose selected flag is true, in adapter order; returns an empty list when
     * there is no data.
     */
    fun getSelectedList(): ArrayList<SymbolSelectBean> {
        val result = arrayListOf<SymbolSelectBean>()
        list?.forEach {
            if (it.selected) {
                result.add(it)
            }
        }

        return result
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_symbol_select, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(
            bean.exchange, bean.symbol
        )

        val symbolBaseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(
            exchangeSymbol, bean.symbol
        )
        val symbolQuoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(
            exchangeSymbol, bean.symbol
        )

        // Shows the uppercase pair when both assets resolve, for example "btc" and "usdt" become
        // "BTC/USDT"; if either is missing, the raw symbol is shown instead.
        if (!symbolBaseAsset.isNullOrEmpty() && !symbolQuoteAsset.isNullOrEmpty()) {
            holder.tv_symbol.text = "${symbolBaseAsset.toUpperCase()}/${symbolQuoteAsset.toUpperCase()}"
        } else {
            holder.tv_symbol.text = bean.symbol
        }

        if(bean.selected){
            holder.iv_select.setImageResource(R.drawable.ic_start_sel)
        }else{
            holder.iv_select.setImageResource(R.drawable.ic_star_normal)
        }

        // The closure captures this bind's bean and holder and redraws only the star icon
        // directly, without calling notifyItemChanged.
        holder.itemView.setOnClickListener {
            bean.selected = !bean.selected

            if(bean.selected){
                holder.iv_select.setImageResource(R.drawable.ic_start_sel)
            }else{
                holder.iv_select.setImageResource(R.drawable.ic_star_normal)
            }

            onItemClickListener?.onItemClick(bean)
        }

        refreshLastPrice(holder, bean)
    }

    override fun getItemCount() = list?.size ?: 0

    // Refreshes the price views of the rows that are currently visible only
    fun updateLastPrice(recyclerView: RecyclerView, layoutManager: LinearLayoutManager) {
        if (list.isNullOrEmpty()) {
            return
        }

        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()

        // The layout manager returns -1 (RecyclerView.NO_POSITION) when no row is visible.
        if (firstVisiblePosition < 0 || lastVisiblePosition < 0) {
            return
        }

        // Guards against visible positions that are past the end of the current list, which can
        // happen when the list is shorter than what is on screen.
        if (firstVisiblePosition > list!!.size - 1 || lastVisiblePosition > list!!.size - 1) {
            return
        }

        if (firstVisiblePosition > lastVisiblePosition) {
            return
        }

        for (i in firstVisiblePosition..lastVisiblePosition) {
            try {
                val bean = list!![i]
                // Converts adapter position to child index by offsetting from the first visible
                // row, so the first visible row is child 0; any exception is printed and the loop
                // moves on to the next row.
                val child = recyclerView.getChildAt(i - firstVisiblePosition)
                if (child == null || recyclerView.getChildViewHolder(child) == null) {
                    continue
                }

                val holder = recyclerView.getChildViewHolder(child) as ViewHolder
                refreshLastPrice(holder, bean)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun refreshLastPrice(holder: ViewHolder, item: SymbolSelectBean) {
        val priceDigits = ExchangeInfo.getInstance().getPriceDigits(item.exchange, item.symbol)
        val marketBean = ExchangeInfo.getInstance().getMarketBean(item.exchange, item.symbol)
        // When no market data exists, the price and change fall back to "0".
        val lastPrice = marketBean?.lastPrice ?: "0"
        holder.tv_last_price.text = OtherUtils.numberFormatLocal(lastPrice, priceDigits)

        val dayzdf = marketBean?.dayZdf ?: "0"
        // dayZdf is a percent value; dividing by 100 turns "2.5" into "0.025" before formatting to
        // 2 digits. Non-numeric text would make BigDecimal throw.
        holder.tv_ups_downs.text = OtherUtils.percentNumberFormatLocal(BigDecimal(dayzdf).divide(BigDecimal("100")).toPlainString(), 2)

        // Picks one colour for a positive change, another for a negative change and a third for
        // zero.
        if(dayzdf.toDouble() > 0){
            holder.tv_ups_downs.setTextColor(ContextCompat.getColor(mContext, R.color.color_19A45F))
        }else if(dayzdf.toDouble() < 0){
            holder.tv_ups_downs.setTextColor(ContextCompat.getColor(mContext, R.color.color_F0636C))
        }else{
            holder.tv_ups_downs.setTextColor(ContextCompat.getColor(mContext, R.color.color_A3A7AD))
        }
    }

    /**
     * Each view is found on first access and then cached for the life of the holder.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tv_symbol: TextView by lazy {
            itemView.findViewById(R.id.tv_symbol)
        }

        val tv_last_price: TextView by lazy {
            itemView.findViewById(R.id.tv_last_price)
        }

        val tv_ups_downs: TextView by lazy {
            itemView.findViewById(R.id.tv_ups_downs)
        }

        val iv_select: ImageView by lazy {
            itemView.findViewById(R.id.iv_select)
        }
    }

    /**
     * Called after a toggle with the bean already carrying its new selected state.
     */
    interface OnItemClickListener {
        fun onItemClick(item: SymbolSelectBean)
    }
}
