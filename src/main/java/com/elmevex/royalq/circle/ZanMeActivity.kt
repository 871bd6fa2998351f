package com.elmevex.royalq.circle

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.circle.adapter.ZanMeAdapter
import com.elmevex.royalq.module.LikeMeBean
import com.elmevex.royalq.widget.EmptyView

import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 赞我的
 */
class ZanMeActivity : BaseSwipeActivity() {

    private var adapter: ZanMeAdapter? = null

    private var mList: MutableList<LikeMeBean>? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var offset: Int = 0
    private var limit: Int = 20

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this,true)

        // Opening this page clears the unread count of the P2P session with the "like" IM account.
        NIMClient.getService(MsgService::class.java).clearUnreadCount(UserInfo.getInstance().getImAccount("like"), SessionTypeEnum.P2P)

        findViewById<LxRecyclerView>(R.id.recycler_view)
            .layoutManager = LinearLayoutManager(this)

        adapter = ZanMeAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter!!)
        findViewById<LxRecyclerView>(R.id.recycler_view).adapter = mLRecyclerViewAdapter
        findViewById<LxRecyclerView>(R.id.recycler_view).setOnRefreshListener {
            offset = 0
            likeMeList(false)
        }
        findViewById<LxRecyclerView>(R.id.recycler_view).setOnLoadMoreListener {
            // Each load-more advances by one page, so offset goes 0, 20, 40 while limit stays 20.
            offset += limit
            likeMeList(false)
        }
        offset = 0
        // Only the first load shows the loading dialog. Pull-to-refresh and load-more pass false.
        likeMeList(true)
    }

    private fun likeMeList(showLoading: Boolean) {
        if (showLoading) showLoadingDialog()
        HttpManager.getApiService().likeMeList(offset, limit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<LikeMeBean>() {
                override fun onSuccess(t: List<LikeMeBean?>?, total: Int) {
                    if (mList == null) mList = mutableListOf()
                    // Offset 0 means a first load or a refresh, so old rows are dropped and
                    // no-more is reset before new rows are appended.
                    if (offset == 0) {
                        mList!!.clear()
                        findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(false)
                    }

                    if (t != null && !t.isEmpty()) mList!!.addAll(t as Collection<LikeMeBean>)
                    adapter?.setData(mList)
                    // A page shorter than limit (for example 7 of 20) is taken as the last one. An
                    // empty or null page also counts as short.
                    if ((t?.size ?: 0 < limit)) findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(true)

                    findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(offset,total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()

                    // The empty view replaces the list only when no rows were loaded at all.
                    if (mList == null || mList!!.isEmpty()) {
                        findViewById<EmptyView>(R.id.empty_view)?.visibility = View.VISIBLE
                        findViewById<LxRecyclerView>(R.id.recycler_view)?.visibility = View.GONE
                    } else {
                        findViewById<EmptyView>(R.id.empty_view)?.visibility = View.GONE
                        findViewById<LxRecyclerView>(R.id.recycler_view)?.visibility = View.VISIBLE
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    if (offset >= limit) {
                        offset -= limit
                    }
                    // On error the refresh/load indicator is stopped with zero.
                    findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(0)
                }

            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_zan_me
    }

}
