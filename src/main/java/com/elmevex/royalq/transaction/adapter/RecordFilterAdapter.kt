/*
 * Drives a three-row filter panel for transaction records: a buy/sell side choice, symbol grids
 * and a start/end date range. The chosen values are held as public properties that only the
 * adapter writes. Symbol data enters through setSymbolList, which keeps open entries, and then
 * resetSymbol drops repeated symbols before row 1 is refreshed. Taps in the status and symbol rows
 * write side and symbol directly, while taps on the date row only notify the OnItemClickListener.
 * The dates change through setStartTime and setEndTime, each refreshing row 2, and reset restores
 * the defaults and rebinds every row.
 */
package com.elmevex.royalq.transaction.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.widget.NoScrollGridView

import java.text.SimpleDateFormat
import java.util.ArrayList

/**
 * symbolDefault seeds symbol at construction and is the value reset restores; it may be null.
 */
class RecordFilterAdapter(val mContext: Context, val symbolDefault: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mInflater: LayoutInflater
    /**
     * Open symbols from the latest setSymbolList call, in input order and possibly repeated; the
     * list is cleared and reused rather than replaced.
     */
    private var symbolList: MutableList<SymbolsBean>? = null
    /**
     * symbolList with repeated symbol names removed, first occurrence kept; both symbol grids are
     * given this list.
     */
    private var showSymbolList: MutableList<SymbolsBean>? = null
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Formats epoch milliseconds as year-month-day in the default locale for the time row.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Null means no side filter, otherwise "BUY" or "SELL" as written by the status row's radio
     * listener.
     */
    var side: String? = null
        private set
    var symbol: String? = symbolDefault
        private set
    var startTime: Long? = null
        private set
    var endTime: Long? = null
        private set

    init {
        this.mInflater = LayoutInflater.from(mContext)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Both time setters rebind only position 2, the time row, so the new date text appears without
     * touching the other rows.
     */
    fun setStartTime(startTime: Long) {
        this.startTime = startTime
        notifyItemChanged(2)
    }

    fun setEndTime(endTime: Long) {
        this.endTime = endTime
        notifyItemChanged(2)
    }

    /**
     * All three rows rebind, so the radio buttons, grid selection and date texts follow the
     * cleared values.
     */
    fun reset() {
        side = null
        symbol = symbolDefault
        startTime = null
        endTime = null
        notifyDataSetChanged()
    }

    /**
     * Keeps only beans whose status equals "open" exactly (case-sensitive); a null or empty
     * argument leaves symbolList empty, and the grids then show nothing.
     */
    fun setSymbolList(symbolList: MutableList<SymbolsBean>?) {
        if (this.symbolList == null) {
            this.symbolList = ArrayList()
        } else {
            this.symbolList!!.clear()
        }
        if (symbolList != null && symbolList.size > 0) {
            for (bean in symbolList) {
                if (bean.status == "open") {
                    this.symbolList!!.add(bean)
                }
            }
        }

        resetSymbol()
    }

    private fun resetSymbol() {
        if (showSymbolList == null) {
            showSymbolList = ArrayList()
        } else {
            showSymbolList!!.clear()
        }
        // Records names already taken, so input A, B, A yields showSymbolList A, B; a null symbol
        // is kept once like any other name. This check is case-sensitive, unlike the selection
        // match in onBindViewHolder.
        val tempSymbolList = ArrayList<String?>()
        if (symbolList != null && symbolList!!.size > 0) {
            var bean: SymbolsBean
            for (i in symbolList!!.indices) {
                bean = symbolList!![i]
                if (!tempSymbolList.contains(bean.symbol)) {
                    tempSymbolList.add(bean.symbol)
                    showSymbolList!!.add(bean)
                }
            }
        }
        // Position 1 is the symbol row; rebinding it hands the new list to fresh grid adapters.
        notifyItemChanged(1)
    }

    /**
     * Positions 0, 1 and 2 map to the matching type constants; any other position falls back to
     * the time type.
     */
    override fun getItemViewType(position: Int): Int {
        return when(position) {
            TYPE_STATUS -> 0
            TYPE_SYMBOL -> 1
            TYPE_TIME -> 2
            else -> TYPE_TIME
        }
    }

    /**
     * Type 0 inflates the status layout, 1 the symbol layout, and every other value the time
     * layout, so each branch assigns viewHolder and the final !! cannot fail.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): RecyclerView.ViewHolder {
        var viewHolder : RecyclerView.ViewHolder? = null
        when (type) {
            TYPE_STATUS -> {
                val viewStatus = mInflater.inflate(R.layout.item_filter_status, viewGroup, false)
                viewHolder = StatusViewHolder(viewStatus)
            }
            TYPE_SYMBOL ->{
                val viewSymbol = mInflater.inflate(R.layout.item_filter_symbol, viewGroup, false)
                viewHolder = SymbolViewHolder(viewSymbol)
            }
            else -> {
                val viewTime = mInflater.inflate(R.layout.item_filter_time, viewGroup, false)
                viewHolder = TimeViewHolder(viewTime)
            }
        }

        return viewHolder!!
    }

    /**
     * Dispatches on holder class rather than position; each branch rewrites its whole row from
     * adapter state and installs fresh listeners, since holders may be rebound.
     */
    override fun onBindViewHolder(viewHolderRaw: RecyclerView.ViewHolder, position: Int) {
        if (viewHolderRaw is StatusViewHolder) {
            val viewHolder = viewHolderRaw as StatusViewHolder?
            val sideTemp = if (side != null) side!!.toUpperCase() else side
            // side is uppercased first, so "buy" still checks rb_buy; any other value, including
            // null, checks rb_all.
            if (sideTemp == "BUY") {
                viewHolder!!.rb_buy.isChecked = true
            } else if (sideTemp == "SELL") {
                viewHolder!!.rb_sell.isChecked = true
            } else {
                viewHolder!!.rb_all.isChecked = true
            }
            // Writes side on each change; any checked id other than rb_buy or rb_sell, such as
            // rb_all, sets it to null. The row is not rebound, since the radio state already shows
            // the choice.
            viewHolder!!.rg_status.setOnCheckedChangeListener { _, position1 ->
                side = when (position1) {
                    R.id.rb_buy -> "BUY"
                    R.id.rb_sell -> "SELL"
                    else -> null
                }
            }
        }
        else if (viewHolderRaw is TimeViewHolder) {
            val viewHolder = viewHolderRaw as TimeViewHolder?
            viewHolder!!.tv_start_time.text = if (startTime != null) sdf.format(startTime) else "YYMMDD"
            viewHolder!!.tv_end_time.text = if (endTime != null) sdf.format(endTime) else "YYMMDD"
            // The taps only call the listener; a new date shows once setStartTime or setEndTime
            // rebinds this row.
            viewHolder.rl_start.setOnClickListener { view ->
                if (onItemClickListener != null) {
                    onItemClickListener!!.onStartTimeClick()
                }
            }
            viewHolder.rl_end.setOnClickListener { view ->
                if (onItemClickListener != null) {
                    onItemClickListener!!.onEndTimeClick()
                }
            }

        }
        else if (viewHolderRaw is SymbolViewHolder) {
            val viewHolder = viewHolderRaw
            // Declared first as a nullable var so the compact grid's listener can reach it; it is
            // assigned before any tap can arrive.
            var moreSymbolAdapter: SymbolFilterAdapter? = null
            // Each grid's click copies its position into the other grid and stores the symbol,
            // keeping the collapsed and expanded grids in step. The extra argument is passed only
            // to this compact grid.
            val lessSymbolAdapter = SymbolFilterAdapter(mContext, object : SymbolFilterAdapter.OnItemClickListener {
                override fun onItemOnclick(position: Int, symbolBean: SymbolsBean) {
                    moreSymbolAdapter?.setSelection(position)
                    symbol = symbolBean.symbol
                }
            }, 8)

            moreSymbolAdapter = SymbolFilterAdapter(mContext, object : SymbolFilterAdapter.OnItemClickListener {
                        override fun onItemOnclick(position: Int, symbolBean: SymbolsBean) {
                            lessSymbolAdapter.setSelection(position)
                            symbol = symbolBean.symbol
                        }
                    }
            )

            viewHolder.gv_less.adapter = lessSymbolAdapter
            viewHolder.gv_more.adapter = moreSymbolAdapter

            // Both grids get the same list, so the positions exchanged between their listeners
            // refer to the same beans.
            lessSymbolAdapter.setData(showSymbolList)
            moreSymbolAdapter.setData(showSymbolList)

            // Select the current symbol (case-insensitive) in both grids, or clear the selection when absent
            if (showSymbolList != null && showSymbolList!!.isNotEmpty() && !symbol.isNullOrEmpty()) {
                // Stays -1 when nothing matches. For example, symbol "abc" against entries "XYZ",
                // "ABC" gives index 1 in both grids. With an empty list or blank symbol,
                // setSelection is not called at all.
                var index = -1
                for (i in showSymbolList!!.indices) {
                    if (showSymbolList!![i].symbol?.toUpperCase() == symbol?.toUpperCase()) {
                        index = i
                        break
                    }
                }
                lessSymbolAdapter.setSelection(index)
                moreSymbolAdapter.setSelection(index)
            }

            // Every bind starts collapsed, with the compact grid and down arrow shown, whatever
            // state the row had before.
            viewHolder.gv_more.visibility = View.GONE
            viewHolder.gv_less.visibility = View.VISIBLE
            viewHolder.iv_direction.setImageResource(R.drawable.ic_down)

            // The expanded state lives only in view visibility, so the next rebind collapses the
            // row again.
            viewHolder.ll_symbol.setOnClickListener {
                if (viewHolder.gv_more.visibility == View.GONE) {
                    viewHolder.gv_more.visibility = View.VISIBLE
                    viewHolder.gv_less.visibility = View.GONE
                    viewHolder.iv_direction.setImageResource(R.drawable.ic_top)
                }
                else {
                    viewHolder.gv_more.visibility = View.GONE
                    viewHolder.gv_less.visibility = View.VISIBLE
                    viewHolder.iv_direction.setImageResource(R.drawable.ic_down)
                }
            }
        }
    }

    /**
     * Fixed at three rows; the positions used by notifyItemChanged and getItemViewType assume this
     * order.
     */
    override fun getItemCount(): Int {
        return 3
    }

    /**
     * onBindViewHolder checks one of the three buttons and listens on the group for changes.
     */
    inner class StatusViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rg_status: RadioGroup
        val rb_all: RadioButton
        val rb_buy: RadioButton
        val rb_sell: RadioButton

        init
        {
            rg_status = itemView.findViewById(R.id.rg_status)
            rb_all = itemView.findViewById(R.id.rb_all)
            rb_buy = itemView.findViewById(R.id.rb_buy)
            rb_sell = itemView.findViewById(R.id.rb_sell)
        }
    }

    /**
     * ll_symbol is the tap target that swaps gv_less and gv_more; iv_direction shows which one is
     * open.
     */
    inner class SymbolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ll_symbol: LinearLayout
        val iv_direction: ImageView
        val gv_less: NoScrollGridView
        val gv_more: NoScrollGridView

        init
        {
            ll_symbol = itemView.findViewById(R.id.ll_symbol)
            iv_direction = itemView.findViewById(R.id.iv_direction)
            gv_less = itemView.findViewById(R.id.gv_less)
            gv_more = itemView.findViewById(R.id.gv_more)
        }
    }

    /**
     * rl_start and rl_end are the tap areas for the two dates; the text views show formatted
     * values or the placeholder.
     */
    inner class TimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_start_time: TextView
        val tv_end_time: TextView
        val rl_start: LinearLayout
        val rl_end: LinearLayout

        init {
            rl_start = itemView.findViewById(R.id.rl_start)
            rl_end = itemView.findViewById(R.id.rl_end)
            tv_start_time = itemView.findViewById(R.id.tv_start_time)
            tv_end_time = itemView.findViewById(R.id.tv_end_time)
        }
    }

    /**
     * Carries no date value; startTime and endTime change only through setStartTime, setEndTime
     * and reset.
     */
    interface OnItemClickListener {
        fun onStartTimeClick()
        fun onEndTimeClick()
    }

    companion object {

        /**
         * Values equal the row positions, which getItemViewType relies on.
         */
        private const val TYPE_STATUS = 0
        private const val TYPE_SYMBOL = 1
        private const val TYPE_TIME = 2
    }

}
