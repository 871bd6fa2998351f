/*
 * Shows the user's account security events as a paged list with pull-to-refresh, load-more and a
 * "mark all read" action. Each page request uses offset and limit. The reply is filtered to a
 * fixed set of event types and either replaces or extends mList, which the adapter displays.
 * Marking all read posts a request and then sets every held item read locally, without refetching.
 */
package com.elmevex.royalq.member

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.adpater.SecurityLogAdapter
import com.elmevex.royalq.module.SecurityLogBean
import com.elmevex.royalq.module.SecurityReadRequest

import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_security_log.*

import java.util.ArrayList

class SecurityLogActivity:BaseSwipeActivity() {
    private var adapter: SecurityLogAdapter? = null
    /**
     * Counts raw server records requested, not the filtered items kept, and moves forward by limit
     * for each page.
     */
    private var offset = 0
    private var limit = 20
    private var mList:ArrayList<SecurityLogBean>?=null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        title_bar.setOnRightClickListener(object : TitleBar.OnRightTextClickListener {
            override fun onRightTextClick() {
                // The title's right text is set only after a load, and it is blank while the list
                // is empty.
                setSecurityLogRead() //全部已读
            }
        })

        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = SecurityLogAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.adapter = mLRecyclerViewAdapter
        recycler_view.setOnRefreshListener {
            // A refresh restarts at offset 0, which makes onSuccess clear the list instead of
            // appending.
            offset = 0
            getUserActions(false)
        }
        recycler_view.setOnLoadMoreListener {
            // Pages step 0, 20, 40 with the default limit of 20.
            offset += limit
            getUserActions(false)
        }

        offset = 0
        // Only this first load shows the dialog; refresh and load-more rely on the list's own
        // indicators.
        getUserActions(true)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_security_log
    }


    private fun getUserActions(isShowLoading: Boolean) {
        if (isShowLoading) {
            showLoadingDialog()
        }

        MemberHttpManager.getApiService().getUserActions(limit,offset)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver<SecurityLogBean>() {

                override fun onSuccess(t: MutableList<SecurityLogBean>?, total: Int) {
                    if (mList == null) mList = ArrayList()
                    // Offset 0 means a first page or a refresh, so old items are dropped and
                    // load-more is enabled again.
                    if (offset==0) {mList!!.clear()
                        recycler_view.setNoMore(false)
                    }
                    if (t!=null){
                        for (it in t) {
                            // Only these twelve types are kept and all others are dropped, so a
                            // full page of 20 can add fewer rows.
                            if (it.type=="login"||
                                it.type=="changePwd"||
                                it.type=="changeFundPwd"||
                                it.type=="changeEmail" ||
                                it.type=="googleBind" ||
                                it.type=="googleCancel" ||
                                it.type=="openAddrWhite" ||
                                it.type=="closeAddrWhite" ||
                                it.type=="setVerifyAnswer"||
                                it.type=="withdraw" ||
                                it.type=="setMobile" ||
                                it.type=="changeMobile"
                                ) {
                                mList!!.add(it)
                            }
                        }

                    }
                    adapter?.setData(mList)
                    // The end of data is judged by the raw page size, not by the filtered count;
                    // 12 records returned against a limit of 20 stops paging, while 20 returned
                    // with only 5 kept still allows more.
                    if ((t?.size ?: 0) < limit) {
                        recycler_view.setNoMore(true)
                    }
                    recycler_view.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // With nothing to show, the "all read" text and the footer are hidden and the
                    // empty view takes their place.
                    if (mList.isNullOrEmpty()){
                        title_bar.setRightText("")
                        empty_view.visibility = View.VISIBLE
                        recycler_view.setFooterVisibility(View.GONE)
                    }else{
                        title_bar.setRightText(getString(R.string.all_read))
                        empty_view.visibility = View.GONE
                        recycler_view.setFooterVisibility(View.VISIBLE)
                    }
                }

            })
    }


    private fun setSecurityLogRead() {
        showLoadingDialog()
        MemberHttpManager.getApiService().setSecurityLogRead(SecurityReadRequest(null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {

                override fun onSuccess(t: JsonObject) {

                    // Items are marked read only after the server succeeds, so a failed request
                    // leaves them all unread.
                    mList?.forEach {
                        it.is_read=true
                    }
                    mLRecyclerViewAdapter?.notifyDataSetChanged()

                }
            })
    }
}
