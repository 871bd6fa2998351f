/*
 * Lists a circle's pending join applications in a paged, pull-to-refresh list and lets the user
 * pass or reject each one. The group comes in as a serializable extra. groupMember fetches pages
 * of members with status "apply" using offset and limit. Its observer merges each page into mList,
 * which both the adapter and the status call share. Pass and reject clicks post the group id,
 * member id and new status, then update the local item so the row redraws without a reload.
 */
package com.elmevex.royalq.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.circle.adapter.MemberApplyAdapter
import com.elmevex.royalq.module.CircleMemberBean
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_member_apply.*

class MemberApplyActivity : BaseSwipeActivity() {

    private var groupBean: GroupBean? = null
    private var mList: MutableList<CircleMemberBean>? = null
    private var adapter: MemberApplyAdapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    // Start index of the page being requested: refresh resets it to 0 and load-more advances it by
    // limit, so with limit 20 the third page starts at 40.
    private var offset = 0
    private var limit = 20

    override fun getLayoutId(): Int = R.layout.activity_member_apply

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // Stays null when the extra is missing, and every request then gets a null group id.
        groupBean = intent?.getSerializableExtra(EXTRA_BEAN) as GroupBean?

        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = MemberApplyAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.adapter = mLRecyclerViewAdapter
        adapter?.setOnItemClickListener(object : MemberApplyAdapter.OnItemClickListener {
            override fun onRejectClick(position: Int, item: CircleMemberBean) {
                groupMemberStatus(position, "nopass")
            }

            override fun onPassClick(position: Int, item: CircleMemberBean) {
                groupMemberStatus(position, "join")
            }
        })
        recycler_view.setOnRefreshListener {
            offset = 0
            groupMember(false)
        }
        // Offset is advanced before the request is made, and onError steps it back so a failed
        // load-more can retry the same page.
        recycler_view.setOnLoadMoreListener {
            offset += limit
            groupMember(false)
        }
        offset = 0
        // Only this first load shows the blocking dialog; refresh and load-more rely on the list's
        // own indicators.
        groupMember(true)
    }

    private fun groupMember(flag: Boolean) {
        if (flag) {
            showLoadingDialog()
        }
        HttpManager.apiService.groupMember(offset, limit, groupBean?.id, "apply")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<CircleMemberBean>() {
                override fun onSuccess(t: List<CircleMemberBean>?, total: Int) {
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    // A zero offset means a fresh first page, so earlier rows are dropped and the
                    // no-more state is cleared before the new rows are added.
                    if (offset == 0) {
                        mList!!.clear()
                        recycler_view.setNoMore(false)
                    }
                    t?.let {
                        mList?.addAll(it)
                    }

                    adapter?.setData(mList)
                    // A page shorter than limit marks the end; for example, 13 rows with limit 20
                    // turns off further load-more.
                    if ((t?.size ?: 0) < limit) {
                        recycler_view.setNoMore(true)
                    }
                    recycler_view.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()

                    // With no rows at all, the empty view replaces the list content and the footer
                    // is hidden.
                    if (mList.isNullOrEmpty()) {
                        findViewById<EmptyView>(R.id.empty_view)?.let {
                            it.visibility = View.VISIBLE
                        }
                        findViewById<LxRecyclerView>(R.id.recycler_view)?.let {
                            it.setFooterVisibility(View.GONE)
                        }
                    } else {
                        findViewById<EmptyView>(R.id.empty_view)?.let {
                            it.visibility = View.GONE
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Undoes the load-more step so offset points back at the last page that
                    // loaded; a failed first page keeps offset at 0.
                    if (offset > 0) {
                        offset -= limit
                    }
                    recycler_view.refreshComplete(0)
                }
            })
    }

    private fun groupMemberStatus(position: Int, status: String) {
        // Position indexes mList directly, so it must match the adapter's row order.
        val bean = mList?.get(position)
        showLoadingDialog()
        val obj = JsonObject().apply {
            addProperty("gid", groupBean?.id?.toLong())
            addProperty("id", bean?.id?.toLong())
            addProperty("status", status)
        }
        HttpManager.apiService.groupMemberStatus(obj)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // Only the local status field changes; the row stays in the list and setData
                    // redraws it with the new status.
                    mList?.get(position)?.status = status
                    adapter?.setData(mList)
                }
            })
    }

    companion object {

        private const val EXTRA_BEAN = "extra_bean"

        /**
         * The bean travels under EXTRA_BEAN as a serializable extra and is read back in init.
         */
        fun start(context: Context, bean: GroupBean?) {
            val intent = Intent(context, MemberApplyActivity::class.java).apply {
                putExtra(EXTRA_BEAN, bean)
            }
            context.startActivity(intent)
        }
    }
}
