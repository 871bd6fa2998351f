/*
 * Renders a list of trade orders as expandable RecyclerView rows. setData swaps in the backing
 * list and forces a full rebind. onBindViewHolder does all the work for one order: it resets the
 * row's collapsed state, asks ExchangeInfo for asset names and digit counts, and derives the deal
 * amount, side label, profit, status, quantities, fee and cover count from the order's string
 * fields. A row's expanded state lives only in its views, so any rebind collapses it again.
 */
package com.elmevex.royalq.transaction.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.OrderBean
import io.dcloud.baselib.util.OtherUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import kotlin.math.abs

class TransactionRecordAdapter(
    val mContext: Context
)
    : RecyclerView.Adapter<TransactionRecordAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater
    private var list: List<OrderBean>? = null
    /**
     * One formatter is shared by every row and only used on bean.updatedAt for the order time
     * line.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    init {
        this.mInflater = LayoutInflater.from(mContext)
    }

    /**
     * Keeps the given reference rather than a copy, and rebinds every row. Passing null empties
     * the list.
     */
    fun setData(list: List<OrderBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_transaction_record, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list reports zero rows, so onBindViewHolder is never called for it and its `!!`
        // cannot hit null.
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        // Holders are recycled, so the expand section and arrow are reset here. Without this, a
        // reused row would open already expanded.
        holder.itemView.findViewById<LinearLayout>(R.id.ll_expand).visibility = View.GONE
        holder.itemView.findViewById<ImageView>(R.id.iv_expand).setImageResource(R.drawable.ic_next_right)
        // An exchange outside these five sets no icon, so a recycled row keeps whatever icon its
        // previous order had.
        when (bean.exchange) {
            "kraken" -> holder.itemView.findViewById<ImageView>(R.id.iv_exchange).setImageResource(R.drawable.ic_kraken_large)
            "coinbasepro" -> holder.itemView.findViewById<ImageView>(R.id.iv_exchange).setImageResource(R.drawable.ic_coinbase_large)
            "binance" -> holder.itemView.findViewById<ImageView>(R.id.iv_exchange).setImageResource(R.drawable.ic_binance_large)
            "huobi" -> holder.itemView.findViewById<ImageView>(R.id.iv_exchange).setImageResource(R.drawable.ic_huobi_large)
            "indodax" -> holder.itemView.findViewById<ImageView>(R.id.iv_exchange).setImageResource(R.drawable.ic_indodax_large)
        }
        val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(bean.exchange, bean.symbol)

        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, bean.symbol)
        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, bean.symbol)
        // The pair label is built only when both assets are known, for example "btc" and "usdt"
        // give "BTC/USDT". Otherwise the raw symbol is uppercased.
        holder.itemView.findViewById<TextView>(R.id.tv_symbol).text = if (baseAsset.isNotEmpty() && quoteAsset.isNotEmpty()) "${baseAsset.uppercase()}/${quoteAsset.uppercase()}" else bean.symbol.uppercase()
        // The sync marker is shown only when star is non-empty.
        holder.itemView.findViewById<TextView>(R.id.tv_sync).visibility = if (bean?.star.isNullOrEmpty()) View.GONE else View.VISIBLE


        val priceDigits = ExchangeInfo.getInstance().getPriceDigits(bean.exchange, bean.symbol)
        val quantityDigits = ExchangeInfo.getInstance().getQuantityDigits(bean.exchange, bean.symbol)
        // Empty or null amounts become "0", because BigDecimal throws on an empty string.
        val avgPrice = if (bean.avgPrice.isNullOrEmpty()) "0" else bean.avgPrice
        val executedQty = if (bean.executedQty.isNullOrEmpty()) "0" else bean.executedQty
        // The quote-currency value of the fill is avgPrice times executedQty, for example 100 ×
        // 0.5 = 50.0. The profit rate below is measured against this value.
        val count = BigDecimal(avgPrice).multiply(BigDecimal(executedQty))
        val lowercaseOriginal = bean.clientOrderId?.lowercase()
        // The client order id marks abnormal and sd orders by a prefix or suffix
        val isAbnormal = lowercaseOriginal?.startsWith("abnormal") == true || (lowercaseOriginal?.endsWith("abnormal") == true)
        // The check is case-insensitive because the id was lowercased first, and a null id makes
        // both flags false. When both flags match, the abnormal label wins in every branch.
        val isSdTrade = lowercaseOriginal?.startsWith("sd") == true || (lowercaseOriginal?.endsWith("sd") == true)
        // An abnormal order always shows a zero deal amount, whatever its fills say.
        if (isAbnormal) {
            holder.itemView.findViewById<TextView>(R.id.tv_amount).text = mContext.getString(R.string.deal_amount) +"：${OtherUtils.numberFormatLocal("0", priceDigits, RoundingMode.DOWN)} ${quoteAsset.uppercase()}"
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_amount).text = mContext.getString(R.string.deal_amount) +"：${OtherUtils.numberFormatLocal(count.toPlainString(), priceDigits, RoundingMode.DOWN)} ${quoteAsset.uppercase()}"
        }
        holder.itemView.findViewById<TextView>(R.id.tv_price_title).text = "${mContext.getString(R.string.executed_avg_price)}(${quoteAsset.uppercase()})"
        // Only "BUY", in any case, takes this branch. Every other side value goes to the sell
        // branch, which is the only one that shows profit.
        if (bean.side.uppercase() == "BUY") {
            holder.itemView.findViewById<TextView>(R.id.tv_side).text = if (isAbnormal) {
                mContext.getString(R.string.abnormal)
            } else if (isSdTrade) {
                mContext.getString(R.string.buy_sd)
            } else {
                mContext.getString(R.string.buy)
            }
            holder.itemView.findViewById<TextView>(R.id.tv_side).setTextColor(
                ContextCompat.getColor(mContext, R.color.color_01C076))
            holder.itemView.findViewById<TextView>(R.id.tv_side).setBackgroundResource(R.drawable.bg_corner_2_3301c076_shape)

            holder.itemView.findViewById<LinearLayout>(R.id.ll_profit).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_side).text = if (isAbnormal) {
                mContext.getString(R.string.abnormal)
            } else if (isSdTrade) {
                mContext.getString(R.string.sell_sd)
            } else if (bean.orderType == "depart") {
                mContext.getString(R.string.sub_sell)
            } else {
                mContext.getString(R.string.sell)
            }
            holder.itemView.findViewById<TextView>(R.id.tv_side).setTextColor(ContextCompat.getColor(mContext, R.color.color_F0636C))
            holder.itemView.findViewById<TextView>(R.id.tv_side).setBackgroundResource(R.drawable.bg_corner_2_3af0636c_shape)

            holder.itemView.findViewById<LinearLayout>(R.id.ll_profit).visibility = View.VISIBLE
            // Profit is forced to zero when the filled value is zero. The same check guards the
            // division below against a zero divisor.
            val profit = if (count.toDouble() != 0.0) {
                if (bean.profit.isNullOrEmpty()) BigDecimal("0") else BigDecimal(bean.profit)
            } else {
                BigDecimal("0")
            }
            val profitRate = if (count.toDouble() != 0.0) {
                // The rate is profit ÷ filled value to 4 places, rounded half-up. For example, 1.5
                // ÷ 50 gives 0.0300, which is then passed to the percent formatter.
                profit.divide(count, 4, RoundingMode.HALF_UP)
            } else {
                BigDecimal("0")
            }
            // Profit is shown with the pair's price digits, but never fewer than 2.
            var accuracy = priceDigits
            if (accuracy < 2) {
                accuracy = 2
            }
            // Only the magnitude is printed, so a profit of −2.5 shows as 2.5. The sign is carried
            // by the colour and the profit/loss title set just below.
            holder.itemView.findViewById<TextView>(R.id.tv_profit).text = "${OtherUtils.numberFormatLocal(abs(profit.toDouble()).toString(), accuracy)}（${
                OtherUtils.percentNumberFormatLocal(
                    profitRate.toPlainString()
                )
            }）"

            if (profit.toDouble() > 0) {
                holder.itemView.findViewById<TextView>(R.id.tv_profit).setTextColor(
                    ContextCompat.getColor(mContext, R.color.color_01C076)
                )
                holder.itemView.findViewById<TextView>(R.id.tv_profit_title).text =
                    "${mContext.getString(R.string.profit)}(${quoteAsset.uppercase()})"
            } else if (profit.toDouble() < 0) {
                holder.itemView.findViewById<TextView>(R.id.tv_profit).setTextColor(
                    ContextCompat.getColor(mContext, R.color.color_F0636C)
                )
                holder.itemView.findViewById<TextView>(R.id.tv_profit_title).text =
                    "${mContext.getString(R.string.loss)}(${quoteAsset.uppercase()})"
            } else {
                // A zero profit gets the neutral text colour and the "profit" title.
                holder.itemView.findViewById<TextView>(R.id.tv_profit).setTextColor(
                    ContextCompat.getColor(mContext, R.color.text_3)
                )
                holder.itemView.findViewById<TextView>(R.id.tv_profit_title).text =
                    "${mContext.getString(R.string.profit)}(${quoteAsset.uppercase()})"
            }
        }

        holder.itemView.findViewById<TextView>(R.id.tv_order_time).text = "${mContext.getString(R.string.order_time)}：${sdf.format(bean.updatedAt)}"
        // The order number line is hidden when the id is null or empty.
        if (bean?.id.isNullOrEmpty()) {
            holder.itemView.findViewById<TextView>(R.id.tv_order_no).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_order_no).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_order_no).text = "${mContext.getString(R.string.order_no)}：${bean.id}"
        }

        // Cases are checked in order: an abnormal order shows as failed; an EXPIRED or CANCELED
        // order with some executed quantity shows as partially filled; every other case shows as
        // filled.
        holder.itemView.findViewById<TextView>(R.id.tv_status).text = when {
            isAbnormal -> "${mContext.getString(R.string.status)}：${mContext.getString(R.string.failed)}"
            (bean.status?.uppercase() == "EXPIRED" || bean.status?.uppercase() == "CANCELED") && executedQty!!.toDouble() > 0.0 -> "${mContext.getString(R.string.status)}：${mContext.getString(R.string.partially_filled)}"
            else -> "${mContext.getString(R.string.status)}：${mContext.getString(R.string.filled)}"
        }

        // The order quantity is shown only for SELL orders with a positive origQty. A recycled row
        // gets it hidden again in both other branches.
        val qty = if (bean.origQty.isNullOrEmpty()) "0" else bean.origQty
        if (qty.toDouble() > 0.0) {
            if (bean.side.uppercase() == "SELL") {
                holder.itemView.findViewById<TextView>(R.id.tv_qty).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_qty).text = "${mContext.getString(R.string.order_qty)}：${OtherUtils.numberFormatLocal(qty, quantityDigits, RoundingMode.DOWN)} ${baseAsset.uppercase()}"
            } else {
                holder.itemView.findViewById<TextView>(R.id.tv_qty).visibility = View.GONE
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_qty).visibility = View.GONE
        }

        // A MARKET order shows the market label instead of a price. Any other type shows
        // bean.price formatted with the pair's price digits.
        if (bean.type == "MARKET") {
            holder.itemView.findViewById<TextView>(R.id.tv_price).text = "${mContext.getString(R.string.order_type)}：${mContext.getString(R.string.market)}"
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_price).text = "${mContext.getString(R.string.order_type)}：${OtherUtils.numberFormatLocal(bean.price, priceDigits, RoundingMode.DOWN)}"
        }
        holder.itemView.findViewById<TextView>(R.id.tv_executed_qty).text = "${mContext.getString(R.string.executed_qty)}：${OtherUtils.numberFormatLocal(executedQty, quantityDigits, RoundingMode.DOWN)} ${baseAsset.uppercase()}"

        // Only the number goes here; its title and quote unit were set on tv_price_title above.
        holder.itemView.findViewById<TextView>(R.id.tv_avg_price).text = OtherUtils.numberFormatLocal(avgPrice, priceDigits, RoundingMode.DOWN)
        val fee = if (bean.fee.isNullOrEmpty()) "0" else bean.fee
        // A zero or missing fee hides the fee line.
        if (fee!!.toDouble() == 0.0) {
            holder.itemView.findViewById<TextView>(R.id.tv_fee).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_fee).visibility = View.VISIBLE
            // A buy pays its fee in the base asset and a sell in the quote asset. For example, a
            // BTC/USDT buy shows the fee in BTC.
            val feeUnit = if (bean.side.uppercase() == "BUY") baseAsset.uppercase() else quoteAsset.uppercase()
            holder.itemView.findViewById<TextView>(R.id.tv_fee).text = "${mContext.getString(R.string.fee)}：${OtherUtils.numberFormatLocalMax(fee, 8)} ${feeUnit}"
        }

        val coverNum = if (bean?.coverNum.isNullOrEmpty()) "0" else bean?.coverNum
        // The cover count is hidden for buys and for a zero count. The text is still set in both
        // cases, so a recycled row never shows a stale count once it becomes visible. The raw
        // string is printed unformatted.
        if (bean.side.uppercase() == "BUY" || coverNum!!.toDouble() == 0.0) {
            holder.itemView.findViewById<TextView>(R.id.tv_cover_number).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_cover_number).visibility = View.VISIBLE
        }
        holder.itemView.findViewById<TextView>(R.id.tv_cover_number).text = "${mContext.getString(R.string.number_of_calls)}：${coverNum}"
        // Each tap flips the detail section and swaps the arrow icon. Nothing is stored per
        // position, so the state is lost when the row is rebound.
        holder.itemView.setOnClickListener {
            if (holder.itemView.findViewById<LinearLayout>(R.id.ll_expand).visibility == View.VISIBLE) {
                holder.itemView.findViewById<LinearLayout>(R.id.ll_expand).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.iv_expand).setImageResource(R.drawable.ic_next_right)
            } else {
                holder.itemView.findViewById<LinearLayout>(R.id.ll_expand).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.iv_expand).setImageResource(R.drawable.ic_next_up)
            }
        }

    }

    /**
     * Holds no view references, which is why every bind step looks its views up through
     * itemView.findViewById.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {



    }
}
