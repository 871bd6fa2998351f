/*
 * Lists account balances with a selectable mark per row so the user can choose which assets to
 * convert. `checkList` holds the checked row positions; row taps, `checkAll` and `clearCheck` all
 * edit it, and the public `checkAll` flag is kept true only when every row is checked. After each
 * tap the listener is told whether all rows are now checked. `getCheckList` turns the stored
 * positions back into balance objects.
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
import com.elmevex.royalq.exchange.binance.module.BinanceAccount
import io.dcloud.baselib.util.OtherUtils
import java.math.RoundingMode

class ConvertAdapter(val mContext: Context): RecyclerView.Adapter<ConvertAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var list: List<BinanceAccount.Balance>? = null
    private var onCheckClickListener: OnCheckClickListener? = null
    /**
     * Row positions in the order they were checked; no position appears twice.
     */
    private val checkList: MutableList<Int> = mutableListOf()
    var checkAll = false
        private set

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<BinanceAccount.Balance>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnCheckClickListener(listener: OnCheckClickListener) {
        onCheckClickListener = listener
    }

    @SuppressLint("NotifyDataSetChanged")
    fun checkAll() {
        // Toggles rather than sets: becoming true fills every index (3 rows gives [0, 1, 2]),
        // becoming false leaves the list empty.
        checkAll = !checkAll
        checkList.clear()
        if (checkAll) {
            for (i in 0 .. itemCount -1) {
                checkList.add(i)
            }
        }
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearCheck() {
        checkAll = false
        checkList.clear()
        notifyDataSetChanged()
    }

    /**
     * Balances come back in checking order, not list order.
     */
    fun getCheckList() : List<BinanceAccount.Balance> {
        val checkList = mutableListOf<BinanceAccount.Balance>()
        this.checkList.forEach {
            checkList.add(list!![it])
        }
        return checkList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_convert, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_symbol).text = bean.asset.toUpperCase()
        // Amounts are formatted with RoundingMode.DOWN, so digits are truncated toward zero rather
        // than rounded up.
        holder.itemView.findViewById<TextView>(R.id.tv_balance).text = OtherUtils.numberFormatLocalMax(bean.free, 8, RoundingMode.DOWN)
        holder.itemView.findViewById<TextView>(R.id.tv_qty).text = "≈${OtherUtils.numberFormatLocalMax(bean.transferAmount, 8, RoundingMode.DOWN)}"
        if (checkList.contains(position)) {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.ic_select_selected)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.ic_select_unselected)
        }
        holder.itemView.setOnClickListener {
            if (checkList.contains(position)) {
                // On a MutableList<Int> this removes the value equal to position, not the element
                // at that index.
                checkList.remove(position)
                // The icon is swapped in place instead of calling notifyItemChanged, so only this
                // row's view changes.
                holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.ic_select_unselected)
            } else {
                checkList.add(position)
                holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.ic_select_selected)
            }
            // Recomputed after every tap: with 3 rows, checking the third one makes checkAll true,
            // and unchecking any makes it false.
            checkAll = checkList.size == list!!.size
            onCheckClickListener?.onCheck(checkAll)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnCheckClickListener {
        fun onCheck(all: Boolean)
    }
}
