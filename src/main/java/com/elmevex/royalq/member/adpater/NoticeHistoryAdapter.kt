/*
 * Shows a history of price-alert messages in a RecyclerView, grouped by day. getItemViewType picks
 * one of three card layouts (single price, rapid move, multi-line change) from the message's type,
 * cType and scene. It returns the dated variant of that layout when the item is first in the list
 * or falls on a different day from the item before it. onCreateViewHolder inflates the matching
 * layout and onBindViewHolder fills it, resolving the pair name and price digits through
 * ExchangeInfo and choosing raise or fall strings. setData stores the list that every other
 * callback reads.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.netease.nim.uikit.common.util.sys.TimeUtil
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.SubscribeMsgBean
import com.elmevex.royalq.transaction.StrategyDetailsActivity
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.util.OtherUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NoticeHistoryAdapter(val mContext: Context): RecyclerView.Adapter<NoticeHistoryAdapter.ViewHolder>() {
    companion object {
        /**
         * Even values are plain cards and the next odd value is the same card with a date header,
         * which the binder fills through the Time holder subclasses.
         */
        const val TYPE_SINGLE = 0
        const val TYPE_TIME_SINGLE = 1
        const val TYPE_RAPID = 2
        const val TYPE_TIME_RAPID = 3
        const val TYPE_MULTI = 4
        const val TYPE_TIME_MULTI = 5
    }

    private val mInflater = LayoutInflater.from(mContext)

    /**
     * Stays null until setData runs; getItemCount reports 0 while null, so the list!! reads in the
     * other callbacks only run once data has been set.
     */
    private var list: List<SubscribeMsgBean>? = null

    /**
     * Both formats are built on first use with the default locale; they format bean.created, which
     * DateFormat.format accepts as a Number of epoch milliseconds.
     */
    private val dateFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
    }

    private val timeFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("HH:mm", Locale.getDefault())
    }

    /**
     * Replaces the held list and redraws every row, so the view types and day headers are worked
     * out again for the new contents.
     */
    fun setData(list: List<SubscribeMsgBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * Type, cType and scene are read from the item at this position, and created is also read from
     * the item just before it, so a row's type depends on its neighbour and the list order
     * matters.
     */
    override fun getItemViewType(position: Int): Int {
        val type = list!![position].type
        val cType = list!![position].msg.cType
        val scene = list!![position].msg.scene
        // The day test compares each item with its predecessor only, so a date header appears
        // wherever the day changes between adjacent rows, whatever the overall sort.
        if (position > 0) {
            val isSameDay = TimeUtil.isSameDay(Date(list!![position].created),
                Date(list!![position - 1].created))
            // Because && binds tighter than ||, this matches a priceLine with cType diffVal, or a
            // stare with scene 48hHighest or 48hLowest; any other message that is not a Rapid
            // stare falls to the multi layout.
            if (isSameDay) {
                // 非当天第一条
                // [48]小时高/低点
                if (type == "priceLine" && cType == "diffVal" || type == "stare" && scene == "48hHighest"
                    || type == "stare" && scene == "48hLowest") {
                    return TYPE_SINGLE
                } else if (type == "stare" && scene == "Rapid") {
                    // 5min【急上涨/急下跌】
                    return TYPE_RAPID
                } else {
                    // 【涨跌幅】
                    return TYPE_MULTI
                }
            } else {
                // 每天第一条消息(时间)
                // [48]小时高/低点
                if (type == "priceLine" && cType == "diffVal" || type == "stare" && scene == "48hHighest"
                    || type == "stare" && scene == "48hLowest") {
                    return TYPE_TIME_SINGLE
                } else if (type == "stare" && scene == "Rapid") {
                    // 5min【急上涨/急下跌】
                    return TYPE_TIME_RAPID
                } else {
                    // 【涨跌幅】
                    return TYPE_TIME_MULTI
                }
            }
        } else {
            // Position 0 has no predecessor to compare with, so it always gets a dated type and
            // the list opens with a date header.
            if (type == "priceLine" && cType == "diffVal" || type == "stare" && scene == "48hHighest"
                || type == "stare" && scene == "48hLowest") {
                return TYPE_TIME_SINGLE
            } else if (type == "stare" && scene == "Rapid") {
                // 5min【急上涨/急下跌】
                return TYPE_TIME_RAPID
            } else {
                // 【涨跌幅】
                return TYPE_TIME_MULTI
            }
        }
    }

    /**
     * TYPE_SINGLE has no case of its own and reaches the else branch, which also catches any
     * unknown value.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when(viewType) {
            TYPE_TIME_SINGLE -> TimeSingleViewHolder(mInflater.inflate(R.layout.item_notice_history_time_single, parent, false))
            TYPE_RAPID -> RapidViewHolder(mInflater.inflate(R.layout.item_notice_history_rapid, parent, false))
            TYPE_TIME_RAPID -> TimeRapidViewHolder(mInflater.inflate(R.layout.item_notice_history_time_rapid, parent, false))
            TYPE_MULTI -> MultiViewHolder(mInflater.inflate(R.layout.item_notice_history, parent, false))
            TYPE_TIME_MULTI -> TimeMultiViewHolder(mInflater.inflate(R.layout.item_notice_history_time, parent, false))
            else -> SingleViewHolder(mInflater.inflate(R.layout.item_notice_history_single, parent, false))
        }
    }

    /**
     * Fields common to all holders are set first; then the holder class picks which message fields
     * become text.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]

        // Only hour and minute appear on each row; the day is shown just in the header of dated
        // cards.
        holder.tv_time.text = timeFormat.format(bean.created)

        holder.tv_trade.setOnClickListener {
            // Taps that OtherUtils.isFastClick flags are dropped, so the details screen opens only
            // once per burst of taps.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }

            StrategyDetailsActivity.start(mContext, bean.exchange, bean.symbol)
        }

        // The exchange-specific symbol is looked up first because the base and quote asset lookups
        // below take it along with the raw symbol.
        val exchangeSymbol = ExchangeInfo.instance.getExchangeSymbol(bean.exchange,
            bean.symbol)
        val baseAsset = ExchangeInfo.instance.getSymbolBaseAsset(exchangeSymbol, bean.symbol)
        val quoteAsset = ExchangeInfo.instance.getSymbolQuoteAsset(exchangeSymbol, bean.symbol)

        val digits = ExchangeInfo.instance.getPriceDigits(bean.exchange, bean.symbol)

        // Example: base "btc" and quote "usdt" give "BTC/USDT"; if either asset is empty the raw
        // symbol is shown instead and quoteAsset may be empty in the price strings.
        val pair = if (baseAsset.isNotEmpty() && quoteAsset.isNotEmpty()) {
            "${baseAsset.uppercase(Locale.getDefault())}/${quoteAsset.uppercase(Locale.getDefault())}"
        } else {
            bean.symbol
        }

        val exchangeName = AppUtil.getExchangeStr(mContext, bean.exchange)

        // Only the dated holders have tv_date; the plain holders leave the header out of their
        // layouts.
        if (holder is TimeSingleViewHolder) {
            holder.tv_date.text = dateFormat.format(bean.created)
        } else if (holder is TimeRapidViewHolder) {
            holder.tv_date.text = dateFormat.format(bean.created)
        } else if (holder is TimeMultiViewHolder) {
            holder.tv_date.text = dateFormat.format(bean.created)
        }

        // Each Time holder extends its plain holder, so these is-checks match dated and plain
        // cards alike and one branch binds both.
        if (holder is SingleViewHolder) {
            // triVal is turned into a BigDecimal through its string form, so the value is kept as
            // written and then printed with the pair's price digits.
            val price = BigDecimal("${bean.msg.triVal}")

            // Scene is tested before the priceLine case, mirroring the three message kinds
            // getItemViewType sends to the single layout.
            if (bean.msg.scene == "48hHighest") {
                holder.tv_title.text = String.format(
                    mContext.getString(R.string.high_price_48h_title),
                    exchangeName, pair)
                holder.tv_trigger_price.text = String.format(mContext.getString(R.string.high_price_48h),
                    OtherUtils.numberFormatLocal(price.toPlainString(), digits), quoteAsset)
            } else if (bean.msg.scene == "48hLowest") {
                holder.tv_title.text = String.format(mContext.getString(R.string.low_price_48h_title),
                    exchangeName, pair)
                holder.tv_trigger_price.text = String.format(mContext.getString(R.string.low_price_48h),
                    OtherUtils.numberFormatLocal(price.toPlainString(), digits), quoteAsset)
            } else if (bean.type == "priceLine" && bean.msg.cType == "diffVal") {
                // compareTo returns 1 only when triVal is strictly above msg.price; an equal price
                // goes to the fall strings.
                if (price.compareTo(BigDecimal("${bean.msg.price}")) == 1) {
                    holder.tv_title.text = String.format(mContext.getString(R.string.raise_price_title),
                        exchangeName, pair)
                    holder.tv_trigger_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.raise_price),
                        OtherUtils.numberFormatLocal(price.toPlainString(), digits), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
                } else {
                    holder.tv_title.text = String.format(mContext.getString(R.string.fall_price_title),
                        exchangeName, pair)
                    holder.tv_trigger_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.fall_price),
                        OtherUtils.numberFormatLocal(price.toPlainString(), digits), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
            }
        } else if (holder is RapidViewHolder) {
            // triVal is the last price shown and triRate the five-minute change that decides the
            // direction.
            val price = BigDecimal("${bean.msg.triVal}")
            val amount = BigDecimal("${bean.msg.triRate}")
            // A rate of exactly zero is not above 0.0 and so is shown with the fall strings.
            if (amount.toDouble() > 0.0) {
                holder.tv_title.text = String.format(mContext.getString(R.string.raise_rate_5min_title),
                    exchangeName, pair)
                holder.tv_trigger_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.raise_rate_5min),
                    OtherUtils.percentNumberFormatLocal(amount.toPlainString(), null, RoundingMode.DOWN)),
                    HtmlCompat.FROM_HTML_MODE_LEGACY)

                holder.tv_last_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.raise_last_price),
                    OtherUtils.numberFormatLocal(price.toPlainString(), digits), quoteAsset),
                    HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                holder.tv_title.text = String.format(mContext.getString(R.string.fall_rate_5min_title),
                    exchangeName, pair)
                // The fall strings get the magnitude only, so a rate of -0.05 is passed on as 0.05
                // and the wording supplies the direction.
                holder.tv_trigger_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.fall_rate_5min),
                    OtherUtils.percentNumberFormatLocal(amount.abs().toPlainString(), null, RoundingMode.DOWN)),
                    HtmlCompat.FROM_HTML_MODE_LEGACY)

                holder.tv_last_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.fall_last_price),
                    OtherUtils.numberFormatLocal(price.toPlainString(), digits), quoteAsset),
                    HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        } else if (holder is MultiViewHolder) {
            // The fall branch passes price minus triVal, so the amount is zero or positive
            // there. For example, price 100 and triVal 95 give 5.
            if (bean.msg.type == "priceLine" && bean.msg.cType == "diffPercent") {
                // Here msg.price is the target line, msg.diff the set percentage and triVal the
                // price that triggered the alert.
                val targetPrice = BigDecimal("${bean.msg.price}")
                val targetAmount = BigDecimal("${bean.msg.diff}")
                val price = BigDecimal("${bean.msg.triVal}")

                holder.tv_title.text = String.format(mContext.getString(R.string.raise_fall_title),
                    exchangeName, pair)

                // Above the target the rise amount is triVal minus the target: target 100 and
                // triVal 105 give 5.
                if (price.compareTo(targetPrice) == 1) {
                    holder.tv_trigger_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.raise_rate),
                        OtherUtils.percentNumberFormatLocal(targetAmount.abs().toPlainString()), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
                    holder.tv_trigger_amount.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.raise_amount),
                        OtherUtils.numberFormatLocal(price.subtract(targetPrice).toPlainString(), digits), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
                    holder.tv_last_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.raise_last_price),
                        OtherUtils.numberFormatLocal(price.toPlainString(), digits), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
                } else {
                    // Both branches pass the absolute diff, so the sign of msg.diff never shows;
                    // direction comes only from comparing the two prices.
                    holder.tv_trigger_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.fall_rate),
                        OtherUtils.percentNumberFormatLocal(targetAmount.abs().toPlainString()), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
                    holder.tv_trigger_amount.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.fall_amount),
                        OtherUtils.numberFormatLocal(targetPrice.subtract(price).toPlainString(), digits), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
                    holder.tv_last_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.fall_last_price),
                        OtherUtils.numberFormatLocal(price.toPlainString(), digits), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
            } else if (bean.msg.scene == "10Percent" || bean.msg.scene == "5Percent") {
                // triRate is the signed 24-hour change as a fraction and triVal the current price;
                // the amount is rebuilt from them, not read from the message.
                val targetRate = BigDecimal("${bean.msg.triRate}")
                val price = BigDecimal("${bean.msg.triVal}")

                if (targetRate.toDouble() > 0.0) {
                    holder.tv_title.text = String.format(mContext.getString(R.string.raise_rate_24h_title),
                        exchangeName, pair)
                    holder.tv_trigger_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.raise_rate_24h),
                        OtherUtils.percentNumberFormatLocal(targetRate.toPlainString(), null, RoundingMode.DOWN), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)

                    // The price a day earlier is price / (1 + rate), kept to four decimals rounded
                    // down. Example: price 110 and rate 0.1 give 100.0000, so the rise amount is
                    // 10.
                    holder.tv_trigger_amount.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.raise_amount),
                        OtherUtils.numberFormatLocal(price.subtract(price.divide(BigDecimal("1").add(targetRate), 4, RoundingMode.DOWN)).toPlainString(), digits), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)

                    holder.tv_last_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.raise_last_price),
                        OtherUtils.numberFormatLocal(price.toPlainString(), digits), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
                } else {
                    holder.tv_title.text = String.format(mContext.getString(R.string.fall_rate_24h_title),
                        exchangeName, pair)
                    holder.tv_trigger_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.fall_rate_24h),
                        OtherUtils.percentNumberFormatLocal(targetRate.abs().toPlainString(), null, RoundingMode.DOWN), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)

                    // The earlier price is price / (1 - |rate|), cut to four decimals. Example:
                    // price 90 and rate -0.1 give 100.0000, so the fall amount is 10.
                    holder.tv_trigger_amount.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.fall_amount),
                        OtherUtils.numberFormatLocal(price.divide(BigDecimal("1").subtract(targetRate.abs()), 4, RoundingMode.DOWN).subtract(price).toPlainString(), digits), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)

                    holder.tv_last_price.text = HtmlCompat.fromHtml(String.format(mContext.getString(R.string.fall_last_price),
                        OtherUtils.numberFormatLocal(price.toPlainString(), digits), quoteAsset),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
            }
        }
    }

    /**
     * A null list counts as empty, so no bind or view-type call reaches the list!! reads.
     */
    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    /**
     * Each view is found with findViewById on first access and the result is cached by lazy, so
     * later binds of a recycled holder reuse the same TextView.
     */
    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The IDs come from more than one generated R class; each has to match an ID in every
         * layout this holder is inflated with.
         */
        val tv_title: TextView by lazy {
            itemView.findViewById(net.gardavex.nim.R.id.tv_title)
        }
        val tv_time: TextView by lazy {
            itemView.findViewById(net.gardavex.nim.R.id.tv_time)
        }
        val tv_trade: TextView by lazy {
            itemView.findViewById(com.royalq.royalq.R.id.tv_trade)
        }
    }

    /**
     * Used for 48-hour extremes and diffVal price lines, which show only a title and one trigger
     * line.
     */
    open class SingleViewHolder(itemView: View) : ViewHolder(itemView) {
        val tv_trigger_price: TextView by lazy {
            itemView.findViewById(com.royalq.royalq.R.id.tv_trigger_price)
        }
    }

    /**
     * Used for five-minute rapid moves, which show the rate and the last price.
     */
    open class RapidViewHolder(itemView: View): ViewHolder(itemView) {
        val tv_trigger_price: TextView by lazy {
            itemView.findViewById(com.royalq.royalq.R.id.tv_trigger_price)
        }
        val tv_last_price: TextView by lazy {
            itemView.findViewById(com.royalq.royalq.R.id.tv_last_price)
        }
    }

    /**
     * Used for percentage price lines and 24-hour change alerts, which show rate, amount and last
     * price.
     */
    open class MultiViewHolder(itemView: View) : ViewHolder(itemView) {
        val tv_trigger_price: TextView by lazy {
            itemView.findViewById(com.royalq.royalq.R.id.tv_trigger_price)
        }
        val tv_trigger_amount: TextView by lazy {
            itemView.findViewById(com.royalq.royalq.R.id.tv_trigger_amount)
        }
        val tv_last_price: TextView by lazy {
            itemView.findViewById(com.royalq.royalq.R.id.tv_last_price)
        }
    }

    /**
     * Dated single card; it is still caught by the SingleViewHolder branch and only adds the date
     * header.
     */
    inner class TimeSingleViewHolder(itemView: View): SingleViewHolder(itemView) {
        val tv_date: TextView by lazy {
            itemView.findViewById(com.royalq.royalq.R.id.tv_date)
        }
    }

    inner class TimeMultiViewHolder(itemView: View) : MultiViewHolder(itemView) {
        val tv_date: TextView by lazy {
            itemView.findViewById(com.royalq.royalq.R.id.tv_date)
        }
    }

    inner class TimeRapidViewHolder(itemView: View) : RapidViewHolder(itemView) {
        val tv_date: TextView by lazy {
            itemView.findViewById(com.royalq.royalq.R.id.tv_date)
        }
    }
}
