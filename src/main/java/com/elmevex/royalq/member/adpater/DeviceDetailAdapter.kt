/*
 * Lists a trusted device's login records as read-only rows of time, location and IP. setData
 * replaces the whole list and redraws it; rows have no click handling.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.TrustDeviceBean

import java.text.SimpleDateFormat
import java.util.Locale

class DeviceDetailAdapter(val mContext: Context) : RecyclerView.Adapter<DeviceDetailAdapter.ViewHolder>() {
    private val mInflater = LayoutInflater.from(mContext)
    private var list: List<TrustDeviceBean>? = null

    /**
     * Locale.ROOT keeps the time text's digits and format the same whatever the device language.
     */
    private val timeSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

    fun setData(list: List<TrustDeviceBean>?) {
        this.list = list
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_device_detail, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! holds because getItemCount reports 0 while the list is null, so rows are bound
        // only after setData was given a list.
        val bean = list!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_time).text = timeSdf.format(bean.updated)
        holder.itemView.findViewById<TextView>(R.id.tv_login_address).text = bean.geoIp
        holder.itemView.findViewById<TextView>(R.id.tv_ip_address).text = bean.ip
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
