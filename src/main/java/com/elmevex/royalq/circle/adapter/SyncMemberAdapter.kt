/*
 * Lists sync members, one row per SyncMemberBean, showing avatar, nickname and a timestamp;
 * setData replaces the list and redraws every row.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.module.SyncMemberBean
import com.elmevex.royalq.util.AppUtil
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat

class SyncMemberAdapter(val mContext: Context) :
    RecyclerView.Adapter<SyncMemberAdapter.ViewHolder>() {

    private var list: MutableList<SyncMemberBean>? = null
    private val mInflater: LayoutInflater
    /**
     * One formatter is shared by all rows; the long timestamps are read as epoch milliseconds in
     * the device's default time zone.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    fun setData(list: MutableList<SyncMemberBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.item_sync_member, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var bean = list!![position]
        // The avatar is found from the user id through AppUtil, not from an image path in the
        // bean.
        AppUtil.loadHeadImage(
            mContext,
            bean.userId,
            holder.itemView.findViewById<CircleImageView>(R.id.civ_head)
        )

        holder.itemView.findViewById<TextView>(R.id.tv_name).text = bean.nickname
        // A joinAt of 0 counts as no join time, so the row shows updatedAt instead; any nonzero
        // joinAt takes priority.
        if (bean.joinAt != 0L) {
            holder.itemView.findViewById<TextView>(R.id.tv_time).text = sdf.format(bean.joinAt)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_time).text = sdf.format(bean.updatedAt)
        }
    }

    override fun getItemCount(): Int {
        // Reporting 0 for a null list keeps onBindViewHolder's list!! from running before setData
        // is called.
        return if (null == list) 0 else list!!.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
