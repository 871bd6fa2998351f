/*
 * Shows one circle's home screen: a header with the circle's profile, counts, the owner's summed
 * profit rate and chat-team buttons, followed by a paged, filterable list of the circle's
 * articles. init wires every view and click handler, and onResume, while backRefresh is set, fires
 * articleList, groupInfo and groupCount. groupInfo's result flows into refreshGroup, which fills
 * the header, picks the owner or visitor button set, and then calls userProfit and, for visitors,
 * getAdminSyncSet and groupRole. The shared fields offset, limit, highlight and mList drive paging
 * and filtering, while groupBean, isOwner and isAdmin gate the actions. Membership-gated actions
 * pass through membershipValid, and chat teams are created, joined and dismissed through the NIM
 * TeamService, with creation and dismissal then reported to the server through createGroup.
 */
package com.elmevex.royalq.circle

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.JsonObject
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nim.uikit.api.model.SimpleCallback
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.netease.nimlib.sdk.team.constant.TeamInviteModeEnum
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum
import com.netease.nimlib.sdk.team.model.CreateTeamResult
import com.netease.nimlib.sdk.team.model.Team
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.adapter.CircleArticleAdapter
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.ArticleActionDialog
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.member.ActivateActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.CircleArticleBean
import com.elmevex.royalq.module.CircleMemberBean
import com.elmevex.royalq.module.CreateGroupRequest
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.module.GroupCountBean
import com.elmevex.royalq.module.SyncSetBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.widget.EmptyView
import com.tbruyelle.rxpermissions2.RxPermissions
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import java.math.BigDecimal
import net.gardavex.nim.session.SessionHelper

/**
 * Single screen for one circle, identified by the id passed to start; most state lives in mutable
 * fields that network callbacks update on the main thread.
 */
class CircleHomeActivity : BaseSwipeActivity() {

    /**
     * Callers open the screen only through start, so the id always travels under EXTRA_ID and init
     * reads it back under the same key.
     */
    companion object {
        private const val EXTRA_ID = "extra_id"
        /**
         * A null id is stored as-is; every later request then sends a null circle id.
         */
        fun start(context: Context, id: String?) {
            val intent = Intent(context, CircleHomeActivity::class.java)
            intent.putExtra(EXTRA_ID, id)
            context.startActivity(intent)
        }
    }

    /**
     * Inflated by the base activity; views such as iv_return, recycler_view, rg_article and
     * iv_publish_article are looked up from this layout, while the header views come from two
     * separate layouts inflated in init.
     */
    override fun getLayoutId(): Int = R.layout.activity_circle_home

    /**
     * Running sum of the owner's profit rates, rebuilt in userProfit; it starts at zero so the
     * strategy screen gets "0" if it is opened before any profit data arrives.
     */
    private var totalProfit = BigDecimal("0")

    /**
     * Runs once at creation, before the first onResume; it only wires views and listeners, and the
     * first data load comes from onResume because backRefresh starts true.
     */
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // The bus subscription is registered here and released in onDestroy, so each creation must
        // pair with one destruction.
        initObservable()
        // circleId is used by every request on this screen. It may be null when the
        // extra is missing.
        circleId = intent?.getStringExtra(EXTRA_ID)
        findViewById<ImageView>(R.id.iv_return).setOnClickListener { finish() }

        // Setting backRefresh before leaving means the whole screen reloads on return, so changes
        // made in the settings screen show up.
        findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            if (OtherUtils.isFastClick())
                return@setOnClickListener
            backRefresh = true
            CircleSetActivity.start(this, groupBean, isAdmin)
        }

        findViewById<ImageView>(R.id.iv_setting).setOnClickListener {
            if (OtherUtils.isFastClick())
                return@setOnClickListener
            // The action runs only if membershipValid lets it through; otherwise the user is sent
            // toward activation or deposit instead.
            membershipValid(OpenAdminSetAction(this))
        }

        findViewById<LxRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        // Both header layouts are added to the LRecyclerViewAdapter in this order, so the profile
        // header sits above the filter buttons, and both scroll with the list rather than staying
        // fixed.
        headView = LayoutInflater.from(this).inflate(R.layout.header_circle_home, null)
        // The !! cannot fail because headView was assigned on the line above.
        headerHolder = HeaderHolder(headView!!)
        headBtnView = LayoutInflater.from(this).inflate(R.layout.header_circle_home_btn, null)
        headerBtnHolder = HeaderBtnHolder(headBtnView!!)
        adapter = CircleArticleAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        mLRecyclerViewAdapter?.addHeaderView(headView)
        mLRecyclerViewAdapter?.addHeaderView(headBtnView)
        findViewById<LxRecyclerView>(R.id.recycler_view).adapter = mLRecyclerViewAdapter
        // Every navigation callback clears backRefresh so returning from a detail, share or
        // gallery screen keeps the current list and scroll position instead of reloading from
        // offset 0.
        adapter?.setOnItemClickListener(object : CircleArticleAdapter.OnItemClickListener {
            override fun onItemClick(data: CircleArticleBean) {
                backRefresh = false
                // isOwner and isAdmin are passed as they are at click time; before groupInfo and
                // groupRole finish they are still false.
                ArticleDetailActivity.start(this@CircleHomeActivity, data.id, isOwner, isAdmin, data.userId, data.nickname)
            }

            override fun onCommentClick(data: CircleArticleBean) {
                backRefresh = false
                ArticleDetailActivity.start(this@CircleHomeActivity, data.id, isOwner, isAdmin, data.userId, data.nickname, true)
            }

            override fun onShareClick(content: String) {
                backRefresh = false
                ArticleShareActivity.start(this@CircleHomeActivity, content)
            }

            // The fourth argument is whether the current user wrote the article, so the dialog can
            // offer author-only actions alongside owner and admin ones.
            override fun onActionClick(position: Int, data: CircleArticleBean) {
                ArticleActionDialog(this@CircleHomeActivity, isOwner, isAdmin, data.userId == UserInfo.getInstance().getUserBean()?.id, data.highlight, ArticleActionCallback(this@CircleHomeActivity, position, data)).show()
            }

            // Only clears backRefresh so that returning from the image viewer does not reload the
            // list.
            override fun onImageGalleryClick() {
                backRefresh = false
            }

            // The liked flag is ignored; the request always sends type "article" with the two ids.
            override fun onZanClick(aid: Long, id: Long, liked: Boolean) {
                contentLike(aid, id, "article")
            }
        })

        // Toggles the pinned copy of the filter tabs (rg_article) once the in-list copy in the
        // second header scrolls away.
        findViewById<LxRecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The layout manager was set to a LinearLayoutManager in init, so this throw only
                // fires if that setup is removed.
                val layoutManager = recyclerView.layoutManager
                        ?: throw NullPointerException("null cannot be cast to non-null type androidx.recyclerview.widget.LinearLayoutManager")
                val firstVisibleItemPosition = (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                // Position 0 leaves the current state untouched; positions 1 and 2 hide the pinned
                // tabs; 3 and above show them. For example, scrolling so item 4 is first fully
                // visible shows rg_article, and scrolling back until item 2 is first hides it
                // again.
                if (firstVisibleItemPosition < 1)
                    return
                val rgArticle = findViewById<RadioGroup>(R.id.rg_article)

                if (firstVisibleItemPosition > 2) {
                    if (rgArticle.visibility == View.GONE) {
                        rgArticle.visibility = View.VISIBLE
                    }
                } else {
                    if (rgArticle.visibility == View.VISIBLE) {
                        rgArticle.visibility = View.GONE
                    }
                }
            }
        })

        // Pull-to-refresh reloads all three sources without the loading dialog, since the list
        // shows its own refresh indicator; offset goes back to 0 so articleList replaces rather
        // than appends.
        findViewById<LxRecyclerView>(R.id.recycler_view).setOnRefreshListener {
            offset = 0
            articleList(false)
            groupInfo(false)
            groupCount(false)
        }
        // Advances one page, e.g. from 0 to 20 to 40 with limit 20; articleList's onError moves it
        // back one page if the request fails.
        findViewById<LxRecyclerView>(R.id.recycler_view).setOnLoadMoreListener {
            offset += limit
            articleList(false)
        }
        headerHolder?.tv_join_group?.setOnClickListener {
            // chatId is checked as non-empty here, which is what makes ApplyJoinGroupAction's !! hold.
            if (!OtherUtils.isFastClick() && !groupBean?.chatId.isNullOrEmpty()) {
                membershipValid(ApplyJoinGroupAction(this))
            }
        }
        headerHolder?.tv_enter_group?.setOnClickListener {
            if (!OtherUtils.isFastClick() && !groupBean?.chatId.isNullOrEmpty()) {
                membershipValid(OpenTeamChatAction(this))
            }
        }
        // Only needs a loaded groupBean, since this is the path for a circle that has no chat team
        // yet.
        headerHolder?.tv_create_group?.setOnClickListener {
            if (!OtherUtils.isFastClick() && groupBean != null) {
                membershipValid(CreateGroupDialogAction(this))
            }
        }
        headerHolder?.tv_mine_group?.setOnClickListener {
            if (!OtherUtils.isFastClick() && !groupBean?.chatId.isNullOrEmpty()) {
                membershipValid(OpenTeamSessionAction(this))
            }
        }
        // Disbanding is guarded by a confirm dialog; the chat id is re-read at confirm time, after
        // the check here has already passed.
        headerHolder?.tv_disband_group?.setOnClickListener {
            if (!OtherUtils.isFastClick() && !groupBean?.chatId.isNullOrEmpty()) {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.disband_group_tip1))
                        .setMessage(getString(R.string.disband_group_tip2))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                            dialog.dismiss()
                            dismissTeam(groupBean?.chatId!!)
                        }.show()
            }
        }
        // Forwards the owner's identity and the profit sum as a plain decimal string, e.g. "1.8"
        // rather than scientific notation.
        headerHolder?.ll_policy?.setOnClickListener {
            if (OtherUtils.isFastClick())
                return@setOnClickListener
            StrategyHomeActivity.start(this, groupBean?.userId, groupBean?.nickname, groupBean?.username, totalProfit.toPlainString())
        }
        // Swaps between the short (ellipsized) and full profile views; the toggle itself is only
        // made visible by refreshGroup when the short view is actually truncated.
        headerHolder?.tv_click_expand?.setOnClickListener {
            if (headerHolder?.tv_profile_more?.visibility == View.GONE) {
                headerHolder?.tv_profile_more?.visibility = View.VISIBLE
                headerHolder?.tv_profile?.visibility = View.GONE
                headerHolder?.tv_click_expand?.text = resources.getString(R.string.click_close)
            } else {
                headerHolder?.tv_profile_more?.visibility = View.GONE
                headerHolder?.tv_profile?.visibility = View.VISIBLE
                headerHolder?.tv_click_expand?.text = resources.getString(R.string.click_expand)
            }
        }
        // The header tab group and the pinned rg_article group mirror each other: each listener
        // checks the matching button in the other group, whose listener then checks a button that
        // is already checked, so the chain stops there.
        headerBtnHolder?.rg_head_article?.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.rb_head_essence) {
                // highlight 1 asks for essence articles only; 0 asks for all. Any tab change
                // restarts paging from offset 0 with the loading dialog.
                highlight = 1
                findViewById<RadioButton>(R.id.rb_essence).isChecked = true
            } else {
                highlight = 0
                findViewById<RadioButton>(R.id.rb_all).isChecked = true
            }
            offset = 0
            articleList(true)
        }
        findViewById<RadioGroup>(R.id.rg_article).setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rb_essence) {
                highlight = 1
                headerBtnHolder?.rb_head_essence?.isChecked = true
            } else {
                highlight = 0
                headerBtnHolder?.rb_head_all?.isChecked = true
            }
            offset = 0
            articleList(true)
        }

        // Clears backRefresh so returning from the card screen keeps the list as it was.
        headerHolder?.tv_share?.setOnClickListener {
            if (OtherUtils.isFastClick())
                return@setOnClickListener
            backRefresh = false
            CircleCardActivity.start(this, groupBean)
        }

        findViewById<ImageView>(R.id.iv_publish_article).setOnClickListener {
            if (OtherUtils.isFastClick())
                return@setOnClickListener
            membershipValid(PublishArticleAction(this))
        }
    }

    /**
     * Null until groupInfo succeeds; the header click handlers test it (or its chatId) before
     * acting, and the team actions read it later.
     */
    internal var groupBean: GroupBean? = null
    internal var adapter: CircleArticleAdapter? = null
    /**
     * Read-only outside the class; it is set once in init from the launching intent.
     */
    internal var circleId: String? = null
        private set
    /**
     * Start index of the next article page; reset to 0 for refreshes and tab changes, raised by
     * limit for load-more.
     */
    private var offset = 0
    private var limit = 20
    /**
     * Kept so onDestroy can unregister exactly this subscription from RxBus.
     */
    private var observable: Observable<RxBusBean>? = null
    /**
     * Created lazily by the first successful articleList; it holds all pages loaded so far with
     * blacklisted ids filtered out, and is what the adapter is given on every update.
     */
    private var mList: MutableList<CircleArticleBean>? = null
    /**
     * True when the circle's owner id equals the current user's id; set in refreshGroup.
     */
    private var isOwner = false
    /**
     * Set only by groupRole, which runs only for non-owners, so for an owner it keeps its previous
     * value.
     */
    private var isAdmin = false
    private var isMute = false
    /**
     * Public so other screens' callbacks can set it; when true, the next onResume reloads the
     * list, the group details and the counts.
     */
    var backRefresh = true
    /**
     * Null until a tab is picked, so the first loads send no highlight filter at all.
     */
    private var highlight: Int? = null
    private var headView: View? = null
    private var headBtnView: View? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var headerHolder: HeaderHolder? = null
    private var headerBtnHolder: HeaderBtnHolder? = null

    /**
     * Runs on first show and on every return; skipping the reload when backRefresh is false keeps
     * the list position after visiting a detail screen.
     */
    override fun onResume() {
        super.onResume()
        if (backRefresh) {
            offset = 0
            articleList(true)
            groupInfo(true)
            groupCount(true)
        }
    }

    /**
     * Unregisters the bus observable so events are not delivered to this screen after it is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (observable != null) {
            RxBus.getInstance().unregister(RxBusBean::class.java, observable!!)
        }
    }

    /**
     * Any RxBusBean posted on the bus arrives here; only BUS_DYNAMICS_BLACKLIST is acted on, by
     * dropping newly blacklisted articles from the current list.
     */
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable?.subscribe {
            if (it.id == BusConstants.BUS_DYNAMICS_BLACKLIST) {
                refreshDynamicsBlacklist()
            }
        }
    }

    /**
     * Gate for member-only actions. An expired membership shows ExpiredDialog, whose confirm
     * starts the balance check with condition true; a membership that is simply not valid starts
     * the check with condition false; otherwise addBlock runs. If there is no user bean, both
     * comparisons are false and addBlock runs.
     */
    private fun membershipValid(addBlock: () -> Unit) {
        if (UserInfo.getInstance().getUserBean()?.isMembershipExpired() == true) {
            ExpiredDialog(this) {
                // An empty cached fee means it has not been fetched yet, so the WithFee variant
                // loads it from the server before reading the balance.
                if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) {
                    checkBalanceForActivateWithFee(true)
                } else {
                    checkBalanceForActivate(true)
                }
            }.show()
            return
        } else if (UserInfo.getInstance().getUserBean()?.isMembershipValid() == false) {
            if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) {
                checkBalanceForActivateWithFee(false)
            } else {
                checkBalanceForActivate(false)
            }
            return
        }
        addBlock.invoke()
    }

    /**
     * Applies one circle's details to the header and decides which controls the current user sees,
     * then starts the dependent requests.
     */
    private fun refreshGroup(data: GroupBean) {
        groupBean = data
        isOwner = data.userId == UserInfo.getInstance().getUserBean()?.id
        if (!data.pictures.isNullOrEmpty()) {
            // The corner radius is 5dp converted to pixels; only the first picture is shown, and
            // an empty list falls back to the default head drawable.
            val corner = SizeUtils.dp2px(5f)
            AppUtil.loadCornerImage(this, "https://api.circle-app.example/sso/image/" + data.pictures?.get(0), corner, headerHolder?.iv_icon)
        } else {
            val corner = SizeUtils.dp2px(5f)
            AppUtil.loadCornerImage(this, R.drawable.ic_default_head, corner, headerHolder?.iv_icon)
        }
        headerHolder?.tv_name?.text = data.name
        findViewById<TextView>(R.id.tv_title)?.text = data.name
        headerHolder?.tv_profile?.text = data.info
        headerHolder?.tv_profile_more?.text = data.info
        // Posted so the TextView has been laid out before its layout is read; any failure (no
        // layout yet, zero lines) is caught and leaves lineCount at 0, which keeps the expand
        // toggle hidden.
        headerHolder?.tv_profile?.post {
            var lineCount = 0
            try {
                val layout = headerHolder?.tv_profile?.layout
                // getEllipsisCount on the last line is above zero only when text was cut off, e.g.
                // a profile that needs four lines in a three-line box.
                lineCount = layout!!.getEllipsisCount(headerHolder?.tv_profile?.lineCount!! - 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (lineCount > 0) {
                headerHolder?.tv_click_expand?.visibility = View.VISIBLE
            }
        }
        headerHolder?.tv_article_num?.text = data.articleNum
        headerHolder?.tv_member_num?.text = data.memberNum
        // Owner branch: publish and settings buttons are shown, the strategy block is hidden, and
        // the team buttons depend on whether a chat team is linked.
        if (data.userId == UserInfo.getInstance().getUserBean()?.id) {
            findViewById<ImageView>(R.id.iv_publish_article)?.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_setting)?.visibility = View.VISIBLE
            headerHolder?.ll_policy?.visibility = View.GONE
            if (data.chatId.isNullOrEmpty()) {
                headerHolder?.tv_create_group?.visibility = View.VISIBLE
                headerHolder?.tv_mine_group?.visibility = View.GONE
                headerHolder?.tv_disband_group?.visibility = View.GONE
            } else {
                headerHolder?.tv_create_group?.visibility = View.GONE
                headerHolder?.tv_mine_group?.visibility = View.VISIBLE
                headerHolder?.tv_disband_group?.visibility = View.VISIBLE

                // A cached team below the 500-member limit used in createGroup, or no cached team
                // at all (treated as 200), triggers a server search whose result goes to
                // GroupRefreshCallback with this circle's data.
                val teamInfo = NimUIKit.getTeamProvider().getTeamById(data.chatId)
                if ((teamInfo?.memberLimit ?: 200) < 500) {
                    NIMClient.getService(TeamService::class.java).searchTeam(data.chatId).setCallback(GroupRefreshCallback(data))
                }
            }
            headerHolder?.tv_join_group?.visibility = View.GONE
            headerHolder?.tv_enter_group?.visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.iv_publish_article)?.visibility = View.GONE
            findViewById<ImageView>(R.id.iv_setting)?.visibility = View.GONE
            getAdminSyncSet(data.userId)
            headerHolder?.tv_user_policy?.text = String.format(resources.getString(R.string.user_policy), data.nickname)
            if (data.chatId.isNullOrEmpty()) {
                headerHolder?.tv_join_group?.visibility = View.GONE
                headerHolder?.tv_enter_group?.visibility = View.GONE
            } else {
                // The cached team answers membership at once; when it is not cached, fetchTeamById
                // decides asynchronously, and a failed fetch falls back to showing the join
                // button.
                val teamInfo = NimUIKit.getTeamProvider().getTeamById(data.chatId)
                if (teamInfo != null) {
                    if (teamInfo.isMyTeam) {
                        headerHolder?.tv_join_group?.visibility = View.GONE
                        headerHolder?.tv_enter_group?.visibility = View.VISIBLE
                    } else {
                        headerHolder?.tv_join_group?.visibility = View.VISIBLE
                        headerHolder?.tv_enter_group?.visibility = View.GONE
                    }
                } else {
                    NimUIKit.getTeamProvider().fetchTeamById(data.chatId, object : SimpleCallback<Team> {
                        override fun onResult(success: Boolean, team: Team?, code: Int) {
                            if (success) {
                                if (team!!.isMyTeam) {
                                    headerHolder?.tv_join_group?.visibility = View.GONE
                                    headerHolder?.tv_enter_group?.visibility = View.VISIBLE
                                } else {
                                    headerHolder?.tv_join_group?.visibility = View.VISIBLE
                                    headerHolder?.tv_enter_group?.visibility = View.GONE
                                }
                            } else {
                                headerHolder?.tv_join_group?.visibility = View.VISIBLE
                                headerHolder?.tv_enter_group?.visibility = View.GONE
                            }
                        }
                    })
                }
            }
            headerHolder?.tv_create_group?.visibility = View.GONE
            headerHolder?.tv_mine_group?.visibility = View.GONE
            headerHolder?.tv_disband_group?.visibility = View.GONE
        }
        // 获取用户所有api
        userProfit()
        // articlePower 2 lets everyone publish, overriding the visibility chosen above; groupRole
        // applies the same rule again when it finishes.
        if (groupBean?.articlePower == 2) {
            findViewById<ImageView>(R.id.iv_publish_article)?.visibility = View.VISIBLE
        }
        if (!isOwner)
            groupRole()
    }

    /**
     * Loads the current user's member record in this circle to set isAdmin and isMute and to
     * decide whether the publish button is shown.
     */
    private fun groupRole() {
        showLoadingDialog()
        HttpManager.apiService.groupMember(0, 1, groupBean?.id, null, UserInfo.getInstance().getUserBean()?.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseListObserver2<CircleMemberBean?>() {
                    override fun onSuccess(data: MutableList<CircleMemberBean?>?, total: Int) {
                        // Only the first returned entry is read; an empty or null list leaves both
                        // flags false.
                        isAdmin = data != null && data.isNotEmpty() && data[0]?.role == "admin"
                        isMute = data != null && data.isNotEmpty() && data[0]?.mute == true
                        // Publish is visible when articlePower is 2, when the user owns the
                        // circle, or when articlePower is 1 and the user is an admin; every other
                        // case hides it.
                        if (groupBean?.articlePower == 2) {
                            findViewById<ImageView>(R.id.iv_publish_article)?.visibility = View.VISIBLE
                        } else if (groupBean?.userId == UserInfo.getInstance().getUserBean()?.id) {
                            findViewById<ImageView>(R.id.iv_publish_article)?.visibility = View.VISIBLE
                        } else if (groupBean?.articlePower == 1 && data != null && data.isNotEmpty() && data[0]?.role == "admin") {
                            findViewById<ImageView>(R.id.iv_publish_article)?.visibility = View.VISIBLE
                        } else {
                            findViewById<ImageView>(R.id.iv_publish_article)?.visibility = View.GONE
                        }
                    }
                })
    }

    /**
     * Removes, in place, every loaded article whose id is in the shared blacklist, then pushes the
     * shorter list to both adapters; nothing happens if either the blacklist or the list is empty.
     */
    private fun refreshDynamicsBlacklist() {
        val blacklist = SystemCenter.getInstance().dynamicsBlacklist
        val subList: MutableList<CircleArticleBean> = mutableListOf()
        if (!blacklist.isNullOrEmpty()) {
            if (!mList.isNullOrEmpty()) {
                mList?.forEach {
                    if (blacklist.contains(it.id)) {
                        subList.add(it)
                    }
                }
                mList?.removeAll(subList)
                adapter?.setData(mList)
                mLRecyclerViewAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Loads one page from offset with the current highlight filter; isLoading only controls the
     * blocking dialog, which is dismissed in doFinally either way.
     */
    private fun articleList(isLoading: Boolean) {
        if (isLoading) {
            showLoadingDialog()
        }
        HttpManager.apiService.articleList(offset, limit, circleId, highlight)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseListObserver2<CircleArticleBean>() {
                    override fun onSuccess(data: MutableList<CircleArticleBean>?, total: Int) {
                        if (null == mList) {
                            mList = mutableListOf()
                        }
                        // A first page replaces everything and re-enables load-more; later pages
                        // append to what is already in mList.
                        if (offset == 0) {
                            mList?.clear()
                            findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(false)
                        }

                        // Blacklisted ids are skipped while appending, so a page of 20 with 2
                        // blacklisted articles adds 18.
                        if (!data.isNullOrEmpty()) {
                            val blacklist = SystemCenter.getInstance().dynamicsBlacklist
                            if (!blacklist.isNullOrEmpty()) {
                                data.forEach {
                                    if (!blacklist.contains(it.id)) {
                                        mList?.add(it)
                                    }
                                }
                            } else {
                                mList?.addAll(data)
                            }
                        }
                        adapter?.setData(mList)
                        // A short page means the server has no more, e.g. 12 items with limit 20
                        // turns load-more off; the check uses the page size before blacklist
                        // filtering.
                        if ((data?.size ?: 0) < limit) {
                            findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(true)
                        }
                        findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(offset, total)
                        mLRecyclerViewAdapter?.notifyDataSetChanged()

                        // The empty view sits in the second header, so it shows under the filter
                        // tabs while the list footer is hidden.
                        if (mList.isNullOrEmpty()) {
                            headerBtnHolder?.empty_view?.visibility = View.VISIBLE
                            findViewById<LxRecyclerView>(R.id.recycler_view)?.setFooterVisibility(View.GONE)
                        } else {
                            headerBtnHolder?.empty_view?.visibility = View.GONE
                            findViewById<LxRecyclerView>(R.id.recycler_view)?.setFooterVisibility(View.VISIBLE)
                        }
                    }

                    // Rolls back the page that failed, e.g. offset 40 becomes 20, so the next
                    // load-more asks for the same page again; offset 0 stays 0.
                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)
                        if (offset >= limit) {
                            offset -= limit
                        }
                        findViewById<LxRecyclerView>(R.id.recycler_view)?.refreshComplete(0)
                    }
                })
    }

    /**
     * Fetches the circle's details as a one-item list (offset 0, limit 1) and hands the first
     * non-null entry to refreshGroup; an empty result leaves the header unchanged.
     */
    private fun groupInfo(isLoading: Boolean) {
        if (isLoading) {
            showLoadingDialog()
        }
        HttpManager.apiService.groupDetail(0, 1, circleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseListObserver2<GroupBean?>() {
                    override fun onSuccess(data: MutableList<GroupBean?>?, total: Int) {
                        if (!data.isNullOrEmpty() && data[0] != null) {
                            refreshGroup(data[0]!!)
                        }
                    }
                })
    }

    /**
     * Fills the like and essence counters; a missing value in the response shows "0".
     */
    private fun groupCount(isLoading: Boolean) {
        if (isLoading) {
            showLoadingDialog()
        }
        HttpManager.apiService.groupCount(circleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseObserver<GroupCountBean?>() {
                    override fun onSuccess(data: GroupCountBean?) {
                        headerHolder?.tv_like_num?.text = data?.likeNum ?: "0"
                        headerHolder?.tv_essence_num?.text = data?.highlight ?: "0"
                    }
                })
    }

    /**
     * Public entry point for the action dialog's callback; it sends the opposite of the article's
     * current highlight flag, so an essence article is un-highlighted and a normal one becomes
     * essence.
     */
    fun highlight(index: Int, data: CircleArticleBean) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("aid", data.id.toLong())
        jsonObject.addProperty("highlight", !data.highlight)
        HttpManager.apiService.highlight(jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(HighlightObserver(data, this, index))
    }

    /**
     * Deletes on the server by article id and circle id; only after success is the article removed
     * from mList and the empty view re-evaluated.
     */
    fun articleDel(data: CircleArticleBean) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("id", data.id.toLong())
        jsonObject.addProperty("gid", data.gid.toLong())
        HttpManager.apiService.articleDel(jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(jsonObject: JsonObject) {
                        showToast(getString(R.string.delete_success))
                        mList?.remove(data)
                        adapter?.setData(mList)

                        if (mList.isNullOrEmpty()) {
                            headerBtnHolder?.empty_view?.visibility = View.VISIBLE
                            findViewById<LxRecyclerView>(R.id.recycler_view)?.setFooterVisibility(View.GONE)
                        } else {
                            headerBtnHolder?.empty_view?.visibility = View.GONE
                            findViewById<LxRecyclerView>(R.id.recycler_view)?.setFooterVisibility(View.VISIBLE)
                        }
                    }
                })
    }

    /**
     * Sends a like for the given ids and type; the reply is handled by ContentLikeObserver.
     */
    private fun contentLike(aid: Long?, id: Long?, type: String) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("aid", aid)
        jsonObject.addProperty("id", id)
        jsonObject.addProperty("type", type)
        HttpManager.apiService.contentLike(jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(ContentLikeObserver())
    }

    /** 获取用户收益 */
    private fun userProfit() {
        // The first argument is null and the second is the circle owner's id, so the figure shown
        // belongs to the owner rather than the viewer.
        HttpManager.apiService.getApi(null, groupBean?.userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(object : ResponseObserver<MutableList<APIBean>?>() {
                    override fun onSuccess(data: MutableList<APIBean>?) {
                        // An empty or null reply keeps the previous total instead of resetting it,
                        // and the label is still rewritten with it.
                        if (!data.isNullOrEmpty()) {
                            totalProfit = BigDecimal("0")
                            data.forEach {
                                // Missing or empty rates count as zero, so rates "1.5", "" and
                                // "0.3" sum to 1.8.
                                val profitRate = if (it?.profitRate.isNullOrEmpty()) "0" else it?.profitRate
                                totalProfit = totalProfit.add(BigDecimal(profitRate))
                            }
                        }
                        headerHolder?.tv_profit_rate?.text = OtherUtils.percentNumberFormatLocal(totalProfit.toPlainString())
                    }
                })
    }

    /**
     * Shows the strategy block only if the given user has at least one sync setting with role
     * "star" and status "open"; any other reply hides it.
     */
    private fun getAdminSyncSet(uid: String?) {
        showLoadingDialog()
        HttpManager.apiService.getSyncSet(uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseListObserver2<SyncSetBean?>() {
                    override fun onSuccess(data: MutableList<SyncSetBean?>?, total: Int) {
                        val isSyncShow = !data.isNullOrEmpty() && data.any { it?.role == "star" && it?.status == "open" }
                        if (isSyncShow) {
                            headerHolder?.ll_policy?.visibility = View.VISIBLE
                        } else {
                            headerHolder?.ll_policy?.visibility = View.GONE
                        }
                    }
                })
    }

    /**
     * Creates a free-to-join advanced team named after the circle, with the current user as the
     * only listed member, and on success links it to the circle through bandCircleGroup.
     */
    fun createGroup() {
        val params = HashMap<TeamFieldEnum, Serializable>()
        params[TeamFieldEnum.Name] = groupBean?.name ?: ""
        params[TeamFieldEnum.VerifyType] = VerifyTypeEnum.Free
        params[TeamFieldEnum.Introduce] = groupBean?.info ?: ""
        params[TeamFieldEnum.BeInviteMode] = TeamBeInviteModeEnum.NoAuth
        params[TeamFieldEnum.InviteMode] = TeamInviteModeEnum.All
        // 500 is the same limit that refreshGroup compares a cached team's memberLimit against.
        params[TeamFieldEnum.MaxMemberCount] = 500
        // Uses the circle's first picture for the team icon; with no pictures, firstOrNull returns
        // null and the string "null" is appended.
        params[TeamFieldEnum.ICON] = "https://api.circle-app.example/sso/image/" + groupBean?.pictures?.firstOrNull()
        val memberList = java.util.ArrayList<String>()
        memberList.add(UserInfo.getInstance().getUserBean()?.im_username.toString())
        // The empty string is the invitation postscript; a null result, a failure code and an
        // exception all end in the same toast.
        NIMClient.getService(TeamService::class.java).createTeam(params, TeamTypeEnum.Advanced, "", memberList)
                .setCallback(object : RequestCallback<CreateTeamResult> {
                    override fun onSuccess(result: CreateTeamResult?) {
                        if (result != null) {
                            val teamId = result.team.id
                            bandCircleGroup(teamId)
                        } else {
                            showToast(getString(R.string.create_failed))
                        }
                    }

                    override fun onFailed(code: Int) {
                        showToast(getString(R.string.create_failed))
                    }

                    override fun onException(exception: Throwable?) {
                        showToast(getString(R.string.create_failed))
                    }
                })
    }

    /**
     * Public entry point for the join action; on success it opens the team chat and swaps the join
     * button for the enter button.
     */
    fun joinGroup(teamId: String) {
        NIMClient.getService(TeamService::class.java).applyJoinTeam(teamId, null).setCallback(object : RequestCallback<Team?> {
            override fun onSuccess(team: Team?) {
                SessionHelper.startTeamSession(this@CircleHomeActivity, teamId)
                headerHolder?.tv_join_group?.visibility = View.GONE
                headerHolder?.tv_enter_group?.visibility = View.VISIBLE
            }

            override fun onFailed(code: Int) {
                // Code 809 is treated like success (the chat opens and the buttons swap); 801
                // shows the member-limit toast; any other code shows the generic join failure.
                if (code.toShort() == 809.toShort()) {
                    SessionHelper.startTeamSession(this@CircleHomeActivity, teamId)
                    headerHolder?.tv_join_group?.visibility = View.GONE
                    headerHolder?.tv_enter_group?.visibility = View.VISIBLE
                } else if (code.toShort() == 801.toShort()) {
                    showToast(getString(R.string.group_member_limit))
                } else {
                    showToast(getString(R.string.join_failed))
                }
            }

            override fun onException(exception: Throwable?) {
                showToast(getString(R.string.join_failed))
            }
        })

    }

    /**
     * Dismisses the chat team first; only when that succeeds does the header switch back to the
     * create button and the server get told through disbandCircleGroup.
     */
    private fun dismissTeam(teamId: String) {
        showLoadingDialog()
        NIMClient.getService(TeamService::class.java).dismissTeam(teamId).setCallback(object : RequestCallback<Void> {
            override fun onSuccess(param: Void?) {
                headerHolder?.tv_disband_group?.visibility = View.GONE
                headerHolder?.tv_mine_group?.visibility = View.GONE
                headerHolder?.tv_create_group?.visibility = View.VISIBLE
                // The dialog is dismissed in each branch because, unlike the Rx calls, this
                // callback has no doFinally.
                dismissLoadingDialog()
                disbandCircleGroup()
            }

            override fun onFailed(code: Int) {
                dismissLoadingDialog()
                showToast(getString(R.string.disband_group_failed))
            }

            override fun onException(exception: Throwable?) {
                dismissLoadingDialog()
                showToast(getString(R.string.disband_group_failed))
            }
        })
    }

    /**
     * Sends the current circle fields plus the team id, then opens the new team's chat and closes
     * this screen. A circle without pictures sends an empty list.
     */
    private fun bandCircleGroup(teamId: String) {
        // Without loaded circle details there is nothing to send, so the new team stays unlinked.
        if (null == groupBean)
            return
        showLoadingDialog()
        HttpManager.apiService.createGroup(CreateGroupRequest(
                groupBean?.name,
                groupBean?.info,
                groupBean?.type,
                groupBean?.lang,
                groupBean?.pictures ?: ArrayList(),
                groupBean?.memExamine,
                groupBean?.articlePower,
                groupBean?.id?.toLong(),
                teamId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseObserver<String?>() {
                    override fun onSuccess(data: String?) {
                        SessionHelper.startTeamSession(this@CircleHomeActivity, teamId)
                        finish()
                    }
                })
    }

    /**
     * Sends the same request as bandCircleGroup but with an empty team id, which is how the circle
     * is unlinked from its team on the server.
     */
    private fun disbandCircleGroup() {
        if (null == groupBean)
            return
        showLoadingDialog()
        HttpManager.apiService.createGroup(CreateGroupRequest(
                groupBean?.name,
                groupBean?.info,
                groupBean?.type,
                groupBean?.lang,
                groupBean?.pictures ?: ArrayList(),
                groupBean?.memExamine,
                groupBean?.articlePower,
                groupBean?.id?.toLong(),
                ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseObserver<String?>() {
                    override fun onSuccess(data: String?) {
                        showToast(getString(R.string.disband_group_success))
                    }
                })
    }

    /**
     * First reads the "activate_cost" setting, caches it in SystemCenter with "120" as the
     * fallback, then chains into the account request so both run inside one loading dialog.
     */
    private fun checkBalanceForActivateWithFee(condition: Boolean, intent: Intent? = null) {
        showLoadingDialog()
        HttpManager.apiService.sysConfig("activate_cost")
                .flatMap {
                    // Gson's asString reads the data member of the reply object.
                    val activeFee = it.get("data").asString
                    SystemCenter.getInstance().activeFee = if (activeFee.isNullOrEmpty()) "120" else activeFee
                    HttpManager.apiService.account(UserInfo.getInstance().getUserBean()?.id)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseObserver<MutableList<AccountBean>?>() {
                    // The last account entry with asset "USDT" supplies the balance; with none,
                    // the balance stays "0".
                    override fun onSuccess(data: MutableList<AccountBean>?) {
                        var balance = "0"
                        data?.forEach {
                            if (it?.asset == "USDT") {
                                balance = it.balance
                            }
                        }
                        val activeFee = SystemCenter.getInstance().activeFee
                        val limit = if (activeFee.isNullOrEmpty()) "120" else activeFee
                        // compareTo returns -1, 0 or 1, so "> -1" means balance >= fee: a balance
                        // of "120" against fee "120" gives 0 and is sufficient, while "119.5"
                        // gives -1 and is not.
                        val sufficient = BigDecimal(balance).compareTo(BigDecimal(limit)) > -1
                        showActivateRequiredDialog(condition, sufficient, intent)
                    }
                })
    }

    /**
     * Same balance check as checkBalanceForActivateWithFee, used when the fee is already cached so
     * the setting is not fetched again.
     */
    private fun checkBalanceForActivate(condition: Boolean, intent: Intent? = null) {
        showLoadingDialog()
        HttpManager.apiService.account(UserInfo.getInstance().getUserBean()?.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseObserver<MutableList<AccountBean>?>() {
                    override fun onSuccess(data: MutableList<AccountBean>?) {
                        var balance = "0"
                        data?.forEach {
                            if (it?.asset == "USDT") {
                                balance = it.balance
                            }
                        }
                        val activeFee = SystemCenter.getInstance().activeFee
                        val limit = if (activeFee.isNullOrEmpty()) "120" else activeFee
                        val sufficient = BigDecimal(balance).compareTo(BigDecimal(limit)) > -1
                        showActivateRequiredDialog(condition, sufficient, intent)
                    }
                })
    }

    /**
     * condition true comes from the expired-membership dialog, where the user has already agreed,
     * so it navigates straight to activation or deposit; condition false asks first with a dialog
     * whose confirm button navigates.
     */
    private fun showActivateRequiredDialog(condition: Boolean, sufficient: Boolean, intent: Intent? = null) {
        if (condition) {
            if (sufficient) {
                ActivateActivity.start(this, intent)
            } else {
                // "VERIFY_ACTIVATE" is passed to the deposit screen as given; intent is forwarded
                // as well, and is null for every call in this screen.
                DepositActivity.start(this, "VERIFY_ACTIVATE", intent)
            }
        } else {
            if (sufficient) {
                NewAlertDialog(this, getString(R.string.action_required), getString(R.string.sufficient_balance_active), getString(R.string.later), getString(R.string.go_activate)) {
                    ActivateActivity.start(this, intent)
                }.show()
            } else {
                NewAlertDialog(this, getString(R.string.action_required), getString(R.string.insufficient_balance_deposit), getString(R.string.later), getString(R.string.go_deposit)) {
                    DepositActivity.start(this, "VERIFY_ACTIVATE", intent)
                }.show()
            }
        }
    }

    /**
     * View references inside the profile header layout; every id must exist in header_circle_home
     * or findViewById fails when the holder is built in init.
     */
    inner class HeaderHolder(view: View) {
        val iv_icon: ImageView = view.findViewById(R.id.iv_icon)
        val tv_name: TextView = view.findViewById(R.id.tv_name)
        val tv_share: TextView = view.findViewById(R.id.tv_share)
        val tv_profile: TextView = view.findViewById(R.id.tv_profile)
        val tv_profile_more: TextView = view.findViewById(R.id.tv_profile_more)
        val tv_click_expand: TextView = view.findViewById(R.id.tv_click_expand)
        val tv_article_num: TextView = view.findViewById(R.id.tv_article_num)
        val tv_member_num: TextView = view.findViewById(R.id.tv_member_num)
        val tv_like_num: TextView = view.findViewById(R.id.tv_like_num)
        val tv_essence_num: TextView = view.findViewById(R.id.tv_essence_num)
        val ll_policy: LinearLayout = view.findViewById(R.id.ll_policy)
        val tv_user_policy: TextView = view.findViewById(R.id.tv_user_policy)
        val tv_profit_rate: TextView = view.findViewById(R.id.tv_profit_rate)
        val tv_join_group: TextView = view.findViewById(R.id.tv_join_group)
        val tv_enter_group: TextView = view.findViewById(R.id.tv_enter_group)
        val tv_create_group: TextView = view.findViewById(R.id.tv_create_group)
        val tv_mine_group: TextView = view.findViewById(R.id.tv_mine_group)
        val tv_disband_group: TextView = view.findViewById(R.id.tv_disband_group)
    }

    /**
     * View references inside the filter-button header, including the empty view that articleList
     * and articleDel toggle.
     */
    inner class HeaderBtnHolder(view: View) {
        val rg_head_article: RadioGroup = view.findViewById(R.id.rg_head_article)
        val rb_head_all: RadioButton = view.findViewById(R.id.rb_head_all)
        val rb_head_essence: RadioButton = view.findViewById(R.id.rb_head_essence)
        val empty_view: EmptyView = view.findViewById(R.id.empty_view)
    }
}
