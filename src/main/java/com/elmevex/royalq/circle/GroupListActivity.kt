/*
 * Shows chat groups in three sections: teams the user created, other teams the user belongs to,
 * and server groups the user may still join. init builds an outer LRecyclerView whose header view
 * holds the two member sections, then fetches a page of server groups with groupList. Each page is
 * appended to mList, and refreshGroupList then rebuilds all three lists from mList, the NIM team
 * provider and the chosen language in lang. Join and quit go through the NIM TeamService, and each
 * success rebuilds the lists. Picking a language in LanguageActivity changes lang and triggers the
 * same rebuild.
 */
package com.elmevex.royalq.circle

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum
import com.netease.nimlib.sdk.team.model.Team
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.circle.adapter.GroupListAdapter
import com.elmevex.royalq.member.LanguageActivity
import com.elmevex.royalq.module.GroupChatBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.dcloud.component.common.widget.NoScrollLinearManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_group_list.*
import net.gardavex.nim.session.SessionHelper

/**
 * Activity holding the paging state (offset, limit), the accumulated server list and the three
 * derived lists. Every rebuild goes through refreshGroupList.
 */
class GroupListActivity : BaseSwipeActivity() {

    companion object {
        /**
         * Request code passed to LanguageActivity.start and matched again in onActivityResult.
         */
        const val REQUEST_CODE_LANG = 100
    }

    private var adapter: GroupListAdapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    /**
     * Paging cursor. Refresh resets it to 0 and each load-more adds limit, so pages start at 0,
     * 200, 400 and so on.
     */
    private var offset: Int = 0
    private var limit: Int = 200

    /**
     * All server groups fetched since the last refresh. mUnJoinList is derived from it by
     * filtering and is never fetched directly.
     */
    private var mList: MutableList<GroupChatBean>? = null
    private var mUnJoinList: MutableList<GroupChatBean>? = null

    // 已加入群组头部
    private var headView: View? = null
    /**
     * Keeps references to the header's views so refreshGroupList can fill the lists and toggle the
     * section visibility.
     */
    private var headerHolder: HeaderHolder? = null
    private var manageAdapter: GroupListAdapter? = null
    private var joinedAdapter: GroupListAdapter? = null
    private var mManageList: MutableList<GroupChatBean>? = null
    private var mJoinedList: MutableList<GroupChatBean>? = null
    /**
     * Language used to filter joinable groups. It starts as the user's stored language and changes
     * only through the picker result.
     */
    private lateinit var lang: String

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        lang = UserInfo.getInstance().getUserLanguage()
        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = GroupListAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.adapter = mLRecyclerViewAdapter
        // Listener shared by the outer adapter and joinedAdapter. Both actions ask for
        // confirmation in a dialog before calling joinGroup or quitGroup with the row's teamId.
        val onItemClickListener = object : GroupListAdapter.OnItemClickListener {
            override fun onJoinClick(position: Int, teamId: String, name: String) {
                AlertDialog.Builder(this@GroupListActivity)
                        .setTitle(resources.getString(R.string.apply_join))
                        .setMessage(name)
                        .setNegativeButton(resources.getString(R.string.cancel), null)
                        .setPositiveButton(resources.getString(R.string.confirm)) { dialog, which ->
                            dialog.dismiss()
                            // Any exception thrown synchronously by the join call is printed
                            // instead of escaping the dialog's click handler.
                            try {
                                joinGroup(teamId)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        .show()
            }

            override fun onQuitClick(position: Int, teamId: String, name: String) {
                AlertDialog.Builder(this@GroupListActivity).setTitle(resources.getString(R.string.quit_alert))
                        .setMessage(name)
                        .setNegativeButton(resources.getString(R.string.cancel), null)
                        .setPositiveButton(resources.getString(R.string.confirm)) { dialog, which ->
                            dialog.dismiss()
                            try {
                                quitGroup(teamId)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }.show()
            }

        }
        adapter!!.setOnItemClickListener(onItemClickListener)

        // 已加入的群
        headView = LayoutInflater.from(this).inflate(R.layout.header_group_joined, null)
        headerHolder = HeaderHolder(headView!!)
        mLRecyclerViewAdapter!!.addHeaderView(headView)

        // Each header section gets its own adapter and NoScrollLinearManager.
        headerHolder!!.recycler_manage.layoutManager = NoScrollLinearManager(this)
        manageAdapter = GroupListAdapter(this)
        headerHolder!!.recycler_manage.adapter = manageAdapter

        headerHolder!!.recycler_joined.layoutManager = NoScrollLinearManager(this)
        joinedAdapter = GroupListAdapter(this)
        headerHolder!!.recycler_joined.adapter = joinedAdapter
        joinedAdapter!!.setOnItemClickListener(onItemClickListener)

        headerHolder!!.tv_lang.text = AppUtil.getLanguageStr(this, lang)
        headerHolder!!.tv_lang.setOnClickListener {
            // When OtherUtils.isFastClick() returns true the tap is ignored.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            LanguageActivity.start(this, lang, REQUEST_CODE_LANG)
        }

        // Pull-to-refresh sets offset to 0. onSuccess then clears mList and turns load-more back
        // on.
        recycler_view.setOnRefreshListener {
            offset = 0
            groupList(false)
        }
        // offset advances before the request is sent. If the request fails, onError moves it back.
        recycler_view.setOnLoadMoreListener {
            offset += limit
            groupList(false)
        }

        // Only the first load passes true, so only it shows the loading dialog.
        offset = 0
        groupList(true)
    }

    /**
     * Rebuilds all three lists from local data without any network call. It runs after every
     * fetched page, after a join or quit, and after a language change.
     */
    private fun refreshGroupList() {
        // 已加入 ，管理员
        if (mManageList == null) {
            mManageList = mutableListOf()
        }
        if (mJoinedList == null) {
            mJoinedList = mutableListOf()
        }
        mManageList!!.clear()
        mJoinedList!!.clear()
        // Only advanced teams are considered. A team goes to the managed section when its creator
        // equals the user's im_username. Otherwise it goes to the joined section.
        val allTeamList = NimUIKit.getTeamProvider().getAllTeamsByType(TeamTypeEnum.Advanced)
        if (!allTeamList.isNullOrEmpty()) {
            for (i in allTeamList) {
                // If userBean is null, creator is compared with null, so every team with a
                // non-null creator lands in the joined section.
                if (i.creator == UserInfo.getInstance().userBean?.im_username) {
                    mManageList!!.add(GroupChatBean(i.id, i.name, true, true))
                } else {
                    mJoinedList!!.add(GroupChatBean(i.id, i.name, true))
                }
            }
        }
        manageAdapter?.setData(mManageList)
        // An empty section is hidden entirely rather than shown with no rows.
        if (mManageList.isNullOrEmpty()) {
            headerHolder?.ll_manage?.visibility = View.GONE
        } else {
            headerHolder?.ll_manage?.visibility = View.VISIBLE
        }
        joinedAdapter?.setData(mJoinedList)
        if (mJoinedList.isNullOrEmpty()) {
            headerHolder?.ll_joined?.visibility = View.GONE
        } else {
            headerHolder?.ll_joined?.visibility = View.VISIBLE
        }
        // 未加入的群
        mUnJoinList?.clear()
        if (!mList.isNullOrEmpty()) {
            if (mUnJoinList == null) {
                mUnJoinList = mutableListOf()
            }
            mUnJoinList!!.clear()
            for (i in mList!!) {
                // A server group is offered for joining only if its chat_id is not among the
                // joined or managed teams, its lang equals the selected lang, and the user's level is at
                // least the group's level. A missing user or level counts as 0.
                if (mJoinedList!!.none { it.chat_id == i.chat_id } && mManageList!!.none { it.chat_id == i.chat_id }) {
                    if (i.lang == lang && (UserInfo.getInstance().userBean?.userLevel ?: 0) >= i.level) {
                        mUnJoinList!!.add(i)
                    }
                }
            }
            // Highest level first, so groups with levels 1, 3, 2 are listed as 3, 2, 1.
            if (mUnJoinList!!.size > 1) {
                mUnJoinList!!.sortByDescending { it.level }
            }
        }
        adapter?.setData(mUnJoinList)
        // The empty view and hidden footer signal that nothing is left to join.
        if (mUnJoinList.isNullOrEmpty()) {
            headerHolder?.empty_view?.visibility = View.VISIBLE
            recycler_view.setFooterVisibility(View.GONE)
        } else {
            headerHolder?.empty_view?.visibility = View.GONE
        }
    }

    /**
     * 群聊列表
     */
    private fun groupList(showLoading: Boolean) {
        // doFinally dismisses the dialog after both success and error, whether or not one was
        // shown.
        if (showLoading) showLoadingDialog()
        HttpManager.apiService.groupList(offset, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseListObserver2<GroupChatBean>() {
                    override fun onSuccess(t: List<GroupChatBean>?, total: Int) {
                        if (mList == null) {
                            mList = mutableListOf()
                        }
                        // Offset 0 marks a refresh, so the accumulated list is dropped and
                        // load-more is re-enabled before the new page is added.
                        if (offset == 0) {
                            mList!!.clear()
                            recycler_view.setNoMore(false)
                        }
                        if (!t.isNullOrEmpty()) {
                            mList?.addAll(t)
                        }
                        // The filtered lists are rebuilt from the whole of mList, not just the new
                        // page.
                        refreshGroupList()
                        // A page shorter than limit is the last one, so load-more stays off until
                        // the next refresh resets it.
                        if ((t?.size ?: 0) < limit) {
                            recycler_view.setNoMore(true)
                        }
                        // refreshComplete receives the current offset and the server's total to
                        // finish the refresh or load-more state.
                        recycler_view.refreshComplete(offset, total)
                        mLRecyclerViewAdapter?.notifyDataSetChanged()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // Undoes the load-more step. A failed request at offset 400 sets it back
                        // to 200, so the next load-more asks for 400 again. A failed refresh at 0
                        // leaves it at 0.
                        if (offset >= limit) {
                            offset -= limit
                        }
                        recycler_view.refreshComplete(0)
                    }
                })
    }

    /** 加入群*/
    private fun joinGroup(teamId: String) {
        // Sends a join request with a null second argument. On success it opens the team chat
        // through SessionHelper and rebuilds the lists.
        NIMClient.getService(TeamService::class.java).applyJoinTeam(teamId, null)
                .setCallback(object : RequestCallback<Team?> {
                    override fun onSuccess(param: Team?) {
                        SessionHelper.startTeamSession(this@GroupListActivity, teamId)
                        refreshGroupList()
                    }

                    override fun onFailed(code: Int) {
                        // 809: already in the team, 801: member limit reached
                        if (code.toShort() == 809.toShort()) {
                            SessionHelper.startTeamSession(this@GroupListActivity, teamId)
                            refreshGroupList()
                        } else if (code.toShort() == 801.toShort()) {
                            showToast(this@GroupListActivity, resources.getString(R.string.group_member_limit))
                        } else {
                            showToast(this@GroupListActivity, resources.getString(R.string.join_failed))
                        }
                    }

                    override fun onException(exception: Throwable?) {
                        showToast(this@GroupListActivity, resources.getString(R.string.join_failed))
                    }
                })
    }

    /** 退出群*/
    private fun quitGroup(teamId: String) {
        // On success, the team's recent-contact conversation is deleted before the lists are
        // rebuilt. Failures only show a toast.
        NIMClient.getService(TeamService::class.java).quitTeam(teamId)
                .setCallback(object : RequestCallback<Void?> {
                    override fun onSuccess(param: Void?) {
                        showToast(this@GroupListActivity, resources.getString(R.string.quit_success))
                        // 删除最近联系人会话
                        NIMClient.getService(MsgService::class.java).deleteRecentContact2(teamId, SessionTypeEnum.Team)
                        refreshGroupList()
                    }

                    override fun onFailed(code: Int) {
                        showToast(this@GroupListActivity, resources.getString(R.string.quit_failed))
                    }

                    override fun onException(exception: Throwable?) {
                        showToast(this@GroupListActivity, resources.getString(R.string.quit_failed))
                    }
                })
    }

    /**
     * Only RESULT_OK results that carry data are handled. A missing extra_lang falls back to
     * "en-US".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                REQUEST_CODE_LANG -> {
                    val selLang = data.getStringExtra("extra_lang") ?: "en-US"
                    // The rebuild runs only when the language actually changes. Choosing the
                    // current language again does nothing.
                    if (lang != selLang) {
                        lang = selLang
                        headerHolder!!.tv_lang.text = AppUtil.getLanguageStr(this, lang)
                        refreshGroupList()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Layout inflated by BaseSwipeActivity. The synthetic recycler_view reference comes from it.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_group_list
    }

    /**
     * Looks up the header's views once by id, for the language label, the two section containers
     * and their lists, and the empty view.
     */
    inner class HeaderHolder(view: View) {
        val tv_lang: TextView = view.findViewById(com.royalq.royalq.R.id.tv_lang)
        val ll_manage: LinearLayout = view.findViewById(com.royalq.royalq.R.id.ll_manage)
        val recycler_manage: RecyclerView = view.findViewById(com.royalq.royalq.R.id.recycler_manage)
        val ll_joined: LinearLayout = view.findViewById(com.royalq.royalq.R.id.ll_joined)
        val recycler_joined: RecyclerView = view.findViewById(com.royalq.royalq.R.id.recycler_joined)
        val empty_view: EmptyView = view.findViewById(com.royalq.royalq.R.id.empty_view)
    }
}
