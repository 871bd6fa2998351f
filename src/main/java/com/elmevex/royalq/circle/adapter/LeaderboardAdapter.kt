/*
 * Lists leaderboard entries with a rank number, avatar, nickname and this month's earnings in
 * USDT. The first two rows are highlighted with a border and a badge image. setData replaces the
 * list and redraws it. Tapping an entry with a usable gid opens either the circle's home or its
 * join screen, depending on the entry's status.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.circle.CircleHomeActivity
import com.elmevex.royalq.circle.CircleJoinActivity
import com.elmevex.royalq.module.RankBean
import com.elmevex.royalq.util.AppUtil

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.util.OtherUtils

import java.math.RoundingMode

class LeaderboardAdapter(val mContext: Context) :
    RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater
    private var list: List<RankBean>? = null

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    fun setData(list: List<RankBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_leader_board, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!!.get(position)
        // Ranks are offset by 4, so position 0 shows 4 and position 5 shows 9.
        holder.itemView.findViewById<TextView>(R.id.tv_rank).text = (position + 4).toString()
        AppUtil.loadHeadImage(mContext, bean.userId, holder.itemView.findViewById<CircleImageView>(R.id.civ_head))
        // Positions 0 and 1, shown as ranks 4 and 5, get a 6-pixel avatar border and the iv_clown
        // image, using ic_clown4 and ic_clown5 respectively.
        if (position == 0 || position == 1) {
            holder.itemView.findViewById<CircleImageView>(R.id.civ_head).borderColor =
                Color.parseColor("#ED9D68")
            holder.itemView.findViewById<CircleImageView>(R.id.civ_head).borderWidth = 6
            holder.itemView.findViewById<ImageView>(R.id.iv_clown).visibility = View.VISIBLE
            if (position == 0) {
                holder.itemView.findViewById<ImageView>(R.id.iv_clown)
                    .setImageResource(R.drawable.ic_clown4)
            } else {
                holder.itemView.findViewById<ImageView>(R.id.iv_clown)
                    .setImageResource(R.drawable.ic_clown5)
            }
        } else {
            // Holders are recycled, so all other rows reset the border width and hide the badge;
            // the border colour stays as it was set but does not show at width 0.
            holder.itemView.findViewById<CircleImageView>(R.id.civ_head).borderWidth = 0
            holder.itemView.findViewById<ImageView>(R.id.iv_clown).visibility = View.GONE
        }
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = bean.nickname
        // The amount is shown with no decimals and rounded with RoundingMode.DOWN, that is toward
        // zero, so 12.9 becomes 12.
        holder.itemView.findViewById<TextView>(R.id.tv_profit).text =
            "${mContext.getString(R.string.earnings_this_month)}: ${
                OtherUtils.numberFormatLocal(
                    bean.amount, scale = 0,
                    roundingMode = RoundingMode.DOWN
                )
            } USDT"

        holder.itemView.setOnClickListener {
            // A tap on an entry whose gid is null, empty or "0" does nothing. Status "join" opens
            // the circle's home, and any other status opens its join screen.
            if (!bean.gid.isNullOrEmpty() && bean.gid != "0") {
                if (bean.status == "join") {
                    CircleHomeActivity.start(mContext, bean.gid)
                } else {
                    CircleJoinActivity.start(mContext, bean.gid)
                }
            }
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
