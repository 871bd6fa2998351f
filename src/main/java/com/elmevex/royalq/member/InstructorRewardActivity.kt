/*
 * Shows the instructor's reward history as a paged list, with a header showing the total reward.
 * init wires refresh and load-more on the list view to studentList. studentList requests one page
 * for the current offset and merges the result into mList on the main thread. The row adapter and
 * its LRecyclerViewAdapter wrapper are then updated from that list. offset is the only paging
 * state, and it must be set before each call.
 */
package com.elmevex.royalq.member

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.member.adpater.InstructorRewardAdapter
import com.elmevex.royalq.module.InstructorReward

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_instructor_reward.*

import java.math.RoundingMode
import java.util.ArrayList

class InstructorRewardActivity : BaseSwipeActivity() {

    /**
     * Created on the first successful response. It holds every row loaded across pages, and its
     * size becomes the load-more offset.
     */
    private var mList: MutableList<InstructorReward.ListBean>? = null
    private var adapter: InstructorRewardAdapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null

    /**
     * Paging window. Refresh resets offset to 0 and load-more continues from the rows already
     * loaded, so the third page asks for offset 40, limit 20.
     */
    private var offset = 0
    private var limit = 20

    override fun getLayoutId(): Int {
        return R.layout.activity_instructor_reward
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        tv_reward_title.text =
            "${getString(R.string.total_reward)} (USDT)"

        val linearLayoutManager = LinearLayoutManager(this)
        recycler_view.layoutManager = linearLayoutManager
        adapter = InstructorRewardAdapter(this@InstructorRewardActivity)
        // The list view is given this wrapper rather than the row adapter, so the wrapper is the
        // one notified after each page.
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.adapter = mLRecyclerViewAdapter

        recycler_view.setOnRefreshListener {
            offset = 0
            studentList(false)
        }
        recycler_view.setOnLoadMoreListener {
            // Continues from the rows actually held: after two full pages of 20 this is 40. It
            // falls back to 0 if nothing has loaded yet.
            offset = mList?.size ?: 0
            studentList(false)
        }

        // Only this first load shows the blocking dialog; refresh and load-more pass false.
        studentList(true)
    }

    private fun studentList(show: Boolean) {
        if (show) showLoadingDialog()

        HttpManager.apiService.instructorRewardList(
            offset, limit, 1
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<InstructorReward>() {
                override fun onSuccess(t: InstructorReward?) {
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    // An offset of 0 means refresh, so old rows are dropped and the end-of-list
                    // flag is cleared before the new page is appended.
                    if (offset == 0) {
                        mList?.clear()
                        recycler_view?.setNoMore(false)
                    }
                    if (!t?.list.isNullOrEmpty()) {
                        mList?.addAll(t?.list!!)
                    }
                    adapter?.setData(mList!!)

                    // A page shorter than limit marks the end. For example, 7 rows against a limit
                    // of 20 stops further load-more.
                    if ((t?.list?.size ?: 0) < limit) {
                        recycler_view?.setNoMore(true)
                    }
                    recycler_view?.refreshComplete(offset, t?.total ?: 0)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    if (mList.isNullOrEmpty()) {
                        recycler_view.visibility = View.GONE
                        empty_view.visibility = View.VISIBLE
                        //清空
                        tv_total_reward.text = OtherUtils.numberFormatLocal("0", 2)
                    } else {
                        recycler_view.visibility = View.VISIBLE
                        empty_view.visibility = View.GONE

                        // The header total is taken only from the first page, so load-more
                        // responses leave it untouched. A missing amount shows as "0" with at most
                        // 6 decimals, rounded down.
                        if (offset == 0) {
                            //刷新顶部金额
                            val dividend: String =
                                if (t?.data?.totalAmount.isNullOrEmpty()) "0" else t?.data?.totalAmount!!
                            tv_total_reward.text =
                                OtherUtils.numberFormatLocalMax(dividend, 6, RoundingMode.DOWN)
                        }
                    }
                }
            })
    }
}
