/*
 * Binds a list of group chats to rows, each showing the team icon, the name and a join or quit
 * button that depends on the user's membership. setData replaces the whole list and redraws it.
 * The last row uses its own bottom layout but exposes the same views. Icons come from the local
 * team cache when it has the team; otherwise an asynchronous fetch loads them, and a view tag
 * matches the result back to the right row. Join and quit taps go to the registered
 * OnItemClickListener, while tapping a joined row opens its team session directly.
 */
package com.elmevex.royalq.circle.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nimlib.sdk.team.model.Team
import com.elmevex.royalq.R
import com.elmevex.royalq.module.GroupChatBean

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils

import net.gardavex.nim.session.SessionHelper

class GroupListAdapter(val mContext: Context) :
    RecyclerView.Adapter<GroupListAdapter.BaseViewHolder>() {
    companion object {
        const val TYPE_NORMAL = 0
        const val TYPE_BOTTOM = 1
    }

    private val mInflater: LayoutInflater
    /**
     * Null until setData is called; getItemCount then reports 0, so onBindViewHolder is never
     * reached with a null list.
     */
    private var list: List<GroupChatBean>? = null
    /**
     * Optional; when unset, join and quit taps do nothing beyond the fast-click check.
     */
    private var onItemClickListener: OnItemClickListener? = null

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    fun setData(list: List<GroupChatBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last position is TYPE_BOTTOM: with 4 items, positions 0 to 2 are normal and 3
        // is bottom. With an empty list the threshold is -1, but no positions are asked for.
        return if (position >= (list?.size ?: 0) - 1) {
            TYPE_BOTTOM
        } else {
            TYPE_NORMAL
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Both holder types read the same five views through BaseViewHolder, so both layouts must
        // contain all of those ids or creating the holder fails.
        return if (viewType == TYPE_BOTTOM) {
            val view = mInflater.inflate(R.layout.item_group_list_bottom, parent, false)
            BottomViewHolder(view)
        } else {
            val view = mInflater.inflate(R.layout.item_group_list, parent, false)
            NormalViewHolder(view)
        }

    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val group = list!!.get(position)
        val team: Team? = NimUIKit.getTeamProvider().getTeamById(group.chat_id)
        // The tag records which group this row currently shows, so the asynchronous fetch below
        // can tell whether the holder was reused before the fetch answered.
        holder.iv_icon.setTag(R.id.iv_icon, group.chat_id)
        if (team != null) {
            // 用户已经加入该群组，team即为该群组的详细信息。
            Glide.with(mContext)
                .load(team.icon)
                .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(5f)))
                .into(holder.iv_icon)
        } else {
            // 用户尚未加入该群组，team是null。
            // The default avatar shows while the fetch runs, replacing the icon of a reused row.
            Glide.with(mContext).clear(holder.iv_icon)
            holder.iv_icon.setImageResource(R.drawable.nim_avatar_group)
            NimUIKit.getTeamProvider().fetchTeamById(group.chat_id) { success, t, code ->
                // The holder may have been rebound to another group by the time the fetch answers.
                if (holder.iv_icon.getTag(R.id.iv_icon) != group.chat_id) {
                    return@fetchTeamById
                }
                if (success) {
                    // Requires mContext to be an Activity; the check avoids starting a Glide load
                    // for an Activity that is finishing or already destroyed.
                    if (!(mContext as Activity).isFinishing && !mContext.isDestroyed) {
                        Glide.with(mContext)
                            .load(t.icon)
                            .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(5f)))
                            .into(holder.iv_icon)
                    }
                } else {
                    // On failure the default avatar that was set before the fetch is set again.
                    holder.iv_icon.setImageResource(R.drawable.nim_avatar_group)
                }
            }
        }
        holder.tv_name.text = group.name
        // Creators see neither button, joined members see only quit, and everyone else sees only
        // join.
        if (group.isCreator) {
            holder.tv_join.visibility = View.GONE
            holder.tv_quit.visibility = View.GONE
        } else {
            if (group.joined) {
                holder.tv_join.visibility = View.GONE
                holder.tv_quit.visibility = View.VISIBLE
            } else {
                holder.tv_join.visibility = View.VISIBLE
                holder.tv_quit.visibility = View.GONE
            }
        }
        // Tapping a row whose group is not joined does nothing; joining goes through tv_join
        // instead.
        holder.ll_content.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            if (group.joined) {
                SessionHelper.startTeamSession(
                    mContext, group.chat_id
                )
            }
        }
        holder.tv_join.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // position is the one captured at bind time, so it can be stale if items move without
            // a rebind.
            onItemClickListener?.onJoinClick(position, group.chat_id, group.name)
        }
        holder.tv_quit.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            onItemClickListener?.onQuitClick(position, group.chat_id, group.name)
        }
    }

    open class BaseViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val iv_icon: ImageView = itemView.findViewById(R.id.iv_icon)
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val tv_join: TextView = itemView.findViewById(R.id.tv_join)
        val tv_quit: TextView = itemView.findViewById(R.id.tv_quit)
        val ll_content: LinearLayout = itemView.findViewById(R.id.ll_content)
    }

    inner class NormalViewHolder(itemView: View) : BaseViewHolder(itemView)

    inner class BottomViewHolder(itemView: View) : BaseViewHolder(itemView)

    interface OnItemClickListener {
        fun onJoinClick(position: Int, teamId: String, name: String)
        fun onQuitClick(position: Int, teamId: String, name: String)
    }
}
