/*
 * Shows requests to join a circle, each with the applicant's avatar, nickname and request date,
 * plus controls that depend on the request's status. setData replaces the list and redraws all
 * rows. Reject and pass taps go to a listener that the caller registers through
 * setOnItemClickListener. If no listener is set, those taps do nothing.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.CircleMemberBean
import com.elmevex.royalq.util.AppUtil

import io.dcloud.baselib.util.OtherUtils

import java.text.SimpleDateFormat

class MemberApplyAdapter(val mContext: Context) :
    RecyclerView.Adapter<MemberApplyAdapter.ViewHolder>() {

    private var list: List<CircleMemberBean>? = null


    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    fun setData(list: List<CircleMemberBean>?) {
        this.list = list
        notifyDataSetChanged()
    }


    /**
     * Formats createdAt as a date only, with no time of day.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Callbacks get the row position as it was when the row was bound, together with that row's
     * bean.
     */
    interface OnItemClickListener {
        fun onRejectClick(position: Int, item: CircleMemberBean)
        fun onPassClick(position: Int, item: CircleMemberBean)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_member_apply, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = if (list == null) 0 else list!!.size!!

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        AppUtil.loadHeadImage(mContext, bean.userId, holder.itemView.findViewById(R.id.civ_head))
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = bean.nickname

        holder.itemView.findViewById<TextView>(R.id.tv_time).text =
            mContext.getString(R.string.apply_time) + " " + sdf.format(bean.createdAt)

        // A "nopass" status shows only the rejected label, and "join" shows only the passed label.
        // Any other status, null included, shows the reject and pass buttons. Each branch sets all
        // four views, so a recycled row never keeps labels from its previous bean.
        if (bean.status == "nopass") {
            holder.itemView.findViewById<TextView>(R.id.tv_reject).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_pass).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_rejected).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_passed).visibility = View.GONE
        } else if (bean.status == "join") {
            holder.itemView.findViewById<TextView>(R.id.tv_reject).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_pass).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_rejected).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_passed).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_reject).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_pass).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_rejected).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_passed).visibility = View.GONE
        }


        holder.itemView.findViewById<TextView>(R.id.tv_reject).setOnClickListener {
            // Whenever OtherUtils.isFastClick() returns true, the tap is dropped before reaching
            // the listener.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            onItemClickListener?.onRejectClick(position, bean)
        }
        holder.itemView.findViewById<TextView>(R.id.tv_pass).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Pass taps get the same quick-tap filter as reject, then report this row's position
            // and bean.
            onItemClickListener?.onPassClick(position, bean)
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
