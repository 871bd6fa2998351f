/*
 * Lets a user choose three different security questions from a list fetched from the server, type
 * an answer for each, and submit them. On start, getAllProblems fills allQuestionList. Each
 * question field opens a dropdown that leaves out questions already chosen. A shared text watcher
 * enables confirm once all three answers are non-blank. Confirm builds a map from question code to
 * answer. If the intent carried a secret, the map is posted directly with a bearer token;
 * otherwise it goes to VerifyActivity. After a direct post with a UserBean, the chain runs: store
 * user, optional activation fee, exchange API list, IM login, then the welcome or main screen.
 */
package com.elmevex.royalq.member

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.alibaba.fastjson.JSONObject
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.auth.LoginInfo
import com.elmevex.royalq.MainActivity
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.dialog.MatchListPop
import com.elmevex.royalq.login.activity.LoginActivity
import com.elmevex.royalq.login.activity.WelcomeActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.QuestionBean
import com.elmevex.royalq.module.SetQuestionRequest
import com.elmevex.royalq.module.VerifyScene
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.showToast
import io.dcloud.baselib.net.request.exception.ApiException
import io.dcloud.baselib.util.LanguageUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.UserBean
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import net.gardavex.nim.DemoCache
import net.gardavex.nim.config.preference.Preferences
import net.gardavex.nim.config.preference.UserPreferences

class QuestionSetActivity : BaseActivity() {

    /**
     * The three chosen slots stay null until picked from the dropdown, and confirm refuses to
     * proceed while any of them is null.
     */
    private var question1: QuestionBean? = null
    private var question2: QuestionBean? = null
    private var question3: QuestionBean? = null

    /**
     * Filled only by getAllProblems; while it is empty, tapping a question field shows nothing.
     */
    private val allQuestionList = ArrayList<QuestionBean>()
    /**
     * One watcher instance is attached to all three answer fields, so an edit in any of them
     * rechecks the confirm button.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        override fun afterTextChanged(s: Editable?) {
            refreshConfirmEnable()
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // The secret decides the submit path: non-null posts directly through setUserProblems,
        // null hands off to VerifyActivity.
        val secret = intent?.getStringExtra(EXTRA_SECRET)
        val token = intent?.getStringExtra(EXTRA_TOKEN)
        val userBean = intent?.getSerializableExtra(EXTRA_USER) as UserBean?
        findViewById<TextView>(R.id.tv_precautions).text = getString(R.string.precautions) + ":"
        findViewById<TextView>(R.id.tv_desc).text = "1. ${getString(R.string.question_set_desc1)}\n2. ${getString(R.string.question_set_desc2)}"

        // The request runs asynchronously, so a question tapped before the response arrives opens
        // no dropdown.
        getAllProblems()

        // The index 0, 1 or 2 tells showPopupWindow which slot and TextView to update.
        findViewById<TextView>(R.id.tv_question_1).setOnClickListener {
            showPopupWindow(findViewById(R.id.tv_question_1), 0)
        }
        findViewById<TextView>(R.id.tv_question_2).setOnClickListener {
            showPopupWindow(findViewById(R.id.tv_question_2), 1)
        }
        findViewById<TextView>(R.id.tv_question_3).setOnClickListener {
            showPopupWindow(findViewById(R.id.tv_question_3), 2)
        }
        findViewById<AppCompatEditText>(R.id.edt_answer_1).addTextChangedListener(textWatcher)
        findViewById<AppCompatEditText>(R.id.edt_answer_2).addTextChangedListener(textWatcher)
        findViewById<AppCompatEditText>(R.id.edt_answer_3).addTextChangedListener(textWatcher)

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Drops repeated taps that OtherUtils.isFastClick reports as too close together.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Slots are checked in order, and only the first empty one is flagged. It gets the
            // ea4643 stroke background, which showPopupWindow replaces with the line1 drawable
            // once a question is chosen.
            if (question1 == null) {
                showToast(this, getString(R.string.plz_question))
                findViewById<TextView>(R.id.tv_question_1).setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                return@setOnClickListener
            }
            if (question2 == null) {
                showToast(this, getString(R.string.plz_question))
                findViewById<TextView>(R.id.tv_question_2).setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                return@setOnClickListener
            }
            if (question3 == null) {
                showToast(this, getString(R.string.plz_question))
                findViewById<TextView>(R.id.tv_question_3).setBackgroundResource(R.drawable.bg_stroke_corner_4_ea4643_shape)
                return@setOnClickListener
            }
            // Answers are sent untrimmed, although refreshConfirmEnable trims them to decide
            // whether the button is enabled.
            val answer1 = findViewById<AppCompatEditText>(R.id.edt_answer_1).text.toString()
            val answer2 = findViewById<AppCompatEditText>(R.id.edt_answer_2).text.toString()
            val answer3 = findViewById<AppCompatEditText>(R.id.edt_answer_3).text.toString()

            // Keys are question codes. The dropdown hides codes already held by any slot, so the
            // three keys differ and the map holds three entries.
            val map: MutableMap<String, String> = HashMap()
            map[question1!!.code] = answer1
            map[question2!!.code] = answer2
            map[question3!!.code] = answer3
            if (secret != null) {
                setUserProblems(map, secret, token, userBean)
            } else {
                // This path leaves the secret field null and passes the map and the current
                // language to verification.
                VerifyActivity.start(this, VerifyScene.SET_QUESTION, SetQuestionRequest(map, UserInfo.getInstance().userLanguage, null, null, null), userBean)
            }
        }
    }

    /**
     * Builds the visible texts by filtering out every code held in any slot, including this slot's
     * own. For example, with questions A, B, C, D and slots 1 and 2 holding A and B, the dropdown
     * for either slot lists only C and D.
     */
    private fun showPopupWindow(anchorView: View, question: Int) {
        if (allQuestionList.isEmpty()) {
            return
        }
        val questions = ArrayList<String>()
        allQuestionList.forEach {
            if (it.code != question1?.code && it.code != question2?.code && it.code != question3?.code) {
                questions.add(it.question)
            }
        }

        // The picked position indexes the filtered text list. The bean is then found by matching
        // its question text, so the first bean with that text wins.
        val pop = MatchListPop(this, questions) { position: Int ->
            allQuestionList.find { it.question == questions[position] }?.also { bean ->
                when (question) {
                    0 -> {
                        question1 = bean
                        findViewById<TextView>(R.id.tv_question_1).text = bean.question
                        findViewById<TextView>(R.id.tv_question_1).setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
                    }
                    1 -> {
                        question2 = bean
                        findViewById<TextView>(R.id.tv_question_2).text = bean.question
                        findViewById<TextView>(R.id.tv_question_2).setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
                    }
                    else -> {
                        question3 = bean
                        findViewById<TextView>(R.id.tv_question_3).text = bean.question
                        findViewById<TextView>(R.id.tv_question_3).setBackgroundResource(R.drawable.bg_stroke_corner_4_line1_shape)
                    }
                }
            }
            // Runs even when no bean matched, which leaves the slots unchanged.
            refreshConfirmEnable()
        }
        // Makes the dropdown as wide as the tapped field and opens it directly below it.
        pop.width = anchorView.measuredWidth
        pop.showAsDropDown(anchorView, 0, 0, 0)
    }

    /**
     * Reads data.problems from the response as an object of code-to-text pairs, and appends each
     * pair to allQuestionList as QuestionBean(code, text) in the order the parsed map gives them.
     */
    private fun getAllProblems() {
        MemberHttpManager.apiService.getAllProblems(UserInfo.getInstance().userLanguage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        val data = if (t.has("data")) t.get("data").asJsonObject else null
                        val problems = if (data != null && data.has("problems")) data.get("problems").asJsonObject else null
                        // Parses with fastjson from the Gson object's string form. The Gson
                        // TypeToken only supplies the generic Map type.
                        val questions = JSONObject.parseObject<Map<String, String>>(problems.toString(), object : TypeToken<Map<String, String>>() {}.type)
                        questions.forEach { (key, value) ->
                            allQuestionList.add(QuestionBean(key, value))
                        }
                    }
                })
    }

    /**
     * Posts the answers with the secret, then routes on userBean. Without one, registration is
     * done and the user is sent to login. With one, the user is logged straight in.
     */
    private fun setUserProblems(questions: Map<String, String>, secret: String?, token: String?, userBean: UserBean?) {
        showLoadingDialog()
        // The UserBean token takes precedence over the intent token. For example, userBean.token
        // "abc" gives "Bearer abc".
        val t = if (userBean != null) "Bearer ${userBean.token}" else "Bearer $token"
        MemberHttpManager.apiService.setUserProblems(SetQuestionRequest(questions, UserInfo.getInstance().userLanguage, null, null, secret), t)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        if (userBean == null) {
                            showToast(this@QuestionSetActivity, getString(R.string.register_success))
                            // Clears the whole activity stack before opening login, so back cannot
                            // return to this flow.
                            ActivityCollector.finishAll()
                            startActivity(Intent(this@QuestionSetActivity, LoginActivity::class.java))
                            finish()
                        } else {
                            UserInfo.getInstance().setUserInfo(userBean)
                            // Falls back to "USD" when the user's props carry no currency.
                            SystemCenter.getInstance().setCurrency(userBean.props.currency ?: "USD")
                            val sp = SPUtils.getInstance(userBean.id)
                            // The fee is fetched only on this user id's first login, and only when
                            // SystemCenter has no fee cached. That branch goes to loginSuccess
                            // through getActiveFee, so userApi is skipped.
                            if (sp.getBoolean("sp_first_login", true)) {
                                val activeFee = SystemCenter.getInstance().activeFee
                                if (activeFee.isNullOrEmpty()) {
                                    getActiveFee(userBean)
                                    return
                                }
                            }
                            userApi(userBean)
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Only an ApiException whose data is api.invalid.secret.err forces a
                        // re-login. Any other error goes to DefaultObserver's handling and the
                        // user stays here.
                        if (e is ApiException && e.data == "api.invalid.secret.err") {
                            showToast(this@QuestionSetActivity, getString(R.string.plz_relogin))
                            ActivityCollector.finishAll()
                            startActivity(Intent(this@QuestionSetActivity, LoginActivity::class.java))
                            finish()
                        } else {
                            super.onError(e)
                        }
                    }
                })
    }

    /**
     * Looks only at the answers, and whitespace-only text counts as empty. Question slots are
     * checked later, on confirm.
     */
    private fun refreshConfirmEnable() {
        var enable = false
        val answer1 =
                findViewById<AppCompatEditText>(R.id.edt_answer_1).text.toString().trim()
        val answer2 =
                findViewById<AppCompatEditText>(R.id.edt_answer_2).text.toString().trim()
        val answer3 =
                findViewById<AppCompatEditText>(R.id.edt_answer_3).text.toString().trim()
        if (answer1.isNotEmpty() && answer2.isNotEmpty() && answer3.isNotEmpty()) {
            enable = true
        }
        findViewById<TextView>(R.id.tv_confirm).isEnabled = enable
    }

    /**
     * Stores the activate_cost config value, using "120" when data is missing, JSON null or empty.
     * Success and failure both continue to loginSuccess.
     */
    private fun getActiveFee(userBean: UserBean) {
        showLoadingDialog()
        HttpManager.apiService.sysConfig("activate_cost")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        val asString = t["data"]?.takeIf { !it.isJsonNull }?.asString
                        SystemCenter.getInstance().activeFee = if (asString.isNullOrEmpty()) "120" else asString
                        loginSuccess(userBean)
                    }

                    override fun onError(e: Throwable) {
                        loginSuccess(userBean)
                    }
                })
    }

    /**
     * Refreshes UserInfo's exchange API list. A failed request still continues to loginSuccess
     * without refreshing it.
     */
    private fun userApi(userBean: UserBean) {
        showLoadingDialog()
        HttpManager.apiService
                .getApi()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseObserver<List<APIBean>?>() {
                    override fun onSuccess(t: List<APIBean>?) {
                        UserInfo.getInstance().refreshExchangeApi(t)
                        loginSuccess(userBean)
                    }

                    override fun onError(e: Throwable) {
                        loginSuccess(userBean)
                    }
                })
    }

    /**
     * IM login is attempted only when im_token is non-empty; otherwise the next screen opens
     * immediately.
     */
    private fun loginSuccess(t: UserBean?) {
        if (!t?.im_token.isNullOrEmpty()) {
            loginIM(t!!.im_username, t.im_token, t)
        } else {
            showNextActivity(t)
        }
    }

    /**
     * Applies the user's saved language if present. It then reads the first-login flag stored
     * under the user id, or under the empty id when bean is null, and clears the stack before
     * opening the next screen.
     */
    private fun showNextActivity(bean: UserBean?) {
        if (!bean?.props?.lang.isNullOrEmpty()) {
            SPUtils.getInstance().put("sp_app_language", bean!!.props.lang!!)
            LanguageUtils.applyLanguage(AppUtil.getLanguageLocal(bean.props.lang))
        }
        val id = bean?.id ?: ""
        val first = SPUtils.getInstance(id).getBoolean("sp_first_login", true)
        ActivityCollector.finishAll()
        if (first) {
            // The flag is cleared before the welcome screen opens, so later logins for this id go
            // to MainActivity.
            SPUtils.getInstance(id).put("sp_first_login", false)
            startActivity(Intent(this@QuestionSetActivity, WelcomeActivity::class.java))
        } else {
            startActivity(Intent(this@QuestionSetActivity, MainActivity::class.java))
        }
        finish()
    }

    /**
     * Each of the three callbacks dismisses the loading dialog and opens the next screen. Only
     * success stores the account and token and sets up notifications, so an IM failure never
     * blocks entry.
     */
    private fun loginIM(username: String?, token: String?, bean: UserBean) {
        NimUIKit.login(LoginInfo(username, token), object : RequestCallback<LoginInfo> {
            override fun onSuccess(param: LoginInfo?) {
                Log.d("nim", "login success: ${param?.account}")
                dismissLoadingDialog()
                // 保存账号信息
                DemoCache.setAccount(username)
                Preferences.saveUserAccount(username)
                Preferences.saveUserToken(token)
                // 初始化消息提醒
                initNotificationConfig()
                showNextActivity(bean)
            }

            override fun onFailed(code: Int) {
                Log.e("nim", "login failed: $code")
                dismissLoadingDialog()
                showNextActivity(bean)
            }

            override fun onException(exception: Throwable?) {
                Log.e("nim", "login error: ${exception?.message}")
                dismissLoadingDialog()
                showNextActivity(bean)
            }
        })
    }

    /**
     * Applies the stored notification toggle. It uses the saved status-bar config, or saves
     * DemoCache's config first if none is stored.
     */
    private fun initNotificationConfig() {
        NIMClient.toggleNotification(UserPreferences.getNotificationToggle())
        // 状态栏通知配置
        var statusBarNotificationConfig = UserPreferences.getStatusConfig()
        if (statusBarNotificationConfig == null) {
            statusBarNotificationConfig = DemoCache.getNotificationConfig()
            UserPreferences.setStatusConfig(statusBarNotificationConfig)
        }
        NIMClient.updateStatusBarNotificationConfig(statusBarNotificationConfig)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_question_set
    }

    companion object {

        const val EXTRA_SECRET = "EXTRA_SECRET"
        const val EXTRA_TOKEN = "EXTRA_TOKEN"
        const val EXTRA_USER = "EXTRA_USER"

        /**
         * Pass a null secret to send the answers through VerifyActivity; pass a UserBean to log
         * the user in after a direct submit.
         */
        fun start(context: Context, secret: String?, token: String?, userBean: UserBean?) {
            val intent = Intent(context, QuestionSetActivity::class.java).apply {
                putExtra(EXTRA_SECRET, secret)
                putExtra(EXTRA_TOKEN, token)
                putExtra(EXTRA_USER, userBean)
            }
            context.startActivity(intent)
        }
    }
}
