/*
 * Shows the signed-in user's own instructor status, the instructor they are bound to and, when
 * they are an instructor themselves, a preview of their students, comments and total reward. On
 * init it starts two independent lookups: the user's own instructor record, stored in
 * userInstructor, and the bound instructor, stored in mineInstructor. The bound instructor is
 * found either straight from the id cached on the user bean or after first fetching the activation
 * record. Each response stores its bean and calls a refresh method that sets view visibility, and
 * both refresh methods read both fields, so whichever response lands last decides between the
 * contact button and the chat icon. The student, comment and reward requests run only once
 * userInstructor is found, and a bus subscription prunes blacklisted comments from the kept list
 * without a new request.
 */
package com.elmevex.royalq.member

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.dialog.EditDialog
import com.elmevex.royalq.member.adpater.InstructorCommentAdapter
import com.elmevex.royalq.member.adpater.InstructorStudentAdapter
import com.elmevex.royalq.member.adpater.StudentHeadAdapter
import com.elmevex.royalq.module.ActivateBean
import com.elmevex.royalq.module.InstructorBean
import com.elmevex.royalq.module.InstructorComment
import com.elmevex.royalq.module.InstructorReward
import com.elmevex.royalq.module.InstructorStudent
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.widget.EmptyView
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
import java.math.RoundingMode
import net.gardavex.nim.session.SessionHelper

/**
 * 导师个人中心
 */
class InstructorPersonalActivity : BaseSwipeActivity() {

    private var headAdapter: StudentHeadAdapter? = null
    private var studentAdapter: InstructorStudentAdapter? = null
    private var commentAdapter: InstructorCommentAdapter? = null
    /**
     * Comments currently shown, after blacklist filtering; kept as one instance that is cleared
     * and refilled so refreshCommentBlacklist can prune it later.
     */
    private var commentList: ArrayList<InstructorComment>? = null
    /**
     * The current user's own instructor record; null means the lookup returned no entry or has not
     * answered yet.
     */
    private var userInstructor: InstructorBean? = null
    /**
     * The instructor the current user is bound to; null until getMineInstructorInfo returns a
     * non-empty list.
     */
    private var mineInstructor: InstructorBean? = null
    /**
     * Kept so onDestroy can unregister the same observable from the bus.
     */
    private var observable: Observable<RxBusBean>? = null

    /**
     * Subscribes to every RxBusBean posted on the bus and reacts only to the ids listed in the
     * when block; other ids are ignored.
     */
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable!!.subscribe(Consumer {
            when (it.id) {
                // 评价黑名单更新
                134 -> refreshCommentBlacklist()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_instructor_personal
    }

    /**
     * Network requests are issued before the adapters below are created, but their results are
     * delivered through observeOn(mainThread), so callbacks run only after init has returned and
     * the adapters exist.
     */
    override fun init(savedInstanceState: Bundle?) {
        //设置状态栏模式
        setStatusBarTranslucent(null)
        setStatusBarMode(this,true)

        // Registered first so a blacklist update posted while the comment request is in flight
        // still reaches this screen.
        initObservable()

        getUserInstructorIdentity()

        findViewById<RecyclerView>(R.id.recycler_student_head).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        headAdapter = StudentHeadAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_student).layoutManager = NoScrollLinearManager(this)
        studentAdapter = InstructorStudentAdapter(this, 5)
        findViewById<RecyclerView>(R.id.recycler_comment).layoutManager = NoScrollLinearManager(this)
        commentAdapter = InstructorCommentAdapter(this, 5)

        findViewById<RecyclerView>(R.id.recycler_comment).adapter = commentAdapter
        findViewById<RecyclerView>(R.id.recycler_student_head).adapter = headAdapter
        findViewById<RecyclerView>(R.id.recycler_student).adapter = studentAdapter

        refreshPersonalInfo()
        // A null instructor field means the activation record was never loaded, so it is fetched.
        // A non-empty id lets the info request go out directly. An empty string, which
        // getMineInstructor stores when no instructor is bound, skips the network and renders the
        // empty state.
        if(UserInfo.getInstance().userBean?.instructor==null){
            getMineInstructor()
        }else{
            val instructor = UserInfo.getInstance().userBean?.instructor
            // Elvis binds tighter than the comparison, so this reads (length ?: 0) > 0; for "" it
            // gives 0 > 0, which is false.
            if(instructor?.length?:0>0){
                val instructorId = UserInfo.getInstance().userBean!!.instructor
                getMineInstructorInfo(instructorId)
            }else{
                refreshMineInstructor()
            }
        }

        // The dialog is prefilled with the current description, which is null while userInstructor
        // is not loaded. The entered text goes to editInstructorDesc.
        findViewById<ImageView>(R.id.iv_profile_edit).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            EditDialog(this@InstructorPersonalActivity, getString(R.string.plz_input_profile), userInstructor?.describe, getString(R.string.edit_profile), null) {
                editInstructorDesc(it)
            }.show()
        }

        findViewById<ImageView>(R.id.iv_instructor_add).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this@InstructorPersonalActivity, InstructorListActivity::class.java))
        }

        // Clicks are ignored until mineInstructor has been loaded.
        findViewById<LinearLayout>(R.id.layout_instructor).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val bean = mineInstructor ?: return@setOnClickListener
            InstructorHomeActivity.start(this@InstructorPersonalActivity, bean.userId)
        }

        findViewById<LinearLayout>(R.id.layout_student_title).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this@InstructorPersonalActivity, InstructorStudentActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.layout_comment_title).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            InstructorCommentListActivity.start(this@InstructorPersonalActivity, UserInfo.getInstance().userBean?.id)
        }

        findViewById<LinearLayout>(R.id.layout_instructor_reward).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this@InstructorPersonalActivity, InstructorRewardActivity::class.java))
        }

        // The instructor id comes from the cached user bean rather than mineInstructor, so it is
        // available as soon as the activation record is stored. The name and description stay null
        // until the info request answers.
        findViewById<ImageView>(R.id.iv_comment).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            InstructorCommentActivity.start(
                this@InstructorPersonalActivity,
                UserInfo.getInstance().userBean?.instructor,
                mineInstructor?.nickname,
                mineInstructor?.describe
            )
        }

        // The chat icon and the contact button below open the same session;
        // refreshInstructorIdentity and refreshMineInstructor show only one of them at a time.
        findViewById<ImageView>(R.id.iv_chat).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            SessionHelper.startP2PSession(this@InstructorPersonalActivity, mineInstructor?.imUsername)
        }

        findViewById<TextView>(R.id.tv_contact_instructor).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            SessionHelper.startP2PSession(this@InstructorPersonalActivity, mineInstructor?.imUsername)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this the subscription would keep delivering events to a destroyed activity.
        observable?.let { RxBus.getInstance().unregister(RxBusBean::class.java, it) }
    }

    private fun refreshPersonalInfo() {
        AppUtil.loadHeadImage(this, UserInfo.getInstance().userBean?.id, findViewById(R.id.civ_head))
        findViewById<TextView>(R.id.tv_name).text = UserInfo.getInstance().userBean?.nickname
    }

    /**
     * Chooses between the not-applied layout and the instructor layout. The contact and chat views
     * are only touched when mineInstructor is known; otherwise refreshMineInstructor has already
     * hidden both.
     */
    private fun refreshInstructorIdentity() {
        if (userInstructor == null) {
            findViewById<TextView>(R.id.tv_not_applied).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_instructor_logo).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_profile).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_instructor_info).visibility = View.GONE
            if (mineInstructor != null) {
                findViewById<TextView>(R.id.tv_contact_instructor).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_chat).visibility = View.GONE
            }
        } else {
            findViewById<TextView>(R.id.tv_not_applied).visibility = View.GONE
            findViewById<TextView>(R.id.tv_instructor_logo).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_profile).visibility = View.VISIBLE
            // An empty description shows the placeholder string instead of blank text.
            findViewById<TextView>(R.id.tv_profile).text = userInstructor!!.describe.ifEmpty { getString(R.string.empty_profile) }
            findViewById<LinearLayout>(R.id.layout_instructor_info).visibility = View.VISIBLE
            if (mineInstructor != null) {
                findViewById<TextView>(R.id.tv_contact_instructor).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_chat).visibility = View.VISIBLE
            }

            //初始化列表数据
            studentList()
            instructorCommentList()
            instructorRewardList()
        }
    }

    /**
     * Renders the bound-instructor card, or the empty layout with the comment, chat and contact
     * views hidden. Which of contact or chat is shown depends on whether userInstructor has
     * arrived yet.
     */
    private fun refreshMineInstructor() {
        if (mineInstructor == null) {
            findViewById<LinearLayout>(R.id.layout_instructor_empty).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_instructor).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_comment).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_chat).visibility = View.GONE
            findViewById<TextView>(R.id.tv_contact_instructor).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.layout_instructor_empty).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_instructor) .visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_comment).visibility = View.VISIBLE
            if (userInstructor == null) {
                findViewById<TextView>(R.id.tv_contact_instructor).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_chat).visibility = View.GONE

            } else {
                findViewById<TextView>(R.id.tv_contact_instructor).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_chat).visibility = View.VISIBLE
            }
            AppUtil.loadHeadImage(this, mineInstructor!!.userId, findViewById(R.id.civ_instructor_head))
            findViewById<TextView>(R.id.tv_instructor_name).text = mineInstructor!!.nickname
            // A missing member count is shown as 0 after locale formatting.
            val memNum = mineInstructor?.memNum?:0
            findViewById<TextView>(R.id.tv_student_count).text = String.format(getString(R.string.join_numbers),OtherUtils.numberFormatLocal(memNum.toString()).toString())
        }
    }

    /**
     * 获取用户已提交的申请
     */
    private fun getUserInstructorIdentity() {
        showLoadingDialog()
        // Asks for the first page of one entry filtered by the current user's id and takes only
        // t[0]. An empty list leaves userInstructor null, but refresh still runs so the
        // not-applied state is drawn.
        HttpManager.getApiService().instructorList(0, 1, null,UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<InstructorBean>() {
                override fun onSuccess(t: List<InstructorBean>, total: Int) {
                    if (t.isNotEmpty()) {
                        this@InstructorPersonalActivity.userInstructor = t[0]
                    }
                    refreshInstructorIdentity()
                }
            })
    }

    /**
     * 获取绑定的导师
     */
    private fun getMineInstructor() {
        showLoadingDialog()
        HttpManager.getApiService().getActivate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<ActivateBean>() {
                override fun onSuccess(t: ActivateBean?) {
                    // Copies the activation fields onto the cached user bean and persists them. A
                    // missing instructor is stored as "" so the next init takes the empty-string
                    // branch without calling this request again.
                    UserInfo.getInstance().userBean?.let {
                        it.instructor = t?.instructor ?: ""
                        it.studentTime = t?.studentTime
                        it.canJoinCount = t?.canJoinCount
                        UserInfo.getInstance().updateUserInfo()
                    }
                    if(t?.instructor.isNullOrEmpty()){
                        refreshMineInstructor()
                    }else{
                        // t is non-null here, because isNullOrEmpty returned false for
                        // t?.instructor.
                        getMineInstructorInfo(t!!.instructor)
                    }
                }
            })
    }

    /**
     * 获取绑定导师的信息
     */
    private fun getMineInstructorInfo(instructorId: String?) {
        showLoadingDialog()
        // Same list endpoint as the identity lookup, but filtered by the instructor id in the last
        // argument instead of the user id.
        HttpManager.getApiService().instructorList(0, 1, null,null,instructorId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<InstructorBean>() {
                override fun onSuccess(t: List<InstructorBean>, total: Int) {
                    if (t.isNotEmpty()) {
                        // An empty result leaves mineInstructor null, so the card falls back to
                        // the empty layout.
                        this@InstructorPersonalActivity.mineInstructor = t[0]
                    }
                    refreshMineInstructor()
                }
            })
    }

    /**
     * 加入我的导师的学生列表
     */
    private fun studentList() {
        showLoadingDialog()
        // Loads the first five students. The same list feeds the detail adapter and, mapped to
        // user ids, the horizontal head strip.
        HttpManager.getApiService().studentList(0, 5)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<InstructorStudent>() {
                override fun onSuccess(t: List<InstructorStudent>, total: Int) {
                    this@InstructorPersonalActivity.studentAdapter?.setData(t)
                    this@InstructorPersonalActivity.headAdapter?.setData(t.map { it.userId })
                    // t is a non-null list here, so this is effectively an emptiness check that
                    // swaps the list for the empty view.
                    if (t.isNullOrEmpty()) {
                        this@InstructorPersonalActivity.findViewById<RecyclerView>(R.id.recycler_student).visibility = View.GONE
                        this@InstructorPersonalActivity.findViewById<EmptyView>(R.id.empty_student).visibility = View.VISIBLE
                    } else {
                        this@InstructorPersonalActivity.findViewById<RecyclerView>(R.id.recycler_student).visibility = View.VISIBLE
                        this@InstructorPersonalActivity.findViewById<EmptyView>(R.id.empty_student).visibility = View.GONE
                    }
                }
            })
    }

    /**
     * 学生评价
     */
    private fun instructorCommentList() {
        showLoadingDialog()
        HttpManager.getApiService().instructorCommentList(0, 5,UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<InstructorComment>() {
                override fun onSuccess(t: List<InstructorComment>, total: Int) {
                    // The list is created lazily and then cleared, so repeated calls replace the
                    // content rather than append to it.
                    if(commentList==null)commentList= arrayListOf()
                    commentList?.clear()
                    if(t.isNotEmpty()){
                        //过滤黑名单
                        val blackList = SystemCenter.getInstance().instructorCommentBlacklist
                        // Filtering compares each comment id, converted to a string, against the
                        // blacklist. For example, with a blacklist of ["12"] and comments 12 and
                        // 15, only 15 is kept.
                        if(blackList.isNullOrEmpty()){
                            commentList?.addAll(t)
                        }else{
                            t.forEach {
                                if(!blackList.contains(it.id.toString())){
                                    commentList?.add(it)
                                }
                            }
                        }
                    }
                    commentAdapter?.setData(commentList)
                    // Checks the filtered list, so a page whose comments are all blacklisted shows
                    // the empty view.
                    if (commentList.isNullOrEmpty()) {
                        this@InstructorPersonalActivity.findViewById<RecyclerView>(R.id.recycler_comment).visibility = View.GONE
                        this@InstructorPersonalActivity.findViewById<EmptyView>(R.id.empty_comment).visibility = View.VISIBLE
                    } else {
                        this@InstructorPersonalActivity.findViewById<RecyclerView>(R.id.recycler_comment).visibility = View.VISIBLE
                        this@InstructorPersonalActivity.findViewById<EmptyView>(R.id.empty_comment).visibility = View.GONE
                    }
                }
            })
    }

    /**
     * 按黑名单移除评价
     */
    private fun refreshCommentBlacklist(){
        // Removes blacklisted entries from the already loaded comments without a new request, so
        // the list can end up shorter than the five requested.
        val blackList = SystemCenter.getInstance().instructorCommentBlacklist
        // Matches are collected first and removed afterwards, because removing from an ArrayList
        // while iterating it with forEach throws ConcurrentModificationException.
        val removeList = arrayListOf<InstructorComment>()
        // Nothing is done when either list is null or empty, including before the first comment
        // response arrives.
        if(!blackList.isNullOrEmpty()&&!commentList.isNullOrEmpty()){
            commentList?.forEach {
                if(blackList.contains(it.id.toString())){
                    removeList.add(it)
                }
            }
            commentList?.removeAll(removeList)
            commentAdapter?.setData(commentList)
        }
    }

    /**
     * 获取导师收益
     */
    private fun instructorRewardList() {
        showLoadingDialog()
        HttpManager.getApiService().instructorRewardList(0, 1,	1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<InstructorReward>() {
                override fun onSuccess(t: InstructorReward?) {
                    // A missing response, data object or empty amount falls back to the string
                    // "0", so the label always shows a number.
                    val totalAmount = if(t?.data?.totalAmount.isNullOrEmpty()){
                        "0"
                    }else{
                        // t is non-null here, because the null-or-empty check above was false.
                        t!!.data.totalAmount
                    }
                    // The amount is formatted with a limit of 6 and RoundingMode.DOWN, then given
                    // a fixed " USDT" suffix.
                    findViewById<TextView>(R.id.tv_total_reward).text = OtherUtils.numberFormatLocalMax(totalAmount,6,RoundingMode.DOWN)+" USDT"
                }
            })
    }

    /**
     * 编辑导师简介
     */
    internal fun editInstructorDesc(content: String) {
        showLoadingDialog()
        // The request body carries only the describe property, sent through the same apply
        // endpoint.
        val jsonObject = JsonObject().apply {
            addProperty("describe", content)
        }
        HttpManager.getApiService().instructorApply(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@InstructorPersonalActivity, getString(R.string.edit_success))
                    // On success the local bean and label are updated directly instead of
                    // reloading the record, so the dialog prefill shows the new text next time.
                    // When userInstructor is null, only the label changes.
                    userInstructor?.describe = content
                    findViewById<TextView>(R.id.tv_profile).text = content.ifEmpty { getString(R.string.empty_profile) }
                }
            })
    }
}
