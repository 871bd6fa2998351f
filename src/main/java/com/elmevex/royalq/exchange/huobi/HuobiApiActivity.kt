/*
 * Lets the user bind, replace or unbind an API key pair for the huobi exchange, and shows the
 * proxy IPs for huobi with a copy button. On creation, init fetches those IPs, picks the bound or
 * unbound layout from the locally stored huobi APIBean, and wires every button. Confirming first
 * checks membership, then stores the new key locally and posts it with an emailed verification
 * code; a failed request puts the previous bean back. Sending a code starts a one-second countdown
 * Timer that keeps the send button disabled until it runs out, and onDestroy cancels it.
 */
package com.elmevex.royalq.exchange.huobi

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.TipsTopPopupWindow
import com.elmevex.royalq.home.RequiredActivity
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.ActivateActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.ExchangeIPBean
import com.elmevex.royalq.util.CustomLinkMovementMethod
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TextViewLinkClickListener
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.JumpUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.Constants
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.ClearEditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask

class HuobiApiActivity : BaseSwipeActivity() {
    companion object {
        private const val EXTRA_CLS = "EXTRA_CLS"
        private const val URL_HUOBI_API_CN = "https://youtu.be/ttYDrN3TtbA"
        private const val URL_HUOBI_API_EN = "https://youtu.be/RXP2VrrbMrw"
        /**
         * cls is an optional Intent carried as an extra and launched as the next screen after a
         * successful bind. The caller gets RESULT_OK under requestCode only from a successful
         * bind; unbinding closes the screen without setting a result.
         */
        fun start(context: Activity, cls: Intent? = null, requestCode: Int) {
            val intent = Intent(context, HuobiApiActivity::class.java)
            intent.putExtra(EXTRA_CLS, cls)
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * Same as the Activity overload, but the result is delivered to the fragment rather than
         * to its host activity.
         */
        fun start(context: Fragment, cls: Intent? = null, requestCode: Int) {
            val intent = Intent(context.requireContext(), HuobiApiActivity::class.java)
            intent.putExtra(EXTRA_CLS, cls)
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Read once in init. It stays null when the screen was started without a follow-up Intent, and
     * then a successful bind only sets the result and finishes.
     */
    private var completeIntent: Intent? = null

    /**
     * Stays null until proxyIp finds a huobi entry. While it is null or empty, the copy button
     * does nothing.
     */
    private var ips: String? = null

    /**
     * Non-null only while a countdown runs; startTimer uses it as a guard, and cancelTimer resets
     * it.
     */
    private var mTimer: Timer? = null
    private var tipsPopupWindow: TipsTopPopupWindow? = null
    /**
     * Seconds left before another code may be sent. It is reset at the start of each countdown.
     */
    private var reSendTime = Constants.EMAIL_RESEND_TIME

    override fun getLayoutId(): Int {
        return R.layout.activity_huobi_api
    }

    @SuppressLint("SetTextI18n", "StringFormatInvalid")
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this as Activity, true)

        // Reads back the Intent that start put under EXTRA_CLS.
        completeIntent = intent?.getParcelableExtra(EXTRA_CLS)

        findViewById<TextView>(R.id.tv_title).text =
            String.format(getString(R.string.bind_exchange), getString(R.string.huobi))

        proxyIp()

        // Show the video tip only once per user
        if (!SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                .getBoolean("sp_api_huobi_video", false)
        ) {
            // The flag is written before the popup shows, so the tip appears at most once for each
            // user id even if the screen closes straight away.
            SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                .put("sp_api_huobi_video", true)
            tipsPopupWindow = TipsTopPopupWindow(this)
            // Deferring with post lets the anchor icon be laid out before the popup is positioned
            // below it.
            findViewById<ImageView>(R.id.iv_right).post {
                tipsPopupWindow?.showAsDropDown(findViewById<ImageView>(R.id.iv_right), 0, 0, 0)
            }
        }

        val huobiApi = UserInfo.getInstance().getHuobiApi()
        // A bean with a null or empty apiKey counts as unbound, so the entry form is shown instead
        // of the stored key.
        if (huobiApi?.apiKey.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.ll_bind).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_no_bind).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_bind).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_no_bind).visibility = View.GONE

            findViewById<TextView>(R.id.tv_api_key).text = huobiApi!!.apiKey
            // The stored secret is never displayed; a fixed mask stands in for it.
            findViewById<TextView>(R.id.tv_secret_key).text = "********"
            // A bean whose role is "star" cannot be unbound from this screen.
            if (huobiApi.role == "star") {
                findViewById<TextView>(R.id.tv_unbind).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tv_unbind).visibility = View.VISIBLE
            }
        }

        // Hide binding actions when the exchange is not offered
        val exchangeList = SystemCenter.getInstance().getExchangeList()
        // Binding actions are hidden only when the list exists and has no huobi entry. A null list
        // makes the comparison false, so the buttons stay visible.
        if (exchangeList?.none { it.exchange == "huobi" } == true) {
            findViewById<TextView>(R.id.tv_confirm).visibility = View.GONE
            findViewById<TextView>(R.id.tv_replace).visibility = View.GONE
        }

        // Links inside the protocol text open in WebActivity through the custom movement method.
        findViewById<TextView>(R.id.tv_protocol).movementMethod = CustomLinkMovementMethod(object : TextViewLinkClickListener {
            override fun onLinkClicked(link: String) {
                val intent = Intent(mContext, WebActivity::class.java)
                intent.putExtra("extra_url", link)
                startActivity(intent)
            }
        })

        findViewById<TextView>(R.id.tv_protocol).text = HtmlCompat.fromHtml(
            getString(
                R.string.bind_protocol, "https://news.app-vendor.example/#/articles/372"
            ), HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        // Both key fields, the code field and the checkbox all funnel into refreshConfirmEnable,
        // so confirm tracks all four inputs.
        findViewById<ClearEditText>(R.id.edt_api_key).addTextChangedListener(
            textWatcher
        )
        findViewById<ClearEditText>(R.id.edt_secret_key).addTextChangedListener(
            textWatcher
        )
        findViewById<EditText>(R.id.edt_code).addTextChangedListener(textWatcher)
        findViewById<CheckBox>(R.id.cb_protocol).setOnCheckedChangeListener { _, _ ->
            refreshConfirmEnable()
        }

        findViewById<ImageView>(R.id.iv_return).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            // isFastClick makes a rapid second tap return early; the same guard is used on most
            // buttons below.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // Opens the Chinese or English tutorial video according to the app language.
            if (UserInfo.getInstance().isChLanguage) {
                JumpUtils.gotoOtherApp(this, URL_HUOBI_API_CN)
            } else {
                JumpUtils.gotoOtherApp(this, URL_HUOBI_API_EN)
            }
        }
        findViewById<TextView>(R.id.tv_help).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            WebActivity.start(this, "https://news.app-vendor.example/#/articles/361")
        }
        findViewById<TextView>(R.id.tv_copy).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            if (!ips.isNullOrEmpty()) {
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                    ClipData.newPlainText(
                        "huobi ips", ips
                    )
                )
                showToast(this, resources.getString(R.string.copy_success))
            }
        }
        findViewById<TextView>(R.id.tv_send_code).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // The code goes to the signed-in user's email. A null email is passed on unchanged.
            sendVerifyCode(UserInfo.getInstance().userBean?.email)
        }

        // Replacing only swaps the layouts. Nothing stored changes until confirm succeeds.
        findViewById<TextView>(R.id.tv_replace).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            findViewById<LinearLayout>(R.id.ll_bind).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_no_bind).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val userBean = UserInfo.getInstance().getUserBean()
            // An expired membership diverts to the activation check, and no bind request is sent.
            if (userBean != null && userBean.isMembershipExpired()) {
                ExpiredDialog(this) {
                    // When no activation fee is cached yet, the fee-fetching variant loads it
                    // before reading the balance.
                    if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) {
                        checkBalanceForActivateWithFee()
                    } else {
                        checkBalanceForActivate()
                    }
                }.show()
                return@setOnClickListener
            }

            val apiKey = findViewById<ClearEditText>(R.id.edt_api_key).text.toString().trim()
            val secretKey = findViewById<ClearEditText>(R.id.edt_secret_key).text.toString().trim()
            val code = findViewById<EditText>(R.id.edt_code).text.toString()
            // The checkbox is checked again here even though refreshConfirmEnable already ties the
            // button to it.
            if (!findViewById<CheckBox>(R.id.cb_protocol).isChecked) {
                showToast(this, getString(R.string.plz_bind_protocol))
                return@setOnClickListener
            }
            val huobiApi = UserInfo.getInstance().getHuobiApi()

            // Store the new key up front; restored to the original on bind failure
            val bean = APIBean("2", apiKey).apply {
                agentGroup = huobiApi?.agentGroup
            }
            UserInfo.getInstance().setHuobiApi(bean)
            bindApi(huobiApi, apiKey, secretKey, code)
        }

        findViewById<TextView>(R.id.tv_unbind).setOnClickListener {
            // huobiApi was captured when init ran. If no key was bound then, the button does
            // nothing for the life of the screen.
            if (huobiApi == null) return@setOnClickListener
            AlertDialog.Builder(this)
                .setMessage(
                    String.format(getString(R.string.unbind_tips), getString(R.string.huobi))
                )
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                    dialog.dismiss()
                    deleteApi()
                }.show()
        }
    }


    @SuppressLint("StringFormatInvalid")
    private fun proxyIp() {
        showLoadingDialog()
        // Agent group "1" is requested when no huobi bean or group is stored.
        HttpManager.getApiService().proxyIp(
            UserInfo.getInstance().getHuobiApi()?.agentGroup ?: "1", "huobi"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<ExchangeIPBean>>() {
                override fun onSuccess(t: List<ExchangeIPBean>?) {
                    if (!t.isNullOrEmpty()) {
                        // Only the first entry whose exchange is "huobi" is used.
                        t.find { it.exchange == "huobi" }?.let {
                            ips = it.ip
                        }
                    }
                    // When no IPs were found, tv_ip keeps its layout text.
                    if (!ips.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.tv_ip).text = ips
                    }
                }
            })
    }

    private fun deleteApi() {
        showLoadingDialog()
        val body = JsonObject()
        body.addProperty("exchange", "huobi")
        HttpManager.getApiService().deleteApi(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // The local huobi API is cleared only after the server confirms. The bus event
                    // lets subscribers reload their API state before this screen closes.
                    UserInfo.getInstance().setExchangeApi("huobi", null)
                    showToast(this@HuobiApiActivity, getString(R.string.unbind_success))
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_API))
                    finish()
                }
            })
    }

    private fun sendVerifyCode(account: String?) {
        showLoadingDialog()

        val body = JsonObject()
        // Sends type 1 with the email as the account field.
        body.addProperty("type", 1)
        body.addProperty("account", account)
        MemberHttpManager.getApiService().sendVerifyCode(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@HuobiApiActivity, getString(R.string.send_email_code))
                    // The countdown starts only after a successful send, so a failed request
                    // leaves the button enabled.
                    startTimer()
                }
            })
    }

    @SuppressLint("StringFormatInvalid")
    private fun startTimer() {
        // A call while a countdown is running does nothing, so the count is not reset and no
        // second Timer is created.
        if (mTimer == null) {
            reSendTime = Constants.EMAIL_RESEND_TIME
            findViewById<TextView>(R.id.tv_send_code).isEnabled = false
            findViewById<TextView>(R.id.tv_send_code).text =
                String.format(getString(R.string.re_send), reSendTime)
            mTimer = Timer()
            // The task first runs after one second and then every second on the Timer's own
            // thread, which is why the view work is posted to the UI thread. Example with a start
            // value of 3: the label shows 3 at once, then 2, 1 and 0 on the first three ticks, and
            // the fourth tick, at 4 s, takes the value to -1 and re-enables the button.
            mTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // Decremented and read on the UI thread. The label shows
                    // 180 down to 0, and the button re-enables on the tick where the value reaches
                    // -1, about 181 s after sending.
                    runOnUiThread {
                        reSendTime--
                        if (reSendTime >= 0) {
                            findViewById<TextView>(R.id.tv_send_code).text =
                                String.format(getString(R.string.re_send), reSendTime)
                        } else {
                            findViewById<TextView>(R.id.tv_send_code).isEnabled = true
                            findViewById<TextView>(R.id.tv_send_code).text =
                                getString(R.string.get_verify_code)
                            // Cancelling from inside the task stops further ticks. Clearing mTimer
                            // lets the next successful send start a fresh countdown.
                            cancelTimer()
                        }
                    }
                }
            }, 1000, 1000)
        }
    }

    private fun cancelTimer() {
        mTimer?.cancel()
        mTimer = null
    }

    override fun onDestroy() {
        // Stops the Timer so no more updates are posted to views of a destroyed activity.
        cancelTimer()
        super.onDestroy()
    }

    private fun bindApi(originApi: APIBean?, apiKey: String, secretKey: String, code: String) {
        showLoadingDialog()
        // Disabling confirm blocks a second submit while the request is in flight. doFinally
        // re-enables it after either success or error.
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        val body = JsonObject()
        body.addProperty("exchange", "huobi")
        body.addProperty("userId", UserInfo.getInstance().getUserBean()?.id)
        body.addProperty("apiKey", apiKey)
        body.addProperty("secretKey", secretKey)
        body.addProperty("emailCode", code)
        // This reads the bean stored just before the call, whose agentGroup was copied from the
        // old one. The string group is sent as an Int, or 1 when there is none.
        body.addProperty("agentGroup", UserInfo.getInstance().getHuobiApi()?.agentGroup?.toInt() ?: 1)
        HttpManager.getApiService().bindApi(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@HuobiApiActivity, getString(R.string.bind_success))
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_API))

                    // With a follow-up Intent, any open RequiredActivity is finished and the
                    // Intent is launched before this screen sets its result and closes.
                    completeIntent?.let {
                        ActivityCollector.getActivity(RequiredActivity::class.java)?.finish()
                        startActivity(it)
                    }

                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Puts back the bean that was stored before confirm. If there was none, the
                    // stored huobi API becomes null again.
                    UserInfo.getInstance().setHuobiApi(originApi)
                }
            })
    }

    /**
     * Only afterTextChanged does any work; the other two callbacks are empty.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?, start: Int, count: Int, after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence?, start: Int, before: Int, count: Int
        ) {
        }

        override fun afterTextChanged(s: Editable?) {
            refreshConfirmEnable()
        }
    }

    private fun refreshConfirmEnable() {
        val apiKey = findViewById<ClearEditText>(R.id.edt_api_key).text.toString()
        val secretKey = findViewById<ClearEditText>(R.id.edt_secret_key).text.toString()
        val code = findViewById<EditText>(R.id.edt_code).text.toString()
        // Enabled only when all three fields are non-empty and the protocol box is checked. The
        // text is not trimmed here, so a field holding only spaces still counts as filled.
        findViewById<TextView>(R.id.tv_confirm).isEnabled =
            !(apiKey.isEmpty() || secretKey.isEmpty() || code.isEmpty() || !findViewById<CheckBox>(
                R.id.cb_protocol
            ).isChecked)
    }

    @SuppressLint("StringFormatInvalid")
    private fun checkBalanceForActivateWithFee() {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        apiService
            .sysConfig("activate_cost")
            .flatMap {
                val config = it.get("data").asString
                SystemCenter.getInstance().activeFee = if (config.isNullOrEmpty()) {
                    "120"
                } else {
                    config
                }

                apiService.account(UserInfo.getInstance().getUserBean()?.id)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    // Without a USDT entry the balance stays "0". If several USDT entries exist,
                    // the last one wins.
                    var balance = "0"
                    t?.forEach {
                        if (it.asset?.equals("USDT") == true) {
                            balance = it.balance ?: "0"
                        }
                    }
                    val activeFee = if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) {
                        "120"
                    } else {
                        SystemCenter.getInstance().activeFee
                    }

                    // BigDecimal comparison ignores scale, so a balance of "120.00" against a fee
                    // of "120" gives true and leads to activation.
                    val success = BigDecimal(balance) >= BigDecimal(activeFee)
                    showActivateRequiredDialog(success)
                }
            })
    }

    @SuppressLint("StringFormatInvalid")
    private fun checkBalanceForActivate() {
        showLoadingDialog()
        HttpManager.getApiService().account(UserInfo.getInstance().getUserBean()?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var balance = "0"
                    t?.forEach {
                        if (it.asset?.equals("USDT") == true) {
                            balance = it.balance ?: "0"
                        }
                    }
                    val activeFee = if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) {
                        "120"
                    } else {
                        SystemCenter.getInstance().activeFee
                    }

                    val success = BigDecimal(balance) >= BigDecimal(activeFee)
                    showActivateRequiredDialog(success)
                }
            })
    }

    /**
     * Enough balance opens ActivateActivity. Otherwise the user is sent to DepositActivity with
     * the "VERIFY_ACTIVATE" tag.
     */
    private fun showActivateRequiredDialog(success: Boolean) {
        if (success) {
            ActivateActivity.start(this)
        } else {
            DepositActivity.start(this, "VERIFY_ACTIVATE")
        }
    }
}
