/*
 * Shows a ranked list of trading symbols, each with its pair name, rate and last price, and colors
 * the price by the market's uOrd value. setData supplies the rows, and `exchange` is the key for
 * every ExchangeInfo lookup, so switchExchange rebinds all rows under the new exchange. Position 0
 * inflates a separate top layout, while the other rows use the normal layout; both share
 * BaseViewHolder's views. updateLastPrice rewrites only the price text and color of visible rows,
 * and it needs the RecyclerView this adapter is attached to and that view's own layout manager.
 */
package com.elmevex.royalq.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.RankHotBean
import io.dcloud.baselib.util.DarkModeUtils
import io.dcloud.baselib.util.OtherUtils
import java.math.RoundingMode
import java.util.Locale

class RankHotAdapter(val mContext: Context, var exchange: String) : RecyclerView.Adapter<RankHotAdapter.BaseViewHolder>() {
    /**
     * Null and empty both give zero items, so onBindViewHolder is only reached when this is
     * non-null.
     */
    private var list: List<RankHotBean>? = null
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    /**
     * Keeps the caller's reference rather than a copy, then redraws every row.
     */
    fun setData(list: List<RankHotBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun switchExchange(exchange: String) {
        this.exchange = exchange
        notifyDataSetChanged()
    }

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Both the top and normal layouts must contain views with all four of these ids.
     */
    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_symbol: TextView
        val tv_price: TextView
        val tv_rate: TextView
        val divider: View

        init {
            tv_symbol = itemView.findViewById(com.royalq.royalq.R.id.tv_symbol)
            tv_price = itemView.findViewById(com.royalq.royalq.R.id.tv_price)
            tv_rate = itemView.findViewById(R.id.tv_rate)
            divider = itemView.findViewById(com.royalq.royalq.R.id.divider)
        }
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView)

    inner class TopViewHolder(itemView: View) : BaseViewHolder(itemView)

    interface OnItemClickListener {
        fun onItemClick(exchange: String, item: RankHotBean)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    /**
     * Returns early when the list is empty, when nothing is visible (positions are -1), when a
     * visible position lies past the list end, or when first is greater than last.
     */
    fun updateLastPrice(recyclerView: RecyclerView, layoutManager: LinearLayoutManager) {
        if (list == null || list!!.isEmpty()) {
            return
        }
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first < 0 || last < 0) {
            return
        }
        if (first > list!!.size - 1 || last > list!!.size - 1) {
            return
        }
        if (first > last) {
            return
        }
        // Child views are taken to start at the first visible position: first=3 and last=5 map to
        // children 0, 1 and 2.
        for (i in first..last) {
            // Each row is caught separately, so one failing row does not stop the rest from
            // updating.
            try {
                val item = list!![i]
                val view = recyclerView.getChildAt(i - first)
                if (view != null && recyclerView.getChildViewHolder(view) != null) {
                    val holder = recyclerView.getChildViewHolder(view) as BaseViewHolder

                    val exchangeMarket = ExchangeInfo.getInstance().getMarketBean(exchange, item.symbol)
                    // A symbol with no market entry shows "0", formatted with that symbol's price
                    // digits.
                    val last_price = exchangeMarket?.lastPrice ?: "0"
                    val price_digits = ExchangeInfo.getInstance().getPriceDigits(exchange, item.symbol)
                    holder.tv_price.text = OtherUtils.numberFormatLocal(last_price, price_digits)

                    val uOrd = exchangeMarket?.uOrd
                    // A uOrd of 1 or -1 picks one of two distinct colors; any other value,
                    // including null, picks text_2.
                    when (uOrd) {
                        1 -> holder.tv_price.setTextColor(ContextCompat.getColor(mContext, R.color.color_19A45F))
                        -1 -> holder.tv_price.setTextColor(ContextCompat.getColor(mContext, R.color.color_F0636C))
                        else -> holder.tv_price.setTextColor(ContextCompat.getColor(mContext, R.color.text_2))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        var itemView: View? = null
        // getItemViewType returns TYPE_TOP only for position 0, so only the first row uses the top
        // layout.
        if (viewType == TYPE_TOP) {
            itemView = mInflater.inflate(R.layout.item_rank_hot_top, parent, false)
            return TopViewHolder(itemView)
        } else {
            itemView = mInflater.inflate(R.layout.item_rank_hot, parent, false)
            return ViewHolder(itemView)
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val bean = list!![position]

        val symbolBean = ExchangeInfo.getInstance().getExchangeSymbol(exchange, bean.symbol)
        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(symbolBean, bean.symbol)
        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(symbolBean, bean.symbol)
        // If either asset can't be resolved, the raw symbol is shown uppercased, and bean.symbol
        // must then be non-null.
        if (baseAsset.isNullOrEmpty() || quoteAsset.isNullOrEmpty()) {
            holder.tv_symbol.text = bean.symbol!!.uppercase(Locale.getDefault())
        } else {
            // With base "btc" and quote "usdt", this shows "BTC" followed by a smaller "/USDT" in
            // white in dark mode, or in #666666 otherwise.
            val color: String = if (DarkModeUtils.isDarkMode(mContext)) {
                "#FFFFFF"
            } else {
                "#666666"
            }
            holder.tv_symbol.text = HtmlCompat.fromHtml(baseAsset.uppercase(Locale.getDefault()) + "<font color='" + color + "'><small>/" + quoteAsset.uppercase(Locale.getDefault()) + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        // Shows two decimals, and RoundingMode.DOWN drops the extra digits toward zero rather than
        // rounding.
        holder.tv_rate.text = OtherUtils.percentNumberFormatLocal(bean.rate, 2, RoundingMode.DOWN)

        // Repeats the price and color logic of updateLastPrice, so a change to one needs the same
        // change in the other.
        val exchangeMarket = ExchangeInfo.getInstance().getMarketBean(exchange, bean.symbol)
        val last_price = exchangeMarket?.lastPrice ?: "0"
        val price_digits = ExchangeInfo.getInstance().getPriceDigits(exchange, bean.symbol)
        holder.tv_price.text = OtherUtils.numberFormatLocal(last_price, price_digits)

        val uOrd = exchangeMarket?.uOrd
        when (uOrd) {
            1 -> holder.tv_price.setTextColor(ContextCompat.getColor(mContext, R.color.color_19A45F))
            -1 -> holder.tv_price.setTextColor(ContextCompat.getColor(mContext, R.color.color_F0636C))
            else -> holder.tv_price.setTextColor(ContextCompat.getColor(mContext, R.color.text_2))
        }

        // `bean` is fixed at bind time, but `exchange` is read when the click happens; isFastClick
        // drops rapid repeated taps.
        holder.itemView.setOnClickListener { view ->
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (onItemClickListener != null) {
                onItemClickListener!!.onItemClick(exchange, bean)
            }
        }

        // Only the last row hides its divider: with 5 items, position 4 gets GONE.
        if (position < list!!.size - 1) {
            holder.divider.visibility = View.VISIBLE
        } else {
            holder.divider.visibility = View.GONE
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_TOP else TYPE_NORMAL
    }

    companion object {
        const val TYPE_TOP = 0
        const val TYPE_NORMAL = 1
    }
}
