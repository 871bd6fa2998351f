/*
 * Pages through groups of batch action names. Each page gets a grid backed by a
 * BatchSettingAdapter over that page's inner list. A tap on a grid cell first passes through
 * OtherUtils.isFastClick, then reaches the listener as the tapped name string.
 */
package com.elmevex.royalq.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import io.dcloud.baselib.util.OtherUtils

class BatchSettingPageAdapter(val mContext: Context,
                              val list: List<List<String>>) :
    RecyclerView.Adapter<BatchSettingPageAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(name: String)
    }

    private var onItemClickListener: OnItemClickListener? = null

    private val mInflater: LayoutInflater by lazy { LayoutInflater.from(mContext) }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // 点击监听
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_page_batch_setting, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = list.size

    /**
     * Every bind sets a new adapter and click handler on the grid, so a recycled page always shows
     * its own group.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This local hides the outer list, so the click lambda captures only this page's group,
        // and adapterPosition indexes into that group.
        val list = this.list[position]
        holder.itemView.findViewById<GridView>(R.id.grid_view).adapter =
            BatchSettingAdapter(mContext, list)
        holder.itemView.findViewById<GridView>(R.id.grid_view).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, adapterPosition, _ ->
                if (OtherUtils.isFastClick())
                    return@OnItemClickListener
                onItemClickListener?.onItemClick(list[adapterPosition])
            }
    }
}
