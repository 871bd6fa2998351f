/*
 * Lists a circle's members page by page under a header that shows the owner's avatar and nickname,
 * and lets the viewer open a popup on a member to toggle mute, toggle admin or remove them. Paging
 * state lives in offset and limit: refresh resets offset to 0, load-more advances it by limit, and
 * groupMember merges each page into mList, re-sorts it so admins come first and hands it to the
 * adapter. Each popup action posts to the server first. Only on success does it edit mList and
 * mirror the change to the NIM team named by the group's chatId. Ownership comes from the
 * launching GroupBean, and admin status comes from a separate one-row member query.
 */
package com.elmevex.royalq.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.JsonObject
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.team.TeamService
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.circle.adapter.CircleMemberAdapter
import com.elmevex.royalq.dialog.CircleMemberActionPop
import com.elmevex.royalq.module.CircleMemberBean
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.widget.EmptyView
import de.hdodenhof.circleimageview.CircleImageView
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_circle_member.*

class CircleMemberActivity : BaseSwipeActivity() {
    // Start index of the next page request. Load-more advances it by limit and refresh resets it
    // to 0. A failed load-more steps it back, and each kicked member decrements it.
    private var offset = 0
    private var limit = 20
    // True when the circle's userId equals the signed-in user's id; passed to the adapter and to
    // every action popup.
    private var isOwner = false
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var headView: View? = null
    var adapter: CircleMemberAdapter? = null
    // Members loaded so far across pages, created on the first successful page. Positions passed
    // to the action methods index into this list.
    var mList: MutableList<CircleMemberBean>? = null
    var groupBean: GroupBean? = null
    private var headerHolder: HeaderHolder? = null
    // Set from groupRole's result and forwarded to the adapter through setAdmin.
    private var isAdmin: Boolean = false
    override fun getLayoutId(): Int {
        return R.layout.activity_circle_member

    }

    // Order matters here. The header must be inflated and registered before refreshGroup fills it
    // and before the first page arrives, because groupMember toggles the header's empty view.
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        groupBean = intent?.getSerializableExtra(EXTRA_BEAN) as GroupBean?
        isOwner = groupBean?.userId == UserInfo.instance.userBean?.id
        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = CircleMemberAdapter(this, isOwner)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.adapter = mLRecyclerViewAdapter
        // The popup reports the chosen action as an index: 0 flips the member's mute flag, 1 swaps
        // the role between admin and normal, and 2 removes the member. For example, an item with
        // role admin that picks 1 sends role normal.
        adapter!!.setOnItemClickListener(object : CircleMemberAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, item: CircleMemberBean, view: View) {
                CircleMemberActionPop(
                    this@CircleMemberActivity,
                    isOwner,
                    item.mute,
                    item.role == "admin"
                ) {
                    when (it) {
                        0 -> {
                            groupMemberStatus(position, null, !item.mute)//禁言
                        }
                        1 -> {
                            groupMemberStatus(
                                position,
                                if (item.role == "admin") "normal" else "admin",
                                null
                            )//设置管理员
                        }
                        2 -> {
                            kickOutGroup(position)//踢出
                        }
                    }
                }.showAsDropDown(view, 0, 0, 0)
            }

        })
        headView = LayoutInflater.from(this).inflate(R.layout.header_circle_member, null)
        headerHolder = HeaderHolder(headView!!)
        mLRecyclerViewAdapter!!.addHeaderView(headView)
        refreshGroup()
        // Pull-to-refresh restarts from the first page without the blocking dialog. Load-more asks
        // for the next window of limit rows, so offset 0 becomes 20.
        recycler_view.setOnRefreshListener {
            offset = 0
            groupMember(false)
        }
        recycler_view.setOnLoadMoreListener() {
            offset += limit
            groupMember(false)
        }
        // The initial load shows the loading dialog, and groupRole runs alongside it to find the
        // viewer's own role.
        offset = 0
        groupMember(true)
        groupRole()
    }


    // Does nothing when the intent carried no GroupBean.
    private fun refreshGroup() {
        groupBean?.let { g ->
            AppUtil.loadHeadImage(this, g.userId, headerHolder?.civ_head)
            headerHolder?.tv_name?.text = g.nickname
        }
    }


        // Requests only the first row (offset 0, limit 1) of the member list, passing the current
        // user's id as the userId filter.
        private fun groupRole() {
        showLoadingDialog()
        HttpManager.apiService
            .groupMember(0,1, groupBean?.id, role = null, userId = UserInfo.instance.userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<CircleMemberBean>() {
                override fun onSuccess(t: List<CircleMemberBean>?, totalPages: Int) {
                    // A null or empty result leaves the viewer as a non-admin; otherwise the first
                    // row's role alone decides.
                    isAdmin = (t?.size ?: 0) > 0 && (t!![0].role == "admin")
                    adapter?.setAdmin(isAdmin)
                }

            })
    }

    // Loads the window that starts at offset. showLoading only controls whether the blocking
    // dialog appears, and doFinally dismisses it either way.
    private fun groupMember(showLoading: Boolean) {
        if (showLoading)
            showLoadingDialog()
        HttpManager.apiService
            .groupMember(offset, limit, groupBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<CircleMemberBean>() {
                override fun onSuccess(t: List<CircleMemberBean>?, totalPages: Int) {
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    // A page at offset 0 replaces everything already loaded and re-enables
                    // load-more.
                    if (offset == 0) {
                        mList!!.clear()
                        recycler_view.setNoMore(false)
                    }
                    if (!t.isNullOrEmpty()) {
                        mList!!.addAll(t)
                    }

                    // The sort is stable, with key 1 for admins and 0 otherwise, so admins rise to
                    // the top while other members keep their arrival order. Because the whole list
                    // is re-sorted each time, an admin arriving on a later page jumps above
                    // earlier normal members.
                    mList?.sortByDescending {
                        if (it.role == "admin") 1 else 0
                    }
                    adapter?.setData(mList)
                    // A short page marks the end. With limit 20, a page of 7 rows disables further
                    // load-more, and a null page counts as 0 rows.
                    if ((t?.size ?: 0) < limit) {
                        recycler_view.setNoMore(true)
                    }
                    recycler_view.refreshComplete(offset, totalPages)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // The empty state lives in the header, so the header stays visible while the
                    // footer is hidden.
                    if (mList.isNullOrEmpty()) {
                        headerHolder?.empty_view?.visibility = View.VISIBLE
                        recycler_view.setFooterVisibility(View.GONE)
                    }else{
                        headerHolder?.empty_view?.visibility = View.GONE
                    }
                }

                override fun onError(throwable: Throwable) {
                    super.onError(throwable)
                    // A failed load-more steps back so the same page is requested again.
                    if (offset > 0) {
                        offset -= limit
                    }
                    recycler_view.refreshComplete(0)
                }

            })
    }


    // Sends the member's gid and id plus whichever optional fields are given; the popup passes
    // either role or mute, never both. The local list and the NIM team change only after the
    // server reports success.
    fun groupMemberStatus(position: Int, role: String? = null, mute: Boolean? = null) {
        val item = mList?.get(position) ?: return

        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("gid", item.gid.toLong())
        jsonObject.addProperty("id", item.id.toLong())
        mute?.let {
            jsonObject.addProperty("mute", it)//禁言、取消禁言
        }
        role?.let {
            jsonObject.addProperty("role", it)//设置管理员、普通员
        }
        HttpManager.apiService
            .groupMemberStatus(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // The captured item, not whatever now sits at position, supplies the IM
                    // account, because the re-sort below can move the changed member to another
                    // index.
                    role?.let {
                        mList?.get(position)?.role = role
                        mList?.sortByDescending {
                            if (it.role == "admin") 1 else 0
                        }

                        // Mirroring to the NIM team happens only when both the group's chatId and
                        // the member's imUsername are non-empty. Otherwise only the local list
                        // changes.
                        groupBean?.chatId.let {
                            if (!it.isNullOrEmpty()) {
                                item.imUsername.let {
                                    if (!it.isNullOrEmpty()) {
                                        val accountList = ArrayList<String>()
                                        accountList.add(it)
                                        if (role == "admin") {
                                            NIMClient.getService(TeamService::class.java)
                                                .addManagers(groupBean!!.chatId, accountList)
                                        } else {
                                            NIMClient.getService(TeamService::class.java)
                                                .removeManagers(groupBean!!.chatId, accountList)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Mute is written back by position. No re-sort happens on this path, so the
                    // index still points at the same member.
                    mute?.let {
                        mList?.get(position)?.mute = it

                        groupBean?.chatId.let {
                            if (!it.isNullOrEmpty()) {
                                item.imUsername.let {
                                    if (!it.isNullOrEmpty()) {
                                        NIMClient.getService(TeamService::class.java)
                                            .muteTeamMember(groupBean!!.chatId, item.imUsername, mute)
                                    }
                                }
                            }
                        }
                    }
                    adapter?.setData(mList)
                }

            })
    }

    // Removes the member from the circle. Unlike the status update, this request identifies the
    // member by userId rather than id.
    fun kickOutGroup(position: Int) {
        var item = mList?.get(position) ?: return
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("gid", item.gid.toLong())
        jsonObject.addProperty("userId", item.userId)
        HttpManager.apiService
            .quitGroup(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                // A worked example of the offset step: after two pages of 20, offset is 20.
                // Removing one member makes it 19, so the next load-more asks for 39, where the
                // server's former 40th member now sits.
                override fun onSuccess(t: JsonObject) {
                    //从群聊里面移除
                    if (mList?.remove(item) == true) {
                        // Later members shift up by one on the server.
                        offset--
                    }
                    adapter?.setData(mList)

                    // Also removes the member's IM account from the NIM team when chatId and
                    // imUsername are both present.
                    groupBean?.chatId.let {
                        if (!it.isNullOrEmpty()) {
                            item.imUsername.let {
                                if (!it.isNullOrEmpty()) {
                                    var member = ArrayList<String>()
                                    member.add(it)
                                    NIMClient.getService(TeamService::class.java).removeMembers(groupBean!!.chatId, member)
                                }
                            }

                        }
                    }


                }

            })
    }

    companion object {
        private const val EXTRA_BEAN = "extra_bean"
        /**
         * Launches the screen with the circle as an intent extra; init reads it back with
         * getSerializableExtra and skips the header fill when it is null.
         */
        fun start(context: Context, bean: GroupBean?) {
            val starter = Intent(context, CircleMemberActivity::class.java)
            starter.putExtra(EXTRA_BEAN, bean)
            context.startActivity(starter)
        }
    }

    // Holds the header's owner avatar, owner nickname and the empty-state view that groupMember
    // shows or hides.
    inner class HeaderHolder(itemView: View) {
        val civ_head: CircleImageView = itemView.findViewById(com.royalq.royalq.R.id.civ_head)
        val tv_name: TextView = itemView.findViewById(com.royalq.royalq.R.id.tv_name)
        val empty_view: EmptyView = itemView.findViewById(com.royalq.royalq.R.id.empty_view)
    }
}
