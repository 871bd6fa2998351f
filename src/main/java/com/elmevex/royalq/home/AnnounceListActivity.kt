/*
 * Shows one level of an announcement menu tree as a pull-to-refresh list. The caller passes a menu
 * id, title, level and time flag through the intent; init reads them and sets up the adapter, then
 * getdocsmenu loads that menu's children from the server. Tapping an item that has children opens
 * another instance of this screen one level deeper, and tapping a leaf opens the detail screen, so
 * each screen covers one menu node.
 */
package com.elmevex.royalq.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.recyclerview.LRecyclerView
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.home.adapter.AnnounceDetailAdapter
import com.elmevex.royalq.util.AppUtil
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.TitleBar
import io.dcloud.mvp.module.AnnounceTitleBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AnnounceListActivity : BaseSwipeActivity() {

    companion object {

        private const val EXTRA_ID = "extra_id"

        private const val EXTRA_TITLE = "extra_title"

        private const val EXTRA_LEVEL = "extra_level"

        private const val EXTRA_SHOW_TIME = "extra_show_time"

        /**
         * Packs the menu id, title, level and time flag into the intent read back in init; a child
         * screen is started with the same flag, so it carries through every level.
         */
        fun start(
            context: Context,
            id: Int,
            title: String?,
            level: Int?,
            showTime: Boolean? = true
        ) {
            val intent = Intent(context, AnnounceListActivity::class.java)
            intent.putExtra(EXTRA_ID, id)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_LEVEL, level)
            intent.putExtra(EXTRA_SHOW_TIME, showTime)
            context.startActivity(intent)
        }
    }

    private var adapter: AnnounceDetailAdapter? = null

    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_announce_list
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // Missing extras fall back to id 0, level 1 and showing times; a null id also becomes 0 at
        // the getdocsmenu calls.
        val id = intent?.getIntExtra(EXTRA_ID, 0)
        val title = intent?.getStringExtra(EXTRA_TITLE)
        val level = intent?.getIntExtra(EXTRA_LEVEL, 1)
        val showTime = intent?.getBooleanExtra(EXTRA_SHOW_TIME, true)?:true

        findViewById<TitleBar>(R.id.title_bar).setTitle(title?:"")
        findViewById<LRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(mContext)

        // The adapter starts with no data, and getdocsmenu fills it later; the wrapper adapter is
        // what the list uses, so it must be notified after each data change.
        adapter = AnnounceDetailAdapter(mContext, null, showTime).also {
            mLRecyclerViewAdapter = LRecyclerViewAdapter(it)
            findViewById<LRecyclerView>(R.id.recycler_view).adapter = mLRecyclerViewAdapter
            it.setOnItemClickListener(object : AnnounceDetailAdapter.OnItemClickListener{
                override fun onItemClick(data: AnnounceTitleBean.Data) {
                    // The item's menuid becomes the new screen's id and its content becomes the
                    // title, so the next screen requests that node's children.
                    if (!data.children.isNullOrEmpty()) {
                        start(this@AnnounceListActivity, data.menuid, data.content, data.level, showTime)
                    } else {
                        AnnounceDetailActivity.start(this@AnnounceListActivity, data)
                    }
                }

            })
        }

        // The whole level comes in one response, so there is no paging; pull-to-refresh reloads it
        // without the loading dialog.
        findViewById<LRecyclerView>(R.id.recycler_view).setLoadMoreEnabled(false)

        findViewById<LRecyclerView>(R.id.recycler_view).setOnRefreshListener {
            getdocsmenu(id?:0, level, false)
        }
        getdocsmenu(id?:0, level, true)
    }

    /**
     * Requests the menu for menuid in the user's language, as mapped by AppUtil, keeps only the
     * children of the matching node, and ends the list's refresh state when the request either
     * succeeds or fails.
     */
    private fun getdocsmenu(menuid: Int, level: Int? = null, showLoading: Boolean) {
        val language = UserInfo.getInstance().userLanguage
        if (showLoading) {
            showLoadingDialog()
        }
        // The request runs on the io scheduler and its result is delivered on the main thread; the
        // subscription is bound to the activity lifecycle.
        HttpManager.getApiService().getdocsmenu("Royal Q", menuid, AppUtil.getAnnounceLanguage(language), level)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                // Runs after both success and error, and also on refreshes where no dialog was
                // shown.
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<AnnounceTitleBean>() {
                override fun onSuccess(t: AnnounceTitleBean) {
                    // Example: for menuid 5 and data [{menuid 5, children [a with content "x", b
                    // with empty content]}], the list is [a]; a node that matches but has no
                    // children does not stop the scan.
                    val list = mutableListOf<AnnounceTitleBean.Data>()
                    if (!t.data.isNullOrEmpty()) {
                        for (d in t.data) {
                            if (d.menuid == menuid) {
                                if (!d.children.isNullOrEmpty()) {
                                    for (c in d.children) {
                                        if (!c.content.isNullOrEmpty()) {
                                            list.add(c)
                                        }
                                    }
                                    break
                                }
                            }
                        }
                    }
                    // An empty list replaces any earlier items, so a response without a match
                    // clears the screen.
                    adapter?.setData(list)
                    findViewById<LRecyclerView>(R.id.recycler_view).refreshComplete(0, list.size)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                }

                override fun onError(e: Throwable) {
                    // On failure the current items stay and only the refresh indicator is stopped.
                    findViewById<LRecyclerView>(R.id.recycler_view).refreshComplete(0)
                }
            })
    }

}
