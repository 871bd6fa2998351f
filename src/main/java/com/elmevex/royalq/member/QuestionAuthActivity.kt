/*
 * Collects answers to up to three security questions fetched from the server and uses them to
 * authorize one of three account changes, picked by the VerifyScene extra. init sets the title and
 * limit text for the scene, requests the questions, and wires text watchers so the confirm button
 * is enabled only when all three answer fields are filled and at least one question has loaded. On
 * confirm, the answers are packed into a JSON object keyed by each question's code. The
 * reset-email and unbind-Google scenes hand that JSON to another screen for a result, while
 * unbind-mobile posts it directly. A wrong-answer error, whether from the direct call or from the
 * child screen's result, outlines all three fields in the error style.
 */
package com.elmevex.royalq.member

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.alibaba.fastjson.JSONObject
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.dialog.ReminderDialog
import com.elmevex.royalq.login.activity.ResetEmailActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.QuestionBean
import com.elmevex.royalq.module.UnbindMobileRequest
import com.elmevex.royalq.module.VerifyScene
import io.dcloud.baselib.net.request.exception.ApiException
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable

class QuestionAuthActivity : BaseSwipeActivity() {

    companion object {
        const val EXTRA_TYPE = "EXTRA_TYPE"
        const val EXTRA_DATA = "EXTRA_DATA"
        const val CODE_REQUEST_RESET_EMAIL = 100
        const val CODE_REQUEST_GOOGLE_UNBIND = 101

        /**
         * Launches without expecting a result. The request is stored under EXTRA_DATA, and for
         * RESET_EMAIL and UNBIND_MOBILE it is read back later as a String, so callers of those
         * scenes must pass a String.
         */
        fun start(context: Context, scene: VerifyScene?, request: Serializable? = null) {
            val intent = Intent(context, QuestionAuthActivity::class.java)
            intent.putExtra(EXTRA_TYPE, scene)
            intent.putExtra(EXTRA_DATA, request)
            context.startActivity(intent)
        }

        /**
         * Takes the same extras as the Context variant, but the launching Activity receives this
         * screen's result under requestCode, such as the setResult(0, data) forwarded from
         * onActivityResult.
         */
        fun start(activity: Activity, scene: VerifyScene?, request: Serializable? = null, requestCode: Int) {
            val intent = Intent(activity, QuestionAuthActivity::class.java)
            intent.putExtra(EXTRA_TYPE, scene)
            intent.putExtra(EXTRA_DATA, request)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Holds at most three questions, in the order the parsed map iterates. Index i pairs with
     * tv_question_{i+1} and edt_answer_{i+1}. The list stays empty until getUserProblems succeeds.
     */
    private var questionList = ArrayList<QuestionBean>()

    override fun getLayoutId(): Int = R.layout.activity_question_auth

    override fun init(savedInstanceState: Bundle?) {
        // 设置在标题栏后显示内容，系统状态栏颜色透明
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // Null when no scene extra was passed. In that case no title or limit text is set, and
        // confirm builds the answer JSON but starts nothing.
        val scene = intent?.getSerializableExtra(EXTRA_TYPE) as VerifyScene?
        if (scene == VerifyScene.RESET_EMAIL) {
            findViewById<TitleBar>(R.id.title_bar).setTitle(getString(R.string.reset_email))
            findViewById<TextView>(R.id.tv_limit_desc).text =
                getString(R.string.change_email_limit_desc) + " " + getString(R.string.withdraw_limit)
        } else if (scene == VerifyScene.UNBIND_GOOGLE) {
            findViewById<TitleBar>(R.id.title_bar).setTitle(getString(R.string.google_code))
            findViewById<TextView>(R.id.tv_limit_desc).text =
                getString(R.string.unbind_google_limit_desc) + " " + getString(R.string.withdraw_limit)
            // Only the Google scene shows this blocking dialog. Touching outside cannot dismiss
            // it, and its cancel callback closes this screen.
            showWithdrawLimitDialog(getString(R.string.unbind_google_limit_desc) + getString(R.string.withdraw_limit))
        }

        getUserProblems()

        findViewById<AppCompatEditText>(R.id.edt_answer_1).addTextChangedListener(textWatcher)
        findViewById<AppCompatEditText>(R.id.edt_answer_2).addTextChangedListener(textWatcher)
        findViewById<AppCompatEditText>(R.id.edt_answer_3).addTextChangedListener(textWatcher)

        // Restores the normal outline when a field gains focus, which clears the red error outline
        // set by setCodeError or onActivityResult. Losing focus changes nothing.
        val onFocusChangeListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }

        findViewById<AppCompatEditText>(R.id.edt_answer_1).onFocusChangeListener = onFocusChangeListener
        findViewById<AppCompatEditText>(R.id.edt_answer_2).onFocusChangeListener = onFocusChangeListener
        findViewById<AppCompatEditText>(R.id.edt_answer_3).onFocusChangeListener = onFocusChangeListener

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Drops taps that OtherUtils.isFastClick reports as too fast, so repeated taps do not
            // stack navigations or requests.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            val answer1 = findViewById<AppCompatEditText>(R.id.edt_answer_1).text.toString()
            val answer2 = findViewById<AppCompatEditText>(R.id.edt_answer_2).text.toString()
            val answer3 = findViewById<AppCompatEditText>(R.id.edt_answer_3).text.toString()
            // Example: if the server returned codes q1 and q2, the JSON is
            // {"q1":answer1,"q2":answer2}. The third field's text is left out because there is no
            // third question to key it.
            val answer = JsonObject()
            if (questionList.size > 0) {
                answer.addProperty(questionList[0].code, answer1)
            }
            if (questionList.size > 1) {
                answer.addProperty(questionList[1].code, answer2)
            }
            if (questionList.size > 2) {
                answer.addProperty(questionList[2].code, answer3)
            }
            // Both child screens are launched for a result, so their outcome comes back through
            // onActivityResult.
            if (scene == VerifyScene.RESET_EMAIL) {
                val data = intent?.getSerializableExtra(EXTRA_DATA) as String?
                ResetEmailActivity.start(this, answer.toString(), data, CODE_REQUEST_RESET_EMAIL)
            } else if (scene == VerifyScene.UNBIND_GOOGLE) {
                GoogleCancelActivity.start(this, answer.toString(), CODE_REQUEST_GOOGLE_UNBIND)
            } else if (scene == VerifyScene.UNBIND_MOBILE) {
                // For this scene EXTRA_DATA carries the code passed to mobileCancel. A missing
                // extra becomes an empty string.
                val data = intent?.getSerializableExtra(EXTRA_DATA) as String?
                mobileCancel(data ?: "", answer.toString())
            }
        }
    }

    /**
     * Disables confirm and shows loading while the request runs. doFinally restores both on
     * success, on error, or when the lifecycle binding disposes the request.
     */
    private fun mobileCancel(code: String, answer: String?) {
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        showLoadingDialog()
        var map: Map<String, String>? = null
        if (!answer.isNullOrEmpty()) {
            // Turns the answer JSON string back into a map for the request body. A null or empty
            // answer sends a null map.
            map = JSONObject.parseObject(answer, object : TypeToken<Map<String, String>>() {}.type)
        }
        MemberHttpManager.apiService.mobileCancel(UnbindMobileRequest(code, map))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // On success the cached mobile is cleared and user info refreshed. Then the
                    // open MobileCancelActivity, if any, is closed, and so is this screen.
                    UserInfo.instance.userBean?.mobile = null
                    UserInfo.instance.updateUserInfo()
                    ActivityCollector.getActivity(MobileCancelActivity::class.java)?.finish()
                    finish()
                }

                override fun onError(e: Throwable) {
                    // super handles the generic error path first. Only an ApiException can mark
                    // the answer fields.
                    super.onError(e)
                    if (e is ApiException) {
                        setCodeError(e)
                    }
                }
            })
    }

    private fun setCodeError(e: ApiException) {
        // Only the wrong-answer error key turns all three fields red. Any other error leaves the
        // fields unchanged.
        if (e.data == "api.answer.verify.error") {
            findViewById<AppCompatEditText>(R.id.edt_answer_1)
                .setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
            findViewById<AppCompatEditText>(R.id.edt_answer_2)
                .setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
            findViewById<AppCompatEditText>(R.id.edt_answer_3)
                .setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
        }
    }

    private fun showWithdrawLimitDialog(message: String) {
        val reminderDialog = ReminderDialog(this, message)
        reminderDialog.setCanceledOnTouchOutside(false)
        reminderDialog.setCancelCallback(object : ReminderDialog.CancelCallback {
            override fun callback() {
                finish()
            }
        })
        reminderDialog.show()
    }

    private fun getUserProblems() {
        // The response is read as data.problems, a map from question code to question text. Each
        // entry becomes a QuestionBean with the key as its code.
        MemberHttpManager.apiService.getUserProblems().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    val data = if (t.has("data")) t["data"].asJsonObject else null
                    val questions = if (data != null && data.has("problems")) {
                        data["problems"].asJsonObject
                    } else {
                        null
                    }
                    // The TypeToken only supplies the Map<String, String> type for parsing. With no
                    // problems object there are no questions to list.
                    val problems = JSONObject.parseObject(questions.toString(),
                        object : TypeToken<Map<String, String>>() {}.type) as Map<String, String>? ?: emptyMap()
                    for ((key, value) in problems) {
                        // Entries past the third are skipped, since only three question and answer
                        // views exist.
                        if (questionList.size < 3) {
                            questionList.add(QuestionBean(key, value))
                        }
                    }
                    if (questionList.size > 0) {
                        findViewById<TextView>(R.id.tv_question_1).text = questionList[0].question
                    }
                    if (questionList.size > 1) {
                        findViewById<TextView>(R.id.tv_question_2).text = questionList[1].question
                    }
                    if (questionList.size > 2) {
                        findViewById<TextView>(R.id.tv_question_3).text = questionList[2].question
                    }
                    // Re-checked here because answers typed before the questions arrived would
                    // otherwise keep confirm disabled until the next edit.
                    refreshConfirmEnable()
                }
            })
    }

    /**
     * Shared by all three answer fields. Only afterTextChanged does anything.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            refreshConfirmEnable()
        }
    }

    /**
     * Example: all three fields are filled but the question request failed, so questionList is
     * empty and confirm stays disabled.
     */
    private fun refreshConfirmEnable() {
        val answer1 = findViewById<AppCompatEditText>(R.id.edt_answer_1).text.toString()
        val answer2 = findViewById<AppCompatEditText>(R.id.edt_answer_2).text.toString()
        val answer3 = findViewById<AppCompatEditText>(R.id.edt_answer_3).text.toString()
        findViewById<TextView>(R.id.tv_confirm).isEnabled =
            answer1.isNotEmpty() && answer2.isNotEmpty() && answer3.isNotEmpty()
                    && questionList.isNotEmpty()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result of 0 (Activity.RESULT_CANCELED) that carries an intent is handled,
        // whatever request code it came from. Any other result leaves this screen open.
        if (resultCode == 0 && data != null) {
            val message = data.getStringExtra("data")
            if (message == "api.answer.verify.error") {
                findViewById<AppCompatEditText>(R.id.edt_answer_1).setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                findViewById<AppCompatEditText>(R.id.edt_answer_2).setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                findViewById<AppCompatEditText>(R.id.edt_answer_3).setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
            } else {
                // Any other message is passed unchanged to whoever started this screen, and this
                // screen then closes.
                setResult(0, data)
                finish()
            }
        }
    }

}
