/*
 * Lists reward entries, each showing its amount with a "USDT" suffix and its `updatedAt` time
 * split into a year and a month-day text. `setData` replaces the list and redraws. The count is
 * always the full list size. Binding looks up the three text views by id on every call, because
 * the holder keeps no view references.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.InstructorReward

import io.dcloud.baselib.util.OtherUtils

import java.text.SimpleDateFormat
import java.util.Locale

class InstructorRewardAdapter(val mContext: Context, val limit: Int? = null) :
    RecyclerView.Adapter<InstructorRewardAdapter.ViewHolder>() {

    private val mInflater = LayoutInflater.from(mContext)
    /**
     * Two formatters split one timestamp into separate year and month-day fields, using
     * Locale.ROOT so digits don't depend on the device locale.
     */
    private val yearSdf by lazy { SimpleDateFormat("yyyy", Locale.ROOT) }
    private val sdf by lazy { SimpleDateFormat("MM-dd", Locale.ROOT) }

    private var list: MutableList<InstructorReward.ListBean>? = null
    fun setData(list: MutableList<InstructorReward.ListBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.item_instructor_reward, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // No cap is applied here; every entry in the list gets a row.
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only reached when the list is non-null, because the count is 0 while it is null.
        list!![position].let {
            holder.itemView.findViewById<TextView>(R.id.tv_reward).text =
                "${OtherUtils.numberFormatLocalMax(it.amount, 8)} USDT"
            holder.itemView.findViewById<TextView>(R.id.tv_year).text = yearSdf.format(it.updatedAt)
            holder.itemView.findViewById<TextView>(R.id.tv_date).text = sdf.format(it.updatedAt)
        }
    }

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
