/*
 * Lets the user rate an instructor with one to five stars and a written comment, or shows the
 * comment they already left as read-only. init works out which instructor to show, from the launch
 * extras or else the cached user profile. It then chains network calls: the activation record when
 * no instructor id is known, the instructor's name and description when only an id is known, and
 * the user's existing comment. The selected state of the five star ImageViews is the only place
 * the chosen rating is held; refreshConfirmEnable and the confirm handler both read it back from
 * there. A successful submit posts a bus event and closes the screen.
 */
package com.elmevex.royalq.member

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.module.ActivateBean
import com.elmevex.royalq.module.InstructorBean
import com.elmevex.royalq.module.InstructorComment
import com.elmevex.royalq.util.AppUtil

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.showToast
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class InstructorCommentActivity : BaseSwipeActivity() {

    companion object {
        const val EXTRA_ID = "EXTRA_ID"
        const val EXTRA_NAME = "EXTRA_NAME"
        const val EXTRA_DESC = "EXTRA_DESC"

        /**
         * Any argument may be null; a null or empty userId makes init fall back to the instructor
         * stored on the cached profile.
         */
        fun start(context: Context, userId: String?, nickname: String?, describe: String?) {
            val intent = Intent(context, InstructorCommentActivity::class.java)
            intent.putExtra(EXTRA_ID, userId)
            intent.putExtra(EXTRA_NAME, nickname)
            intent.putExtra(EXTRA_DESC, describe)
            context.startActivity(intent)
        }
    }

    private var instructorUserId: String? = null
    private var instructorNickname: String? = null
    private var instructorDescribe: String? = null
    /**
     * Set when the server returns a comment this user already wrote; once non-null, star taps are
     * ignored.
     */
    private var mineComment: InstructorComment? = null

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // If the extra is missing, the profile's instructor is used instead, which may itself be
        // null or empty.
        instructorUserId = intent?.getStringExtra(EXTRA_ID) ?: UserInfo.getInstance().userBean?.instructor
        instructorNickname = intent?.getStringExtra(EXTRA_NAME)
        instructorDescribe = intent?.getStringExtra(EXTRA_DESC)

        // With no id at all, getMineInstructor first discovers the id and then starts the other
        // two loads. Otherwise the comment loads now, and the instructor's details are fetched
        // only when no nickname was passed in.
        if (instructorUserId.isNullOrEmpty()) {
            getMineInstructor()
        } else {
            getMineInstructorComment()
            if (instructorNickname == null) {
                getMineInstructorInfo(instructorUserId!!)
            } else {
                refreshMineInstructor()
            }
        }

        // Preselects all five stars. Confirm still stays disabled here because the text box starts
        // empty.
        refreshStarView(5)
        val starListener = View.OnClickListener { view ->
            if (mineComment != null) return@OnClickListener
            // Tapping the nth star selects stars 1 through n; for example, tapping iv_star_3
            // selects stars 1 to 3 and clears 4 and 5.
            val star = when (view?.id) {
                R.id.iv_star_1 -> 1
                R.id.iv_star_2 -> 2
                R.id.iv_star_3 -> 3
                R.id.iv_star_4 -> 4
                R.id.iv_star_5 -> 5
                else -> 1
            }
            refreshStarView(star)
        }

        findViewById<ImageView>(R.id.iv_star_1).setOnClickListener(starListener)
        findViewById<ImageView>(R.id.iv_star_2).setOnClickListener(starListener)
        findViewById<ImageView>(R.id.iv_star_3).setOnClickListener(starListener)
        findViewById<ImageView>(R.id.iv_star_4).setOnClickListener(starListener)
        findViewById<ImageView>(R.id.iv_star_5).setOnClickListener(starListener)

        // Each edit rechecks whether confirm may be enabled; the setText call in
        // getMineInstructorComment also fires this watcher.
        findViewById<EditText>(R.id.edt_content).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                refreshConfirmEnable()
            }
        })

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // refreshStarView always selects an unbroken run starting at star 1, so the highest
            // selected star equals the rating.
            val star = when {
                findViewById<ImageView>(R.id.iv_star_5).isSelected -> 5
                findViewById<ImageView>(R.id.iv_star_4).isSelected -> 4
                findViewById<ImageView>(R.id.iv_star_3).isSelected -> 3
                findViewById<ImageView>(R.id.iv_star_2).isSelected -> 2
                else -> 1
            }
            commentInstructor(star, findViewById<EditText>(R.id.edt_content).text.toString())
        }
    }

    private fun refreshMineInstructor() {
        // Also runs when the activation record has no instructor, in which case the id, name and
        // description may still be null.
        AppUtil.loadHeadImage(this, instructorUserId, findViewById<CircleImageView>(R.id.civ_instructor_head))
        findViewById<TextView>(R.id.tv_instructor_name).text = instructorNickname
        findViewById<TextView>(R.id.tv_instructor_profile).text = instructorDescribe
    }

    /**
     * Selects stars 1 through star; a value of 0 or less clears all five, and a value above 5
     * selects all five. For example, star = 3 selects stars 1 to 3.
     */
    private fun refreshStarView(star: Int) {
        findViewById<ImageView>(R.id.iv_star_1).isSelected = star >= 1
        findViewById<ImageView>(R.id.iv_star_2).isSelected = star >= 2
        findViewById<ImageView>(R.id.iv_star_3).isSelected = star >= 3
        findViewById<ImageView>(R.id.iv_star_4).isSelected = star >= 4
        findViewById<ImageView>(R.id.iv_star_5).isSelected = star >= 5
        refreshConfirmEnable()
    }

    /**
     * Enables confirm only when at least one star is selected and the text is non-empty; text made
     * only of spaces still counts as non-empty.
     */
    private fun refreshConfirmEnable() {
        val star = when {
            findViewById<ImageView>(R.id.iv_star_5).isSelected -> 5
            findViewById<ImageView>(R.id.iv_star_4).isSelected -> 4
            findViewById<ImageView>(R.id.iv_star_3).isSelected -> 3
            findViewById<ImageView>(R.id.iv_star_2).isSelected -> 2
            findViewById<ImageView>(R.id.iv_star_1).isSelected -> 1
            else -> 0
        }
        val content = findViewById<EditText>(R.id.edt_content).text.toString()
        findViewById<TextView>(R.id.tv_confirm).isEnabled = star > 0 && content.isNotEmpty()
    }

    /**
     * Copies instructor, studentTime and canJoinCount from the activation record into the cached
     * profile and saves it. After that, it either shows the empty header or loads the instructor's
     * details and the user's comment.
     */
    private fun getMineInstructor() {
        showLoadingDialog()
        HttpManager.getApiService().getActivate().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<ActivateBean>() {
                override fun onSuccess(bean: ActivateBean?) {
                    UserInfo.getInstance().userBean?.apply {
                        // A missing instructor is stored as an empty string rather than null.
                        instructor = bean?.instructor ?: ""
                        studentTime = bean?.studentTime
                        canJoinCount = bean?.canJoinCount
                        UserInfo.getInstance().updateUserInfo()
                    }
                    if (bean?.instructor.isNullOrEmpty()) {
                        refreshMineInstructor()
                        return
                    }
                    instructorUserId = bean!!.instructor
                    getMineInstructorInfo(instructorUserId!!)
                    getMineInstructorComment()
                }
            })
    }

    private fun getMineInstructorInfo(userId: String) {
        showLoadingDialog()
        // Only the first entry of the returned list is used. An empty list leaves the nickname and
        // description as they were, but the header is still refreshed.
        HttpManager.getApiService().instructorList(0, 1, null, null, userId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver3<InstructorBean>() {
                override fun onSuccess(t: List<InstructorBean>, total: Int) {
                    if (!t.isNullOrEmpty()) {
                        instructorNickname = t[0].nickname
                        instructorDescribe = t[0].describe
                    }
                    refreshMineInstructor()
                }
            })
    }

    /**
     * Filters comments by this instructor and the current user's id, and treats the first result
     * as the user's own comment.
     */
    private fun getMineInstructorComment() {
        showLoadingDialog()
        HttpManager.getApiService()
            .instructorCommentList(0, 1, instructorUserId, null, UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally{
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver3<InstructorComment>() {
                override fun onSuccess(t: List<InstructorComment>, total: Int) {
                    // mineComment is only ever assigned here, never cleared, so an empty result
                    // keeps any earlier value.
                    if (!t.isNullOrEmpty()) {
                        mineComment = t[0]
                    }
                    if (mineComment != null) {
                        // Removing focusability makes the text box read-only, and hiding confirm
                        // stops a second submission.
                        findViewById<EditText>(R.id.edt_content).isFocusable = false
                        findViewById<EditText>(R.id.edt_content).isFocusableInTouchMode = false
                        findViewById<TextView>(R.id.tv_confirm).visibility = View.GONE

                        // Shows the saved rating and text. setText also fires the watcher and may
                        // enable confirm, but confirm is already hidden.
                        refreshStarView(mineComment!!.star)
                        findViewById<EditText>(R.id.edt_content).setText(mineComment!!.content)
                    } else {
                        findViewById<EditText>(R.id.edt_content).isFocusable = true
                        findViewById<EditText>(R.id.edt_content).isFocusableInTouchMode = true
                        findViewById<TextView>(R.id.tv_confirm).visibility = View.VISIBLE
                    }
                }
            })
    }

    /**
     * Confirm is disabled while the request runs so repeated taps cannot send duplicates;
     * doFinally enables it again whether the call succeeds or fails. The body carries only star
     * and content, not the instructor id.
     */
    private fun commentInstructor(star: Int, content: String) {
        showLoadingDialog()
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        val json = JsonObject()
        json.addProperty("star", star)
        json.addProperty("content", content)

        HttpManager.getApiService().commentInstructor(json).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(getString(R.string.submit_success))
                    // Broadcasts BUS_INSTRUCTOR_COMMENT so that listeners elsewhere can react
                    // before this screen closes.
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_INSTRUCTOR_COMMENT))
                    finish()
                }

            })
    }

    override fun getLayoutId(): Int = R.layout.activity_instructor_comment
}
