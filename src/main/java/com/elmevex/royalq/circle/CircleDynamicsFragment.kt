/*
 * Shows a paged feed of circle articles and hides any whose id is on the dynamics blacklist kept
 * by SystemCenter. init sets up the adapter, the item callbacks, pull-to-refresh and load-more,
 * then calls refresh to load the first page. The list mList is shared by paging, blacklist pruning
 * and deletion, and each of them hands it back to the adapter after changing it. Item actions open
 * other screens, or call the highlight, delete and like endpoints, each behind a loading dialog
 * that doFinally closes. An RxBus subscription made in init and removed in onDestroy prunes the
 * loaded list whenever a blacklist event is posted.
 */
package com.elmevex.royalq.circle

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.circle.adapter.CircleDynamicsAdapter
import com.elmevex.royalq.dialog.ArticleActionDialog
import com.elmevex.royalq.module.CircleArticleBean
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.showToast
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_circle_dynamics.*

/**
 * 圈子-动态
 */
class CircleDynamicsFragment : BaseFragment() {

    // Bus stream returned by register, kept so that onDestroy can unregister the same instance.
    private var observable: Observable<RxBusBean>? = null

    var adapter: CircleDynamicsAdapter? = null

    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null

    // Items gathered across pages, in server order minus blacklisted ids; it stays null until the
    // first successful load.
    private var mList: MutableList<CircleArticleBean>? = null

    // Index of the first item of the page to request; load-more adds limit, so the requests go 0,
    // 20, 40 and so on.
    private var offset = 0

    private var limit = 20

    // While false, refresh() does nothing, so the list is not reloaded. It starts true so the
    // first refresh loads, is cleared before opening detail, gallery or share, and is set again
    // before editing.
    private var backRefresh = true

    override fun getLayoutId(): Int {
        return R.layout.fragment_circle_dynamics
    }

    private fun initObservable() {
        // register returns the stream that is stored and subscribed here; events whose id is not
        // the blacklist constant are ignored.
        observable = RxBus.getInstance().register(RxBusBean::class.java).apply {
            subscribe(
                {
                    if (it.id == BusConstants.BUS_DYNAMICS_BLACKLIST) {
                        refreshDynamicsBlacklist()
                    }
                }
            )
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // The subscription is made before the first load, so a blacklist event posted during
        // loading is not missed.
        initObservable()

        recycler_view.setLayoutManager(LinearLayoutManager(requireContext()))
        adapter = CircleDynamicsAdapter(requireContext())
        // The custom adapter is wrapped so that LRecyclerView can add its refresh header and
        // load-more footer around it.
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.setAdapter(mLRecyclerViewAdapter)
        adapter!!.setOnItemClickListener(object : CircleDynamicsAdapter.OnItemClickListener {
            // Forwards the two ids as aid and id with type "article"; the liked flag is not sent,
            // and nothing in the list is updated afterwards.
            override fun onZanClick(aid: Long, l: Long, liked: Boolean) {
                contentLike(aid, l, "article")
            }

            override fun onImageGalleryClick() {
                backRefresh = false
            }

            override fun onItemClick(bean: CircleArticleBean) {
                backRefresh = false
                // The third argument is true only when the article's groupOwner equals the current
                // user's id.
                ArticleDetailActivity.start(
                    requireContext(),
                    bean.id,
                    bean.groupOwner == UserInfo.getInstance().getUserBean()?.id,
                    false,
                    bean.userId,
                    bean.nickname
                )
            }

            override fun onCommentClick(bean: CircleArticleBean) {
                backRefresh = false
                // Same call as onItemClick, with an extra trailing true argument.
                ArticleDetailActivity.start(
                    requireContext(),
                    bean.id,
                    bean.groupOwner == UserInfo.getInstance().getUserBean()?.id,
                    false,
                    bean.userId,
                    bean.nickname,
                    true
                )
            }

            override fun onActionClick(position: Int, bean: CircleArticleBean) {
                // The options the dialog offers depend on whether the user owns the group or wrote
                // the article, and on the current highlight state; the chosen type string is then
                // dispatched below.
                ArticleActionDialog(
                    requireContext(),
                    isOwner = bean.groupOwner == UserInfo.getInstance().getUserBean()?.id,
                    fromImgDetail = false,
                    isAuthor = bean.userId == UserInfo.getInstance().getUserBean()?.id,
                    highlight = bean.highlight,
                    callback = object : ArticleActionDialog.Callback {
                        override fun onItemClick(type: String) {
                            when (type) {
                                "edit" -> {
                                    backRefresh = true
                                    ArticlePublishActivity.start(
                                        requireContext(),
                                        bean.gid,
                                        bean
                                    )
                                }
                                "delete" -> {
                                    // Deletion happens only after the positive button is pressed;
                                    // cancel just closes the dialog.
                                    AlertDialog.Builder(requireContext())
                                        .setMessage(resources.getString(R.string.delete_article_tips))
                                        .setNegativeButton(
                                            resources.getString(R.string.cancel),
                                            null
                                        )
                                        .setPositiveButton(resources.getString(R.string.confirm)) { di, _ ->
                                            di.dismiss()
                                            articleDel(bean)
                                        }.show()
                                }
                                "share" -> {
                                    backRefresh = false
                                    ArticleShareActivity.start(requireContext(), bean.id)
                                }
                                "complaint" -> {
                                    CircleComplaintActivity.start(
                                        requireContext(),
                                        bean.id,
                                        "article"
                                    )
                                }
                                "blacklist" -> {
                                    // The item is not removed here directly. The id is stored
                                    // first and then the event is posted, so this fragment's own
                                    // subscriber, refreshDynamicsBlacklist, finds it and prunes
                                    // the list.
                                    SystemCenter.getInstance().addDynamicsBlack(bean.id)
                                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_DYNAMICS_BLACKLIST))
                                }
                                "essence" -> {
                                    highlight(position, bean)
                                }
                            }
                        }
                    }
                ).show()
            }
        })

        // Refresh reloads from offset 0 without the loading dialog; offset 0 makes onSuccess clear
        // the old items.
        recycler_view.setOnRefreshListener {
            offset = 0
            articleList(false)
        }

        // Advances to the next page before the request; onError steps back if the request fails.
        recycler_view.setOnLoadMoreListener {
            offset += limit
            articleList(false)
        }

        refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        observable?.let {
            RxBus.getInstance().unregister(RxBusBean::class.java, it)
        }
    }

    // Public entry point for reloading from the first page with the loading dialog, skipped while
    // backRefresh is false.
    fun refresh() {
        if (backRefresh) {
            offset = 0
            articleList(true)
        }
    }

    // Matches are collected first and removed afterwards with removeAll, since removing inside
    // forEach would modify the list while iterating it. Nothing happens when the blacklist is
    // empty or no items are loaded.
    private fun refreshDynamicsBlacklist() {
        val dynamicsBlacklist = SystemCenter.getInstance().dynamicsBlacklist
        val listRemove = mutableListOf<CircleArticleBean>()
        if (!dynamicsBlacklist.isNullOrEmpty()) {
            mList?.let {
                if (it.isNotEmpty()) {
                    it.forEach { item ->
                        if (dynamicsBlacklist.contains(item.id)) {
                            listRemove.add(item)
                        }
                    }
                    it.removeAll(listRemove)
                    adapter?.setData(mList)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    // Loads one page at the current offset, then merges it into mList, updates the no-more state
    // and shows or hides the empty view.
    private fun articleList(showProgress: Boolean) {
        if (showProgress) {
            showLoadingDialog()
        }

        HttpManager.getApiService().articleList(offset, limit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<CircleArticleBean>() {
                override fun onSuccess(t: MutableList<CircleArticleBean>?, total: Int) {
                    if (mList == null) {
                        mList = mutableListOf()
                    }
                    // A first page replaces everything and turns load-more back on.
                    if (offset == 0) {
                        mList!!.clear()
                        recycler_view?.setNoMore(false)
                    }
                    // Blacklisted ids are dropped as the page is appended: a page of 20 with 2
                    // blacklisted adds 18 items.
                    if (!t.isNullOrEmpty()) {
                        val list = SystemCenter.getInstance().dynamicsBlacklist
                        if (!list.isNullOrEmpty()) {
                            t.forEach {
                                if (!list.contains(it.id)) {
                                    mList!!.add(it)
                                }
                            }
                        } else {
                            mList!!.addAll(t)
                        }
                    }
                    adapter?.setData(mList)
                    // The end is detected from the raw page size before filtering. A page of 7
                    // marks no more; a full page of 20 with 3 blacklisted items does not.
                    if ((t?.size ?: 0) < limit) {
                        recycler_view?.setNoMore(true)
                    }
                    recycler_view?.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()

                    // With no items, the empty view is shown and the load-more footer is hidden.
                    if (mList.isNullOrEmpty()) {
                        empty_view?.visibility = View.VISIBLE
                        recycler_view?.setFooterVisibility(View.GONE)
                    } else {
                        empty_view?.visibility = View.GONE
                        recycler_view?.setFooterVisibility(View.VISIBLE)
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Undoes the load-more advance: if the page at 40 fails, offset goes back to
                    // 20, so the next load-more asks for 40 again. A failed first page keeps
                    // offset at 0.
                    if (offset > 0) {
                        offset -= limit
                    }
                    recycler_view?.refreshComplete(0)
                }
            })
    }

    // Sends the negation of the current highlight. On success the toast is picked from the old
    // value, the flag is flipped locally, and only that row is redrawn.
    fun highlight(position: Int, bean: CircleArticleBean) {
        showLoadingDialog()

        val body = JsonObject().apply {
            addProperty("aid", bean.id.toLong())
            addProperty("highlight", !bean.highlight)
        }

        HttpManager.getApiService().highlight(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    if (!bean.highlight) {
                        requireContext().showToast(resources.getString(R.string.essence_set_success))
                    } else {
                        requireContext().showToast(resources.getString(R.string.essence_unset_success))
                    }
                    bean.highlight = !bean.highlight
                    adapter?.notifyItemChanged(position)
                }
            })
    }

    // Sends the article id and group id. On success the bean is removed from mList, the list is
    // given back to the adapter, and the empty view is toggled.
    fun articleDel(bean: CircleArticleBean) {
        showLoadingDialog()

        val body = JsonObject().apply {
            addProperty("id", bean.id.toLong())
            addProperty("gid", bean.gid.toLong())
        }

        HttpManager.getApiService().articleDel(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    requireContext().showToast(resources.getString(R.string.delete_success))
                    mList?.remove(bean)
                    adapter?.setData(mList)
                    if (mList.isNullOrEmpty()) {
                        empty_view?.visibility = View.VISIBLE
                        recycler_view.setFooterVisibility(View.GONE)
                    } else {
                        empty_view?.visibility = View.GONE
                        recycler_view.setFooterVisibility(View.VISIBLE)
                    }
                }
            })
    }

    // Posts a like for the given ids; the success handler is empty, so the screen shows no change
    // beyond the closed loading dialog.
    private fun contentLike(aid: Long?, l: Long?, type: String) {
        showLoadingDialog()

        val body = JsonObject().apply {
            addProperty("aid", aid)
            addProperty("id", l)
            addProperty("type", type)
        }

        HttpManager.getApiService().contentLike(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {

                }
            })
    }

}
