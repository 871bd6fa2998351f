/*
 * Shows address rows with a checkbox each, a star for entries flagged white, and, for 48 hours
 * after updateAddr, a notice counting the hours left. Checked rows are kept as adapter positions
 * in checkedPositions, which checkAll(), clearCheck(), row taps and getCheckList() all read or
 * change. Row taps update the icon in place, recompute checkAll and report it through
 * OnCheckClickListener. The two bulk methods rebind every row instead and never call the listener.
 */
package com.elmevex.royalq.coin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.AddressBean

import java.util.Locale

class AddressWhiteAdapter(val mContext: Context) : RecyclerView.Adapter<AddressWhiteAdapter.ViewHolder>() {
    /**
     * True when every row is checked. Only this class can change it, through checkAll(),
     * clearCheck() or a row tap.
     */
    var checkAll = false
        private set
    /**
     * The JVM name is changed because the property's own generated getter already takes the name
     * getCheckAll.
     */
    @JvmName("checkAllOf") fun getCheckAll() = checkAll
    private var list: List<AddressBean>? = null
    private var onCheckClickListener: OnCheckClickListener?=null
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Holds the positions of checked rows in the order they were checked, so getCheckList()
     * returns beans in that order.
     */
    private var checkedPositions =  mutableListOf<Int>()

    interface OnCheckClickListener{
        fun onCheck(all: Boolean)
    }

    fun setOnCheckClickListener(listener: OnCheckClickListener){
        this.onCheckClickListener = listener
    }

    fun setData(list: List<AddressBean>?) {
        this.list = list;
        notifyDataSetChanged()
    }

    /**
     * Flips between all checked and none checked, and ignores any partial selection. For example,
     * with two of five rows checked and checkAll false, one call checks all five. On an empty
     * list, checkAll becomes true while nothing is added.
     */
    fun checkAll() {
        checkAll = !checkAll
        checkedPositions.clear()
        if (checkAll) {
            for (i in 0 until itemCount) checkedPositions.add(i)
        }
        notifyDataSetChanged()
    }

    fun clearCheck() {
        checkAll = false
        checkedPositions.clear()
        notifyDataSetChanged()
    }

    /**
     * Looks up each stored position in the current data, so the positions must still fit that
     * list. It returns an empty list, not null, when nothing is checked.
     */
    fun getCheckList(): MutableList<AddressBean>? {
        val mutableList  = mutableListOf<AddressBean>()
        for (i in checkedPositions) {
            mutableList .add(list!![i])
        }
        return mutableList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.item_address_white, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        if (list == null) {
            return 0
        }
        return list?.size!!
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val assetBean: AddressBean = list!!.get(position)

        // USDT on ETH is shown as ERC20 and USDT on TRON as TRC20. For example, asset "usdt" with
        // chain "tron" gives "TRC20", while any other pair shows the chain uppercased.
        val chain = if (assetBean.asset.uppercase(Locale.getDefault())=="USDT" && assetBean.chain.uppercase(Locale.getDefault())=="ETH") "ERC20"
        else if (assetBean.asset.uppercase(Locale.getDefault())=="USDT" && assetBean.chain.uppercase(Locale.getDefault())=="TRON") "TRC20"
         else assetBean.chain.uppercase(Locale.getDefault())
        holder.itemView.findViewById<TextView>(R.id.tv_chain).text = chain
        holder.itemView.findViewById<TextView>(R.id.tv_address).text = assetBean.address
        holder.itemView.findViewById<TextView>(R.id.tv_mark).text = assetBean.tag
        if (assetBean.white) {
            holder.itemView.findViewById<ImageView>(R.id.iv_star).visibility = View.VISIBLE
            // The notice shows only while now is before updateAddr plus 48 hours. A null or zero
            // updateAddr hides it.
            if (assetBean.updateAddr != null && assetBean.updateAddr!=0L &&
                System.currentTimeMillis() <  assetBean.updateAddr!!+48*3600*1000L) {
                // Rounds up to whole hours. For example, 30.5 hours left is 109,800,000 ms, which
                // divides to 30, plus 1 gives 31.
                val hour = ((assetBean.updateAddr!!+48*3600*1000L-System.currentTimeMillis())/(3600*1000L)).toInt()+1
                holder.itemView.findViewById<TextView>(R.id.tv_white_not_active).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_white_not_active)
                    .text = java.lang.String.format(mContext.getString(R.string.white_turn_on), hour)
            } else {
                holder.itemView.findViewById<TextView>(R.id.tv_white_not_active).visibility = View.GONE
            }
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_star).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_white_not_active).visibility = View.GONE
        }
        // Both icon states are set because recycled views keep the icon from their last bind.
        if (checkedPositions.contains(position)) {
            holder.itemView.findViewById<ImageView>(R.id.iv_check)
                .setImageResource(R.drawable.ic_select_selected)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_check)
                .setImageResource(R.drawable.ic_select_unselected)
        }
        holder.itemView.setOnClickListener {
            if (checkedPositions.contains(position)) {
                // Boxing the position removes the matching stored value, not the entry at that
                // index.
                checkedPositions.remove(Integer.valueOf(position))
                holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.ic_select_unselected)
            } else {
                checkedPositions.add(position)
                holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.ic_select_selected)
            }
            // A tap that checks the last unchecked row sets checkAll to true, and the listener
            // hears the new value.
            checkAll = checkedPositions.size==list!!.size
            onCheckClickListener?.onCheck(checkAll)
        }
        // Only the last row shows its divider.
        if (position == list!!.size - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
