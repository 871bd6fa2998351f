package com.elmevex.royalq.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.util.AppUtil
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nim.uikit.business.uinfo.UserInfoHelper
import com.netease.nim.uikit.common.ui.imageview.HeadImageView
import com.netease.nim.uikit.common.util.sys.TimeUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.RecentContact
import io.dcloud.component.common.BaseFragment
import net.gardavex.nim.session.SessionHelper

/**
 * The chat tab: the recent sessions, newest first, each with its last message and unread count;
 * a tap opens the session. Reloaded on resume and kept current by the SDK's recent contact events.
 */
class ChatFragment : BaseFragment() {
    private val items = ArrayList<RecentContact>()
    private val adapter = RecentAdapter()

    override fun getLayoutId() = R.layout.fragment_chat

    override fun init(savedInstanceState: Bundle?) {
        val list = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(mContext)
        list.adapter = adapter
        registerObservers(true)
    }

    override fun onResume() {
        super.onResume()
        NIMClient.getService(MsgService::class.java).queryRecentContacts()
            .setCallback(object : RequestCallbackWrapper<List<RecentContact>>() {
                override fun onResult(code: Int, result: List<RecentContact>?, exception: Throwable?) {
                    result ?: return
                    items.clear()
                    items.addAll(result)
                    refresh()
                }
            })
    }

    override fun onDestroyView() {
        registerObservers(false)
        super.onDestroyView()
    }

    private fun registerObservers(register: Boolean) {
        val service = NIMClient.getService(MsgServiceObserve::class.java)
        service.observeRecentContact(changedObserver, register)
        service.observeRecentContactDeleted(deletedObserver, register)
    }

    private val changedObserver = Observer<List<RecentContact>> { changed ->
        for (r in changed) {
            items.removeAll { it.contactId == r.contactId && it.sessionType == r.sessionType }
            items.add(r)
        }
        refresh()
    }

    /** null: all recent sessions were deleted. */
    private val deletedObserver = Observer<RecentContact?> { r ->
        if (r == null) items.clear() else items.removeAll { it.contactId == r.contactId && it.sessionType == r.sessionType }
        refresh()
    }

    private fun refresh() {
        items.sortByDescending { it.time }
        adapter.notifyDataSetChanged()
    }

    private inner class RecentAdapter : RecyclerView.Adapter<RecentAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val head: HeadImageView = view.findViewById(R.id.iv_head)
            val name: TextView = view.findViewById(R.id.tv_name)
            val content: TextView = view.findViewById(R.id.tv_content)
            val time: TextView = view.findViewById(R.id.tv_time)
            val unread: TextView = view.findViewById(R.id.tv_unread)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_recent, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val r = items[position]
            val context = holder.itemView.context
            if (r.sessionType == SessionTypeEnum.Team) {
                holder.head.loadTeamIconByTeam(NimUIKit.getTeamProvider().getTeamById(r.contactId))
                holder.name.text = UserInfoHelper.getUserTitleName(r.contactId, r.sessionType)
            } else {
                holder.head.loadBuddyAvatar(r.contactId)
                holder.name.text = UserInfoHelper.getUserNameWithoutPre(r.contactId)
            }
            holder.content.text = SessionHelper.getDefaultDigest(context, r.msgType, r.content)
            holder.time.text = TimeUtil.getTimeShowString(context, r.time, true)
            holder.unread.visibility = if (r.unreadCount > 0) View.VISIBLE else View.GONE
            holder.unread.text = AppUtil.unreadCountShowRule(r.unreadCount)
            holder.itemView.setOnClickListener {
                if (r.sessionType == SessionTypeEnum.Team) {
                    SessionHelper.startTeamSession(context, r.contactId)
                } else {
                    SessionHelper.startP2PSession(context, r.contactId)
                }
            }
        }
    }
}
