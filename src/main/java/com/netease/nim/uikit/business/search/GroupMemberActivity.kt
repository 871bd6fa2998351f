/*
 * Shows a team's members in an indexed list with a side index bar and floating group headers, and
 * filters them by name. init reads the team id, builds both lists, and then fetches members
 * asynchronously. The fetch callback fills mTeamMemberList and hands that one list to the index
 * bar, adapter and decoration. Search copies matches into mSearchTeamMemberList and switches which
 * container is visible. A tap in either list opens a member-history activity, looked up by class
 * name, for that team and member account.
 */
package com.netease.nim.uikit.business.search

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.mcxtzhang.indexlib.suspension.SuspensionDecoration
import com.netease.nim.uikit.R
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nim.uikit.business.search.adapter.IndexTeamMemberAdapter
import com.netease.nim.uikit.business.search.bean.IndexTeamMember
import com.netease.nim.uikit.business.team.helper.TeamHelper
import com.netease.nim.uikit.widget.NimTitleSearchView

import io.dcloud.component.common.BaseSwipeActivity

import kotlinx.android.synthetic.main.nim_activity_group_member.*

/**
 * 群成员列表页面
 */
class GroupMemberActivity : BaseSwipeActivity() {

    private var mAdapter: IndexTeamMemberAdapter? = null
    // Adapter for the filtered results, kept apart so the full list's adapter and positions are
    // not disturbed by searching.
    private var mSearchAdapter: IndexTeamMemberAdapter? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mDecoration: SuspensionDecoration? = null

    private var teamId: String? = null
    // Holds the rows shown by mAdapter, in the same order, so click positions index straight into
    // it; searches also read from it.
    private val mTeamMemberList = ArrayList<IndexTeamMember>()
    private val mSearchTeamMemberList = ArrayList<IndexTeamMember>()

    override fun getLayoutId(): Int = R.layout.nim_activity_group_member

    // parseIntent must run before requestMembers, which sends teamId. initView must come before it
    // too, so the callback finds the adapter, decoration and index bar set up.
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarColor(ContextCompat.getColor(this, R.color.background))
        parseIntent()
        initView()
        requestMembers()
    }

    private fun parseIntent() {
        // teamId stays null if the extra is absent.
        teamId = intent.getStringExtra("account")
    }

    private fun initView() {
        mLayoutManager = LinearLayoutManager(this)
        recycler_view.layoutManager = mLayoutManager
        mAdapter = IndexTeamMemberAdapter(this)
        // The decoration is given the list while it is still empty; requestMembers later refills
        // it and sets it again.
        mDecoration = SuspensionDecoration(this, mTeamMemberList)
        //如果add两个，那么按照先后顺序，依次渲染。
        recycler_view.addItemDecoration(mDecoration!!)
        recycler_view.adapter = mAdapter
        //点击事件
        mAdapter!!.setOnItemClickListener(object : IndexTeamMemberAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Class.forName throws ClassNotFoundException if that class is not in the app.
                val intent = Intent(this@GroupMemberActivity, Class.forName("net.gardavex.nim.session.activity.MemberHistoryActivity"))
                intent.putExtra("teamId", teamId)
                intent.putExtra("memberAccount", mTeamMemberList[position].teamMember.account)
                startActivity(intent)
            }
        })
        // Passing the layout manager lets the index bar move the list, and the hint view shows the
        // pressed letter.
        index_bar.setmPressedShowTextView(tv_side_bar_hint).setNeedRealIndex(false).setmLayoutManager(mLayoutManager)
        initSearch()
    }

    private fun initSearch() {
        //搜索结果列表
        rv_search_result.layoutManager = LinearLayoutManager(this);
        mSearchAdapter = IndexTeamMemberAdapter(this)
        rv_search_result.adapter = mSearchAdapter
        //点击事件
        mSearchAdapter!!.setOnItemClickListener(object : IndexTeamMemberAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(this@GroupMemberActivity, Class.forName("net.gardavex.nim.session.activity.MemberHistoryActivity"))
                intent.putExtra("teamId", teamId)
                // Positions here belong to the filtered list, so the account must come from
                // mSearchTeamMemberList and not from mTeamMemberList.
                intent.putExtra("memberAccount", mSearchTeamMemberList[position].teamMember.account)
                startActivity(intent)
            }
        })
        //搜索
        title_search.setOnSearchListener(object : NimTitleSearchView.OnSearchListener {
            override fun onSearch(text: String) {
                searchGroupMember(text)
            }
        })
        // Cancel closes the whole page rather than just clearing the search.
        title_search.mTvCancel?.setOnClickListener { view -> finish() }
    }

    private fun searchGroupMember(text: String) {
        // An empty query brings back the full list and hides the results pane.
        if (text.isEmpty()) {
            fl_group_member.visibility = View.VISIBLE
            fl_search_member.visibility = View.GONE
        } else {
            fl_group_member.visibility = View.GONE
            fl_search_member.visibility = View.VISIBLE
            // The results are rebuilt from scratch on each query. contains is a case-sensitive
            // substring test, so "an" matches "Dan" but not "DAN".
            mSearchTeamMemberList.clear();
            mTeamMemberList.forEach {
                if (it.name.contains(text)) {
                    mSearchTeamMemberList.add(it)
                }
            }
            // The adapter gets the same list instance that the next search will clear and refill.
            mSearchAdapter?.setData(mSearchTeamMemberList)
            if (mSearchTeamMemberList.isEmpty()) {
                empty_view.visibility = View.VISIBLE
            } else {
                empty_view.visibility = View.GONE
            }
        }

    }

    private fun requestMembers() {
        // On failure or an empty result nothing changes, so the list keeps whatever it held
        // before, which is empty on the first load.
        NimUIKit.getTeamProvider().fetchTeamMemberList(teamId) { success, result, code ->
            if (success && !result.isNullOrEmpty()) {
                mTeamMemberList.clear()
                for (item in result) {
                    // Each member is wrapped with the display name from TeamHelper, which is the
                    // text that search matches against.
                    val name = TeamHelper.getDisplayNameWithoutMe(teamId,
                        item.account)
                    mTeamMemberList.add(IndexTeamMember(name, item))
                }
                // invalidate redraws the index bar so it shows letters for the new data.
                index_bar.setmSourceDatas(mTeamMemberList).invalidate()
                mAdapter?.setData(mTeamMemberList)
                mDecoration?.setmDatas(mTeamMemberList)
            }
        }
    }

}
