/*
 * Binds a list of SymbolsBean rows into a RecyclerView. Each row is one card for a trading pair,
 * showing its logo, pair name, strategy type, running badge, star marker, last price, daily change
 * and floating profit. Selection state is shared across the adapter: setCheck shows or hides the
 * check icons, while checkAll, clearCheck and the per-row icon click maintain checkMap, and
 * checkList reads the selected rows back. Market figures are read from ExchangeInfo at bind time,
 * and updateLastPrice re-runs only the price part on visible rows so prices can refresh without a
 * full rebind. No rows appear until setData is called, and both listeners are optional.
 */
package com.elmevex.royalq.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.SymbolsBean
import io.dcloud.baselib.util.DarkModeUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.utils.UserInfo
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

class MartinStrategyAdapter(val mContext: Context) : RecyclerView.Adapter<MartinStrategyAdapter.ViewHolder>() {

    /**
     * Null until setData runs, which is why getItemCount and the other readers fall back to zero
     * or empty for a null list.
     */
    private var list: List<SymbolsBean>? = null
    /** The rows shown now; empty until the first setData. */
    val dataList: List<SymbolsBean> get() = list ?: emptyList()
    private var onItemClickListener: OnItemClickListener? = null
    private var onCheckClickListener: OnCheckClickListener? = null
    /**
     * When true, onBindViewHolder shows a check icon on every row; setCheck flips it.
     */
    private var checkEnable = false
    /**
     * True when every row is selected; it is flipped by checkAll, reset by clearCheck and by
     * unselecting a row, and recomputed after each icon click.
     */
    private var checkAll = false
    /**
     * Keys are symbols lowercased with the default locale and values are row positions at the
     * moment of selection; only the keys decide whether a row counts as checked.
     */
    private val checkMap = HashMap<String, Int>() // 选中的map
    private val mInflater: LayoutInflater

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, item: SymbolsBean)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    interface OnCheckClickListener {
        fun onCheck(all: Boolean)
    }

    fun setOnCheckClickListener(listener: OnCheckClickListener) {
        this.onCheckClickListener = listener
    }

    /**
     * Selections in checkMap survive this call, so a symbol checked earlier still shows as checked
     * if it appears in the new list.
     */
    fun setData(list: List<SymbolsBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * checkMap is not cleared here, so earlier selections reappear when the mode is switched back
     * on.
     */
    fun setCheck() {
        checkEnable = !checkEnable
        notifyDataSetChanged()
    }

    fun getCheck(): Boolean {
        return checkEnable
    }

    /**
     * The map is emptied first and refilled only when turning the flag on, so turning it off
     * leaves nothing selected. For example, three rows give three keys mapped to positions 0, 1
     * and 2, and rows whose lowercased symbols match share one key.
     */
    fun checkAll() {
        checkAll = !checkAll
        checkMap.clear()
        if (checkAll) {
            for (i in 0 until itemCount) {
                checkMap[list!![i].symbol.lowercase(Locale.getDefault())] = i
            }
        }
        notifyDataSetChanged()
    }

    fun getCheckAll(): Boolean {
        return checkAll
    }

    /**
     * Always ends with nothing selected and leaves checkEnable as it was.
     */
    fun clearCheck() {
        checkAll = false
        checkMap.clear()
        notifyDataSetChanged()
    }

    val checkList: List<SymbolsBean> get() {
        // Stored positions can outlive a setData call that reorders the list, so the rows are read
        // by the checked symbols (the map's keys).
        return list.orEmpty().filter { checkMap.containsKey(it.symbol.lowercase(Locale.getDefault())) }
    }

    /**
     * Child views are matched to rows by their offset from the first visible position: with first
     * 4 and last 7, row 6 is child 2. The method returns early when the list is empty, nothing is
     * visible (-1), either bound is past the list end, or the range is reversed.
     */
    fun updateLastPrice(recyclerView: RecyclerView, layoutManager: LinearLayoutManager) {
        if (null == list || list!!.isEmpty()) return

        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        if (firstVisibleItemPosition < 0 || lastVisibleItemPosition < 0) return
        if (firstVisibleItemPosition > list!!.size - 1 || lastVisibleItemPosition > list!!.size - 1) return
        if (firstVisibleItemPosition > lastVisibleItemPosition) return

        //获取可视区域的View
        for (childIndex in firstVisibleItemPosition..lastVisibleItemPosition) {
            // Each row is wrapped so that a failure in one row, such as an unparsable number
            // string or a holder of another type, is printed and the loop moves on to the next
            // row.
            try {
                val item = list!![childIndex]
                val child = recyclerView.getChildAt(childIndex - firstVisibleItemPosition)

                if (null != child && null != recyclerView.getChildViewHolder(child)) {
                    refreshLastPrice((recyclerView.getChildViewHolder(child) as ViewHolder), item)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Every row inflates the same layout, because the adapter has a single view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val convertView: View =  mInflater.inflate(R.layout.item_strategy_martin, parent, false) // 调用inflate()对xml文件进行解析
        return ViewHolder(convertView)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    /**
     * Views are looked up by id on each bind, since the holder keeps no references. Each branch
     * sets both states of a view (shown or gone, selected or unselected) because recycled holders
     * would otherwise keep the values of an earlier row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list!![position]
        if (checkEnable) {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.VISIBLE
            if (checkMap.containsKey(item.symbol.lowercase(Locale.getDefault()))) {
                holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.ic_select_selected)
            } else {
                holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.ic_select_unselected)
            }
            // A click toggles this row's key, then recomputes checkAll as whether every current
            // row is checked and reports the result to the listener. An unselect also sets
            // checkAll to false before that recompute.
            holder.itemView.findViewById<ImageView>(R.id.iv_check).setOnClickListener {
                if (checkMap.containsKey(item.symbol.lowercase(Locale.getDefault()))) {
                    checkAll = false
                    checkMap.remove(item.symbol.lowercase(Locale.getDefault()))
                    holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.ic_select_unselected)
                } else {
                    checkMap[item.symbol.lowercase(Locale.getDefault())] = position
                    holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.ic_select_selected)
                }
                checkAll = list!!.all { checkMap.containsKey(it.symbol.lowercase(Locale.getDefault())) }
                if (null != onCheckClickListener) {
                    onCheckClickListener?.onCheck(checkAll)
                }
            }
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.GONE
        }

        //交易所交易对
        val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(item.exchange, item.symbol)
        val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, item.symbol)
        val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, item.symbol)
        //logo
        if (!item.logo.isNullOrEmpty()){
            Glide.with(mContext).load("https://api.app.example/sso/image/" + item.logo).into(holder.itemView.findViewById<ImageView>(R.id.ic_coin_logo))
        } else {
            holder.itemView.findViewById<ImageView>(R.id.ic_coin_logo).setImageDrawable(null)
        }

        //交易对
        if (baseAsset.length > 0 && quoteAsset.length > 0) {
            val quoteColor = if (DarkModeUtils.isDarkMode(mContext)) "#FFFFFF" else "#666666"
            holder.itemView.findViewById<TextView>(R.id.tv_symbol).setText(
                HtmlCompat.fromHtml(
                    "${baseAsset.uppercase(Locale.getDefault())}<font color='${quoteColor}'><small>/${quoteAsset.uppercase(Locale.getDefault())}</small></font>",
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            )
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_symbol).setText(item.symbol.uppercase(Locale.getDefault()))
        }

        //策略
        if (item.loop == 1) {
            holder.itemView.findViewById<TextView>(R.id.tv_loop).setText(mContext.getString(R.string.strategy_one))
            holder.itemView.findViewById<TextView>(R.id.tv_loop).setTextColor(ContextCompat.getColor(mContext, R.color.color_FFB100))
            holder.itemView.findViewById<TextView>(R.id.tv_loop).setBackgroundResource(R.drawable.bg_corner_2_26ffb100_shape)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_loop).setText(mContext.getString(R.string.strategy_loop))
            holder.itemView.findViewById<TextView>(R.id.tv_loop).setTextColor(ContextCompat.getColor(mContext, R.color.color_336FEB))
            holder.itemView.findViewById<TextView>(R.id.tv_loop).setBackgroundResource(R.drawable.bg_corner_2_19336feb_shape)
        }

        //启动
        if (item.setStatus.equals("start")) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.iv_status_start).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.iv_status_start).visibility = View.GONE
        }

        //收藏
        if (UserInfo.getInstance().isChLanguage()) {
            holder.itemView.findViewById<TextView>(R.id.tv_sync).visibility = if(!item.star.isNullOrEmpty()) View.VISIBLE else View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_sync1).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_sync).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_sync1).visibility = if(!item.star.isNullOrEmpty()) View.VISIBLE else View.GONE
        }

        //刷新价格
        refreshLastPrice(holder, item)

        // Only the last row shows its divider.
        if (position < list!!.size - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }

        holder.itemView.setOnClickListener {
            // Taps that OtherUtils.isFastClick reports as too quick are dropped before reaching
            // the listener.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            if (null != onItemClickListener) {
                onItemClickListener!!.onItemClick(position, item)
            }
        }
    }

    /**
     * Missing tradeQty or avgPrice is treated as "0", and missing market data gives a last price
     * and daily change of "0". For example, avgPrice 100, tradeQty 2 and lastPrice 110 give
     * diffPrice (110 - 100) * 2 = 20 and openAmount 200. The rate is then 20 / 200 = 0.1000 at
     * four places rounded down, which is passed to the percent formatter.
     */
    private fun refreshLastPrice(holder: ViewHolder, item: SymbolsBean) {
        //持仓数量
        val tradeQty = if (item.tradeQty.isNullOrEmpty()) "0" else item.tradeQty
        //交易对位数
        val priceDigit = ExchangeInfo.getInstance().getPriceDigits(item.exchange, item.symbol)
        // The quantity is shown with the exchange's quantity digits, rounded down, and the price
        // with its price digits.
        val volDigit = ExchangeInfo.getInstance().getQuantityDigits(item.exchange, item.symbol)

        //持仓数量
        holder.itemView.findViewById<TextView>(R.id.tv_trade_qty).setText(
            OtherUtils.numberFormatLocal(
                tradeQty,
                volDigit,
                RoundingMode.DOWN
            )
        )

        //均价
        val avgPrice = if (item.avgPrice.isNullOrEmpty()) "0" else item.avgPrice

        //当前价格
        val marketBean = ExchangeInfo.getInstance().getMarketBean(item.exchange, item.symbol)
        val lastPrice = marketBean?.lastPrice ?: "0"
        holder.itemView.findViewById<TextView>(R.id.tv_price)
            .setText(OtherUtils.numberFormatLocal(lastPrice, priceDigit))

        // 涨跌百分比
        val dayZdf = marketBean?.dayZdf ?: "0"
        holder.itemView.findViewById<TextView>(R.id.tv_ups_downs)
            .setText(
                OtherUtils.percentNumberFormatLocal(
                    BigDecimal(dayZdf)
                        .divide(BigDecimal("100"))
                        .toPlainString(), 2, null, null, true
                )
            )

        // A rise shows green, a fall red and zero gray.
        if (dayZdf.toDouble() > 0) {
            holder.itemView.findViewById<TextView>(R.id.tv_ups_downs)
                .setTextColor(ContextCompat.getColor(mContext, R.color.color_19A45F))
        } else if (dayZdf.toDouble() < 0) {
            holder.itemView.findViewById<TextView>(R.id.tv_ups_downs)
                .setTextColor(ContextCompat.getColor(mContext, R.color.color_F0636C))
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_ups_downs)
                .setTextColor(ContextCompat.getColor(mContext, R.color.color_A3A7AD))
        }

        // 浮动盈亏
        val diffPrice = if (lastPrice.toDouble() == 0.0) {
            BigDecimal("0")
        } else {
            BigDecimal(lastPrice).subtract(BigDecimal(avgPrice)).multiply(BigDecimal(tradeQty))
        }

        //开仓金额
        val openAmount = BigDecimal(avgPrice).multiply(BigDecimal(tradeQty))
        // An open amount of zero (no quantity or no average price) gives a rate of 0, because
        // BigDecimal.divide by zero would throw ArithmeticException.
        val totalProfitRate = if(openAmount.toDouble() == 0.0)
            BigDecimal("0")
        else
            diffPrice.divide(openAmount, 4, RoundingMode.DOWN)
        //收益率
        holder.itemView.findViewById<TextView>(R.id.tv_profit_rate).setText(
            OtherUtils.percentNumberFormatLocal(
                totalProfitRate.toPlainString(),
                2, RoundingMode.DOWN, null, true
            )
        )

        // The sign picks the floating_loss or floating_profit label; the amount itself is written
        // just below for both signs.
        if (diffPrice.toDouble() < 0) {
            holder.itemView.findViewById<TextView>(R.id.tv_profit_loss_label).setText(mContext.getString(R.string.floating_loss))
            holder.itemView.findViewById<TextView>(R.id.tv_profit).setText(OtherUtils.numberFormatLocal(
                diffPrice.toPlainString(),
                4, RoundingMode.DOWN))
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_profit_loss_label).setText(mContext.getString(R.string.floating_profit))
        }
        //盈亏
        holder.itemView.findViewById<TextView>(R.id.tv_profit).setText(
            OtherUtils.numberFormatLocal(
                diffPrice.toPlainString(),
                4, RoundingMode.DOWN, null, true
            )
        )
        // Only running strategies color by sign: blue for gain, red for loss, gray with a
        // green-backed rate for zero. Stopped strategies are always gray.
        if (item.setStatus.equals("start")) {
            if (diffPrice.toDouble() > 0) {
                holder.itemView.findViewById<TextView>(R.id.tv_profit).setTextColor(ContextCompat.getColor(mContext, R.color.color_005FDE))
                holder.itemView.findViewById<TextView>(R.id.tv_profit_rate).setBackgroundResource(R.drawable.bg_corner_4_005fde_shape)
            } else if (diffPrice.toDouble() < 0) {
                holder.itemView.findViewById<TextView>(R.id.tv_profit).setTextColor(ContextCompat.getColor(mContext, R.color.color_F0636C))
                holder.itemView.findViewById<TextView>(R.id.tv_profit_rate).setBackgroundResource(R.drawable.bg_corner_4_f0636c_shape)
            } else {
                holder.itemView.findViewById<TextView>(R.id.tv_profit).setTextColor(ContextCompat.getColor(mContext, R.color.color_A3A7AD))
                holder.itemView.findViewById<TextView>(R.id.tv_profit_rate).setBackgroundResource(R.drawable.bg_corner_4_19a45f_shape)
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_profit).setTextColor(ContextCompat.getColor(mContext, R.color.color_A3A7AD))
            holder.itemView.findViewById<TextView>(R.id.tv_profit_rate).setBackgroundResource(R.drawable.bg_corner_4_abacb1_shape)
        }
    }

    /**
     * The holder keeps nothing beyond itemView, so views are found by id at each use.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

}
