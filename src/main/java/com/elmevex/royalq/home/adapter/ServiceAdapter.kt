/*
 * Lists services by string key, resolving each key to an icon and a name through
 * AppUtil.getServiceBean. The group position fixed at construction picks the action icon: group 0
 * shows ic_more_del and every other group ic_more_add, while isEdit decides whether that icon is
 * visible. Taps report the group and the key to the OnItemClickListener.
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
import com.elmevex.royalq.util.AppUtil

/**
 * <p>
 * 全部服务列表
 * </p>
 */

class ServiceAdapter(val mContext: Context, private val groupPosition: Int, var isEdit: Boolean) : RecyclerView.Adapter<ServiceAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater

    private var list: List<String>? = null

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Replaces the keys and redraws all rows; null means no rows.
     */
    fun setData(list: List<String>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.item_service, parent, false))
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: String = list!![position]
        val serviceBean = AppUtil.getServiceBean(mContext, item)
        holder.itemView.findViewById<ImageView>(R.id.iv_icon).setImageResource(serviceBean.resId)
        holder.itemView.findViewById<TextView>(R.id.tv_name).setText(serviceBean.name)
        if (groupPosition == 0) {
            holder.itemView.findViewById<ImageView>(R.id.iv_action).setImageResource(R.drawable.ic_more_del)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_action).setImageResource(R.drawable.ic_more_add)
        }
        // INVISIBLE rather than GONE keeps the icon's space, so rows do not shift when edit mode
        // toggles; isEdit is read only at bind time, so a change shows once rows are rebound.
        if (isEdit) {
            holder.itemView.findViewById<ImageView>(R.id.iv_action).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_action).visibility = View.INVISIBLE
        }
        // Taps are reported in and out of edit mode alike, with no fast-click filter, so the
        // listener must tell the cases apart.
        holder.itemView.setOnClickListener {
            if (onItemClickListener != null) {
                onItemClickListener!!.onItemClick(groupPosition, item)
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onItemClick(groupPosition: Int, type: String)
    }
}
