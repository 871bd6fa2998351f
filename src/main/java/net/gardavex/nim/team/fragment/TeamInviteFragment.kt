/*
 * Shows pending team-invitation system messages in a list and lets the user accept or decline each
 * one. Loading is a chain: getTeamList collects the ids of teams the user is already in, from the
 * local list or from a server query when that list is empty. getSystemMessage then fetches invite
 * messages, drops those for joined teams and repeats of the same sender and team, and hands the
 * rest to the adapter. Accept and decline call the team service, delete the matching stored
 * messages, shrink inviteList and report the new count through countChangeCallback.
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
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.friend.model.TeamInviteNotify
import com.netease.nimlib.sdk.msg.SystemMessageService
import com.netease.nimlib.sdk.msg.constant.SystemMessageType
import com.netease.nimlib.sdk.msg.model.SystemMessage
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.model.Team
import io.dcloud.baselib.showToast
import io.dcloud.component.common.dialog.LoadingDialog
import java.util.concurrent.CopyOnWriteArrayList
import net.gardavex.nim.R
import net.gardavex.nim.contact.adapter.AddFriendAdapter
import net.gardavex.nim.team.activity.TeamNotificationActivity

class TeamInviteFragment : TFragment() {
    // call back when invite list count change.
    private var countChangeCallback: TeamNotificationActivity.CountChangeCallback? = null
    /**
     * Created in initView; until then it is null, which is why later setData calls use the
     * safe-call operator.
     */
    private var inviteAdapter: AddFriendAdapter? = null
    /**
     * Raw result of the last successful query, before joined teams and duplicates are filtered
     * out; the accept and decline handlers search it so they can delete every stored copy of an
     * invite.
     */
    private var allInviteList: List<SystemMessage>? = null
    // invite list
    private val inviteList: MutableList<SystemMessage> = CopyOnWriteArrayList()
    /**
     * Result of the last team lookup; after a successful server query it holds that query's list.
     */
    private var teams: List<Team>? = null
    /**
     * Replaced with a fresh list on every getTeamList call and used by getSystemMessage to skip
     * invites to teams already joined.
     */
    private var teamIds: MutableList<String>? = null
    /**
     * Must be set before a load or an accept/decline finishes for the count to be reported; it is
     * always called as change(0, visible count).
     */
    fun setCountChangeCallback(countChangeCallback: TeamNotificationActivity.CountChangeCallback) {
        this.countChangeCallback = countChangeCallback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.nim_team_invide_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    /**
     * Public reload entry point: empties the shown list, then reruns the team lookup and message
     * query chain.
     */
    fun refresh() {
        inviteList.clear()
        getTeamList()
    }

    private fun initView() {
        view!!.findViewById<RecyclerView>(R.id.recycler_view_invite).layoutManager = LinearLayoutManager(activity)
        inviteAdapter = AddFriendAdapter(activity!!)
        inviteAdapter!!.setItemClickListener(object: AddFriendAdapter.ItemClickListener{
            override fun disagree(item: SystemMessage, position: Int) {
                if (item.type == SystemMessageType.TeamInvite) {
                    declineInvite(item, position)
                }
            }

            override fun agree(item: SystemMessage, position: Int) {
                if (item.type == SystemMessageType.TeamInvite) {
                    acceptInvite(item, position)
                }
            }

        })
        view!!.findViewById<RecyclerView>(R.id.recycler_view_invite).adapter = inviteAdapter
        // When the client is not logged in, no query is made, so the list stays empty and the
        // empty view is left as the layout defines it.
        if (NIMClient.getStatus() == StatusCode.UNLOGIN) {
            return
        }
        // clear first.
        inviteList.clear()
        getTeamList()
    }

    /**
     * Reloads on every hide/show change, whether the fragment is being hidden or shown.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        inviteList.clear()
        getTeamList()
    }

    private fun getTeamList() {
        // A synchronous local lookup; when it comes back empty, a server query is started and the
        // system messages are loaded once its result has filled teamIds.
        teams = NIMClient.getService(TeamService::class.java).queryTeamListBlock()
        teamIds = ArrayList()
        if (teams == null || teams!!.isEmpty()) {
            NIMClient.getService(TeamService::class.java).queryTeamList().setCallback(object : RequestCallback<List<Team>> {
                override fun onSuccess(param: List<Team>) {
                    teams = param
                    for (team in param) {
                        teamIds!!.add(team.id)
                    }
                    getSystemMessage()
                }

                // On failure teamIds stays empty, so no invite is filtered out as belonging to an
                // already joined team.
                override fun onFailed(code: Int) {
                    getSystemMessage()
                }

                override fun onException(exception: Throwable) {
                    getSystemMessage()
                }
            })
            return
        }
        if (teams != null) {
            for (i in teams!!.indices) {
                teamIds!!.add(teams!![i].id)
            }
        }

        getSystemMessage()
    }

    private fun showLoadingDialog(message: String? = null) {
        if (activity != null) {
            LoadingDialog.showDialogForLoading(activity!!, message)
        }
    }

    private fun dismissLoadingDialog() {
        LoadingDialog.dismissDialogForLoading()
    }

    private fun getSystemMessage() {
        val messageTypeList: MutableList<SystemMessageType> = ArrayList()
        messageTypeList.add(SystemMessageType.TeamInvite)
        // Shown with a null message; each of the three query callbacks dismisses it.
        showLoadingDialog()

        // Asks for TeamInvite messages starting at offset 0, at most INVITE_ACCOUNT of them.
        NIMClient.getService(SystemMessageService::class.java).querySystemMessageByType(messageTypeList, 0, INVITE_ACCOUNT).setCallback(object : RequestCallback<List<SystemMessage>> {
            override fun onSuccess(param: List<SystemMessage>) {
                allInviteList = param
                dismissLoadingDialog()
                // A null view means the fragment's layout is gone; the dialog is still dismissed
                // first, but nothing is drawn.
                if (view == null) {
                    return
                }
                // An empty result returns here, before inviteList or the adapter are touched and
                // before the count callback runs.
                if (param.isEmpty()) {
                    view!!.findViewById<NimEmptyView>(R.id.empty_view).visibility = View.VISIBLE
                    return
                }
                view!!.findViewById<NimEmptyView>(R.id.empty_view).visibility = View.GONE
                // Clears the list and pushes the empty list to the adapter before it is rebuilt
                // below.
                inviteList.clear()
                inviteAdapter?.setData(inviteList)
                // Holds the invites kept so far, used only to detect repeats. Example: A invites
                // to T1 twice and B to T1 once; the loop keeps A/T1 and B/T1, giving 2 rows.
                val tempInviteList = ArrayList<SystemMessage>(param.size)
                // many messages may be the same invite, filter the duplicates.
                run {
                    var i = 0
                    while (i < param.size) {
                        val account = param[i].fromAccount
                        // The cast is unconditional, so each returned message must carry a
                        // TeamInviteNotify attachment or a ClassCastException is thrown.
                        val notify = param[i].attachObject as TeamInviteNotify
                        val teamId = notify.team.id
                        // skip invites to teams already joined.
                        if (param[i].type == SystemMessageType.TeamInvite && !teamIds!!.contains(notify.team.id)) {
                            var needDrop = false
                            for (applyWrapper in tempInviteList) {
                                val tempNotify: TeamInviteNotify = applyWrapper.attachObject as TeamInviteNotify
                                if (applyWrapper.fromAccount == account && tempNotify.team.id == teamId) {
                                    // data exist.
                                    needDrop = true
                                    break
                                }
                            }
                            if (!needDrop) {
                                tempInviteList.add(param[i])
                                inviteList.add(param[i])
                            }
                        }
                        i++
                    }
                }
                // Only inviteList is passed to the adapter; tempInviteList is never shown.
                inviteAdapter?.setData(inviteList)
                if (inviteList.size == 0) {
                    view!!.findViewById<NimEmptyView>(R.id.empty_view).visibility = View.VISIBLE
                } else {
                    view!!.findViewById<NimEmptyView>(R.id.empty_view).visibility = View.GONE
                }
                if (countChangeCallback != null) {
                    // The second argument is the deduplicated count, not the raw number of
                    // messages returned.
                    countChangeCallback!!.change(0, inviteList.size)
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

    /**
     * agree join team in
     */
    private fun acceptInvite(message: SystemMessage, position: Int) {
        showLoadingDialog("")
        val notify = message.attachObject as TeamInviteNotify
        val teamId = notify.team.id
        // Accepts by team id and the inviter's account; on failure or exception the row stays in
        // the list.
        NIMClient.getService(TeamService::class.java).acceptInvite(teamId, message.fromAccount).setCallback(object : RequestCallback<Void?> {
            override fun onSuccess(param: Void?) {
                dismissLoadingDialog()
                requireContext().showToast(getString(R.string.join_success))
                notifyAgreeInviteAdapter(message)
            }

            override fun onFailed(code: Int) {
                dismissLoadingDialog()
            }

            override fun onException(exception: Throwable) {
                dismissLoadingDialog()
            }
        })
    }

    /**
     * decline join team in
     */
    private fun declineInvite(message: SystemMessage, position: Int) {
        showLoadingDialog("")
        val notify = message.attachObject as TeamInviteNotify
        val teamId = notify.team.id
        // Declines with an empty reason string.
        NIMClient.getService(TeamService::class.java).declineInvite(teamId, message.fromAccount, "").setCallback(object : RequestCallback<Void?> {
            override fun onSuccess(param: Void?) {
                dismissLoadingDialog()
                notifyDisagreeInviteAdapter(message)
            }

            override fun onFailed(code: Int) {
                dismissLoadingDialog()
                // On failure the row is still removed and its stored messages deleted, exactly as
                // on success.
                notifyDisagreeInviteAdapter(message)
            }

            override fun onException(exception: Throwable) {
                dismissLoadingDialog()
                notifyDisagreeInviteAdapter(message)
            }
        })
    }

    /**
     * Refresh the UI after agree join team in
     */
    private fun notifyAgreeInviteAdapter(message: SystemMessage) {
        // Null until a message query has succeeded; with nothing loaded, there is nothing to
        // prune.
        if (allInviteList == null) {
            return
        }
        val updateData: MutableList<SystemMessage> = ArrayList()
        // Matches on team id alone, so every stored invite to the joined team is removed whoever
        // sent it. Example: A and B both invited the user to T1; accepting A's invite removes both
        // rows.
        for (index in allInviteList!!.indices) {
            val teamIdIndex = (allInviteList!![index].attachObject as TeamInviteNotify).team.id
            val teamId = (message.attachObject as TeamInviteNotify).team.id
            // filter delete invite record
            if (teamIdIndex == teamId) {
                updateData.add(allInviteList!![index])
                // Deletes the stored message by its id, so the next query does not return it.
                NIMClient.getService(SystemMessageService::class.java).deleteSystemMessage(allInviteList!![index].messageId)
            }
        }
        // Entries in inviteList were taken from the list held in allInviteList, so removeAll finds
        // the same objects.
        inviteList.removeAll(updateData)
        inviteAdapter?.setData(inviteList)
        if (inviteList.isEmpty()) {
            // The empty view is only ever shown here, never hidden, because this path only removes
            // rows.
            view!!.findViewById<NimEmptyView>(R.id.empty_view).visibility = View.VISIBLE
        }
        if (countChangeCallback != null) {
            countChangeCallback!!.change(0, inviteList.size)
        }
    }

    /**
     * Refresh the UI after decline invite team in
     */
    private fun notifyDisagreeInviteAdapter(message: SystemMessage) {
        // Unlike accepting, sender and team must both match. Example: declining A's invite to T1
        // keeps B's invite to T1 in the list.
        if (allInviteList == null) {
            return
        }
        val updateData: MutableList<SystemMessage> = ArrayList()
        for (index in allInviteList!!.indices) {
            val item = allInviteList!![index]
            // filter delete invite record
            if (item.fromAccount == message.fromAccount) {
                val teamIdIndex = (item.attachObject as TeamInviteNotify).team.id
                val teamId = (message.attachObject as TeamInviteNotify).team.id
                if (teamIdIndex == teamId) {
                    updateData.add(item)
                    NIMClient.getService(SystemMessageService::class.java).deleteSystemMessage(item.messageId)
                }
            }
        }
        inviteList.removeAll(updateData)
        inviteAdapter?.setData(inviteList)
        if (inviteList.isEmpty()) {
            view!!.findViewById<NimEmptyView>(R.id.empty_view).visibility = View.VISIBLE
        }
        if (countChangeCallback != null) {
            countChangeCallback!!.change(0, inviteList.size)
        }
    }

    companion object {
        /**
         * Upper limit passed to the system message query, so at most 20 invite messages are loaded
         * per refresh.
         */
        private const val INVITE_ACCOUNT = 20
    }
}
