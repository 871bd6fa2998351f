/*
 * Shows one row per string key, using AppUtil.getServiceBean to turn each key into an icon
 * resource and a label. Call setData to supply the keys. A tap passes that row's key to the
 * registered listener, but only when OtherUtils.isFastClick does not flag it as a rapid repeat.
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
import com.elmevex.royalq.module.HomeBtnBean
import com.elmevex.royalq.util.AppUtil

import io.dcloud.baselib.util.OtherUtils

class HomeBtnAdapter(val mContext: Context): RecyclerView.Adapter<HomeBtnAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var list: List<String>? = null
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Replaces the whole list and redraws every row, with no diffing; passing null empties the
     * view.
     */
    fun setData(list: List<String>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(type: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.item_home_btn, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val s = list!![position]
        val serviceBean: HomeBtnBean = AppUtil.getServiceBean(mContext, s)

        holder.itemView.findViewById<ImageView>(R.id.iv_icon).setImageResource(serviceBean.resId)
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = serviceBean.name

        holder.itemView.setOnClickListener { v: View? ->
            if (!OtherUtils.isFastClick()) {
                // The listener is read when the tap happens, so a listener set after binding still
                // applies; with none set, taps do nothing.
                onItemClickListener?.onItemClick(s)
            }
        }

    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
