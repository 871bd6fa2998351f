/*
 * Lists trusted devices with an icon, name, last time, location and IP, and opens the detail
 * screen for a tapped device. The list is replaced as a whole through setData, which redraws every
 * row. Each row's click passes its own TrustDeviceBean to DeviceDetailActivity.start together with
 * the adapter's context.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.member.DeviceDetailActivity
import com.elmevex.royalq.module.TrustDeviceBean

import io.dcloud.baselib.util.OtherUtils

import java.text.SimpleDateFormat
import java.util.Locale

class DeviceManagementAdapter(val mContext: Context) : RecyclerView.Adapter<DeviceManagementAdapter.ViewHolder>() {
    private val mInflater = LayoutInflater.from(mContext)
    private var list: List<TrustDeviceBean>? = null

    /**
     * Locale.ROOT keeps the time text's format the same whatever the device language.
     */
    private val timeSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

    fun setData(list: List<TrustDeviceBean>?) {
        this.list = list
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_device_management, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! holds because getItemCount reports 0 until setData is given a list.
        val bean = list!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_device).text = bean.device
        // The match ignores case, so "WebPC" gets the computer icon and any other name the phone
        // icon; both branches set the image so a recycled row never keeps the previous icon. A
        // null device throws here.
        if (bean.device!!.lowercase().contains("webpc")) {
            holder.itemView.findViewById<ImageView>(R.id.iv_device).setImageResource(R.drawable.ic_security_computer)
        }else{
            holder.itemView.findViewById<ImageView>(R.id.iv_device).setImageResource(R.drawable.ic_security_phone)
        }
        holder.itemView.findViewById<TextView>(R.id.tv_time).text = timeSdf.format(bean.updated)
        holder.itemView.findViewById<TextView>(R.id.tv_login_address).text = bean.geoIp
        holder.itemView.findViewById<TextView>(R.id.tv_ip_address).text = bean.ip
        // A new listener is set on every bind, so a recycled row opens the bean it now shows;
        // isFastClick drops rapid repeat taps so they do not start the detail screen again.
        holder.itemView.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            DeviceDetailActivity.start(mContext, bean)
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
