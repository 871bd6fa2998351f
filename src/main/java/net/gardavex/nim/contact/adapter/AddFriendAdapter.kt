/*
 * Shows a RecyclerView list of NIM system messages (team invites, requests to join a team, and
 * other requests), each row with a head image, a name, a tip and agree/disagree buttons. setData
 * swaps the list and redraws every row. onBindViewHolder picks each row's text and image by
 * message type, looking up team and user data through NimUIKit. Button taps go to the listener set
 * through setItemClickListener, along with the message and its bound position.
 */
package net.gardavex.nim.contact.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nim.uikit.business.uinfo.UserInfoHelper
import com.netease.nim.uikit.common.ui.imageview.HeadImageView
import com.netease.nimlib.sdk.friend.model.TeamInviteNotify
import com.netease.nimlib.sdk.msg.constant.SystemMessageType
import com.netease.nimlib.sdk.msg.model.SystemMessage
import net.gardavex.nim.R

class AddFriendAdapter(val mContext: Context) : RecyclerView.Adapter<AddFriendAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Null until setData is called; getItemCount then reports 0, so no row is bound.
     */
    private var list: List<SystemMessage>? = null
    /**
     * Optional; while it is null, taps on agree and disagree do nothing.
     */
    private var itemClickListener: ItemClickListener? = null

    /**
     * Keeps the given list reference and redraws all rows; passing null empties the view.
     */
    fun setData(list: List<SystemMessage>?) {
        this.list = list
        notifyDataSetChanged()
    }

    public fun setItemClickListener(listener: ItemClickListener) {
        this.itemClickListener = listener
    }

    /**
     * Looks up the row's views once per inflated layout so each bind can reuse them.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv_head: HeadImageView
        val tv_name: TextView
        val tv_tips: TextView
        val tv_agree: TextView
        val tv_disagree: TextView

        init {
            iv_head = itemView.findViewById(R.id.iv_head)
            tv_name = itemView.findViewById(R.id.tv_name)
            tv_tips = itemView.findViewById(R.id.tv_tips)
            tv_agree = itemView.findViewById(R.id.tv_agree)
            tv_disagree = itemView.findViewById(R.id.tv_disagree)
        }
    }

    /**
     * Callbacks for the two buttons, receiving the message and the position it was bound at.
     */
    interface ItemClickListener {
        fun agree(item: SystemMessage, position: Int)
        fun disagree(item: SystemMessage, position: Int)
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): AddFriendAdapter.ViewHolder {
        val view = mInflater.inflate(R.layout.item_add_friend, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (list != null) list!!.size else 0
    }

    override fun onBindViewHolder(@NonNull holder: ViewHolder, position: Int) {
        // The !! relies on list being non-null, which holds whenever getItemCount reported rows.
        val item = list!![position]
        // a recycled view may have been hidden by an earlier bind
        holder.itemView.setVisibility(View.VISIBLE)
        when (item.type) {
            SystemMessageType.TeamInvite -> {
                holder.tv_name.setText(UserInfoHelper.getUserNameWithoutPre(item.fromAccount))
                // The invite attachment supplies the team whose name fills the tip and whose icon
                // fills the head image.
                val attachObject = item.attachObject as TeamInviteNotify
                holder.tv_tips.setText(String.format(mContext.getString(R.string.invite_member_into_group), attachObject.team.name))
                holder.iv_head.loadTeamIconByTeam(attachObject.team)
            }
            SystemMessageType.ApplyJoinTeam -> {
                val targetId = item.targetId
                // Join requests name the team in targetId. With no id, or an id the team provider
                // does not know, the row is hidden and this bind sets no click handlers.
                if (targetId == null) {
                    holder.itemView.setVisibility(View.GONE)
                    return
                }
                val team = NimUIKit.getTeamProvider().getTeamById(targetId)
                if (team == null) {
                    holder.itemView.setVisibility(View.GONE)
                    return
                }
                holder.tv_name.setText(UserInfoHelper.getUserNameWithoutPre(item.fromAccount))
                holder.tv_tips.setText(String.format(mContext.getString(R.string.apply_join_team), team.name))
                holder.iv_head.loadTeamIconByTeam(team)
            }
            else -> {
                val userInfo = NimUIKit.getUserInfoProvider().getUserInfo(item.fromAccount)
                // A cached user with an avatar is shown at once. Otherwise the account id stands
                // in as the name until the async lookup returns.
                if (userInfo != null && userInfo.getAvatar() != null) {
                    holder.tv_name.setText(UserInfoHelper.getUserNameWithoutPre(userInfo.name))
                    holder.iv_head.loadAvatar(userInfo.getAvatar())
                } else {
                    //通过获取用户信息
                    holder.tv_name.setText(UserInfoHelper.getUserNameWithoutPre(item.fromAccount))
                    NimUIKit.getUserInfoProvider().getUserInfoAsync(item.fromAccount) { success, param, code ->
                        if (success && list?.getOrNull(holder.adapterPosition) === item) {
                            if (param != null) {
                                holder.iv_head.loadAvatar(param.getAvatar())
                                holder.tv_name.setText(UserInfoHelper.getUserNameWithoutPre(param.name))
                            } else {
                                holder.tv_name.setText(UserInfoHelper.getUserNameWithoutPre(item.fromAccount));
                            }
                        }
                    }
                }
                // Falls back to a generic friend-request text when the message has no content of
                // its own.
                if (item.content.isNullOrEmpty()) {
                    holder.tv_tips.setText(mContext.getString(R.string.request_add_friend))
                } else {
                    holder.tv_tips.text = item.content
                }

            }
        }
        // Handlers are set again on each full bind so a recycled holder reports its current item;
        // position is the value captured at bind time.
        holder.tv_agree.setOnClickListener {
            itemClickListener?.agree(item, position)
        }
        holder.tv_disagree.setOnClickListener {
            itemClickListener?.disagree(item, position)
        }
    }
}
