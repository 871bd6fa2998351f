/*
 * Shows a list of strategy log entries in a RecyclerView, turning each entry's style, action,
 * side, ltype, status and info fields into a status icon and a one-line localized message, with a
 * date header row at each change of day. setData swaps in the list and forces a full rebind.
 * getItemViewType compares each entry's timestamp with the one before it to pick the header or
 * plain layout, onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it.
 * Pair names and number precision come from ExchangeInfo for the adapter's single exchange key,
 * and raw exchange error payloads are mapped onto app strings before display.
 */
package com.elmevex.royalq.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.LogV2Bean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.TimeUtil

import io.dcloud.baselib.util.OtherUtils

import java.math.RoundingMode.DOWN
import java.text.SimpleDateFormat

import org.json.JSONObject

/**
 * mContext supplies the inflater, string resources and the exchange display name. exchange is
 * fixed for the adapter's lifetime and selects the logo, the ExchangeInfo lookups and which
 * exchange-specific error rules can match.
 */
class LogV2Adapter(val mContext: Context, val exchange: String) :
    RecyclerView.Adapter<LogV2Adapter.BaseViewHolder>() {

    /**
     * Null counts as empty in getItemCount. The other methods dereference it with !!, which works
     * because RecyclerView only asks for positions below getItemCount.
     */
    private var list: List<LogV2Bean>? = null
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Both formatters use the default locale and time zone and are shared by every bind. dateSdf
     * fills the header row; timeSdf fills each row's time.
     */
    private val dateSdf = SimpleDateFormat("yyyy-MM-dd")
    private val timeSdf = SimpleDateFormat("HH:mm:ss")

    /**
     * TYPE_TOP selects item_log_top, whose holder adds tv_date; TYPE_NORMAL selects item_log.
     */
    companion object {
        const val TYPE_TOP = 0
        const val TYPE_NORMAL = 1
    }

    /**
     * A full notifyDataSetChanged is needed rather than per-item updates, because a row's view
     * type and divider depend on its neighbours. Passing null empties the list.
     */
    fun setData(list: List<LogV2Bean>?) {
        this.list = list
        notifyDataSetChanged()
    }


    // The first item and every item that starts a new day get the date header.
    override fun getItemViewType(position: Int): Int {
        // Each row is compared only with the entry directly before it, so the list must be in time
        // order for one header per day. For example, with the previous entry late on one day and
        // the current one early the next, isSameDate is false and the row gets a header. If either
        // timestamp is missing, the row stays plain.
        if (position != 0) {
            if (list!![position].timestamp.isNullOrEmpty()
                || list!![position - 1].timestamp.isNullOrEmpty()
            ) {
                return TYPE_NORMAL
            }
            val lastTime =
                if (list!![position - 1].timestamp.isNullOrEmpty()) 0L else list!![position - 1].timestamp!!.toLong()
            val currentTime =
                if (list!![position].timestamp.isNullOrEmpty()) 0L else list!![position].timestamp!!.toLong()
            if (!TimeUtil.isSameDate(lastTime, currentTime)) {
                return TYPE_TOP
            }
            return TYPE_NORMAL
        } else {
            return TYPE_TOP
        }
    }


    /**
     * attachToRoot is false because RecyclerView attaches the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder: BaseViewHolder
        if (viewType == TYPE_TOP) {
            val view = mInflater.inflate(R.layout.item_log_top, parent, false)
            holder = TopViewHolder(view)
        } else {
            val view = mInflater.inflate(R.layout.item_log, parent, false)
            holder = ViewHolder(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    /**
     * Works in three stages: resolve the pair name and digit counts, map any exchange error to an
     * app message, then pick the icon and text from style or action. It ends by setting the header
     * date and the divider.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val bean = list!![position]

        // priceDigits limits prices and amounts, symbolDigits limits quantities; both are used
        // with rounding DOWN further on.
        val exSymbol = ExchangeInfo.instance.getExchangeSymbol(exchange, bean.symbol)
        val priceDigits = ExchangeInfo.instance.getPriceDigits(exchange, bean.symbol)
        val symbolDigits = ExchangeInfo.instance.getQuantityDigits(exchange, bean.symbol)
        val base = ExchangeInfo.instance.getSymbolBaseAsset(exSymbol, bean.symbol)
        val quote = ExchangeInfo.instance.getSymbolQuoteAsset(exSymbol, bean.symbol)
        // When both assets resolve, e.g. base "btc" and quote "usdt", the label is "BTC/USDT";
        // otherwise the raw symbol is uppercased.
        val symbolStr = if (base.isNotEmpty() && quote.isNotEmpty()) {
            "${base.uppercase()}/${quote.uppercase()}"
        } else {
            bean.symbol?.uppercase()
        }
        // Each known exchange key maps to its own large logo. Any other key sets no image here.
        when (exchange) {
            "kraken" -> {
                holder.iv_exchange.setImageResource(R.drawable.ic_kraken_large)
            }

            "coinbasepro" -> {
                holder.iv_exchange.setImageResource(R.drawable.ic_coinbase_large)
            }

            "binance" -> {
                holder.iv_exchange.setImageResource(R.drawable.ic_binance_large)
            }

            "huobi" -> {
                holder.iv_exchange.setImageResource(R.drawable.ic_huobi_large)
            }

            "indodax" -> {
                holder.iv_exchange.setImageResource(R.drawable.ic_indodax_large)
            }
        }


        // The timestamp is read as epoch milliseconds. A missing one becomes 0L, which formats as
        // the epoch start in the default time zone.
        val logtime = if (bean.timestamp.isNullOrEmpty()) 0L else bean.timestamp.toLong()
        holder.tv_time.text = timeSdf.format(logtime)
        // Only style "trade" (any case) goes through the buy/sell branches; every other entry is
        // described by its action further down.
        if (bean.style?.lowercase() == "trade") {

            val floor = if (bean.info.cengshu.isNullOrEmpty()) "0" else bean.info.cengshu
            val price = if (bean.info.price.isNullOrEmpty()) "0" else bean.info.price
            val qty = if (bean.info.qty.isNullOrEmpty()) "0" else bean.info.qty
            val amount = if (bean.info.amount.isNullOrEmpty()) "0" else bean.info.amount
            // Both stay empty if msg cannot be parsed, leaving the final fallback branch to
            // describe the failure from info.code.
            var error = ""
            var code = ""
            // A null msg becomes "{}", so optString gives empty strings instead of failing. A msg
            // that is not JSON throws, and the exception is caught below.
            try {
                error = JSONObject(bean.info.msg ?: "{}").optString("msg")
                code = JSONObject(bean.info.msg ?: "{}").optString("code")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // ex is the exchange's display name, inserted into several of the messages built
            // below.
            val ex = AppUtil.getExchangeStr(mContext, exchange)
            // The first matching rule wins, so the order matters. Insufficient-balance texts are
            // checked before minimum-order texts, and credential errors before permission errors.
            // A buy names only the exchange; a sell also names the base asset that ran short.
            if (error == "Account has insufficient balance for requested action."
                || code == "account-frozen-balance-insufficient-error"
                || code == "account-frozen-account-inexistent-error"
                || error == "Insufficient funds"
                || error == "Insufficient balance."
                || error.contains("EOrder:Insufficient funds")
            ) {
                error = if (bean.info.side?.uppercase() == "BUY") {
                    String.format(
                        mContext.getString(R.string.insufficient_balance), ex
                    )
                } else {
                    String.format(
                        mContext.getString(R.string.insufficient_balance_sell), ex,
                        base.uppercase()
                    )
                }
            } else if (error == "Filter failure: MIN_NOTIONAL"
                || error.startsWith("funds is too small.")
                || error.startsWith("Minimum order")
                || error.contains("EOrder:Order minimum not met")
            ) {
                error = mContext.getString(R.string.insufficient_amount)
            } else if (exchange == "binance" && (code == "-1022" || code == "-2014")
                || exchange == "huobi" && code == "api-signature-not-valid"
                || exchange == "coinbasepro" && error == "Invalid API Key"
                || exchange == "indodax" && error.startsWith(
                    "Invalid credentials."
                )
                || exchange == "kraken" && error.contains("EAPI:Invalid key")
            ) {
                error = mContext.getString(R.string.bind_api_error)
            } else if (exchange == "coinbasepro" && error == "Invalid Passphrase") {
                error = mContext.getString(R.string.bind_passphrase_error)
            } else if (exchange == "binance" && code == "-2015"
                || exchange == "huobi" && error.startsWith("Signature not valid: API key has no permission")
                || exchange == "coinbasepro" && (error == "Forbidden" || error == "IP does not match IP whitelist")
                || exchange == "kraken" && error.contains("EGeneral:Permission denied")
            ) {
                error = mContext.getString(R.string.bind_api_invalid)
            } else if (exchange == "indodax" && error == "No permission") {
                error = mContext.getString(R.string.bind_api_no_permission)
            } else if (error == "Order does not exist."
                || error == "record invalid"
            ) {
                error = ""
            } else {
                if (bean.info.code == "400") {
                    val netErr = mContext.getString(R.string.net_error)
                    error = String.format(netErr, ex)
                } else if (!bean.info.code.isNullOrEmpty() && bean.info.code != "0") {
                    val sysErr: String
                    sysErr = if (code.isNotEmpty()) {
                        "$ex code:$code"
                    } else {
                        "$ex code:${bean.info.code}"
                    }
                    error = sysErr
                }
            }
            // Only side "BUY" (any case) takes the buy branch; every other side, including null,
            // is shown as a sell.
            if (bean.info.side?.uppercase() == "BUY") {
                // Read as (non-empty code other than "0") OR (a trade with zero executed qty). For
                // example, code "0" with ltype "trade" and qty "0" still shows the error icon.
                if (!bean.info.code.isNullOrEmpty()
                    && bean.info.code != "0"
                    || (bean.info.ltype?.lowercase() == "trade" && qty.toDouble() == 0.0)
                ) {
                    holder.iv_status.setImageResource(R.drawable.ic_log_error)
                    if (error.isNotEmpty()) {
                        holder.tv_content.text = symbolStr + " " +
                                mContext.getString(R.string.buy_error) + " - " +
                                error
                    } else {
                        holder.tv_content.text = symbolStr + " " +
                                mContext.getString(R.string.buy_error)
                    }
                } else if (bean.info.ltype?.lowercase() == "strategy") {
                    holder.iv_status.setImageResource(R.drawable.ic_log_buy)
                    if (floor.toDouble() == 0.0) {
                        holder.tv_content.text = symbolStr + " " +
                                mContext.getString(R.string.buy_first) + " - " +
                                mContext.getString(R.string.place_amount) + ": " +
                                OtherUtils.numberFormatLocalMax(amount, priceDigits, DOWN)
                    } else {
                        holder.tv_content.text = symbolStr + " " +
                                mContext.getString(R.string.buy_cover) + " - " +
                                mContext.getString(R.string.place_amount) + ": " +
                                OtherUtils.numberFormatLocalMax(amount, priceDigits, DOWN)
                    }
                } else if (bean.info.ltype?.lowercase() == "trade") {
                    // An orderId starting with "sd" (any case) gets the sd_cover icon and label
                    // prefix; otherwise the row is an ordinary buy fill. Both show executed
                    // quantity and average price.
                    val isSdCover = bean.info.orderId != null && bean.info.orderId.lowercase()
                        .startsWith("sd")
                    if (isSdCover) {
                        holder.iv_status.setImageResource(R.drawable.ic_sd_cover)
                        holder.tv_content.text = symbolStr + " " +
                                mContext.getString(R.string.sd_cover) + " - " +
                                mContext.getString(R.string.buy_success) + " - " +
                                mContext.getString(R.string.executed_qty) + ": " +
                                OtherUtils.numberFormatLocalMax(qty, symbolDigits, DOWN) + ", " +
                                mContext.getString(R.string.executed_avg_price) + ": " +
                                OtherUtils.numberFormatLocalMax(price, priceDigits, DOWN)
                    } else {
                        holder.iv_status.setImageResource(R.drawable.ic_log_buy)
                        holder.tv_content.text = symbolStr + " " +
                                mContext.getString(R.string.buy_success) + " - " +
                                mContext.getString(R.string.executed_qty) + ": " +
                                OtherUtils.numberFormatLocalMax(qty, symbolDigits, DOWN) + ", " +
                                mContext.getString(R.string.executed_avg_price) + ": " +
                                OtherUtils.numberFormatLocalMax(price, priceDigits, DOWN)
                    }
                } else if (bean.info.ltype?.lowercase() == "trigger") {
                    holder.iv_status.setImageResource(R.drawable.ic_log_tigger_cover)
                    holder.tv_content.text = symbolStr + " " +
                            mContext.getString(R.string.cover_trigger) + " - " +
                            mContext.getString(R.string.lowest_price) + ": " +
                            OtherUtils.numberFormatLocalMax(price, priceDigits, DOWN)
                } else if (bean.info.ltype?.lowercase() == "update") {
                    holder.iv_status.setImageResource(R.drawable.ic_log_tigger_cover)
                    holder.tv_content.text = symbolStr + " " +
                            mContext.getString(R.string.cover_update) + " - " +
                            mContext.getString(R.string.lowest_price) + ": " +
                            OtherUtils.numberFormatLocalMax(price, priceDigits, DOWN)
                }
            } else {
                // Mirrors the buy-side failure test. Status "EXPIRED" takes priority and shows the
                // expiry tip instead of any mapped error.
                if (!bean.info.code.isNullOrEmpty()
                    && bean.info.code != "0"
                    || (bean.info.ltype?.lowercase() == "trade" && qty.toDouble() == 0.0)
                ) {
                    holder.iv_status.setImageResource(R.drawable.ic_log_error)
                    if (bean.info.status == "EXPIRED") {
                        holder.tv_content.text = symbolStr + " " +
                                mContext.getString(R.string.sell_expired) + " - " +
                                mContext.getString(R.string.sell_expired_tips)
                    } else {
                        if (error.isNotEmpty()) {
                            holder.tv_content.text = symbolStr + " " +
                                    mContext.getString(R.string.sell_error) + " - " +
                                    error
                        } else {
                            holder.tv_content.text = symbolStr + " " +
                                    mContext.getString(R.string.sell_error)
                        }
                    }
                } else if (bean.info.ltype?.lowercase() == "strategy") {
                    holder.iv_status.setImageResource(R.drawable.ic_log_sell)
                    holder.tv_content.text = symbolStr + " " +
                            mContext.getString(R.string.sell) + " - " +
                            mContext.getString(R.string.place_amount) + ": " +
                            OtherUtils.numberFormatLocalMax(amount, priceDigits, DOWN)
                } else if (bean.info.ltype?.lowercase() == "trade") {
                    // The same case-insensitive "sd" orderId prefix picks the sd_sell icon and
                    // sd_sell_all label for sell fills.
                    val isSdSell = bean.info.orderId != null && bean.info.orderId.lowercase().startsWith("sd")
                    if (isSdSell) {
                        holder.iv_status.setImageResource(R.drawable.ic_sd_sell)
                        holder.tv_content.text = symbolStr + " " +
                                mContext.getString(R.string.sd_sell_all) + " - " +
                                mContext.getString(R.string.sell_success) + " - " +
                                mContext.getString(R.string.executed_qty) + ": " +
                                OtherUtils.numberFormatLocalMax(qty, symbolDigits, DOWN) + ", " +
                                mContext.getString(R.string.executed_avg_price) + ": " +
                                OtherUtils.numberFormatLocalMax(price, priceDigits, DOWN)
                    } else {
                        holder.iv_status.setImageResource(R.drawable.ic_log_sell)
                        holder.tv_content.text = symbolStr + " " +
                                mContext.getString(R.string.sell_success) + " - " +
                                mContext.getString(R.string.executed_qty) + ": " +
                                OtherUtils.numberFormatLocalMax(qty, symbolDigits, DOWN) + ", " +
                                mContext.getString(R.string.executed_avg_price) + ": " +
                                OtherUtils.numberFormatLocalMax(price, priceDigits, DOWN)
                    }
                } else if (bean.info.ltype?.lowercase() == "trigger") {
                    holder.iv_status.setImageResource(R.drawable.ic_log_tigger_profit)
                    holder.tv_content.text = symbolStr + " " +
                            mContext.getString(R.string.profit_trigger) + " - " +
                            mContext.getString(R.string.highest_price) + ": " +
                            OtherUtils.numberFormatLocalMax(price, priceDigits, DOWN)
                } else if (bean.info.ltype?.lowercase() == "update") {
                    holder.iv_status.setImageResource(R.drawable.ic_log_tigger_profit)
                    holder.tv_content.text = symbolStr + " " +
                            mContext.getString(R.string.profit_update) + " - " +
                            mContext.getString(R.string.highest_price) + ": " +
                            OtherUtils.numberFormatLocalMax(price, priceDigits, DOWN)
                }
            }
        } else if (bean.action?.lowercase() == "init" || bean.action?.lowercase() == "loop") {
            holder.iv_status.setImageResource(R.drawable.ic_log_set)
            holder.tv_content.text = symbolStr + " " + mContext.getString(R.string.modify_trade_set)
        } else if (bean.action?.lowercase() == "start") {
            holder.iv_status.setImageResource(R.drawable.ic_log_start)
            holder.tv_content.text = symbolStr + " " + mContext.getString(R.string.start_strategy)
        } else if (bean.action?.lowercase() == "stop") {
            holder.iv_status.setImageResource(R.drawable.ic_log_stop)
            holder.tv_content.text = symbolStr + " " + mContext.getString(R.string.stop_strategy)
        } else if (bean.action?.lowercase() == "update") {
            if (bean.info.coverStatus?.lowercase() == "start") {
                holder.iv_status.setImageResource(R.drawable.ic_log_cover_start)
                holder.tv_content.text =
                    symbolStr + " " + mContext.getString(R.string.open_call)
            } else if (bean.info.coverStatus?.lowercase() == "stop") {
                holder.iv_status.setImageResource(R.drawable.ic_log_cover_stop)
                holder.tv_content.text =
                    symbolStr + " " + mContext.getString(R.string.close_call)
            } else {
                // departLimit "0.5" with settleMode "real" shows sub mode plus its real variant;
                // "0.5" with any other settleMode shows plain sub mode; "0" shows full mode.
                if (!bean.info.departLimit.isNullOrEmpty()) {
                    if (bean.info.departLimit.toDouble() > 0 && bean.info.settleMode == "real") {
                        holder.iv_status.setImageResource(R.drawable.ic_log_sub_mode)
                        holder.tv_content.text =
                            symbolStr + " " + mContext.getString(R.string.change) + ": " +
                                    mContext.getString(R.string.sub_mode) + "-" +
                                    mContext.getString(R.string.sub_mode_real)
                    } else if (bean.info.departLimit.toDouble() > 0) {
                        holder.iv_status.setImageResource(R.drawable.ic_log_sub_mode)
                        holder.tv_content.text =
                            symbolStr + " " + mContext.getString(R.string.change) + ": " +
                                    mContext.getString(R.string.sub_mode)
                    } else {
                        holder.iv_status.setImageResource(R.drawable.ic_log_full_mode)
                        holder.tv_content.text =
                            symbolStr + " " + mContext.getString(R.string.change) + ": " +
                                    mContext.getString(R.string.full_mode)
                    }
                } else if (!bean.info.mProfitQty.isNullOrEmpty()) {
                    val triggerPrice =
                        if (bean.info.mProfitPrice.isNullOrEmpty()) "0" else bean.info.mProfitPrice
                    val mAmount = bean.info.mProfitQty
                    if (triggerPrice.toDouble() > 0 && mAmount.toDouble() > 0) {
                        holder.iv_status.setImageResource(R.drawable.ic_sd_sell)
                        holder.tv_content.text = symbolStr + " " +
                                mContext.getString(R.string.sd_sell_all) + " - " +
                                mContext.getString(R.string.trigger_price) + ": " +
                                OtherUtils.numberFormatLocalMax(
                                    triggerPrice,
                                    priceDigits,
                                    DOWN
                                ) + " - " +
                                mContext.getString(R.string.sell_qty) + ": " +
                                OtherUtils.numberFormatLocalMax(mAmount, symbolDigits, DOWN)
                    } else if (triggerPrice.toDouble() <= 0 && mAmount.toDouble() > 0) {
                        holder.iv_status.setImageResource(R.drawable.ic_sd_sell)
                        holder.tv_content.text = symbolStr + " " +
                                mContext.getString(R.string.sd_sell_all) + " - " +
                                mContext.getString(R.string.trigger_price) + ": " +
                                mContext.getString(R.string.market) + " - " +
                                mContext.getString(R.string.sell_qty) + ": " +
                                OtherUtils.numberFormatLocalMax(mAmount, symbolDigits, DOWN)
                    } else {
                        holder.iv_status.setImageResource(R.drawable.ic_log_cancel_profit)
                        holder.tv_content.text =
                            symbolStr + " " + mContext.getString(R.string.cancel_sd_sell)
                    }

                } else if (!bean.info.mCoverAmount.isNullOrEmpty()) {
                    val triggerPrice =
                        if (bean.info.mCoverPrice.isNullOrEmpty()) "0" else bean.info.mCoverPrice
                    val mAmount = bean.info.mCoverAmount
                    if (triggerPrice.toDouble() > 0 && mAmount.toDouble() > 0) {
                        holder.iv_status.setImageResource(R.drawable.ic_sd_cover)
                        holder.tv_content.text = symbolStr + " " +
                                mContext.getString(R.string.sd_cover) + " - " +
                                mContext.getString(R.string.trigger_price) + ": " +
                                OtherUtils.numberFormatLocalMax(
                                    triggerPrice,
                                    priceDigits,
                                    DOWN
                                ) + " - " +
                                mContext.getString(R.string.buy_qty) + ": " +
                                OtherUtils.numberFormatLocalMax(mAmount, priceDigits, DOWN)
                    } else if (triggerPrice.toDouble() <= 0 && mAmount.toDouble() > 0) {
                        holder.iv_status.setImageResource(R.drawable.ic_sd_cover)
                        holder.tv_content.text = symbolStr + " " +
                                mContext.getString(R.string.sd_cover) + " - " +
                                mContext.getString(R.string.trigger_price) + ": " +
                                mContext.getString(R.string.market) + " - " +
                                mContext.getString(R.string.buy_qty) + ": " +
                                OtherUtils.numberFormatLocalMax(mAmount, priceDigits, DOWN)
                    } else {
                        holder.iv_status.setImageResource(R.drawable.ic_log_cancel_cover)
                        holder.tv_content.text =
                            symbolStr + " " + mContext.getString(R.string.cancel_sd_buy)
                    }
                } else {
                    holder.iv_status.setImageResource(R.drawable.ic_log_set)
                    holder.tv_content.text = symbolStr + " " + mContext.getString(R.string.modify_trade_set)
                }
            }
        }
        // Only header holders have tv_date; the header shows the same timestamp as the row's time,
        // formatted as a date.
        if (holder is TopViewHolder) {
            holder.tv_date.text = dateSdf.format(logtime)
        }
        // The divider is hidden on the last row only. When the list grows, setData's full rebind
        // restores the divider on the row that used to be last.
        if (position < list!!.size - 1) holder.divider.visibility =
            View.VISIBLE else holder.divider.visibility = View.GONE
    }

    /**
     * Both item_log and item_log_top must contain all five ids, because each view is assigned to a
     * non-null property when the holder is constructed.
     */
    open class BaseViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val iv_status: ImageView = itemView.findViewById(R.id.iv_status)
        val tv_content: TextView = itemView.findViewById(R.id.tv_content)
        val iv_exchange: ImageView = itemView.findViewById(R.id.iv_exchange)
        val tv_time: TextView = itemView.findViewById(R.id.tv_time)
        val divider: View = itemView.findViewById(R.id.divider)
    }

    /**
     * Created only for TYPE_TOP; onBindViewHolder identifies it with an is check to fill tv_date.
     */
    inner class TopViewHolder(itemView: View) :
        BaseViewHolder(itemView) {
        val tv_date: TextView = itemView.findViewById(R.id.tv_date)
    }

    /**
     * Plain rows add nothing to the base holder; the class exists so the two view types have
     * distinct holder classes.
     */
    inner class ViewHolder(itemView: View) :
        BaseViewHolder(itemView)
}
