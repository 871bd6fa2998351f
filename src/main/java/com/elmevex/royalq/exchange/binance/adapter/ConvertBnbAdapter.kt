/*
 * Shows account balances in a RecyclerView with a check mark on each row, and keeps the selection
 * as row positions in checkList. setData swaps the rows and clears the selection, checkAll flips
 * between all rows and none, and clearCheck empties the selection. Tapping a row toggles only that
 * row's icon, works out whether every row is now checked and passes that to the listener.
 * getCheckList turns the stored positions back into balances.
 */
package com.elmevex.royalq.exchange.binance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.binance.module.BinanceAccount

import io.dcloud.baselib.util.OtherUtils

import java.math.RoundingMode

class ConvertBnbAdapter(val mContext: Context) :
    RecyclerView.Adapter<ConvertBnbAdapter.ViewHolder>() {

    private val mInflater = LayoutInflater.from(mContext)
    private var list: List<BinanceAccount.Balance>? = null
    private var onCheckClickListener: OnCheckClickListener? = null
    /**
     * Stores row positions, not balances, so it only matches the rows it was built from; that is
     * why setData clears it.
     */
    private val checkList = mutableListOf<Int>()
    var checkAll = false
        private set
    @JvmName("checkAllOf") fun getCheckAll() = checkAll


    fun setData(list: List<BinanceAccount.Balance>?) {
        this.list = list
        checkAll = false
        checkList.clear()
        this.notifyDataSetChanged()
    }

    fun setOnCheckClickListener(listener: OnCheckClickListener) {
        this.onCheckClickListener = listener
    }

    //全选
    fun checkAll() {
        // Flips the current state, so a second call clears the selection. With zero rows the flag
        // still turns true while the list stays empty.
        checkAll = !checkAll
        checkList.clear()
        if (checkAll) {
            (0 until itemCount).forEach {
                checkList.add(it)
            }
        }
        notifyDataSetChanged()
    }

    //清空
    fun clearCheck() {
        checkAll = false
        checkList.clear()
        notifyDataSetChanged()
    }

    /**
     * Keeps the order in which rows were checked: checking row 2 and then row 0 returns [list[2],
     * list[0]].
     */
    fun getCheckList(): MutableList<BinanceAccount.Balance> {
        val checks = mutableListOf<BinanceAccount.Balance>()
        checkList.forEach {
            checks.add(list!![it])
        }
        return checks
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.item_convert_bnb, parent, false))
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list!![position]

        holder.itemView.findViewById<TextView>(R.id.tv_symbol).text = item.asset.toUpperCase()

        // Asks for up to 8 decimal places, rounded down.
        holder.itemView.findViewById<TextView>(R.id.tv_balance).text =
            OtherUtils.numberFormatLocalMax(
                item.free,
                8,
                roundingMode = RoundingMode.DOWN
            )

        holder.itemView.findViewById<TextView>(R.id.tv_qty).text = "≈" + OtherUtils.numberFormatLocalMax(
            item.transferAmount,
            8,
            roundingMode = RoundingMode.DOWN
        )

        // Sets the icon on every bind because holders are recycled; without this a reused view
        // would keep the previous row's icon.
        if (checkList.contains(position)) {
            holder.itemView.findViewById<ImageView>(R.id.iv_check)
                .setImageResource(R.drawable.ic_select_selected)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_check)
                .setImageResource(R.drawable.ic_select_unselected)
        }

        // Toggles the icon in place without a notify call and uses the position captured at bind
        // time.
        holder.itemView.setOnClickListener {
            if (checkList.contains(position)) {
                checkList.remove(position)
                holder.itemView.findViewById<ImageView>(R.id.iv_check)
                    .setImageResource(R.drawable.ic_select_unselected)
            } else {
                checkList.add(position)
                holder.itemView.findViewById<ImageView>(R.id.iv_check)
                    .setImageResource(R.drawable.ic_select_selected)
            }

            // With 3 rows, checking the third after the first two gives 3 == 3, so the listener is
            // told true.
            checkAll = checkList.size == list!!.size
            onCheckClickListener?.onCheck(checkAll)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * The host can use the flag to keep a select-all control in step with row taps.
     */
    interface OnCheckClickListener {
        fun onCheck(all: Boolean)
    }
}
