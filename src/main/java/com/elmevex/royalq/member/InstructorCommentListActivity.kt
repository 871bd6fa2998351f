/*
 * Shows one instructor's comments in a paged, pull-to-refresh list that can be filtered by star
 * rating, hiding any comment on the locally stored comment blacklist. A refresh, a tag tap or a
 * bus event resets the offset to 0, while load-more advances it by the page size; all of them go
 * through instructorCommentList. That method tags each request with a generation number so that a
 * response from before a newer first-page request is dropped. Each comment's action menu can
 * report it through commentInstructor or blacklist it through refreshCommentBlacklist.
 */
package com.elmevex.royalq.member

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
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.dialog.ListPopupWindow
import com.elmevex.royalq.dialog.ReportDialog
import com.elmevex.royalq.member.adpater.CommentTagAdapter
import com.elmevex.royalq.member.adpater.InstructorCommentAdapter
import com.elmevex.royalq.module.CommentTag
import com.elmevex.royalq.module.InstructorComment
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.showToast
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_instructor_comment_list.*

/**
 * Lists the comments on an instructor, filterable by star rating.
 */
class InstructorCommentListActivity : BaseSwipeActivity() {
    // Bus stream, registered in initObservable and unregistered in onDestroy.
    private var observable: Observable<RxBusBean>? = null

    private fun initObservable() {
        // The subscription lets another screen make this list reload from offset 0 by posting a
        // bean whose id is BUS_INSTRUCTOR_COMMENT.
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable!!.subscribe(Consumer {
            when (it.id) {
                // reload the list from the start
                BusConstants.BUS_INSTRUCTOR_COMMENT -> {
                    offset = 0
                    instructorCommentList(false)
                }
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_instructor_comment_list
    }

    private var mList: MutableList<InstructorComment>? = null
    private var adapter: InstructorCommentAdapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    // Row offset of the next page request; it moves in steps of limit, e.g. 0, 20, 40.
    private var offset = 0
    private var limit = 20
    // Incremented by every first-page request, so responses from earlier list loads can be
    // recognised and dropped.
    private var listGeneration = 0

    private var instructorUserId: String? = null
    // Star filter sent to the server as a string; null means all ratings.
    private var star: String? = null

    companion object {
        const val EXTRA_ID = "EXTRA_ID"

        /**
         * The user id may be null, in which case the list request is made without an instructor
         * id.
         */
        fun start(context: Context, userId: String?) {
            val intent = Intent(context, InstructorCommentListActivity::class.java)
            intent.putExtra(EXTRA_ID, userId)
            context.startActivity(intent)
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        initObservable()

        instructorUserId = intent?.getStringExtra(EXTRA_ID)
        // The write-comment button shows only when the listed instructor is not the current user
        // and equals the current user's instructor field; in all other cases it is hidden.
        if (instructorUserId != null && instructorUserId != UserInfo.getInstance().userBean?.id) {
            if (instructorUserId == UserInfo.getInstance().userBean?.instructor)
                iv_comment.visibility = View.VISIBLE
            else
                iv_comment.visibility = View.GONE
        } else {
            iv_comment.visibility = View.GONE
        }

        val list: ArrayList<CommentTag> = ArrayList()
        // Star 0 marks the "all" tag, and the next five tags filter on 5 down to 1.
        list.add(CommentTag("all", 0))
        list.add(CommentTag(null, 5))
        list.add(CommentTag(null, 4))
        list.add(CommentTag(null, 3))
        list.add(CommentTag(null, 2))
        list.add(CommentTag(null, 1))

        recycler_tag.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        tagAdapter = CommentTagAdapter(this, list)
        tagAdapter!!.setOnItemClickListener(object : CommentTagAdapter.OnItemClickListener {
            override fun onItemClick(item: CommentTag) {
                // Tapping "all" clears the filter, while tapping the 4-star tag sets star to "4";
                // either way the list restarts from the first page.
                star = if (item.star != 0) item.star.toString() else null
                offset = 0
                instructorCommentList(false)
            }
        })
        recycler_tag.adapter = tagAdapter

        // The order matters, because the popup returns the tapped index and index 0 reports while
        // index 1 blacklists.
        val filterList: ArrayList<String> = arrayListOf(
            this.getString(R.string.report1),
            this.getString(R.string.blacklist)
        )

        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = InstructorCommentAdapter(this)
        adapter!!.setOnItemClickListener(object : InstructorCommentAdapter.OnItemClickListener {
            override fun onItemActionClick(anchor: View, item: InstructorComment) {
                val dialog = ListPopupWindow(this@InstructorCommentListActivity, filterList) {
                    when (it) {
                        0 -> {// 评论举报
                            ReportDialog(this@InstructorCommentListActivity) {
                                commentInstructor(item.id, it)
                            }.show()
                        }
                        1 -> {// 评论拉黑
                            // The comment is stored in the blacklist, dropped from this list, then
                            // event 134 is posted so the other instructor screens drop it too.
                            SystemCenter.getInstance().addInstructorCommentBlack(item.id.toString())
                            refreshCommentBlacklist()
                            RxBus.getInstance().post(RxBusBean(134))
                        }
                    }
                }
                dialog.showAsDropDown(anchor, 0, 0, 0)
            }
        })
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.adapter = mLRecyclerViewAdapter

        iv_return.setOnClickListener { finish() }
        iv_comment.setOnClickListener {
            startActivity(Intent(this, InstructorCommentActivity::class.java))
        }

        recycler_view.setOnRefreshListener {
            offset = 0
            instructorCommentList(false)
        }
        recycler_view.setOnLoadMoreListener {
            // The offset is advanced before the request; if that request fails, the error handler
            // in instructorCommentList steps it back.
            offset += limit
            instructorCommentList(false)
        }

        instructorCommentList(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (observable != null) RxBus.getInstance().unregister(RxBusBean::class.java, observable!!)
    }

    private var tagAdapter: CommentTagAdapter? = null

    /**
     * 刷新评论黑名单
     */
    internal fun refreshCommentBlacklist() {
        // Removes blacklisted comments from the rows already loaded, matching on the id as a
        // string. It does nothing when the blacklist or the list is empty.
        val blacklist = SystemCenter.getInstance().instructorCommentBlacklist
        val removeList = ArrayList<InstructorComment>()
        if (!blacklist.isNullOrEmpty()) {
            if (!mList.isNullOrEmpty()) {
                for (comment in mList!!) {
                    if (blacklist.contains(comment.id.toString())) {
                        removeList.add(comment)
                    }
                }
                mList!!.removeAll(removeList)
                adapter?.setData(mList)
                mLRecyclerViewAdapter?.notifyDataSetChanged()
            }
        }
    }

    private fun instructorCommentList(isShowLoading: Boolean) {
        if (isShowLoading) showLoadingDialog()
        val requestOffset = offset
        // Only a first-page request starts a new generation. For example, a refresh sets it from 1
        // to 2, so a load-more still pending at offset 20 under generation 1 is ignored when it
        // returns.
        val generation = if (requestOffset == 0) ++listGeneration else listGeneration
        HttpManager.apiService.instructorCommentList(offset, limit, instructorUserId, star)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // A failed load-more at offset 20 puts offset back to 0, so the next load-more
                // asks for 20 again. This happens only if no newer list load started and no other
                // change to offset was made since.
                if (requestOffset > 0 && generation == listGeneration && offset == requestOffset)
                    offset = requestOffset - limit
            }
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object :
                ResponseListObserver3<InstructorComment>() {
                override fun onSuccess(t: List<InstructorComment>?, total: Int) {
                    // Stale responses from an older generation change neither the list nor the
                    // view.
                    if (generation != listGeneration) return
                    if (mList == null)
                        mList = ArrayList()
                    // A first page replaces the old rows and re-enables load-more.
                    if (requestOffset == 0) {
                        mList!!.clear()
                        recycler_view?.setNoMore(false)
                    }
                    if (!t.isNullOrEmpty()) {
                        // New rows are filtered against the blacklist as they arrive, so the list
                        // never shows a blacklisted comment even before refreshCommentBlacklist
                        // runs.
                        val blacklist = SystemCenter.getInstance().instructorCommentBlacklist
                        if (!blacklist.isNullOrEmpty()) {
                            for (comment in t) {
                                if (!blacklist.contains(comment.id.toString())) {
                                    mList!!.add(comment)
                                }
                            }
                        } else {
                            mList!!.addAll(t)
                        }
                    }
                    adapter?.setData(mList)
                    // The elvis operator binds tighter than the comparison, so a null page counts
                    // as 0 rows. A page with fewer rows than limit, for example 7 of 20, marks the
                    // end of the list.
                    if (t?.size ?: 0 < limit) {
                        recycler_view?.setNoMore(true)
                    }
                    recycler_view?.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()

                    // The empty view replaces the list whenever no rows remain, which includes the
                    // case where every row was blacklisted.
                    if (mList.isNullOrEmpty()) {
                        recycler_view.visibility = View.GONE
                        empty_view.visibility = View.VISIBLE
                    } else {
                        recycler_view.visibility = View.VISIBLE
                        empty_view.visibility = View.GONE
                    }
                }
            })
    }

    // Sends the comment id and the reason picked in ReportDialog as a JSON body, and shows a toast
    // only on success; the list itself is left unchanged.
    internal fun commentInstructor(cmtId: Long, reason: String?) {
        showLoadingDialog()
        val obj = JsonObject()
        obj.addProperty("cmtId", cmtId)
        obj.addProperty("reason", reason)

        HttpManager.apiService.commentReport(obj)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object :
                DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@InstructorCommentListActivity, getString(R.string.submit_success))
                }
            })
    }
}
