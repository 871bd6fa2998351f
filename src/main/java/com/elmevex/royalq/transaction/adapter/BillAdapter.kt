/*
 * Renders order profit records as RecyclerView rows, one row per entry of the list passed to
 * setData. Each bind looks up the record's exchange and symbol through the ExchangeInfo singleton
 * to build a trading-pair label. It also picks an exchange icon and fills in the order number,
 * time, profit and a fee derived from that profit. setData and the bind callback share the list
 * field, so rows appear only after setData has been called. Until then getItemCount reports zero.
 */
package com.elmevex.royalq.transaction.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.OrderProfitBean
import com.elmevex.royalq.util.AppUtil

import io.dcloud.baselib.util.OtherUtils

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale

class BillAdapter(val mContext: Context) : RecyclerView.Adapter<BillAdapter.ViewHolder>() {

    /**
     * Created once in init from the adapter's context and reused for every row inflation.
     */
    private val mInflater: LayoutInflater
    /**
     * Stays null until setData is called; a null list counts as empty rather than failing.
     */
    private var list: List<OrderProfitBean>? = null
    /**
     * Uses the default locale and time zone, and turns epoch-millisecond values into a full date
     * and time.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<OrderProfitBean>?) {
        // Only the reference is stored, so later changes to the caller's list show only after
        // another notify call.
        this.list = list
        // Redraws every row, since no per-item change information is passed in.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_bill, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The non-null assertion holds because RecyclerView binds only positions below
        // getItemCount, which is zero while list is null.
        val itemData = list!![position]
        // The resolved exchange symbol is needed below to split the pair into its base and quote
        // assets.
        val exchangeSymbol = ExchangeInfo.getInstance()
            .getExchangeSymbol(itemData.exchange, itemData.symbol)
        holder.itemView.findViewById<TextView>(R.id.tv_order_no).text =
            mContext.getString(R.string.order_no) + "：" + itemData.orderId
        // Exchanges not named here clear the icon and show only the label on this row.
        when (itemData.exchange) {
            "kraken" -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_exchange)
                    .setImageResource(R.drawable.ic_kraken_large)
                holder.itemView.findViewById<TextView>(R.id.tv_exchange).text =
                    AppUtil.getExchangeStr(mContext, itemData.exchange)
            }

            "coinbasepro" -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_exchange)
                    .setImageResource(R.drawable.ic_coinbase_large)
                holder.itemView.findViewById<TextView>(R.id.tv_exchange).text =
                    AppUtil.getExchangeStr(mContext, itemData.exchange)
            }

            "binance" -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_exchange)
                    .setImageResource(R.drawable.ic_binance_large)
                holder.itemView.findViewById<TextView>(R.id.tv_exchange).text =
                    AppUtil.getExchangeStr(mContext, itemData.exchange)
            }

            "huobi" -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_exchange)
                    .setImageResource(R.drawable.ic_huobi_large)
                holder.itemView.findViewById<TextView>(R.id.tv_exchange).text =
                    AppUtil.getExchangeStr(mContext, itemData.exchange)
            }

            "indodax" -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_exchange)
                    .setImageResource(R.drawable.ic_indodax_large)
                holder.itemView.findViewById<TextView>(R.id.tv_exchange).text =
                    AppUtil.getExchangeStr(mContext, itemData.exchange)
            }

            else -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_exchange)
                    .setImageDrawable(null)
                holder.itemView.findViewById<TextView>(R.id.tv_exchange).text =
                    AppUtil.getExchangeStr(mContext, itemData.exchange)
            }
        }
        // If either asset lookup comes back empty, the row falls back to the raw symbol. For base
        // "abc" and quote "xyz" the label is "ABC/XYZ"; otherwise it is just the uppercased
        // symbol.
        val symbolBaseAsset: String = ExchangeInfo.getInstance()
            .getSymbolBaseAsset(exchangeSymbol, itemData.symbol)
        val symbolQuoteAsset: String = ExchangeInfo.getInstance()
            .getSymbolQuoteAsset(exchangeSymbol, itemData.symbol)
        holder.itemView.findViewById<TextView>(R.id.tv_symbol).text =
            if (symbolBaseAsset.isNotEmpty() && symbolQuoteAsset.isNotEmpty()) "${
                symbolBaseAsset.uppercase(
                    Locale.getDefault()
                )
            }/${symbolQuoteAsset.uppercase(Locale.getDefault())}" else itemData.symbol.uppercase(
                Locale.getDefault()
            )
        // tv_time  itemData.orderUpdateAt 为空时使用createdAt
        val itemTime = itemData.orderUpdateAt.takeIf { it != 0L } ?: itemData.createdAt
        // format receives a Long, which DateFormat treats as milliseconds since the epoch.
        holder.itemView.findViewById<TextView>(R.id.tv_time).text = sdf.format(itemTime)
        // tv_profit itemData.profit 为空时替换显示为"0"
        val itemProfit = itemData.profit.let { if (it.isNullOrEmpty()) "0" else it }
        holder.itemView.findViewById<TextView>(R.id.tv_profit).text =
            "${OtherUtils.numberFormatLocalMax(itemProfit, 8)} USDT"

        // The fee is one fifth of the profit, computed in BigDecimal; profit "12.5" gives "2.50"
        // before display formatting. The profit string must parse as a decimal, because the
        // BigDecimal constructor throws NumberFormatException otherwise. That is also why an empty
        // profit was replaced by "0" above.
        val fuelFee = BigDecimal(itemProfit).multiply(BigDecimal("0.2"))
        holder.itemView.findViewById<TextView>(R.id.tv_fuel_fee).text =
            "${OtherUtils.numberFormatLocalMax(fuelFee.toPlainString(), 8)} USDT"
    }


    /**
     * Caches no child views, so every bind looks its children up with findViewById on itemView.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
