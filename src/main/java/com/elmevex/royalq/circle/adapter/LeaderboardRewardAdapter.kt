/*
 * Fills a list of leaderboard reward rows, each showing a rank, avatar, nickname, last month's
 * earnings and prize in USDT. A caller hands a list to setData, which stores it and redraws
 * everything. onBindViewHolder then styles each row by its position and wires a tap that opens a
 * circle screen.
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
import com.elmevex.royalq.module.RewardRankBean
import com.elmevex.royalq.util.AppUtil

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.util.OtherUtils

import java.math.RoundingMode

class LeaderboardRewardAdapter(val mContext: Context) :
    RecyclerView.Adapter<LeaderboardRewardAdapter.ViewHolder>() {

    /**
     * Null means nothing to show, and getItemCount reports 0; a non-null list is read by index on
     * every bind.
     */
    private var list: List<RewardRankBean>? = null


    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    fun setData(list: List<RewardRankBean>?) {
        this.list = list
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_leader_board2, parent, false)
        return ViewHolder(view)
    }

    /**
     * Binding only happens for positions below this count, so the list!! reads in onBindViewHolder
     * never see a null list.
     */
    override fun getItemCount() = if (list == null) 0 else list!!.size!!

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        // Displayed rank is offset from the position by 4, so the first row reads 4, the second 5,
        // and so on.
        holder.itemView.findViewById<TextView>(R.id.tv_rank).text = (position + 4).toString()

        AppUtil.loadHeadImage(mContext, bean.userId, holder.itemView.findViewById(R.id.civ_head))

        // Only the first two rows (ranks 4 and 5) get the gold border and the crown icon. Other
        // rows have them cleared.
        if (position == 0 || position == 1) {
            holder.itemView.findViewById<CircleImageView>(R.id.civ_head).borderColor =
                Color.parseColor("#F0C574")
            holder.itemView.findViewById<CircleImageView>(R.id.civ_head).borderWidth = 6
            holder.itemView.findViewById<ImageView>(R.id.iv_clown).visibility = View.VISIBLE
        } else {
            // Views are recycled, so this branch must undo the border and crown a row may keep
            // from an earlier bind at position 0 or 1.
            holder.itemView.findViewById<CircleImageView>(R.id.civ_head).borderWidth = 0
            holder.itemView.findViewById<ImageView>(R.id.iv_clown).visibility = View.GONE
        }
        // Only positions 0 and 1 pick a crown image; other rows hide the icon, so its leftover
        // drawable is never seen.
        if (position == 0) {
            holder.itemView.findViewById<ImageView>(R.id.iv_clown)
                .setImageResource(R.drawable.ic_clown4)
        } else if (position == 1) {
            holder.itemView.findViewById<ImageView>(R.id.iv_clown)
                .setImageResource(R.drawable.ic_clown5)
        }
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = bean.nickname
        // Amount is formatted with scale 0 and RoundingMode.DOWN, so fractions are cut rather than
        // rounded up, e.g. 12.9 gives 12.
        holder.itemView.findViewById<TextView>(R.id.tv_profit).text =
            mContext.getString(R.string.earnings_last_month) + ": " + OtherUtils.numberFormatLocal(
                bean.amount,
                0,
                RoundingMode.DOWN
            ) + " USDT"

        holder.itemView.findViewById<TextView>(R.id.tv_reward).text =
            OtherUtils.numberFormatLocal(bean.prize, 0, RoundingMode.DOWN) + " USDT"


        holder.itemView.setOnClickListener {
            // Rows whose gid is null, empty or "0" ignore taps.
            if (bean.gid.isNullOrEmpty() || bean.gid == "0") {
                return@setOnClickListener
            }
            // A "join" status opens the circle's home screen; any other status, including null,
            // opens the join screen instead.
            if (bean.status == "join") {
                CircleHomeActivity.start(mContext, bean.gid)
            } else {
                CircleJoinActivity.start(mContext, bean.gid)

            }
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
