/*
 * Lets a user remove their Google authenticator binding by entering a code, after a
 * security-question step whose answers arrive as a JSON string extra. init parses those answers
 * into a map and wires the code field, paste, help link and confirm button. Confirm needs a
 * non-empty trimmed code and an accepted dialog before cancelGoogleSecret sends the code and
 * answers. On success it clears the cached binding flag and finishes both this screen and
 * QuestionAuthActivity. On an ApiException, setCodeError uses the server code to choose between
 * returning a cancelled result and showing an inline field error.
 */
package com.elmevex.royalq.member

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.alibaba.fastjson.JSONObject
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.UnbindGoogleRequest

import io.dcloud.baselib.showToast
import io.dcloud.baselib.net.request.exception.ApiException
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_google_cancel.*

class GoogleCancelActivity : BaseSwipeActivity() {


    // Answers from the launching intent, sent unchanged in the unbind request; null when the extra
    // is missing or empty, and the request is then still sent with null answers.
    private var answer: Map<String, String>? = null
    override fun init(savedInstanceState: Bundle?) {

        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        val data = intent?.getStringExtra(EXTRA_DATA)
        answer = if (!data.isNullOrEmpty()) {
            JSONObject.parseObject(
                data, object : TypeToken<Map<String, String>>() {
                }.type
            )
        } else null

        edt_google_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Enabling follows the trimmed text, so a field holding only spaces, such as "  ",
            // keeps confirm disabled.
            override fun afterTextChanged(s: Editable?) {
                val code = edt_google_code.text.toString()
                tv_confirm.isEnabled = code.trim().isNotEmpty()
            }
        })

        // Clear the error state once the user focuses the code field again
        edt_google_code.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                tv_google_code_error.visibility = View.GONE
                ll_google_code.setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
            }
        }

        // Reads the first item of the primary clip as text; with no clip or empty text the field
        // keeps its current content.
        tv_paste.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val myClipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val myClip = myClipboard.primaryClip
            val getPasteData: ClipData.Item? = myClip?.getItemAt(0)
            val paste = getPasteData?.text?.toString()
            if (!paste.isNullOrEmpty()) edt_google_code.setText(paste)
        }

        tv_verify_unavailable.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            WebActivity.start(this, "https://ssr.example/safety/resetOption")
        }

        tv_confirm.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // The trimmed code is both checked and sent, so surrounding spaces never reach the
            // request.
            val code = edt_google_code.text.toString()
            val trim = code.trim()
            if (trim.isEmpty()) {
                showToast(this, getString(R.string.plz_google_code))
                return@setOnClickListener
            }
            val builder = AlertDialog.Builder(this)
                .setMessage(getString(R.string.google_unbind_tips))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                    dialog.dismiss()
                    // The request starts only from the positive button; the negative button just
                    // closes the dialog.
                    cancelGoogleSecret(trim)
                }
            builder.show()
        }
    }

    // Confirm is disabled while the request runs, and doFinally re-enables it and hides the
    // loading dialog after either success or error. The call runs on the io scheduler, its
    // callbacks on the main thread, and bindToLifecycle ties the subscription to this activity.
    private fun cancelGoogleSecret(code: String) {
        tv_confirm.isEnabled = false
        showLoadingDialog()
        MemberHttpManager.apiService.cancelGoogleSecret(UnbindGoogleRequest(code, answer))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle()).doFinally {
                dismissLoadingDialog()
                tv_confirm.isEnabled = true
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@GoogleCancelActivity, getString(R.string.unbind_google_success))
                    // The cached user bean is changed in place rather than reloaded; if no bean is
                    // cached, only updateUserInfo runs.
                    UserInfo.getInstance().userBean?.apply {
                        google_bind = false
                    }
                    UserInfo.getInstance().updateUserInfo()

                    // The question step is closed too, when it is still open, so finishing here
                    // does not return the user to it.
                    val questionAuthActivity =
                        ActivityCollector.getActivity(QuestionAuthActivity::class.java)
                    questionAuthActivity?.finish()
                    finish()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Only ApiException errors reach setCodeError; any other throwable gets only
                    // the base observer's handling.
                    if (e is ApiException) {
                        setCodeError(e)
                    }
                }
            })
    }

    // A failed security answer sends the result back to the caller; a wrong code is shown inline
    private fun setCodeError(e: ApiException) {
        // A wrong security answer ends this screen with RESULT_CANCELED, giving the caller the
        // server code under "data" and its message under "msg". A wrong code instead marks the
        // field in red and shows the message below it. Any other code changes nothing here.
        if (e.data == "api.answer.verify.error") {
            val intent = Intent()
            intent.putExtra("data", e.data)
            intent.putExtra("msg", e.msg)
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        } else if (e.data == "api.user.verified_google_code.error") {
            tv_google_code_error.visibility = View.VISIBLE
            tv_google_code_error.text = e.msg
            ll_google_code.setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_google_cancel;
    }

    companion object {
        const val EXTRA_DATA = "EXTRA_DATA"
        /**
         * The answer string should be a JSON object of string pairs, as init parses it, and the
         * result comes back to the caller under the given request code.
         */
        fun start(activity: Activity, answer: String, request: Int) {
            val intent = Intent(activity, GoogleCancelActivity::class.java)
            intent.putExtra(EXTRA_DATA, answer)
            activity.startActivityForResult(intent, request)
        }
    }


}
