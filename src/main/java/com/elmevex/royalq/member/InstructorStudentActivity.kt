/*
 * Shows the instructor's students as a paged list, with their total count in the header. It
 * follows the same refresh and load-more flow as the reward list, but offset steps by limit
 * instead of by rows loaded. Each request keeps its own starting offset, so a failed load-more can
 * undo its step. The same snapshot decides whether a reply replaces or extends mList.
 */
package com.elmevex.royalq.member

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.member.adpater.InstructorStudentAdapter
import com.elmevex.royalq.module.InstructorStudent

import io.dcloud.component.common.BaseSwipeActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_instructor_student.*

import java.util.ArrayList

class InstructorStudentActivity : BaseSwipeActivity() {

    private var mList: MutableList<InstructorStudent>? = null
    private var adapter: InstructorStudentAdapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null

    private var offset = 0
    private var limit = 20

    override fun getLayoutId(): Int {
        return R.layout.activity_instructor_student
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        val linearLayoutManager = LinearLayoutManager(this)
        recycler_view.layoutManager = linearLayoutManager
        adapter = InstructorStudentAdapter(this@InstructorStudentActivity)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.adapter = mLRecyclerViewAdapter

        recycler_view.setOnRefreshListener {
            offset = 0
            studentList(false)
        }
        recycler_view.setOnLoadMoreListener {
            // Advances by the fixed page size, whatever the last page held: 0, then 20, then 40.
            offset += limit
            studentList(false)
        }

        studentList(true)
    }


    private fun studentList(show: Boolean) {
        if (show) showLoadingDialog()
        // Snapshot of the offset this request uses. A refresh or load-more may change the field
        // before the reply arrives.
        val requestOffset = offset

        HttpManager.apiService.studentList(
            offset, limit
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doOnError { if (requestOffset > 0 && offset == requestOffset) offset -= limit }
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<InstructorStudent>() {
                override fun onSuccess(t: List<InstructorStudent>?, total: Int) {
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    // Uses the offset of this request rather than the current field to choose
                    // between replacing and appending.
                    if (requestOffset == 0) {
                        mList?.clear()
                        recycler_view?.setNoMore(false)
                    }
                    if (!t.isNullOrEmpty()) {
                        mList?.addAll(t)
                    }
                    adapter?.setData(mList!!)

                    if ((t?.size ?: 0) < limit) {
                        recycler_view?.setNoMore(true)
                    }
                    recycler_view?.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // The count comes from the server's total, not from the rows loaded so far.
                    tv_total_num.text = "($total)"
                    if (mList.isNullOrEmpty()) {
                        // Hides the whole list container, not just the list view, when no rows are
                        // held.
                        layout_recycler.visibility = View.GONE
                        empty_view.visibility = View.VISIBLE
                    } else {
                        layout_recycler.visibility = View.VISIBLE
                        empty_view.visibility = View.GONE
                    }
                }
            })
    }

}
