/*
 * Shows pending requests to join teams as a list the user can approve or reject, and reports how
 * many remain. Loading runs from initView, refresh or onHiddenChanged through getTeamList to
 * getSystemMessage, which reads stored ApplyJoinTeam system messages, drops repeats and hands
 * inviteList to AddFriendAdapter. Row taps reach acceptInvite or declineInvite through the
 * adapter's agree and disagree callbacks. Those methods call the team service, then prune
 * inviteList and the local message store. inviteList is the one list all these steps share and is
 * cleared before each reload, and after each load or removal its size goes to countChangeCallback,
 * if the host has set one.
 */
package net.gardavex.nim.team.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.netease.nim.uikit.common.fragment.TFragment
import com.netease.nim.uikit.widget.NimEmptyView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.friend.model.TeamInviteNotify
import com.netease.nimlib.sdk.msg.SystemMessageService
import com.netease.nimlib.sdk.msg.constant.SystemMessageType
import com.netease.nimlib.sdk.msg.model.SystemMessage
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.model.Team
import io.dcloud.baselib.showToast
import io.dcloud.component.common.dialog.LoadingDialog
import java.util.concurrent.CopyOnWriteArrayList
import net.gardavex.nim.contact.adapter.AddFriendAdapter
import net.gardavex.nim.team.activity.TeamNotificationActivity

class TeamManagerFragment : TFragment() {

    companion object {
        /**
         * Passed as the last argument of querySystemMessageByType with offset 0, so each load
         * reads at most 20 stored messages.
         */
        private const val INVITE_ACCOUNT = 20
    }

    /**
     * Cleared and refilled on every load, then pruned in place by the agree and disagree handlers,
     * and handed to the adapter after each change.
     */
    private var inviteList: MutableList<SystemMessage> = CopyOnWriteArrayList<SystemMessage>()

    private var inviteAdapter: AddFriendAdapter? = null

    /**
     * Rebuilt from teams on every getTeamList call and starts empty whenever teams is still null.
     */
    private var teamIds: MutableList<String>? = null

    private var teams: List<Team>? = null

    /**
     * Stays null until setCountChangeCallback is called, and every count report below is skipped
     * while it is null.
     */
    private var countChangeCallback: TeamNotificationActivity.CountChangeCallback? = null

    fun setCountChangeCallback(countChangeCallback: TeamNotificationActivity.CountChangeCallback) {
        this.countChangeCallback = countChangeCallback
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(net.gardavex.nim.R.layout.nim_team_manager_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after the view is inflated, because initView looks up the RecyclerView and empty
        // view through getView()!!.
        initView()
    }

    /**
     * Clears the list first so the next load rebuilds it rather than adding to old rows.
     */
    fun refresh() {
        inviteList.clear()
        getTeamList()
    }

    private fun initView() {
        getView()!!.findViewById<RecyclerView>(net.gardavex.nim.R.id.recycler_view_invite)
            .setLayoutManager(LinearLayoutManager(activity))
        inviteAdapter = AddFriendAdapter(requireActivity())
        // Both callbacks ignore any row whose type is not ApplyJoinTeam.
        inviteAdapter!!.setItemClickListener(object : AddFriendAdapter.ItemClickListener {
            override fun disagree(item: SystemMessage, position: Int) {
                if (item.type === SystemMessageType.ApplyJoinTeam) {
                    declineInvite(item, position)
                }
            }

            override fun agree(item: SystemMessage, position: Int) {
                if (item.type === SystemMessageType.ApplyJoinTeam) {
                    acceptInvite(item, position)
                }
            }
        })

        getView()!!.findViewById<RecyclerView>(net.gardavex.nim.R.id.recycler_view_invite)
            .setAdapter(inviteAdapter)
        // Without a login no query is made, so the list stays empty until refresh or a
        // hidden-state change runs.
        if (NIMClient.getStatus() == com.netease.nimlib.sdk.StatusCode.UNLOGIN) {
            return
        } else {
            inviteList.clear()
            getTeamList()
        }
    }

    /**
     * Reloads on both hide and show, since the hidden flag is not checked.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        inviteList.clear()
        getTeamList()
    }


    private fun getTeamList() {
        // queryTeamListBlock returns the locally known teams at once. Only when that gives null or
        // nothing is the asynchronous queryTeamList issued.
        teams = NIMClient.getService(TeamService::class.java).queryTeamListBlock()
        if (teams == null || teams!!.isEmpty()) {
            NIMClient.getService(TeamService::class.java).queryTeamList()
                .setCallback(object : RequestCallback<List<Team>> {
                    override fun onSuccess(list: List<Team>) {
                        // This result only replaces teams when it arrives, while teamIds below is
                        // built from whatever teams holds now.
                        teams = list
                    }

                    override fun onFailed(code: Int) {}

                    override fun onException(throwable: Throwable) {}
                })
        }
        teamIds = ArrayList()
        if (teams != null) {
            for (i in teams!!.indices) {
                teamIds!!.add(teams!![i].id)
            }
        }
        // Runs straight away without waiting for the asynchronous team query above.
        getSystemMessage()
    }


    private fun showLoadingDialog(message: String? = null) {
        // Shows the dialog only while the fragment is attached to an activity, since activity is
        // null otherwise.
        activity?.apply {
            LoadingDialog.showDialogForLoading(requireContext(), message)
        }
    }

    private fun dismissLoadingDialog() {
        LoadingDialog.dismissDialogForLoading()
    }

    private fun getSystemMessage() {
        val type = ArrayList<SystemMessageType?>()
        type.add(SystemMessageType.ApplyJoinTeam)
        showLoadingDialog()
        NIMClient.getService(SystemMessageService::class.java)
            .querySystemMessageByType(type, 0, INVITE_ACCOUNT)
            .setCallback(object : RequestCallback<List<SystemMessage>> {
                override fun onSuccess(messageList: List<SystemMessage>) {
                    dismissLoadingDialog()
                    // The query finishes asynchronously, so the view may already be gone. The
                    // loading dialog is still dismissed first in that case.
                    if (getView() == null) {
                        return
                    }
                    // Shows the empty view, clears the adapter rows and reports a zero count
                    // before stopping.
                    if (messageList.isEmpty()) {
                        getView()!!.findViewById<NimEmptyView>(net.gardavex.nim.R.id.empty_view)
                            .setVisibility(View.VISIBLE)
                        inviteList.clear()
                        inviteAdapter?.setData(inviteList)
                        countChangeCallback?.change(1, inviteList.size)
                        return
                    }
                    getView()!!.findViewById<NimEmptyView>(net.gardavex.nim.R.id.empty_view)
                        .setVisibility(View.GONE)

                    inviteList.clear()
                    // Keep only the first apply of each account per team
                    val filtFriends: MutableList<String?> = ArrayList(messageList.size)
                    for (i in messageList.indices) {
                        // The key joins sender and target, so applies from A to T1, A to T1 and A
                        // to T2 give keys "A/T1", "A/T1" and "A/T2", and the first and third are
                        // kept.
                        val account = messageList[i].getFromAccount() + "/" + messageList[i].getTargetId()
                        if (messageList[i].getType() === SystemMessageType.ApplyJoinTeam && !filtFriends.contains(
                                account
                            )
                        ) {
                            inviteList.add(messageList[i])
                            filtFriends.add(account)
                        }
                    }

                    inviteAdapter?.setData(inviteList)
                    // After filtering the list can still be empty, for example when no message has
                    // type ApplyJoinTeam, so the empty view is chosen again here.
                    if (inviteList.size == 0) {
                        getView()!!.findViewById<NimEmptyView>(net.gardavex.nim.R.id.empty_view)
                            .setVisibility(View.VISIBLE)
                    } else {
                        getView()!!.findViewById<NimEmptyView>(net.gardavex.nim.R.id.empty_view)
                            .setVisibility(View.GONE)
                    }
                    if (countChangeCallback != null) {
                        countChangeCallback?.change(
                            1,
                            inviteList.size
                        )
                    }
                }

                override fun onFailed(code: Int) {
                    dismissLoadingDialog()
                }

                override fun onException(exception: Throwable) {
                    dismissLoadingDialog()
                }
            })
    }

    private fun acceptInvite(message: SystemMessage, position: Int) {
        showLoadingDialog("")
        val teamId = message.getTargetId()
        NIMClient.getService(TeamService::class.java)
            .passApply(teamId, message.getFromAccount())
            .setCallback(object : RequestCallback<Void?> {
                override fun onSuccess(param: Void?) {
                    dismissLoadingDialog()
                    requireContext().showToast(
                        getString(net.gardavex.nim.R.string.join_success)
                    )
                    notifyAgreeInviteAdapter(message, position)
                }

                // On failure or exception only the dialog closes, and the row stays in the list.
                override fun onFailed(code: Int) {
                    dismissLoadingDialog()
                }

                override fun onException(exception: Throwable?) {
                    dismissLoadingDialog()
                }
            })
    }

    private fun declineInvite(
        message: SystemMessage,
        position: Int
    ) {
        showLoadingDialog("")
        val teamId = message.getTargetId()
        NIMClient.getService(TeamService::class.java)
            .rejectApply(
                teamId, message.getFromAccount(),
                ""
            )
            .setCallback(object : RequestCallback<Void?> {
                override fun onSuccess(param: Void?) {
                    dismissLoadingDialog()
                    notifyDisagreeInviteAdapter(message, position)
                }

                override fun onFailed(code: Int) {
                    dismissLoadingDialog()
                    // The row is removed on failure and on exception as well as on success, so a
                    // declined row always disappears after the call returns.
                    notifyDisagreeInviteAdapter(message, position)
                }

                override fun onException(exception: Throwable?) {
                    dismissLoadingDialog()
                    notifyDisagreeInviteAdapter(message, position)
                }
            })
    }

    /**
     * Drops every listed apply from the same account whose attached team matches the accepted
     * one, not just the tapped row, and deletes each from the local system-message store.
     */
    private fun notifyAgreeInviteAdapter(
        message: SystemMessage,
        position: Int
    ) {
        val teamId = message.getTargetId()
        // The tapped message is deleted from the store before the guard below, so this happens
        // even when the list is empty.
        NIMClient.getService(SystemMessageService::class.java)
            .deleteSystemMessage(message.getMessageId())
        if (inviteAdapter != null && !inviteList.isEmpty()) {
            val sameMessages: MutableList<SystemMessage> =
                ArrayList()
            for (sm in inviteList) {
                // Each listed message's attachment is cast to TeamInviteNotify to read its team
                // id.
                val notify = sm.getAttachObject() as TeamInviteNotify
                // A row matches when its attached team id equals the accepted message's target id
                // and its sender matches. Every match is removed, not just the one that was
                // tapped.
                if (teamId == notify.team.id && sm.getFromAccount() == message.getFromAccount()) {
                    sameMessages.add(sm)
                }
            }
            // Matches are collected first and removed in a second pass.
            for (sm in sameMessages) {
                inviteList.remove(sm)
                NIMClient.getService(SystemMessageService::class.java)
                    .deleteSystemMessage(sm.messageId)
            }

            inviteAdapter?.setData(inviteList)
            if (inviteList.isEmpty()) {
                getView()!!.findViewById<NimEmptyView>(net.gardavex.nim.R.id.empty_view)
                    .setVisibility(View.VISIBLE)
            }
        }
        // Runs outside the guard, so the count is reported even when no rows were changed.
        countChangeCallback?.change(
            1,
            inviteList.size
        )
    }

    /**
     * Removes the declined message by its id, wherever the list has moved it since the tap.
     */
    private fun notifyDisagreeInviteAdapter(
        message: SystemMessage,
        position: Int
    ) {
        NIMClient.getService(SystemMessageService::class.java)
            .deleteSystemMessage(message.getMessageId())
        if (inviteAdapter != null && !inviteList.isEmpty()) {
            // Matching by messageId makes the unused position argument irrelevant to which row
            // goes.
            inviteList.removeAll { it.messageId == message.messageId }
            inviteAdapter?.setData(inviteList)

            if (inviteList.isEmpty()) {
                getView()!!.findViewById<NimEmptyView>(net.gardavex.nim.R.id.empty_view)
                    .setVisibility(View.VISIBLE)
            }
        }
        // Reports the size left after removal, which is zero when the guard above was skipped on
        // an empty list.
        countChangeCallback?.change(
            1,
            inviteList.size
        )
    }
}
