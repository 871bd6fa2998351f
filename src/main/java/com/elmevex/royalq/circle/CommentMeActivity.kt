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
import com.elmevex.royalq.circle.adapter.CommentMeAdapter
import com.elmevex.royalq.module.CommentMeBean
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_comment_me.*

class CommentMeActivity : BaseSwipeActivity() {

    private var mList: MutableList<CommentMeBean>? = null
    private var adapter: CommentMeAdapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var offset = 0
    private var limit = 20

    override fun getLayoutId(): Int = R.layout.activity_comment_me

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // Opening this screen marks the P2P session of the "comment" IM account as read.
        NIMClient.getService(MsgService::class.java)
            .clearUnreadCount(UserInfo.instance.getImAccount("comment"), SessionTypeEnum.P2P)

        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = CommentMeAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.adapter = mLRecyclerViewAdapter
        // Pull-to-refresh starts again from the first item.
        recycler_view.setOnRefreshListener {
            offset = 0
            commentMeList(false)
        }
        recycler_view.setOnLoadMoreListener {
            // Load-more moves the offset before the request, so the third page asks for offset 40,
            // limit 20.
            offset += limit
            commentMeList(false)
        }
        offset = 0
        commentMeList(true)
    }

    // Only the first load (flag true) shows the dialog. Refresh and load-more use the list's own
    // indicators, while doFinally dismisses the dialog in every case.
    private fun commentMeList(flag: Boolean) {
        if (flag) {
            showLoadingDialog()
        }
        HttpManager.apiService.commentMeList(offset, limit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<CommentMeBean>() {
                override fun onSuccess(t: List<CommentMeBean>?, total: Int) {
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    // An offset of 0 means a fresh first page: old items are dropped and load-more
                    // is enabled again.
                    if (offset == 0) {
                        mList!!.clear()
                        recycler_view.setNoMore(false)
                    }
                    t?.let {
                        mList?.addAll(it)
                    }

                    adapter?.setData(mList)
                    // A page shorter than limit, such as 13 items with limit 20, or a null page,
                    // ends paging.
                    if ((t?.size ?: 0) < limit) {
                        recycler_view.setNoMore(true)
                    }
                    recycler_view.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()

                    // With no items, the empty view replaces the list.
                    if (mList.isNullOrEmpty()) {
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
                    // On failure, existing items stay and only the refresh indicator is stopped.
                    recycler_view.refreshComplete(0)
                }
            })
    }
}
