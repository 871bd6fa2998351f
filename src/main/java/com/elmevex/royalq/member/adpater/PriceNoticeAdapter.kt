/*
 * Shows a RecyclerView list of exchange and symbol entries in two modes. In browse mode, tapping a
 * row reports its exchange and symbol. In edit mode, each row has a check mark, a pin-to-top
 * button and a drag handle. The host passes the list with setData, switches modes with
 * setEditEnable and reads the selection with getCheckList; checked state is stored on each bean,
 * so it survives rebinding. Drag reordering runs through the ItemTouchHelperAdapter callbacks:
 * onItemMove swaps entries as the drag proceeds and records its span, and onItemClearView rebinds
 * that span after the drop.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.SupportSymbolBean
import com.elmevex.royalq.widget.ItemTouchHelperAdapter
import com.elmevex.royalq.widget.OnStartDragListener

import io.dcloud.baselib.util.OtherUtils

import java.util.ArrayList
import java.util.Collections
import java.util.Locale

import kotlin.math.abs
import kotlin.ranges.coerceAtMost

class PriceNoticeAdapter constructor(
    val mContext: Context,
    private val mOnStartDragListener: OnStartDragListener
) : RecyclerView.Adapter<PriceNoticeAdapter.ViewHolder>(),ItemTouchHelperAdapter{
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * The list is kept by reference, so pins, drags and dismissals reorder the caller's own list
     * as well.
     */
    private var list: ArrayList<SupportSymbolBean>? = null
    private var editEnable = false
    private var onItemListener: OnItemListener?=null
    /**
     * A value of -1 means no drag is in progress; onItemMove sets these fields and onItemClearView
     * resets them.
     */
    private var moveFromPosition=-1
    private var moveToPosition=-1

    fun setData(list: ArrayList<SupportSymbolBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemListener(listener: OnItemListener){
        onItemListener=listener
    }

    /**
     * Switching mode in either direction clears every check, so a selection never carries into the
     * next edit session.
     */
    fun setEditEnable(enable: Boolean){
        editEnable=enable
        list?.forEach {
            it.isChecked=false
        }
        notifyDataSetChanged()
    }

    fun checkAll(checkAll:Boolean){
        list?.forEach {
            it.isChecked=checkAll
        }
        notifyDataSetChanged()
    }

    fun getCheckList():List<SupportSymbolBean>{
        val checkList = ArrayList<SupportSymbolBean>()
        list?.forEach {
            if (it.isChecked) {
                checkList.add(it)
            }
        }
        return checkList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val root = mInflater.inflate(R.layout.item_price_notice, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // When no list has been set, getItemCount returns 0, so binding never reaches this unwrap.
        val bean = list!![position]
        val exchangeSymbol =
            ExchangeInfo.instance.getExchangeSymbol(bean.exchange, bean.symbol)
        val baseAsset = ExchangeInfo.instance.getSymbolBaseAsset(exchangeSymbol, bean.symbol)
        val quoteAsset = ExchangeInfo.instance.getSymbolQuoteAsset(exchangeSymbol, bean.symbol)
        // When both assets resolve, the row shows them upper-cased, so "btc" and "usdt" become
        // "BTC/USDT"; otherwise it shows the raw symbol.
        if (baseAsset.isNotEmpty() && quoteAsset.isNotEmpty()) {
            holder.tv_symbol.text = "${baseAsset.uppercase(Locale.getDefault())}/${quoteAsset.uppercase(Locale.getDefault())}"
        } else {
            holder.tv_symbol.text = bean.symbol
        }

        if (editEnable){
            holder.iv_check.visibility=View.VISIBLE
            holder.iv_top.visibility=View.VISIBLE
            holder.iv_drag.visibility=View.VISIBLE
            holder.iv_next.visibility=View.GONE

            if (bean.isChecked){
                holder.iv_check.setImageResource(R.drawable.ic_protocol_checked)
            }else{
                holder.iv_check.setImageResource(R.drawable.ic_protocol_unchecked)
            }
            // Only ACTION_DOWN starts the drag, so pressing the handle begins dragging without a
            // long press; returning false leaves the touch unconsumed.
            holder.iv_drag.setOnTouchListener { v, event ->
                if (event.action==MotionEvent.ACTION_DOWN){
                    mOnStartDragListener.onStartDrag(holder)
                }
                false
            }
            // Moves this bean to index 0 using the position captured when the row was bound. A
            // full rebind follows so that every row's listeners capture their new positions.
            holder.iv_top.setOnClickListener {
                list!!.removeAt(position)
                list!!.add(0, bean)
                onItemListener?.onCheckChange()
                notifyDataSetChanged()
            }
            // Flips the bean's flag and updates only this row's icon instead of rebinding, then
            // calls onCheckChange on the host.
            holder.itemView.setOnClickListener {
                if (bean.isChecked){
                    bean.isChecked=false
                    holder.iv_check.setImageResource(R.drawable.ic_protocol_unchecked)
                }else{
                    bean.isChecked=true
                    holder.iv_check.setImageResource(R.drawable.ic_protocol_checked)
                }
                onItemListener?.onCheckChange()
            }
        }else{
            holder.iv_check.visibility=View.GONE
            holder.iv_top.visibility=View.GONE
            // INVISIBLE, unlike GONE, keeps the handle's space, so the row layout does not shift
            // between modes.
            holder.iv_drag.visibility=View.INVISIBLE
            holder.iv_next.visibility=View.VISIBLE

            holder.itemView.setOnClickListener {
                // Returns early when OtherUtils.isFastClick() is true, so onItemClick is not
                // reached for that tap.
                if (OtherUtils.isFastClick()) return@setOnClickListener
                onItemListener?.onItemClick(bean.exchange,bean.symbol)
            }
        }
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (moveFromPosition==-1) moveFromPosition=fromPosition
        moveToPosition=toPosition
        // Called for each step of a drag, so each call swaps neighbouring positions; the start
        // position is kept and the end position is overwritten.
        Collections.swap(list!!, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    override fun onItemDismiss(position: Int) {
        list!!.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Rebinds every row the drag passed over. For example, a drag from 5 up to 2 gives start
     * min(5,2)=2 and count |5-2|+1=4, which rebinds positions 2 to 5 so their click handlers
     * capture the positions they now hold.
     */
    override fun onItemClearView() {
        if (moveFromPosition!=-1&&moveToPosition!=-1){
            notifyItemRangeChanged(
                moveFromPosition.coerceAtMost(moveToPosition),
                abs(moveFromPosition - moveToPosition) + 1
            )
            // Resetting both fields lets the next drag record its own start position in
            // onItemMove.
            moveFromPosition=-1
            moveToPosition=-1
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_symbol: TextView by lazy { itemView.findViewById(com.royalq.royalq.R.id.tv_symbol) }
        val iv_check: ImageView by lazy { itemView.findViewById(com.royalq.royalq.R.id.iv_check) }
        val iv_top: ImageView by lazy { itemView.findViewById(R.id.iv_top) }
        val iv_drag: ImageView by lazy { itemView.findViewById(R.id.iv_drag) }
        val iv_next: ImageView by lazy { itemView.findViewById(R.id.iv_next) }
    }

    /**
     * The host implements this interface. onCheckChange fires after a check toggle or a pin, and
     * onItemClick fires only in browse mode.
     */
    interface OnItemListener {
        fun onCheckChange()
        fun onItemClick(exchange: String, symbol: String)
    }
}
