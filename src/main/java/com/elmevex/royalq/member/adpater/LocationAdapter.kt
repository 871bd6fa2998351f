/*
 * Shows locations, each with a rounded icon and a short name, and lets the user check one of them.
 * Unlike the language list, nothing is checked at the start and no callback fires on a tap. The
 * caller reads the choice through getSelectBean. setData swaps the list without touching the
 * selection index.
 */
package com.elmevex.royalq.member.adpater

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.login.api.module.LocationBean
import com.elmevex.royalq.util.AppUtil

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils

@SuppressLint("NotifyDataSetChanged")
class LocationAdapter(
    val mContext: Context
) : RecyclerView.Adapter<LocationAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var list: List<LocationBean>? = null
    /**
     * -1 means nothing is picked yet; getSelectBean then returns null.
     */
    private var selection = -1

    fun setData(list: List<LocationBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun getSelectBean(): LocationBean?{
        // The index is checked against the current list because setData can replace the list with
        // a shorter one. For example, selection 3 with a new list of 2 entries yields null.
        return if ( selection>=0 && selection < (this.list?.size ?: 0) ){
            this.list!![selection]
        }else{
            null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_locatioin, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        /**
         * The picture name is appended to a fixed image path. The 5dp corner radius is converted
         * to pixels for the screen density.
         */
        AppUtil.loadCornerImage(
            mContext,
            "https://api.app.example/sso/image/" + bean.picture,
            SizeUtils.dp2px(5f),
            holder.itemView.findViewById(R.id.iv_icon)
        )
        holder.itemView.findViewById<TextView>(R.id.tv_name).text =
            if (bean.area_code == "-1"){
                mContext.getString(R.string.other)
            }else{
                bean.name_ab
            }
        if (selection == position) {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.INVISIBLE
        }
        holder.itemView.setOnClickListener {
            if ( OtherUtils.isFastClick() ){
                return@setOnClickListener
            }
            // Only moves the check mark; the choice is read later through getSelectBean.
            selection = position
            notifyDataSetChanged()
        }
    }

}
