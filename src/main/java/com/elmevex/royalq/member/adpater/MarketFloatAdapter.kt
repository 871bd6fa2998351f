/*
 * Feeds a RecyclerView with rows of market data, each showing a pair label, a last price and a
 * daily change. setData supplies the list, and updateItem writes streamed price ticks into those
 * same list elements in place. Redraws from ticks are throttled to one per 1500 ms. On each bind
 * the row gets font sizes, a label, a divider and then refreshLastPrice, which picks the values
 * and colours them by direction. When zoom is on, only the first row is shown, and a row with no
 * price of its own falls back to the cached bean from ExchangeInfo.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.module.ExchangeMarket
import io.dcloud.baselib.util.OtherUtils
import java.math.BigDecimal
import java.util.Locale

/**
 * fontSize maps "small" and "large" to their own text sizes, and any other string gets the medium
 * sizes.
 */
class MarketFloatAdapter(
    val mContext: Context,
    private var fontSize: String,
    private var zoom: Boolean
) : RecyclerView.Adapter<MarketFloatAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater
    private var list: List<ExchangeMarket>? = null
    /**
     * Minimum gap in milliseconds between full redraws caused by updateItem.
     */
    private var updateLevel = 1500; // 1.5 秒更新一次
    /**
     * Starting at 0 means the first tick after construction always redraws.
     */
    private var lastUpdateTime: Long = 0;

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Keeps the caller's list reference, so updateItem later mutates elements the caller also
     * holds.
     */
    fun setData(list: List<ExchangeMarket>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun updateZoom(zoom: Boolean) {
        this.zoom = zoom
        notifyDataSetChanged()
    }

    fun updateFontSize(fontSize: String) {
        this.fontSize = fontSize
        notifyDataSetChanged()
    }

    /**
     * Only the first row whose exchange matches exactly and whose symbol matches ignoring case is
     * updated. Null or empty arguments leave their field unchanged. Even when no row matches, the
     * throttled redraw below still runs.
     */
    fun updateItem(exchange: String?, symbol: String?, lastPrice: String?, open: String?, dayZdf: String?) {
        list?.let {
            if (it.isNotEmpty()) {
                for (marketBean in it) {
                    if (marketBean.exchange == exchange && marketBean.symbol.equals(symbol, ignoreCase = true)) {
                        if (!lastPrice.isNullOrEmpty()) {
                            if (!marketBean.lastPrice.isNullOrEmpty()) {
                                val latestPriceBigDecimal = BigDecimal(lastPrice)
                                val previousPriceBigDecimal = BigDecimal(marketBean.lastPrice)
                                // compareTo yields -1, 0 or 1. For example, an old price of
                                // "100.5" and a new one of "101" give uOrd 1, which later colours
                                // the price green. A non-numeric price string makes the BigDecimal
                                // constructor throw.
                                marketBean.uOrd = latestPriceBigDecimal.compareTo(previousPriceBigDecimal)
                            }
                            marketBean.lastPrice = lastPrice
                        }
                        if (!open.isNullOrEmpty()) {
                            marketBean.open = open
                        }
                        if (!dayZdf.isNullOrEmpty()) {
                            marketBean.dayZdf = dayZdf
                        }
                        break
                    }
                }
            }
        }
        // A tick that arrives within 1500 ms of the last redraw still updates the data, but it
        // only shows on screen at the next redraw.
        if (System.currentTimeMillis()-lastUpdateTime > updateLevel) {
            lastUpdateTime = System.currentTimeMillis()
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = mInflater.inflate(R.layout.item_float_market, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is looked up once per holder, on its first access, and then reused across
         * rebinds.
         */
        val tv_symbol: TextView by lazy { itemView.findViewById(com.royalq.royalq.R.id.tv_symbol) }
        val tv_last_price: TextView by lazy { itemView.findViewById(com.royalq.royalq.R.id.tv_last_price) }
        val tv_ups_downs: TextView by lazy { itemView.findViewById(com.royalq.royalq.R.id.tv_ups_downs) }
        val divider: View by lazy { itemView.findViewById(com.royalq.royalq.R.id.divider) }
    }

    /**
     * If the item has no lastPrice, the price, direction and daily change are all read from the
     * ExchangeInfo bean. Otherwise all three come from the item itself.
     */
    private fun refreshLastPrice(
        holder: ViewHolder,
        marketBean: ExchangeMarket,
    ) {
        val priceDecimal = ExchangeInfo.getInstance().getPriceDigits(marketBean.exchange, marketBean.symbol)
        val bean = ExchangeInfo.getInstance().getMarketBean(marketBean.exchange, marketBean.symbol)

        var lastPrice = ""
        if (marketBean.lastPrice.isNullOrEmpty()) {
            lastPrice = bean?.lastPrice ?: "0"
        } else {
            lastPrice = marketBean.lastPrice ?: "0"
        }

        // Only the exact string "0", which is also the fallback when no price exists, is shown as
        // "--".
        holder.tv_last_price.text = if (lastPrice == "0") {
            "--"
        } else {
            OtherUtils.numberFormatLocal(lastPrice, priceDecimal)
        }

        var uOrd = 0
        if (marketBean.lastPrice.isNullOrEmpty()) {
            uOrd = bean?.uOrd ?: 0
        } else {
            uOrd = marketBean.uOrd ?: 0
        }

        if (uOrd > 0) {
            holder.tv_last_price.setTextColor(ContextCompat.getColor(mContext, R.color.color_77BA99))
        } else if (uOrd < 0) {
            holder.tv_last_price.setTextColor(ContextCompat.getColor(mContext, R.color.color_FB5958))
        } else {
            holder.tv_last_price.setTextColor(ContextCompat.getColor(mContext, R.color.color_A3A7AD))
        }

        var dayZdf = ""
        if (marketBean.lastPrice.isNullOrEmpty()) {
            dayZdf = bean?.dayZdf ?: "0"
        } else {
            dayZdf = marketBean.dayZdf ?: "0"
        }
        holder.tv_ups_downs.text = if (lastPrice == "0") {
            "--"
        } else {
            // dayZdf is divided by 100 before formatting, so "2.5" becomes "0.025" and is
            // formatted with 2 digits.
            OtherUtils.percentNumberFormatLocal(
                BigDecimal(dayZdf).divide(BigDecimal("100")).toPlainString(),
                2,
                null,
                null,
                true
            )
        }
        // The change colour follows the sign of dayZdf, even when the text shows "--".
        var upsDowns = dayZdf.toDouble()
        if (upsDowns > 0.0) {
            holder.tv_ups_downs.setTextColor(ContextCompat.getColor(mContext, R.color.color_77BA99))
        } else if (upsDowns < 0.0) {
            holder.tv_ups_downs.setTextColor(ContextCompat.getColor(mContext, R.color.color_FB5958))
        } else {
            holder.tv_ups_downs.setTextColor(ContextCompat.getColor(mContext, R.color.color_A3A7AD))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding relies on getItemCount returning 0 while list is null, so the list is non-null
        // here.
        val item = list!![position]

        if (fontSize == "small") {
            holder.tv_last_price.textSize = 12f
            holder.tv_symbol.textSize = 8F
            holder.tv_ups_downs.textSize = 8F
        } else if (fontSize == "large") {
            holder.tv_last_price.textSize = 16f
            holder.tv_symbol.textSize = 12F
            holder.tv_ups_downs.textSize = 12F
        } else {
            holder.tv_last_price.textSize = 14f
            holder.tv_symbol.textSize = 10F
            holder.tv_ups_downs.textSize = 10F
        }

        // For example, a base of "btc" and a quote of "usdt" give "BTC/USDT". If either asset is
        // missing, the raw symbol is shown instead.
        val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(item.exchange, item.symbol)
        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, item.symbol)
        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, item.symbol)
        if (!baseAsset.isNullOrEmpty() && !quoteAsset.isNullOrEmpty()) {
            holder.tv_symbol.text = StringBuilder().append(baseAsset.uppercase(Locale.getDefault())).append('/')
                .append(quoteAsset.uppercase(Locale.getDefault())).toString()
        } else {
            holder.tv_symbol.text = item.symbol
        }

        // 设置横纵分割线
        if (!zoom && position < list!!.size - 1) {
            // The divider appears only between rows, so it is hidden on the last row and in zoom
            // mode.
            holder.divider.visibility = View.VISIBLE
        } else {
            holder.divider.visibility = View.GONE
        }

        // 最新成交价
        refreshLastPrice(holder, item)

        // 点击事件
        holder.itemView.setOnClickListener {
            // Taps that isFastClick flags as too quick are ignored.
            if (OtherUtils.isFastClick())
                return@setOnClickListener
            if (onItemClickListener != null) {
                // The callback gets the item captured at bind time, and it asserts that exchange
                // is non-null.
                onItemClickListener!!.onItemClick(item.exchange!!, item.symbol)
            }
        }
    }

    /**
     * An empty or null list gives 0 rows. Zoom gives 1 row, the first item, and otherwise every
     * item is shown.
     */
    override fun getItemCount(): Int {
        if (list == null || list!!.isEmpty()) {
            return 0
        } else {
            if (zoom) {
                return 1
            } else {
                return list!!.size
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(exchange: String, symbol: String)
    }

    /**
     * The inflater is built once from mContext and reused by every onCreateViewHolder.
     */
    init {
        mInflater = LayoutInflater.from(mContext)
    }
}
