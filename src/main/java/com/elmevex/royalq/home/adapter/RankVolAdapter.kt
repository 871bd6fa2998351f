/*
 * Shows a ranked list of trading pairs by volume in a RecyclerView. Row 0 is inflated from a
 * separate top layout that also carries the volume column title. Rows come from setData, and each
 * bind looks up the pair's assets, last price, price digits and direction through ExchangeInfo
 * using the current exchange, so switchExchange and switchQuote redraw every row. Volume text is
 * scaled by size, with units chosen by UserInfo's Chinese-language flag. updateLastPrice lets a
 * caller refresh only the price cells of visible rows in place, without a full notify, and row
 * taps go to the OnItemClickListener.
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
import com.elmevex.royalq.module.RankVolBean
import io.dcloud.baselib.util.DarkModeUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.utils.UserInfo
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * <p>
 * 市场排行交易量
 * </p>
 */

class RankVolAdapter(val mContext: Context, var exchange: String, var quote: String) : RecyclerView.Adapter<RankVolAdapter.BaseViewHolder>() {

    /**
     * Created once in init from mContext and reused for every row inflation.
     */
    private val mInflater: LayoutInflater

    /**
     * Backing rows, where null means zero items; onBindViewHolder reads it with !! because
     * RecyclerView only binds when the count is above zero.
     */
    private var list: List<RankVolBean>? = null

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Replaces the rows and redraws all of them; passing null empties the list.
     */
    fun setData(list: List<RankVolBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * Binds and the price refresh look up market data per exchange, so all rows are redrawn after
     * switching.
     */
    fun switchExchange(exchange: String) {
        this.exchange = exchange
        notifyDataSetChanged()
    }

    /**
     * The quote appears in the header title and picks 2 decimals for "USDT" versus 6 for any other
     * quote in small volumes, hence the full redraw.
     */
    fun switchQuote(quote: String) {
        this.quote = quote
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    /**
     * Refreshes price text and colour on the view holders of visible rows directly, using the same
     * lookup and colour rule as onBindViewHolder, so ticking prices do not rebind whole rows; the
     * layout manager must be the one attached to recyclerView.
     */
    fun updateLastPrice(recyclerView: RecyclerView, layoutManager: LinearLayoutManager) {
        if (list == null || list!!.isEmpty()) {
            return
        }
        val firstVisibleItemPosition: Int = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition: Int = layoutManager.findLastVisibleItemPosition()
        // Returns early when nothing is visible (positions of -1), when a visible position lies
        // past the current list, for example after setData shrank it, or when the range is
        // inverted.
        if (firstVisibleItemPosition < 0 || lastVisibleItemPosition < 0 || firstVisibleItemPosition > list!!.size - 1 || lastVisibleItemPosition > list!!.size - 1 || firstVisibleItemPosition > lastVisibleItemPosition) {
            return
        }
        for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
            // Each row is wrapped in its own try, so a cast or lookup failure skips only that row
            // and the rest still update.
            try {
                val item = list!![i]
                // Child index is the adapter position minus the first visible position; with
                // positions 3..7 visible, position 5 maps to child 2.
                val childAt = recyclerView.getChildAt(i - firstVisibleItemPosition)
                if (childAt != null && recyclerView.getChildViewHolder(childAt) != null) {
                    val viewHolder =
                        recyclerView.getChildViewHolder(childAt) as BaseViewHolder
                    val marketBean =
                        ExchangeInfo.getInstance().getMarketBean(exchange, item.symbol)
                    // A pair with no market data is formatted from "0".
                    val lastPrice = marketBean?.lastPrice ?: "0"
                    val priceDigits =
                        ExchangeInfo.getInstance().getPriceDigits(exchange, item.symbol)
                    viewHolder.tv_price.text =
                        OtherUtils.numberFormatLocal(lastPrice, priceDigits)
                    val uOrd = marketBean?.uOrd
                    // uOrd 1 uses color_19A45F, -1 uses color_F0636C, and null or any other value
                    // falls back to text_2.
                    if (uOrd != null && uOrd == 1) {
                        viewHolder.tv_price.setTextColor(
                            ContextCompat.getColor(
                                mContext,
                                R.color.color_19A45F
                            )
                        )
                    } else if (uOrd != null && uOrd == -1) {
                        viewHolder.tv_price.setTextColor(
                            ContextCompat.getColor(
                                mContext,
                                R.color.color_F0636C
                            )
                        )
                    } else {
                        viewHolder.tv_price.setTextColor(
                            ContextCompat.getColor(
                                mContext,
                                R.color.text_2
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder: BaseViewHolder
        // getItemViewType returns TYPE_TOP only for position 0, so exactly one row uses the top
        // layout.
        if (viewType == TYPE_TOP) {
            holder =
                TopViewHolder(mInflater.inflate(R.layout.item_rank_vol_top, parent, false))
        } else {
            holder =
                ViewHolder(mInflater.inflate(R.layout.item_rank_vol, parent, false))
        }
        return holder
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = list!![position]
        if (position == 0 && holder is TopViewHolder) {
            // Title is the vol string followed by the quote in brackets, e.g. a quote of USDT
            // gives "(USDT)" after it.
            holder.tv_vol_title.text = mContext.getString(R.string.vol) + " (" + quote + ")"
        }
        val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(exchange, item.symbol)
        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, item.symbol)
        val quoteAsset =
            ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, item.symbol)
        // When both asset names resolve, the base is shown uppercased with a smaller "/QUOTE"
        // suffix coloured #FFFFFF in dark mode and #666666 otherwise; if either name is empty, the
        // raw symbol is uppercased instead.
        if (baseAsset.isNotEmpty() && quoteAsset.isNotEmpty()) {
            val color = if (DarkModeUtils.isDarkMode(mContext)) {
                "#FFFFFF"
            } else {
                "#666666"
            }
            holder.tv_symbol.text =
                HtmlCompat.fromHtml(
                    "${baseAsset.uppercase(Locale.getDefault())}<font color='${color}'><small>/${quoteAsset.uppercase(Locale.getDefault())}</small></font>",
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
        } else {
            holder.tv_symbol.text = item.symbol.uppercase(Locale.getDefault())
        }

        // A null or empty amount counts as zero; any other value must parse as a BigDecimal.
        val amount = if (item.amount.isNullOrEmpty()) {
            BigDecimal("0")
        } else {
            BigDecimal(item.amount)
        }
        // Chinese-language users get units of 100000000 and 10000, others B (1000000000) and M
        // (1000000). Scaled values are truncated to 2 decimals, so 123456 becomes 12.34 plus the
        // ten_thousand string, and 1234567 becomes 1.23 M.
        holder.tv_vol.text = if (UserInfo.getInstance().isChLanguage) {
            if (amount >= BigDecimal(hundredBillion)) {
                OtherUtils.numberFormatLocal(
                    amount.divide(
                        BigDecimal(
                            hundredBillion
                        ), 2, RoundingMode.DOWN
                    ).toPlainString(), 2, RoundingMode.DOWN
                ) + mContext.getString(
                    R.string.hundred_billion
                )
            } else if (amount >= BigDecimal(tenThousand)) {
                OtherUtils.numberFormatLocal(
                    amount.divide(
                        BigDecimal(tenThousand), 2, RoundingMode.DOWN
                    ).toPlainString(), 2, RoundingMode.DOWN
                ) + mContext.getString(
                    R.string.ten_thousand
                )
            } else {
                // Below the smallest unit the raw amount is kept, cut to 2 decimals for USDT and 6
                // for other quotes.
                OtherUtils.numberFormatLocal(
                    amount.toPlainString(), if (quote == "USDT") {
                        2
                    } else {
                        6
                    }, RoundingMode.DOWN
                )
            }
        } else {
            if (amount >= BigDecimal(billion)) {
                OtherUtils.numberFormatLocal(
                    amount.divide(
                        BigDecimal(
                            billion
                        ), 2, RoundingMode.DOWN
                    ).toPlainString(), 2, RoundingMode.DOWN
                ) + " B"
            } else if (amount >= BigDecimal(million)) {
                OtherUtils.numberFormatLocal(
                    amount.divide(
                        BigDecimal(
                            million
                        ), 2, RoundingMode.DOWN
                    ).toPlainString(), 2, RoundingMode.DOWN
                ) + " M"
            } else {
                OtherUtils.numberFormatLocal(
                    amount.toPlainString(), if (quote == "USDT") {
                        2
                    } else {
                        6
                    }, RoundingMode.DOWN
                )
            }
        }
        val marketBean = ExchangeInfo.getInstance().getMarketBean(exchange, item.symbol)
        val lastPrice = marketBean?.lastPrice ?: "0"
        val priceDigits = ExchangeInfo.getInstance().getPriceDigits(exchange, item.symbol)
        holder.tv_price.text = OtherUtils.numberFormatLocal(lastPrice, priceDigits)
        val uOrd = marketBean?.uOrd
        if (uOrd != null && uOrd == 1) {
            holder.tv_price.setTextColor(ContextCompat.getColor(mContext, R.color.color_19A45F))
        } else if (uOrd != null && uOrd == -1) {
            holder.tv_price.setTextColor(ContextCompat.getColor(mContext, R.color.color_F0636C))
        } else {
            holder.tv_price.setTextColor(ContextCompat.getColor(mContext, R.color.text_2))
        }
        // The listener gets the exchange as it is at click time and the item bound here; taps that
        // OtherUtils.isFastClick flags are dropped.
        holder.itemView.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (onItemClickListener != null) {
                onItemClickListener!!.onItemClick(exchange, item)
            }
        }

        // Only the last row hides its divider.
        if (position < list!!.size - 1) {
            holder.divider.visibility = View.VISIBLE
        } else {
            holder.divider.visibility = View.GONE
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_TOP else TYPE_NORMAL
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView)

    inner class TopViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val tv_vol_title: TextView = itemView.findViewById(R.id.tv_vol_title)
    }

    /**
     * Both row layouts must contain tv_symbol, tv_price, tv_vol and divider, since the lookups are
     * stored in non-null fields.
     */
    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_symbol: TextView = itemView.findViewById(R.id.tv_symbol)
        val tv_price: TextView = itemView.findViewById(R.id.tv_price)
        val tv_vol: TextView = itemView.findViewById(R.id.tv_vol)
        val divider: View = itemView.findViewById(R.id.divider)
    }

    /**
     * Receives the adapter's current exchange and the tapped row.
     */
    interface OnItemClickListener {
        fun onItemClick(exchange: String, item: RankVolBean)
    }

    companion object {
        const val TYPE_TOP = 0
        const val TYPE_NORMAL = 1
        /**
         * Each unit serves as both the comparison bound and the divisor in onBindViewHolder.
         */
        const val tenThousand = 10000
        const val hundredBillion = 100000000
        const val million = 1000000
        const val billion = 1000000000
    }
}
