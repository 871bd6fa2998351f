/*
 * Shows one instructor's profile page and lets the signed-in user join or leave that instructor.
 * The instructor's detail is reloaded on every resume and then fills the header, star rating,
 * circle card and comment list. The bottom buttons follow the shared UserInfo user bean instead of
 * the detail. Join and quit requests update that bean and post RxBus events, and this screen's own
 * subscriber answers them by re-running refreshMineInstructor. The join button works through a
 * fixed order of checks: expired membership, unactivated membership, existing instructor, then
 * remaining join count. The activation path compares the USDT balance with the activation fee and
 * offers either activation or deposit.
 */
package com.elmevex.royalq.member

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.CircleHomeActivity
import com.elmevex.royalq.circle.CircleJoinActivity
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.ConfirmDialog
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.InstructorDialog
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.member.adpater.InstructorCommentAdapter
import com.elmevex.royalq.member.adpater.StudentHeadAdapter
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.ActivateBean
import com.elmevex.royalq.module.InstructorComment
import com.elmevex.royalq.module.InstructorDetail
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.NoScrollLinearManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_instructor_home.*
import java.math.BigDecimal
import java.math.RoundingMode
import net.gardavex.nim.session.SessionHelper

/**
 * 导师主页
 */
class InstructorHomeActivity : BaseSwipeActivity() {

    companion object {
        const val EXTRA_ID = "EXTRA_ID"

        /**
         * Puts the instructor's user id under EXTRA_ID, which init reads back into
         * instructorUserId.
         */
        fun start(context: Context, userId: String) {
            val intent = Intent(context, InstructorHomeActivity::class.java)
            intent.putExtra(EXTRA_ID, userId)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId() = R.layout.activity_instructor_home

    /**
     * Kept so onDestroy can unregister this same subscription instance.
     */
    private var observable: Observable<RxBusBean>? = null
    private var circleHeadAdapter: StudentHeadAdapter? = null
    private var commentAdapter: InstructorCommentAdapter? = null
    /**
     * Replaced on each successful detail load. Every refresh method and click handler reads it, so
     * before the first response arrives they see null.
     */
    private var instructorDetail : InstructorDetail? = null
    /**
     * The filtered list handed to commentAdapter. It is created lazily, cleared and refilled on
     * each detail load, and pruned in place by refreshCommentBlacklist.
     */
    private var commentList: ArrayList<InstructorComment>? = null
    private var instructorUserId: String? = null

    /**
     * RxJava订阅事件
     */
    private fun initObservable() {
        // Event 134 prunes blacklisted comments locally without a request. Add and remove events
        // re-check button visibility from the user bean, and this includes the events this screen
        // posts itself after a join or a quit.
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable?.subscribe(Consumer {
            when (it.id) {
                134 -> {
                    // 如果是导师评论的拉黑，不调用接口，直接从评论列表隐藏刷新数据
                    refreshCommentBlacklist()
                }
                // 申请加入导师，退出导师
                BusConstants.BUS_INSTRUCTOR_ADD, BusConstants.BUS_INSTRUCTOR_REMOVE -> refreshMineInstructor()
            }
        })
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        initObservable()
        instructorUserId = intent?.getStringExtra(EXTRA_ID)
        recycler_circle_member.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) // 导师圈子成员
        circleHeadAdapter = StudentHeadAdapter(this)
        recycler_circle_member.adapter = circleHeadAdapter
        recycler_comment.layoutManager = NoScrollLinearManager(this)    // 导师评论
        commentAdapter = InstructorCommentAdapter(this,5)
        recycler_comment.adapter = commentAdapter

        // Viewing your own page, or having any instructor value stored, uses the cached bean
        // directly. An empty string counts as non-null here. Otherwise getMineInstructor refreshes
        // instructor and canJoinCount from the server before the buttons are set.
        if (UserInfo.getInstance().userBean?.id == instructorUserId || UserInfo.getInstance().userBean?.instructor != null) {  // 用户自己的导师
            refreshMineInstructor()
        } else {
            getMineInstructor()
        }
        iv_return.setOnClickListener { finish() }
        iv_chat.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // Uses imUsername from the last loaded detail, which is null until the first response.
            SessionHelper.startP2PSession(this, instructorDetail?.imUsername)   // 跳转导师IM聊天
        }
        // The checks run in order and each one that shows a dialog returns early, so an expired
        // member never reaches the join prompt.
        tv_instructor_add.setOnClickListener {
            // 1、会员已经过期，弹出会员过期弹窗（只有在导师页面可以点击激活，无参跳转激活页面）
            if (UserInfo.getInstance().userBean?.isMembershipExpired == true) {
                ExpiredDialog(this) {
                    // With no cached activation fee, the fee config is fetched before the balance.
                    // Otherwise only the balance is requested and compared with the cached fee.
                    if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) {
                        checkBalanceForActivateWithFee()
                    } else {
                        checkBalanceForActivate()
                    }
                }.show()
                return@setOnClickListener
            }
            // 2、会员没有激活（第一个点击导师去激活跳转，带参返回上一页）
            if (UserInfo.getInstance().userBean?.isMembershipValid == false) {
                if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) {
                    checkBalanceForActivateWithFee()
                } else {
                    checkBalanceForActivate()
                }
                return@setOnClickListener
            }
            // Defaults to 3 when the bean or its count is missing.
            val canJoinCount = UserInfo.getInstance().userBean?.canJoinCount ?: 3
            val instructor = UserInfo.getInstance().userBean?.instructor
            // 3、用户已经有导师
            if (!instructor.isNullOrEmpty()) {
                // Informational only: the dialog has no confirm action, so nothing is sent.
                ConfirmDialog(this, getString(R.string.remove_instructor_desc), getString(R.string.remind),
                        true, getString(R.string.confirm)).show()
                return@setOnClickListener
            }
            // 4、用户没有导师，canJoinCount > 0
            if (canJoinCount > 0) {
                // Only a confirm tap sends the join request for this page's instructor.
                ConfirmDialog(this, getString(R.string.add_instructor_desc), getString(R.string.add_instructor_title),
                        true, getString(R.string.confirm), getString(R.string.later)) {
                    studentJoinApply(instructorUserId)
                }.show()
                return@setOnClickListener
            }
            // 5、用户没有导师，canJoinCount <= 0
            val index = if (canJoinCount > 3) 0 else 3 - canJoinCount
            InstructorDialog(this, index, String.format(getString(R.string.change_instructor_remind),3 ,canJoinCount),
                getString(R.string.cannot_add_instructor), true).show()
        }
        // 退出导师
        iv_instructor_remove.setOnClickListener {
            val canJoinCount = UserInfo.getInstance().userBean?.canJoinCount ?: 3
            // Same index rule as the join path. The dialog below previews the state after quitting
            // with index + 1 and canJoinCount - 1. For example, a count of 2 gives index 2 and
            // shows a remaining count of 1. studentQuit runs only on confirm.
            val index = if (canJoinCount > 3) 0 else 3 - canJoinCount

            InstructorDialog(this, index + 1, String.format(getString(R.string.change_instructor_remind),3 ,canJoinCount - 1),
                    getString(R.string.change_instructor_title), true
            ) {
                studentQuit()
            }.show()
        }
        layout_comment.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            InstructorCommentListActivity.start(this, instructorUserId)
        }
        tv_join_circle.setOnClickListener { // 加入圈子
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // Members whose status is "join" (case-insensitive) and the circle's owner go straight
            // to the circle home. Everyone else is sent to the join screen with the whole group
            // object.
            if (instructorDetail?.group?.joinStatus?.lowercase() == "join"
                || instructorDetail?.group?.userId == UserInfo.getInstance().userBean?.id) {
                CircleHomeActivity.start(this, instructorDetail?.group?.id)
                return@setOnClickListener
            }
            CircleJoinActivity.start(this, instructorDetail?.group!!)
        }
        layout_circle.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // Opens the circle only after refreshInstructorCircle has hidden the join button,
            // which it does for the instructor themself or an already joined member.
            if (tv_join_circle.visibility == View.GONE) {
                CircleHomeActivity.start(this, instructorDetail?.group?.id)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means returning from the comment list, circle or activation
        // screens shows current data.
        instructorDetail()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the exact observable registered in initObservable.
        observable?.let { RxBus.getInstance().unregister(RxBusBean::class.java, it) }
    }

    /**
     * 刷新导师资料
     */
    private fun refreshInstructorInfo() {
        AppUtil.loadHeadImage(this, instructorDetail?.userId, civ_instructor_head)
        tv_instructor_name.text = instructorDetail?.nickname
        tv_instructor_profile.text = instructorDetail?.describe
        /**
         * 数字过千时以K为单位展示（至多2位小数位），如1.1K，1K
         */
        val studentCount = instructorDetail?.memNum ?: 0L
        tv_student_count.text = if (studentCount > 1000) {
            OtherUtils.numberFormatLocal(BigDecimal(studentCount.toString()).divide(
                BigDecimal("1000"), 2, RoundingMode.DOWN).stripTrailingZeros().toPlainString()) + "K"
        } else {
            studentCount.toString()
        }
        // A rate of 0.0, or no detail yet, is displayed as five stars.
        if (instructorDetail != null && instructorDetail?.rate != 0.0) {
            refreshInstructorStar(instructorDetail!!.rate)
        } else {
            refreshInstructorStar(5.0)
        }
    }

    /**
     * 刷新导师星级
     */
    private fun refreshInstructorStar(star: Double) {
        // The score text is cut down to one decimal. Each star lights when the value reaches its
        // position, so 3.7 lights three stars.
        tv_score.text = OtherUtils.numberFormatLocal(star.toString(), 1, RoundingMode.DOWN)
        iv_star_1.isSelected = star >= 1.0
        iv_star_2.isSelected = star >= 2.0
        iv_star_3.isSelected = star >= 3.0
        iv_star_4.isSelected = star >= 4.0
        iv_star_5.isSelected = star >= 5.0
    }

    /**
     * 刷新导师圈子
     */
    private fun refreshInstructorCircle() {
        if (instructorDetail?.group == null) {
            layout_circle.visibility = View.GONE
            layout_circle_empty.visibility = View.VISIBLE
        } else {
            layout_circle.visibility = View.VISIBLE
            layout_circle_empty.visibility = View.GONE
            // Only the first picture is used. A missing or empty list falls back to the default
            // head drawable.
            val pic = if (instructorDetail?.group?.pictures.isNullOrEmpty()) null else "https://api.service.example/sso/image/"+(instructorDetail!!.group!!.pictures!![0])
            if (pic.isNullOrEmpty()) {
                Glide.with(this).load(R.drawable.ic_default_head).into(civ_circle_image)
            } else {
                Glide.with(this).load(pic).placeholder(R.drawable.ic_default_head).into(civ_circle_image)
            }
            tv_circle_name.text = instructorDetail?.group?.name
            val memberList = ArrayList<String?>()
            // The adapter receives only member user ids, in server order.
            instructorDetail?.group?.members?.forEach { memberList.add(it.userId) }
            circleHeadAdapter?.setData(memberList)
            tv_circle_count.text = String.format(mContext.getString(R.string.join_numbers),((instructorDetail?.group?.memberNum ?: 0).toString()))
            // Any type other than exactly "free", null included, is shown as paid.
            if (instructorDetail?.group?.type == "free") {
                tv_type.text = getString(R.string.free)
                tv_type.setBackgroundResource(R.drawable.bg_corner_3b95ff_shape)
            } else {
                tv_type.text = getString(R.string.paid)
                tv_type.setBackgroundResource(R.drawable.bg_corner_f97366_shape)
            }
            // The join button is hidden for the instructor viewing their own page or for a member
            // already joined. It shows in every other case.
            if (UserInfo.getInstance().userBean?.id == instructorUserId
                || instructorDetail?.group?.joinStatus?.lowercase() == "join") {
                tv_join_circle.visibility = View.GONE
            } else {
                tv_join_circle.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 刷新导师评论
     */
    private fun refreshInstructorComment() {
        // Comments whose id string appears in the locally held blacklist are left out of the
        // adapter data.
        if (commentList == null) {
            commentList = ArrayList()
        }
        commentList!!.clear()
        val blackList = SystemCenter.getInstance().instructorCommentBlacklist
        if (!instructorDetail?.comments.isNullOrEmpty()) { // 评论列表不为空
            if (blackList.isNullOrEmpty()) { // 黑名单为空
                commentList!!.addAll(instructorDetail!!.comments!!)
            } else {
                instructorDetail?.comments?.forEach {
                    if (!blackList.contains(it.id.toString())) {
                        commentList!!.add(it)
                    }
                }
            }
        }
        commentAdapter?.setData(commentList)
        // Visibility follows the server's comment list, not the filtered commentList.
        if (instructorDetail?.comments.isNullOrEmpty()) {
            recycler_comment.visibility = View.GONE
            empty_comment.visibility = View.VISIBLE
        } else {
            recycler_comment.visibility = View.VISIBLE
            empty_comment.visibility = View.GONE
        }
    }

    /**
     * 刷新导师评论的拉黑
     */
    private fun refreshCommentBlacklist() {
        val blackList = SystemCenter.getInstance().instructorCommentBlacklist
        val removeList = ArrayList<InstructorComment>()
        // Works only on the comments already loaded, and does nothing when either list is empty.
        // Ids are matched as strings, the same way refreshInstructorComment matches them.
        if (!blackList.isNullOrEmpty() && !commentList.isNullOrEmpty()) {
            commentList!!.forEach {
                if (blackList.contains(it.id.toString())) {
                    removeList.add(it)
                }
            }
            // Matches are collected first and removed afterwards, so commentList is not changed
            // while forEach walks it.
            commentList!!.removeAll(removeList)
            commentAdapter?.setData(commentList)
        }
    }

    /**
     * 获取导师主页
     */
    private fun instructorDetail() {
        // doFinally dismisses the loading dialog whether the request succeeds, fails or is
        // disposed. bindToLifecycle ties the request to this activity's lifecycle.
        showLoadingDialog()
        HttpManager.getApiService().instructorDetail(instructorUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseObserver<InstructorDetail>() {
                    override fun onSuccess(t: InstructorDetail?) {
                        // t may be null, in which case the three refreshes fall back to defaults
                        // and empty states.
                        instructorDetail = t
                        refreshInstructorInfo()
                        refreshInstructorCircle()
                        refreshInstructorComment()
                    }
                })
    }

    /**
     * 获取我的导师
     */
    private fun getMineInstructor() {
        showLoadingDialog()
        HttpManager.getApiService().getActivate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<ActivateBean>() {
                override fun onSuccess(t: ActivateBean?) {
                    UserInfo.getInstance().userBean?.let {
                        // A missing instructor is stored as an empty string. A null canJoinCount
                        // is copied as is and later reads as 3 through the click handlers'
                        // default.
                        it.instructor = t?.instructor ?: ""
                        it.studentTime = t?.studentTime
                        it.canJoinCount = t?.canJoinCount
                        UserInfo.getInstance().updateUserInfo()
                    }
                    refreshMineInstructor()
                }
            })
    }

    /**
     * 刷新我的导师
     */
    private fun refreshMineInstructor() {
        // A student of a different instructor lands in the else branch and still sees the add
        // button. Tapping it stops at check 3.
        if (UserInfo.getInstance().userBean?.instructor == instructorUserId) { // 有导师
            tv_instructor_add.visibility = View.GONE
            iv_chat.visibility = View.VISIBLE
            iv_instructor_remove.visibility = View.VISIBLE
        } else { // 无导师
            if (UserInfo.getInstance().userBean?.id == instructorUserId) {
                tv_instructor_add.visibility = View.GONE
            } else {
                tv_instructor_add.visibility = View.VISIBLE
            }
            iv_chat.visibility = View.GONE
            iv_instructor_remove.visibility = View.GONE
        }
    }

    /**
     * 申请加入导师
     */
    fun studentJoinApply(userId: String?) {
        showLoadingDialog()
        val map = JsonObject()
        // The request body is a JSON object with the single property "instructor".
        map.addProperty("instructor", userId)
        HttpManager.getApiService().studentJoinApply(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        showToast(this@InstructorHomeActivity, getString(R.string.add_instructor_success))
                        UserInfo.getInstance().userBean?.let {
                            // Only the local instructor field changes. canJoinCount is left as it
                            // was.
                            it.instructor = userId
                            UserInfo.getInstance().updateUserInfo()
                        }
                        tv_instructor_add.visibility = View.GONE
                        // This screen's own subscriber handles the event and runs
                        // refreshMineInstructor, which now finds a matching instructor and shows
                        // the chat and quit buttons.
                        RxBus.getInstance().post(RxBusBean(BusConstants.BUS_INSTRUCTOR_ADD))
                    }
                })
    }

    /**
     * 退出导师
     */
    fun studentQuit() {
        showLoadingDialog()
        HttpManager.getApiService().studentQuit()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        showToast(this@InstructorHomeActivity, getString(R.string.remove_instructor_success))
                        UserInfo.getInstance().userBean?.let {
                            it.instructor = ""
                            // A missing count is treated as 1 and becomes 0. For example, 2
                            // becomes 1.
                            it.canJoinCount = (it.canJoinCount ?: 1) - 1
                            UserInfo.getInstance().updateUserInfo()
                        }
                        // Refetches activation data, so the server's instructor and canJoinCount
                        // overwrite the local values just set above.
                        getMineInstructor()
                        RxBus.getInstance().post(RxBusBean(BusConstants.BUS_INSTRUCTOR_REMOVE))
                    }
                })
    }
    /**
     * 检查余额并跳转激活（先获取激活金额配置）
     */
    private fun checkBalanceForActivateWithFee(activateToIntent: Intent? = null) {
        showLoadingDialog()
        val api = HttpManager.getApiService()
        // The fee config comes first, and flatMap chains the account request onto it. Both run on
        // the io scheduler and deliver one result to a single observer. An empty config value
        // caches "120" as the fee.
        api.sysConfig("activate_cost")
            .flatMap { config ->
                val active = config["data"].asString
                SystemCenter.getInstance().activeFee = if (active.isNullOrEmpty()) "120" else active
                api.account(UserInfo.getInstance().userBean?.id)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var balance = "0"
                    // The balance is taken from the USDT entry, and the last such entry wins if
                    // there are several. It stays "0" when no USDT entry exists.
                    t?.forEach {
                        if (it.asset == "USDT")  balance = it.balance
                    }
                    val activeFee = if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) "120" else SystemCenter.getInstance().activeFee
                    // BigDecimal comparison ignores scale, so a balance of 120.00 against a fee of
                    // 120 counts as enough.
                    val isEnough = BigDecimal(balance) >= BigDecimal(activeFee)
                    showActivateRequiredDialog(isEnough, activateToIntent)
                }
            })
    }

    /**
     * 检查余额并跳转激活（使用缓存的激活金额）
     */
    private fun checkBalanceForActivate(activateToIntent: Intent? = null) {
        showLoadingDialog()
        HttpManager.getApiService().account(UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    // Same balance and fee comparison as checkBalanceForActivateWithFee, but it
                    // relies on the fee already cached in SystemCenter.
                    var balance = "0"
                    t?.forEach {
                        if (it.asset == "USDT")  balance = it.balance
                    }
                    val activeFee = if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) "120" else SystemCenter.getInstance().activeFee
                    val isEnough = BigDecimal(balance) >= BigDecimal(activeFee)
                    showActivateRequiredDialog(isEnough, activateToIntent)
                }
            })
    }

    /**
     * 激活需求dialog
     */
    private fun showActivateRequiredDialog(balanceSufficient: Boolean, activateToIntent: Intent? = null) {
        // activateToIntent is passed through to whichever screen is opened. The calls made from
        // this activity pass none, so it is null here.
        if (balanceSufficient) {
            NewAlertDialog(this, getString(R.string.action_required), getString(R.string.sufficient_balance_active),
                getString(R.string.later), getString(R.string.go_activate)) {
                ActivateActivity.start(this, activateToIntent)
            }.show()
        } else {
            NewAlertDialog(this, getString(R.string.action_required), getString(R.string.insufficient_balance_deposit),
                getString(R.string.later), getString(R.string.go_deposit)) {
                DepositActivity.start(this, "VERIFY_ACTIVATE", activateToIntent)
            }.show()
        }
    }
}
