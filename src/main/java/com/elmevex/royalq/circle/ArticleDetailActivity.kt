/*
 * Shows one circle article with its paged comment list, and lets the user like, comment, reply,
 * delete and manage it. init builds a recycler whose two header views (article body and comment
 * title) sit above the CommentAdapter rows. It loads the first comment page, and onResume loads
 * the article. Every network call runs on the io scheduler, returns on the main thread, is bound
 * to the lifecycle and closes the loading dialog in doFinally. Results are kept in articleBean and
 * mList, and the refresh helpers turn them into header views and counters. Counters are adjusted
 * locally after likes, comments and deletes. Commenting first checks membership and may route to
 * activation or deposit screens.
 */
package com.elmevex.royalq.circle

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.JsonObject
import com.maning.imagebrowserlibrary.MNImageBrowser
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.adapter.ArticleImageAdapter
import com.elmevex.royalq.circle.adapter.CommentAdapter
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.ArticleActionDialog
import com.elmevex.royalq.dialog.CommentDialog
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.member.ActivateActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.CircleArticleBean
import com.elmevex.royalq.module.CircleMemberBean
import com.elmevex.royalq.module.CommentBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.GlideImageEngine
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.widget.EmptyView
import com.elmevex.royalq.widget.NoScrollGridView
import de.hdodenhof.circleimageview.CircleImageView
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat

class ArticleDetailActivity : BaseSwipeActivity() {

    /**
     * Article id from the launching intent; it is parsed with toLong for the comment, like and
     * delete requests.
     */
    var articleId: String? = null
    /**
     * Id passed in as userId at launch. It is the adapter's initial author and gates the delete
     * option and the action dialog's own-article flag.
     */
    private var userId: String? = null
    private var nickname: String? = null
    private var ownerId: String? = null
    /**
     * Both stay null until groupRole succeeds. refreshArticle calls groupRole only while both are
     * null, so a failed lookup is retried on the next article load.
     */
    private var isAdmin: Boolean? = null
    /**
     * When true, showCommentDialog shows a muted toast instead of the comment input.
     */
    private var isMute: Boolean? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var headView: View? = null
    private var headCommentView: View? = null
    private var headerHolder: HeaderHolder? = null
    private var headerCommentHolder: HeaderCommentHolder? = null
    private var adapter: CommentAdapter? = null
    private var mList: MutableList<CommentBean>? = null
    /**
     * Top-level comment paging: offset grows by limit on each load-more and goes back to 0 on
     * refresh, add and delete.
     */
    private var offset = 0
    private var limit = 5
    /**
     * Paging for the replies of one comment, set by onExpandClick just before childrenComment
     * reads it.
     */
    private var childrenOffset = 0
    private var childrenLimit = 5
    /**
     * True when the current user is the article's group owner; set in refreshArticle and passed to
     * ArticleActionDialog.
     */
    private var isOwner = false
    var articleBean: CircleArticleBean? = null
    private val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    /**
     * onResume reloads the article only while this is true. The share and image-browser paths set
     * it false, so returning from them keeps the current state, and it stays false until the edit
     * action sets it back to true.
     */
    var backRefresh: Boolean = true
    override fun getLayoutId(): Int {
        return R.layout.activity_article_detail
    }

    companion object {
        private const val EXTRA_ID = "extra_id"
        private const val EXTRA_OWNER = "extra_owner"
        private const val EXTRA_ADMIN = "extra_adminr"
        private const val EXTRA_USER = "extra_user"
        private const val EXTRA_NICKNAME = "extra_nickname"
        private const val EXTRA_COMMENT = "extra_comment"
        /**
         * Packs the arguments into extras under the keys above and starts the screen. showComment
         * asks init to open the comment input at once.
         */
        fun start(
            context: Context,
            id: String?,
            isOwner: Boolean?,
            isAdmin: Boolean?,
            userId: String?,
            nickname: String?,
            showComment: Boolean? = false
        ) {
            val intent = Intent(context, ArticleDetailActivity::class.java)
            intent.putExtra(EXTRA_ID, id)
            intent.putExtra(EXTRA_OWNER, isOwner)
            intent.putExtra(EXTRA_ADMIN, isAdmin)
            intent.putExtra(EXTRA_USER, userId)
            intent.putExtra(EXTRA_NICKNAME, nickname)
            intent.putExtra(EXTRA_COMMENT, showComment)
            context.startActivity(intent)
        }
    }

    /**
     * Reads the extras, attaches the comment adapter and header views to the recycler, and wires
     * every click listener. It ends by loading the first comment page with the loading dialog; the
     * article itself is loaded by onResume.
     */
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        articleId = intent?.getStringExtra(EXTRA_ID)
        ownerId = intent?.getStringExtra(EXTRA_OWNER)
        userId = intent?.getStringExtra(EXTRA_USER)
        nickname = intent?.getStringExtra(EXTRA_NICKNAME)
        val showComment = intent?.getBooleanExtra(EXTRA_COMMENT, false) ?: false
        findViewById<LxRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        adapter = CommentAdapter(this)
        adapter!!.setAuthor(userId)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        findViewById<LxRecyclerView>(R.id.recycler_view).adapter = mLRecyclerViewAdapter
        adapter!!.setOnItemClickListener(object : CommentAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, commentId: Long, itemUserId: String, itemNickname: String) {
                // isFastClick guards against double taps opening two dialogs.
                if (OtherUtils.isFastClick()) {
                    return
                }
                showCommentDialog(itemNickname, true, commentId, itemUserId)
            }

            // Reply paging rule: with no replies loaded, fetch from 0. With 3 or fewer, fetch from
            // the count already shown, e.g. 3 shown gives offset 3. Otherwise also fetch from the
            // count already shown for that comment, e.g. 8 shown gives offset 8.
            override fun onExpandClick(position: Int, item: CommentBean) {
                // isNullOrEmpty already covers null, so this branch starts a fresh reply page
                // whenever none are shown.
                if (item.children == null || item.children.isNullOrEmpty()) {
                    childrenOffset = 0
                } else if (item.children.size <= 3) {
                    childrenOffset = item.children.size
                } else {
                    childrenOffset = item.children.size
                }
                childrenComment(position, item.id.toString())
            }

            override fun onItemLongClick(position: Int, itemUserId: String, id: Long, content: String) {
                // Index 0 is always copy. Index 1 (delete) exists only when the comment's author
                // or the userId passed at launch is the current user, so the when below can only
                // reach branch 1 in those cases.
                val items = ArrayList<String>()
                items.add(resources.getString(R.string.copy))
                if (itemUserId == UserInfo.instance.userBean?.id) {
                    items.add(resources.getString(R.string.delete))
                } else if (userId == UserInfo.instance.userBean?.id) {
                    items.add(resources.getString(R.string.delete))
                }
                AlertDialog.Builder(this@ArticleDetailActivity)
                    .setAdapter(ArrayAdapter(this@ArticleDetailActivity, android.R.layout.simple_list_item_1, items.toTypedArray())) { dialog, which ->
                        dialog.dismiss()
                        when (which) {
                            0 -> {
                                val myClipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                myClipboard.setText(content)
                                showToast(this@ArticleDetailActivity, getString(R.string.copy_success))
                            }

                            1 -> {
                                AlertDialog.Builder(this@ArticleDetailActivity)
                                    .setMessage(resources.getString(R.string.comment_delete_tips))
                                    .setNegativeButton(resources.getString(R.string.cancel), null)
                                    .setPositiveButton(resources.getString(R.string.confirm)) { dialog1, which1 ->
                                        dialog1.dismiss()
                                        delComment(articleId?.toLong(), id)
                                    }
                                    .show()
                            }
                        }
                    }.show()
            }

            override fun onZanClick(position: Int, aid: Long, cid: Long, isLike: Boolean) {
                // Sends the opposite of the current state, so the request toggles the like; the
                // comment row itself is not updated here.
                contentLike(aid, cid, "comment", !isLike)
            }

        })

        // Headers are added in order, so the article body sits above the comment title and empty
        // view.
        headView = LayoutInflater.from(this).inflate(R.layout.header_article_detail, null)
        headerHolder = HeaderHolder(headView!!)
        mLRecyclerViewAdapter!!.addHeaderView(headView!!)
        headCommentView = LayoutInflater.from(this).inflate(R.layout.header_article_detail_comment, null)
        headerCommentHolder = HeaderCommentHolder(headCommentView!!)
        mLRecyclerViewAdapter!!.addHeaderView(headCommentView!!)
        // Pull-to-refresh restarts comment paging and reloads the article without the loading
        // dialog.
        findViewById<LxRecyclerView>(R.id.recycler_view).setOnRefreshListener {
            offset = 0
            articleComment(false)
            articleDetail(false)
        }
        findViewById<LxRecyclerView>(R.id.recycler_view).setOnLoadMoreListener {
            // Advances to the next page; articleComment's onError subtracts limit again if the
            // request fails. For example, with limit 5, offset goes 0 to 5 and drops back to 0 on
            // error.
            offset = offset + limit
            articleComment(false)
        }

        headerHolder?.iv_circle_action?.setOnClickListener {
            // The flags choose which actions the dialog offers: group owner, admin, the article
            // being the current user's own, and current highlight state.
            val dialog = ArticleActionDialog(
                this,
                isOwner,
                isAdmin ?: false,
                userId == UserInfo.instance.userBean?.id,
                articleBean?.highlight == true,
                object : ArticleActionDialog.Callback {
                    override fun onItemClick(type: String) {
                        when (type) {
                            "complaint" -> {
                                CircleComplaintActivity.start(this@ArticleDetailActivity, articleId, "article")
                            }

                            "edit" -> {

                                // Returning from the editor should reload the article, so the
                                // resume refresh is turned back on.
                                backRefresh = true
                                ArticlePublishActivity.start(this@ArticleDetailActivity, articleBean?.gid, articleBean)
                            }

                            "share" -> {
                                backRefresh = false
                                ArticleShareActivity.start(this@ArticleDetailActivity, articleId)
                            }

                            "essence" -> {
                                highlight(articleBean)
                            }

                            "delete" -> {
                                AlertDialog.Builder(this@ArticleDetailActivity)
                                    .setMessage(resources.getString(R.string.delete_article_tips))
                                    .setNegativeButton(resources.getString(R.string.cancel), null)
                                    .setPositiveButton(resources.getString(R.string.confirm)) { dialog1, which1 ->
                                        dialog1.dismiss()
                                        articleDel(articleBean)
                                    }
                                    .show()
                            }

                            "blacklist" -> {
                                // Records the article as hidden, tells other screens over RxBus,
                                // and leaves the screen.
                                SystemCenter.instance.addDynamicsBlack(articleId)
                                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_DYNAMICS_BLACKLIST))
                                finish()
                            }
                        }
                    }
                })
            dialog.show()
        }
        findViewById<TextView>(R.id.tv_comment_edit).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            showCommentDialog(nickname, false)
        }
        if (showComment) {
            // Posting defers the dialog until the view's message queue runs, which is after init
            // has returned.
            findViewById<TextView>(R.id.tv_comment_edit).post {
                showCommentDialog(nickname, false)
            }
        }
        findViewById<TextView>(R.id.tv_comment).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            showCommentDialog(nickname, false)
        }
        findViewById<TextView>(R.id.tv_zan).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Like toggling sends the article id as both aid and id with type "article";
            // contentLike's success path then updates the local counter.
            val isLike = articleBean?.liked == true
            contentLike(articleId?.toLong(), articleId?.toLong(), "article", !isLike)


        }
        findViewById<TextView>(R.id.tv_share).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            backRefresh = false
            ArticleShareActivity.start(this, articleId)
        }
        offset = 0
        articleComment(true)
    }

    /**
     * Loads the article on first show and on each later return while backRefresh is true, so the
     * header, counters and group role stay current.
     */
    override fun onResume() {
        super.onResume()
        if (backRefresh) {
            articleDetail(true)
        }
    }

    /**
     * Comment entry point, used both for new comments and for replies when cid and replyUserId are
     * given. An expired member sees ExpiredDialog before the activation check; any other non-valid
     * member goes straight to the check with isActivate false; otherwise a mute blocks input. The
     * check fetches the fee first when none is cached.
     */
    private fun showCommentDialog(
        nickname: String?,
        isReply: Boolean,
        cid: Long? = null,
        replyUserId: String? = null
    ) {
        val userBean = UserInfo.instance.userBean
        if (userBean != null && userBean.isMembershipExpired) {
            ExpiredDialog(this@ArticleDetailActivity) {
                    val activeFee = SystemCenter.instance.activeFee
                if (activeFee.isNullOrEmpty()) {
                    checkBalanceForActivateWithFee(true)
                } else {
                    checkBalanceForActivate(true)
                }
            }.show()
            return
        }
        if (userBean != null && !userBean.isMembershipValid) {
            val activeFee = SystemCenter.instance.activeFee
            if (activeFee.isNullOrEmpty()) {
                checkBalanceForActivateWithFee(false)
            } else {
                checkBalanceForActivate(false)
            }
            return
        }
        if (isMute == true) {
            showToast(this, resources.getString(R.string.in_circle_mute))
        } else {
            CommentDialog(
                this,
                nickname,
                isReply,
                object : CommentDialog.Callback {
                    override fun callback(content: String) {
                        addComment(articleId?.toLong(), content, cid, replyUserId)
                    }
                }).show()
        }
    }

    /**
     * Stores the article and rebuilds the header from it. Nothing changes on a null result except
     * that articleBean becomes null.
     */
    private fun refreshArticle(data: CircleArticleBean?) {
        articleBean = data
        if (data != null) {
            // Compares the group owner with the current user, not the article author.
            isOwner = data?.groupOwner == UserInfo.instance.userBean?.id
            // From here the adapter marks the article's actual author, replacing the userId given
            // at launch.
            adapter?.setAuthor(data?.userId)
            AppUtil.loadHeadImage(mContext, data.userId, headerHolder?.civ_head)
            nickname = data.nickname
            headerHolder?.tv_name?.text = data.nickname
            headerHolder?.tv_time?.text = sdf.format(data.createdAt)
            if (data.highlight) {
                headerHolder?.tv_essence?.visibility = View.VISIBLE
            } else {
                headerHolder?.tv_essence?.visibility = View.GONE
            }
            if (data.content.isNullOrEmpty()) {
                headerHolder?.tv_content?.visibility = View.GONE
            } else {
                headerHolder?.tv_content?.visibility = View.VISIBLE
                headerHolder?.tv_content?.text = data.content
            }
            // More than one picture uses the grid, and exactly one uses the single image view
            // sized from its real dimensions. With no pictures, both are hidden.
            if (data.pictures != null
                && !data.pictures.isNullOrEmpty()
                && data.pictures.size > 1
            ) {
                headerHolder?.gv_picture?.visibility = View.VISIBLE
                headerHolder?.iv_image?.visibility = View.GONE
                headerHolder?.gv_picture?.adapter = ArticleImageAdapter(mContext, data.pictures)
                val imagePaths = ArrayList<String>()
                for (p in data.pictures) {
                    // Each picture entry is an identifier appended to a fixed image base path to
                    // build a full URL for the browser.
                    imagePaths.add("https://api.example/sso/image/$p")
                }
                headerHolder?.gv_picture?.setOnItemClickListener { parent, view, position, id ->
                    if (OtherUtils.isFastClick()) {
                        return@setOnItemClickListener
                    }
                    // Viewing images should not reload the article on return.
                    backRefresh = false
                    MNImageBrowser.with(mContext)
                        .setCurrentPosition(position)
                        .setImageEngine(GlideImageEngine())
                        .setImageList(imagePaths)
                        .setFullScreenMode(true)
                        .show()
                }
            } else if (data.pictures != null && !data.pictures.isNullOrEmpty()) {
                headerHolder?.iv_image?.visibility = View.VISIBLE
                headerHolder?.gv_picture?.visibility = View.GONE
                val picture = "https://api.example/sso/image/${data.pictures[0]}"
                if (headerHolder?.iv_image != null) {
                    // The first load only reads the drawable's intrinsic size; the second load
                    // draws it at the computed size.
                    Glide.with(mContext).load(picture).into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            // Scale the image down to fit within 293x150 dp, keeping its aspect ratio
                            var w = resource.intrinsicWidth
                            var h = resource.intrinsicHeight
                            val maxW = SizeUtils.dp2px(293f)
                            val maxH = SizeUtils.dp2px(150f)
                            // Height is clamped first, then width, with integer division. For
                            // example, with maxH 450 and maxW 879 px, a 1000x600 image becomes
                            // 750x450 and needs no width step.
                            if (h > maxH) {
                                w = w * maxH / h
                                h = maxH
                            }
                            if (w > maxW) {
                                h = h * maxW / w
                                w = maxW
                            }
                            Glide.with(mContext).load(picture).override(w, h).into(headerHolder!!.iv_image)
                        }
                    })
                    val imagePaths = arrayListOf(picture)
                    headerHolder!!.iv_image.setOnClickListener {
                        if (OtherUtils.isFastClick()) {
                            return@setOnClickListener
                        }
                        backRefresh = false
                        MNImageBrowser.with(mContext)
                            .setCurrentPosition(0)
                            .setImageEngine(GlideImageEngine())
                            .setImageList(imagePaths)
                            .setFullScreenMode(true)
                            .show()
                    }
                }
            } else {
                headerHolder?.gv_picture?.visibility = View.GONE
                headerHolder?.iv_image?.visibility = View.GONE
            }
            // Counters are redrawn from the new bean. The role lookup runs only until isAdmin or
            // isMute has been set.
            refreshArticleComment()
            refreshArticleZan()
            if (isAdmin == null && isMute == null) {
                groupRole()
            }
        }
    }


    /**
     * Asks for the first group member (offset 0, limit 1) filtered by the current user's id. An
     * empty or null result sets both flags false, so no further lookups happen.
     */
    private fun groupRole() {
        showLoadingDialog()
        HttpManager.getApiService().groupMember(
            0, 1,
            articleBean?.gid,
            null,
            UserInfo.instance.userBean?.id
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseListObserver2<CircleMemberBean>() {
                override fun onSuccess(list: List<CircleMemberBean>?, total: Int) {
                    isAdmin = list != null && list.size > 0 && list[0].role == "admin"
                    isMute = list != null && list.size > 0 && list[0].mute == true
                }
            })
    }

    /**
     * Fetches the article and passes it to refreshArticle. isLoad only decides whether the loading
     * dialog is shown.
     */
    private fun articleDetail(isLoad: Boolean) {
        if (isLoad) {
            showLoadingDialog()
        }
        HttpManager.getApiService().articleDetail(articleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseObserver<CircleArticleBean>() {
                override fun onSuccess(data: CircleArticleBean?) {
                    refreshArticle(data)
                }
            })
    }

    /**
     * Loads one page of top-level comments at the current offset. Offset 0 replaces mList, and any
     * other offset appends to it.
     */
    private fun articleComment(isLoad: Boolean) {
        if (isLoad) {
            showLoadingDialog()
        }
        HttpManager.getApiService().articleComment(
            offset,
            limit,
            articleId
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<CommentBean>() {

                override fun onSuccess(list: List<CommentBean>?, total: Int) {
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    if (offset == 0) {
                        mList?.clear()
                        // A new first page clears the no-more state left by earlier paging.
                        findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(false)
                    }
                    if (!list.isNullOrEmpty()) {
                        mList?.addAll(list)
                    }
                    adapter?.setData(mList)
                    // A short page ends paging. For example, with limit 5, a page of 3 marks no
                    // more data.
                    if ((list?.size ?: 0) < limit) {
                        findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(true)
                    }
                    findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // The empty view lives in the comment header, so it shows even when there are
                    // no rows; the footer is hidden then.
                    if (mList == null || mList!!.isEmpty()) {
                        headerCommentHolder?.empty_view?.visibility = View.VISIBLE
                        findViewById<LxRecyclerView>(R.id.recycler_view).setFooterVisibility(View.GONE)
                    } else {
                        headerCommentHolder?.empty_view?.visibility = View.GONE
                    }
                }

                // Undoes the load-more step so the same page is asked for again next time.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    if (offset > 0) {
                        offset -= limit
                    }
                    findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(0)
                }
            })
    }

    /**
     * Appends one page of replies to the comment at position, using childrenOffset and
     * childrenLimit. Replies are added only when position is still inside mList, because a refresh
     * may have replaced the list meanwhile.
     */
    private fun childrenComment(position: Int, cid: String?) {
        showLoadingDialog()
        HttpManager.getApiService().childrenComment(
            childrenOffset,
            childrenLimit,
            articleId,
            cid
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseListObserver2<CommentBean.Children>() {
                override fun onSuccess(list: List<CommentBean.Children>?, total: Int) {
                    if (mList != null && position < mList!!.size) {
                        if (list != null && !list.isEmpty()) {
                            // Relies on children being non-null for a comment that can be
                            // expanded.
                            mList!![position].children!!.addAll(list)
                        }
                        adapter?.updateItem(mList, position)
                    }
                }
            })
    }

    /**
     * Posts a new comment, or a reply when cid and cUserId are given (both are left out of the
     * JSON when null). On success it reloads the first comment page and bumps the local count by
     * one, so the header changes without refetching the article.
     */
    private fun addComment(aid: Long?, content: String?, cid: Long? = null, cUserId: String? = null) {
        showLoadingDialog()
        val obj = JsonObject()
        obj.addProperty("aid", aid)
        obj.addProperty("content", content)
        if (cid != null) {
            obj.addProperty("cid", cid)
        }
        if (cUserId != null) {
            obj.addProperty("cUserId", cUserId)
        }
        HttpManager.getApiService().addComment(obj)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(data: JsonObject) {
                    showToast(this@ArticleDetailActivity, resources.getString(R.string.comment_sent))
                    offset = 0
                    articleComment(true)
                    // commentNum is a string; empty or null counts as 0, so "7" becomes 8.
                    val commentNum = if (articleBean?.commentNum.isNullOrEmpty()) 0 else articleBean!!.commentNum.toLong()
                    if (articleBean != null) {
                        articleBean!!.commentNum = (commentNum + 1).toString()
                    }
                    refreshArticleComment()
                }
            })
    }


    /**
     * Deletes a comment by article and comment id. On success it reloads the first page and lowers
     * the local count, held at 0 or more, so "0" stays "0".
     */
    private fun delComment(aid: Long?, commentId: Long) {
        showLoadingDialog()
        val obj = JsonObject()
        obj.addProperty("aid", aid)
        obj.addProperty("id", commentId)
        HttpManager.getApiService().delComment(obj)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(data: JsonObject) {
                    showToast(this@ArticleDetailActivity, resources.getString(R.string.delete_success))
                    offset = 0
                    articleComment(true)
                    val commentNum = if (articleBean?.commentNum.isNullOrEmpty()) 0 else articleBean!!.commentNum.toLong()

                    if (articleBean != null) {
                        var a = commentNum - 1
                        if (a < 0) {
                            a = 0
                        }
                        articleBean!!.commentNum = a.toString()
                    }
                    refreshArticleComment()
                }
            })
    }

    /**
     * Formats the count for the comment header and for the bottom bar. Counts above 1000 are cut
     * (not rounded) to two decimals of thousands with trailing zeros removed. For example, 12345
     * gives 12.34K and 1500 gives 1.5K, while 1000 itself shows as 1000.
     */
    private fun refreshArticleComment() {
        val commentNum = if (articleBean?.commentNum.isNullOrEmpty()) "0" else articleBean!!.commentNum
        // The header shows the label alone at 0, and the label with the count in full-width
        // parentheses otherwise.
        headerCommentHolder?.tv_header_comment?.text =
            if (commentNum.toLong() > 1000) {
                "${mContext.getString(R.string.comment)}（${OtherUtils.numberFormatLocal(
                    BigDecimal(commentNum)
                        .divide(BigDecimal("1000"), 2, RoundingMode.DOWN)
                        .stripTrailingZeros().toPlainString()
                )}K）"
            } else if (commentNum.toLong() > 0) {
                "${mContext.getString(R.string.comment)}（$commentNum）"
            } else {
                mContext.getString(R.string.comment)
            }
        // The bar shows an empty string rather than 0.
        findViewById<TextView>(R.id.tv_comment).text =
            if (commentNum.toLong() > 1000) {
                "${OtherUtils.numberFormatLocal(
                    BigDecimal(commentNum)
                        .divide(BigDecimal("1000"), 2, RoundingMode.DOWN)
                        .stripTrailingZeros().toPlainString()
                )}K"
            } else if (commentNum.toLong() > 0) {
                commentNum
            } else {
                ""
            }
    }

    /**
     * Writes the like count with the same thousands rule as comments and marks the button selected
     * when the article is liked.
     */
    fun refreshArticleZan() {
        val likeNum: Long = if (articleBean?.likeNum == null) 0 else articleBean!!.likeNum
        // The bar's own view: the comment rows listed above it carry views of the same id.
        val zan = (findViewById<View>(R.id.tv_comment_edit).parent as View).findViewById<TextView>(R.id.tv_zan)
        zan.text =
            if (likeNum > 1000) {
                "${OtherUtils.numberFormatLocal(
                    BigDecimal(likeNum.toString())
                        .divide(BigDecimal("1000"), 2, RoundingMode.DOWN)
                        .stripTrailingZeros().toPlainString()
                )}K"
            } else if (likeNum > 0) {
                likeNum.toString()
            } else {
                ""
            }
        zan.isSelected = articleBean?.liked == true
    }

    /**
     * Sends a like or unlike for an article or a comment. Only type "article" changes local state
     * on success: liked flips and likeNum moves by one, never below 0. Comment likes leave the
     * list as it is.
     */
    private fun contentLike(aid: Long?, id: Long?, type: String, isLike: Boolean) {
        showLoadingDialog()
        val obj = JsonObject()
        obj.addProperty("aid", aid)
        obj.addProperty("id", id)
        obj.addProperty("type", type)
        HttpManager.getApiService().contentLike(obj)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(data: JsonObject) {
                    if (type == "article") {
                        val likeNum: Long = if (articleBean?.likeNum == null) 0 else articleBean!!.likeNum
                        if (isLike) {
                            articleBean?.liked = true
                            if (articleBean != null) {
                                articleBean!!.likeNum = likeNum + 1
                            }
                        } else {
                            articleBean?.liked = false
                            if (articleBean != null) {
                                articleBean!!.likeNum = if (likeNum - 1 < 0) {
                                    0
                                } else {
                                    likeNum - 1
                                }
                            }
                        }
                        refreshArticleZan()

                    }
                }
            })
    }

    /**
     * Asks the server to set highlight to the opposite of the bean's current value. On success the
     * toast is chosen from the old value, then the flag is flipped and the essence tag follows it.
     */
    fun highlight(it: CircleArticleBean?) {
        showLoadingDialog()
        val obj = JsonObject()
        obj.addProperty("aid", it?.id?.toLong())
        obj.addProperty("highlight", !(it?.highlight == true))
        HttpManager.getApiService().highlight(obj)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(data: JsonObject) {
                    if (it != null && it.highlight) {
                        showToast(this@ArticleDetailActivity, resources.getString(R.string.essence_unset_success))
                    } else {
                        showToast(this@ArticleDetailActivity, resources.getString(R.string.essence_set_success))
                    }
                    if (it != null) {
                        it.highlight = !(it.highlight)
                    }
                    if (it != null && it.highlight) {
                        headerHolder?.tv_essence?.visibility = View.VISIBLE
                    } else {
                        headerHolder?.tv_essence?.visibility = View.GONE
                    }
                }
            })
    }

    /**
     * Deletes the article by id and group id, then closes the screen on success.
     */
    fun articleDel(it: CircleArticleBean?) {
        showLoadingDialog()
        val obj = JsonObject()
        obj.addProperty("id", it?.id?.toLong())
        obj.addProperty("gid", it?.gid?.toLong())
        HttpManager.getApiService().articleDel(obj)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(data: JsonObject) {
                    showToast(this@ArticleDetailActivity, resources.getString(R.string.delete_success))
                    finish()
                }
            })
    }

    /**
     * Caches the views of the article header so refreshArticle and the click wiring can reach
     * them; any of them may be null if the layout lacks that id.
     */
    inner class HeaderHolder(v: View) {
        val civ_head = v.findViewById<CircleImageView>(R.id.civ_head)
        val tv_name = v.findViewById<TextView>(R.id.tv_name)
        val tv_essence = v.findViewById<TextView>(R.id.tv_essence)
        val iv_circle_action = v.findViewById<ImageView>(R.id.iv_circle_action)
        val tv_time = v.findViewById<TextView>(R.id.tv_time)
        val tv_content = v.findViewById<TextView>(R.id.tv_content)
        val iv_image = v.findViewById<ImageView>(R.id.iv_image)
        val gv_picture = v.findViewById<NoScrollGridView>(R.id.gv_picture)
    }

    /**
     * Views of the comment header: the count title and the empty-list placeholder.
     */
    inner class HeaderCommentHolder(v: View) {
        val empty_view = v.findViewById<EmptyView>(R.id.empty_view)
        val tv_header_comment = v.findViewById<TextView>(R.id.tv_header_comment)

    }

    /**
     * Fetches the activation fee config, caches it, then chains into the account request. It
     * compares the USDT balance with that fee. The result decides between activation and deposit.
     */
    private fun checkBalanceForActivateWithFee(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        val api = HttpManager.getApiService()
        api.sysConfig("activate_cost")
            .flatMap { obj ->
                val data = obj.get("data").asString
                // Cache the activation fee, falling back to the default one
                SystemCenter.instance.activeFee = if (data.isNullOrEmpty()) "120" else data
                // flatMap makes the account request start only after the fee has been stored, so
                // onSuccess reads the new value.
                api.account(UserInfo.instance.userBean?.id)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(data: List<AccountBean>?) {
                    var balance = "0"
                    // Scans every account, so the last USDT entry wins; with none, the balance
                    // stays "0".
                    data?.forEach { if (it.asset == "USDT") balance = it.balance }
                    val thresholdStr = SystemCenter.instance.activeFee.let { if (it.isNullOrEmpty()) "120" else it }
                    // BigDecimal comparison, so a balance equal to the fee counts as enough.
                    val sufficient = balance.toBigDecimal() >= thresholdStr.toBigDecimal()
                    showActivateRequiredDialog(isActivate, sufficient, activateToIntent)
                }
            })
    }

    /**
     * Same balance check as above, but uses the fee already cached in SystemCenter.
     */
    private fun checkBalanceForActivate(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        HttpManager.getApiService().account(UserInfo.instance.userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(data: List<AccountBean>?) {
                    var balance = "0"
                    data?.forEach { if (it.asset == "USDT") balance = it.balance }
                    val thresholdStr = SystemCenter.instance.activeFee.let { if (it.isNullOrEmpty()) "120" else it }
                    val sufficient = balance.toBigDecimal() >= thresholdStr.toBigDecimal()
                    showActivateRequiredDialog(isActivate, sufficient, activateToIntent)
                }
            })
    }

    /**
     * With isActivate true (from ExpiredDialog), the user goes straight to activation when the
     * balance is enough, or to deposit when it is not. Otherwise a dialog explains what is needed
     * and offers later or the matching action. activateToIntent is passed along to either screen.
     */
    private fun showActivateRequiredDialog(isActivate: Boolean, balanceSufficient: Boolean, activateToIntent: Intent? = null) {
        if (isActivate) {
            if (balanceSufficient) {
                ActivateActivity.start(this, activateToIntent)
            } else {
                DepositActivity.start(this, "VERIFY_ACTIVATE", activateToIntent)
            }
        } else {
            if (balanceSufficient) {
                NewAlertDialog(
                    this,
                    getString(R.string.action_required),
                    getString(R.string.sufficient_balance_active),
                    getString(R.string.later),
                    getString(R.string.go_activate),
                ) {
                    ActivateActivity.start(this, activateToIntent)
                }.show()
            } else {
                NewAlertDialog(
                    this,
                    getString(R.string.action_required),
                    getString(R.string.insufficient_balance_deposit),
                    getString(R.string.later),
                    getString(R.string.go_deposit),
                ) {
                    DepositActivity.start(this, "VERIFY_ACTIVATE", activateToIntent)
                }.show()
            }
        }
    }
}
