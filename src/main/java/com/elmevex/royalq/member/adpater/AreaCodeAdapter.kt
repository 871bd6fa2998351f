/*
 * Shows a list of country entries, each with its English name and dialling code, supplied through
 * setData. A tapped entry is reported through OnItemClickListener.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.AreaBean

import io.dcloud.baselib.util.OtherUtils

class AreaCodeAdapter(val mContext: Context) :
    RecyclerView.Adapter<AreaCodeAdapter.ViewHolder>() {
    /**
     * Null until setData is called. Until then getItemCount reports 0, so the non-null assertion
     * in onBindViewHolder is only reached once a list exists.
     */
    private var list: List<AreaBean>? = null
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var onItemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun setData(list: List<AreaBean>?) {
        // Replaces the reference and redraws every row. Passing null empties the list.
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_area_code, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_area).text = bean.country_name_en
        // The code is shown with a plus sign in front; for example, a country_code of 44 shows as
        // +44.
        holder.itemView.findViewById<TextView>(R.id.tv_code).text = "+" + bean.country_code
        holder.itemView.setOnClickListener {
            // Taps that OtherUtils.isFastClick reports as too quick are dropped before the
            // listener is called.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            onItemClickListener?.onItemClick(bean)
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    interface OnItemClickListener {
        fun onItemClick(bean: AreaBean)
    }
}
