/*
 * Shows chains as a single-choice row of labels and keeps the chosen index in selection.
 * getChain() and getAssetBean(), also exposed as properties, return the chosen entry, or null when
 * there is no data or the index is out of range. Tapping an unselected label moves selection,
 * redraws every row and passes that item to OnItemClickListener.
 */
package com.elmevex.royalq.coin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.coin.module.AssetBean

import java.util.Locale

class ChainAdapter(val mContext: Context) : RecyclerView.Adapter<ChainAdapter.ViewHolder>() {
    private var list: List<AssetBean>? = null
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Starts at 0, so the first item is chosen as soon as data arrives. setData() does not reset
     * it.
     */
    private var selection = 0
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    fun setData(list: List<AssetBean>?) {
        this.list = list;
        notifyDataSetChanged()
    }

    /**
     * The JVM getter names are changed because getChain() and getAssetBean() already take the
     * default names.
     */
    val chain @JvmName("chain") get() = getChain()
    val assetBean @JvmName("assetBean") get() = getAssetBean()

    fun getChain(): String? {
        if (list == null) {
            return null;
        }
        // This guards against a stale selection. For example, selection 3 with a new two-item list
        // returns null instead of throwing.
        if (selection<0 || selection>=list!!.size) {
            return null;
        }
        return list!!.get(selection).chain
    }

    fun getAssetBean(): AssetBean?  {
        if (list == null) {
            return null;
        }
        if (selection<0 || selection>=list!!.size) {
            return null;
        }
        return list!!.get(selection)
    }

    interface OnItemClickListener {
        fun onItemClick(item: AssetBean)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.item_chain, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        if (list == null) {
            return 0
        }
        return list?.size!!
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val assetBean: AssetBean = list!!.get(position)

        // USDT on ETH is labelled ERC20 and USDT on TRON TRC20. Every other chain is uppercased.
        val chain = if (assetBean.asset.uppercase(Locale.getDefault())=="USDT" && assetBean.chain.uppercase(Locale.getDefault())=="ETH") "ERC20"
        else if (assetBean.asset.uppercase(Locale.getDefault())=="USDT" && assetBean.chain.uppercase(Locale.getDefault())=="TRON") "TRC20"
         else assetBean.chain.uppercase(Locale.getDefault())
        holder.itemView.findViewById<TextView>(R.id.tv_chain).text = chain
        // Both branches set the background and text color, because recycled views keep their last
        // style.
        if (selection == position) {
            holder.itemView.findViewById<TextView>(R.id.tv_chain).setBackgroundResource(R.drawable.bg_corner_6_1151b0_shape);
            holder.itemView.findViewById<TextView>(R.id.tv_chain).setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_chain).setBackgroundResource(R.drawable.bg_corner_6_bg2_shape);
            holder.itemView.findViewById<TextView>(R.id.tv_chain).setTextColor(ContextCompat.getColor(mContext, R.color.color_999999));
        }

        // Every row except the last shows a divider.
        if (position < list!!.size-1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
        holder.itemView.findViewById<TextView>(R.id.tv_chain).setOnClickListener {
            // Tapping the label that is already chosen does nothing. Otherwise a full rebind
            // restyles both the old and the new row, and the listener gets the bean captured when
            // this row was bound.
            if (selection != position) {
                selection = position
                notifyDataSetChanged()
                onItemClickListener?.onItemClick(assetBean)
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
