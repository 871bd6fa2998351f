/*
 * Lets the user bind, replace or unbind the API key, secret and passphrase for the "coinbasepro"
 * exchange. init reads the stored API from UserInfo to choose between the bound summary panel and
 * the entry form, fetches the proxy IPs to show and copy, and wires every listener. The confirm
 * button is enabled only while all four inputs are filled and the protocol box is checked. Confirm
 * sends expired members to a balance check that leads to activation or deposit; otherwise it
 * stores a provisional APIBean, posts the bind request, and restores the previous bean on failure.
 * A one-second Timer gates resending the email code and is cancelled in onDestroy.
 */
package com.elmevex.royalq.exchange.coinbase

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

class CoinbaseApiActivity : BaseSwipeActivity() {

    companion object {

        private const val EXTRA_CLS = "EXTRA_CLS"

        private const val URL_COINBASE_API_EN = "https://youtu.be/ETKI3JNnOXU"
        private const val URL_COINBASE_API_CN = ""

        /**
         * Launches the screen for a result; cls is an optional intent started after a successful
         * bind, and RESULT_OK is set only on that success path. Because cls has a default but
         * requestCode follows it, callers must pass cls positionally or name requestCode.
         */
        fun start(context: Activity, cls: Intent? = null, requestCode: Int) {
            val intent = Intent(context, CoinbaseApiActivity::class.java)
            intent.putExtra(EXTRA_CLS, cls)
            context.startActivityForResult(intent, requestCode)
        }

        fun start(context: Fragment, cls: Intent? = null, requestCode: Int) {
            val intent = Intent(context.requireContext(), CoinbaseApiActivity::class.java)
            intent.putExtra(EXTRA_CLS, cls)
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Holds the proxy IP text from the first "coinbasepro" entry returned by proxyIp; it stays
     * null until that request succeeds, and the copy button puts its current value on the
     * clipboard.
     */
    private var ips: String? = null
    /**
     * Follow-up intent read from EXTRA_CLS in init and started by bindApi after a successful bind.
     */
    private var completeIntent: Intent? = null
    private var tipsPopupWindow: TipsTopPopupWindow? = null
    /**
     * Seconds left before the code can be resent; startTimer resets it and the timer ticks
     * decrement it on the UI thread.
     */
    private var reSendTime = Constants.EMAIL_RESEND_TIME
    /**
     * Non-null means a countdown is running; startTimer checks it so a second send cannot start a
     * parallel countdown.
     */
    private var mTimer: Timer? = null

    /**
     * One watcher is shared by all four inputs, so any edit rechecks whether confirm may be
     * enabled.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            refreshConfirmEnable()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_coinbase_api
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        completeIntent = intent?.getParcelableExtra(EXTRA_CLS)
        findViewById<TextView>(R.id.tv_title).text =
            String.format(getString(R.string.bind_exchange), getString(R.string.coinbase))
        proxyIp()
        // The seen flag is stored per user id, so each user sees the tips popup once, on their
        // first visit to this screen.
        if (!SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                .getBoolean("sp_api_coinbase_video", false)
        ) {
            SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                .put("sp_api_coinbase_video", true)
            tipsPopupWindow = TipsTopPopupWindow(this)
            // Posting defers the popup until iv_right has been laid out, so the drop-down has a
            // measured anchor.
            findViewById<ImageView>(R.id.iv_right).post {
                tipsPopupWindow?.showAsDropDown(findViewById<ImageView>(R.id.iv_right), 0, 0, 0)
            }
        }
        val coinbaseApi = UserInfo.getInstance().getCoinbaseApi()
        // A non-empty apiKey counts as bound: the key is shown, the secret and passphrase are
        // masked, and role "star" hides the unbind action.
        if (!coinbaseApi?.apiKey.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.ll_bind).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_no_bind).visibility = View.GONE
            findViewById<TextView>(R.id.tv_api_key).text = coinbaseApi!!.apiKey
            findViewById<TextView>(R.id.tv_secret_key).text = "********"
            findViewById<TextView>(R.id.tv_passphrase).text = "********"
            if (coinbaseApi.role == "star") {
                findViewById<TextView>(R.id.tv_unbind).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tv_unbind).visibility = View.VISIBLE
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_bind).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_no_bind).visibility = View.VISIBLE
        }

        // Confirm and replace are hidden only when the exchange list is loaded and lacks
        // "coinbasepro"; a null list makes the comparison false, so both stay visible.
        if (SystemCenter.getInstance().exchangeList?.none {
                it.exchange == "coinbasepro"
            } == true) {
            findViewById<TextView>(R.id.tv_confirm).visibility = View.GONE
            findViewById<TextView>(R.id.tv_replace).visibility = View.GONE
        }

        // Links inside the protocol text open in WebActivity through the "extra_url" extra instead
        // of an external browser.
        findViewById<TextView>(R.id.tv_protocol).movementMethod =
            CustomLinkMovementMethod(object : TextViewLinkClickListener {
                override fun onLinkClicked(link: String) {
                    val intent = Intent(mContext, WebActivity::class.java)
                    intent.putExtra("extra_url", link)
                    startActivity(intent)
                }
            })
        findViewById<TextView>(R.id.tv_protocol).text = HtmlCompat.fromHtml(
            getString(
                R.string.bind_protocol,
                "https://news.example/#/articles/372"
            ),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        // 密码输入改变事件
        findViewById<ClearEditText>(R.id.edt_api_key).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.edt_secret_key).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.edt_passphrase).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.edt_code).addTextChangedListener(textWatcher)

        // check box 选定事件
        findViewById<CheckBox>(R.id.cb_protocol).setOnCheckedChangeListener { _, _ ->
            refreshConfirmEnable()
        }

        findViewById<ImageView>(R.id.iv_return).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            // isFastClick drops repeated taps; the same guard precedes most buttons below.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            JumpUtils.gotoOtherApp(
                this, URL_COINBASE_API_EN
            )
        }

        findViewById<TextView>(R.id.tv_help).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            WebActivity.start(this, "https://news.example/#/articles/3818")
        }

        findViewById<TextView>(R.id.tv_copy).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val mClipboardManager: ClipboardManager =
                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            mClipboardManager.setPrimaryClip(ClipData.newPlainText("coinbase ips", ips))
            showToast(this, resources.getString(R.string.copy_success))
        }

        findViewById<TextView>(R.id.tv_send_code).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            sendVerifyCode(UserInfo.getInstance().userBean?.email)
        }

        // Switches back to the entry form without clearing the stored API; nothing changes until
        // confirm succeeds.
        findViewById<TextView>(R.id.tv_replace).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            findViewById<LinearLayout>(R.id.ll_bind).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_no_bind).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val userInfo = UserInfo.getInstance().userBean
            // Expired members cannot bind; the dialog callback fetches the activation fee first if
            // none is cached yet, otherwise it reuses the cached fee.
            if (userInfo != null && userInfo.isMembershipExpired) {
                ExpiredDialog(
                    this@CoinbaseApiActivity,
                    callback = {
                        if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) {
                            checkBalanceForActivateWithFee()
                        } else {
                            checkBalanceForActivate()
                        }
                    }).show()
                return@setOnClickListener
            }
            val apiKey = findViewById<ClearEditText>(R.id.edt_api_key).text.toString().trim()
            val secretKey = findViewById<ClearEditText>(R.id.edt_secret_key).text.toString().trim()
            val passphrase = findViewById<ClearEditText>(R.id.edt_passphrase).text.toString().trim()
            val code = findViewById<EditText>(R.id.edt_code).text.toString()
            // The checkbox is checked again here, although refreshConfirmEnable already requires
            // it to enable the button.
            if (!findViewById<CheckBox>(R.id.cb_protocol).isChecked) {
                showToast(this, getString(R.string.plz_bind_protocol))
                return@setOnClickListener
            } else if (apiKey.contains("*") || secretKey.contains("*")) {
                showToast(this, getString(R.string.plz_noerror_char))
                return@setOnClickListener
            }
            val originApi = UserInfo.getInstance().getCoinbaseApi()
            // A provisional bean with id "0", carrying the old agentGroup, is stored before the
            // request; bindApi reads agentGroup from it and puts originApi back if the request
            // fails.
            val apiBean = APIBean("0", apiKey)
            apiBean.agentGroup = originApi?.agentGroup
            UserInfo.getInstance().setCoinbaseApi(apiBean)
            bindApi(
                originApi,
                apiKey,
                secretKey,
                passphrase,
                code
            )
        }

        findViewById<TextView>(R.id.tv_unbind).setOnClickListener {
            // coinbaseApi was captured when init ran; null means nothing was bound when the screen
            // opened.
            if (coinbaseApi == null) return@setOnClickListener
            val builder = AlertDialog.Builder(this)
            builder.setMessage(String.format(getString(R.string.unbind_tips), getString(R.string.coinbase)))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(
                    getString(R.string.confirm)
                ) { dialog, _ ->
                    dialog.dismiss()
                    deleteApi()
                }
                .show()
        }
    }

    override fun onDestroy() {
        // Cancelling first stops pending ticks from posting view updates after the activity is
        // destroyed.
        cancelTimer()
        super.onDestroy()
    }

    private fun proxyIp() {
        showLoadingDialog()
        // Uses the stored agentGroup, or "1" when no API is stored.
        val agentGroup = UserInfo.getInstance().getCoinbaseApi()?.agentGroup ?: "1"
        HttpManager.getApiService().proxyIp(agentGroup, "coinbasepro")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseObserver<List<ExchangeIPBean>>() {
                override fun onSuccess(t: List<ExchangeIPBean>?) {
                    // Only the first "coinbasepro" entry is used; tv_ip keeps its layout text when
                    // no IP arrives.
                    if (t.isNullOrEmpty().not()) {
                        t!!.firstOrNull {
                            it.exchange == "coinbasepro"
                        }?.let {
                            ips = it.ip
                        }
                    }
                    if (ips.isNullOrEmpty().not()) {
                        findViewById<TextView>(R.id.tv_ip).text = ips
                    }
                }
            })
    }

    private fun deleteApi() {
        showLoadingDialog()
        val data = JsonObject()
        data.addProperty("exchange", "coinbasepro")
        HttpManager.getApiService().deleteApi(data).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(value: JsonObject) {
                    // Clears the stored API, then posts BUS_REFRESH_API so screens subscribed to
                    // the bus can reload before this one closes.
                    UserInfo.getInstance().setExchangeApi("coinbasepro", null)
                    showToast(this@CoinbaseApiActivity, getString(R.string.unbind_success))
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_API))
                    finish()
                }
            })
    }

    // 发送验证码
    private fun sendVerifyCode(account: String?) {
        showLoadingDialog()
        val data = JsonObject()
        // Requests an email code of type 1 for the account; only a successful reply starts the
        // resend countdown.
        data.addProperty("type", 1)
        data.addProperty("account", account)
        MemberHttpManager.getApiService().sendVerifyCode(data).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(value: JsonObject) {
                    showToast(this@CoinbaseApiActivity, getString(R.string.send_email_code))
                    // 开启重新获取验证码按钮
                    startTimer()
                }
            })
    }

    private fun startTimer() {
        // Does nothing while a countdown is already running.
        if (mTimer == null) {
            reSendTime = Constants.EMAIL_RESEND_TIME
            findViewById<TextView>(R.id.tv_send_code).isEnabled = false
            findViewById<TextView>(R.id.tv_send_code).text = String.format(getString(R.string.re_send), reSendTime)
            mTimer = Timer()
            // Ticks run on the Timer thread, so the UI changes go through runOnUiThread. If
            // EMAIL_RESEND_TIME were 60, the label reads 60 at start, 59 after one second, 0 after
            // sixty, and the button is re-enabled on the sixty-first tick, when the count reaches
            // -1.
            mTimer?.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        reSendTime--
                        if (reSendTime >= 0) {
                            findViewById<TextView>(R.id.tv_send_code).text = String.format(getString(R.string.re_send), reSendTime)
                        } else {
                            findViewById<TextView>(R.id.tv_send_code).isEnabled = true
                            findViewById<TextView>(R.id.tv_send_code).text = getString(R.string.get_verify_code)
                            cancelTimer()
                        }
                    }
                }
            }, 1000, 1000)
        }
    }

    private fun cancelTimer() {
        // Nulling the field lets startTimer run again after the countdown ends or a later send.
        mTimer?.cancel()
        mTimer = null
    }

    //绑定交易所Api
    private fun bindApi(
        originApi: APIBean?,
        apikey: String,
        secret: String,
        passphrase: String,
        code: String,
    ) {
        showLoadingDialog()
        // Confirm stays disabled while the request is in flight; doFinally re-enables it on
        // success or error.
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false

        val data = JsonObject()
        data.addProperty("exchange", "coinbasepro")
        data.addProperty("userId", UserInfo.getInstance().userBean?.id)
        data.addProperty("apiKey", apikey)
        data.addProperty("secretKey", secret)
        data.addProperty("passphrase", passphrase)
        data.addProperty("emailCode", code)
        // agentGroup comes from the provisional bean stored by the confirm handler, for example
        // "2" becomes 2; with no value it falls back to 1.
        val agentGroup = UserInfo.getInstance().getCoinbaseApi()?.agentGroup?.toInt() ?: 1
        data.addProperty("agentGroup", agentGroup)
        HttpManager.getApiService().bindApi(data).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(value: JsonObject) {
                    showToast(this@CoinbaseApiActivity, getString(R.string.bind_success))
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_API))
                    // With a follow-up intent, RequiredActivity is finished if ActivityCollector
                    // returns it, then the intent is started before this screen returns RESULT_OK.
                    completeIntent?.let {
                        ActivityCollector.getActivity(RequiredActivity::class.java)?.finish()
                        startActivity(it)
                    }
                    setResult(RESULT_OK)
                    finish()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Restores the bean that was stored before confirm, undoing the provisional
                    // one.
                    UserInfo.getInstance().setCoinbaseApi(originApi)
                }
            })
    }

    // 刷新button的状态
    private fun refreshConfirmEnable() {
        // Reads the raw, untrimmed text, whereas the confirm handler trims the key, secret and
        // passphrase before sending.
        val strApiKey = findViewById<ClearEditText>(R.id.edt_api_key).text.toString()
        val strSecretKey = findViewById<ClearEditText>(R.id.edt_secret_key).text.toString()
        val strPassphrase = findViewById<ClearEditText>(R.id.edt_passphrase).text.toString()
        val strCode = findViewById<EditText>(R.id.edt_code).text.toString()
        findViewById<TextView>(R.id.tv_confirm).isEnabled =
            strApiKey.isNotEmpty() && strSecretKey.isNotEmpty() && strPassphrase.isNotEmpty() && strCode.isNotEmpty() && findViewById<CheckBox>(
                R.id.cb_protocol
            ).isChecked
    }

    //查询余额，判断是否激活
    private fun checkBalanceForActivateWithFee() {
        showLoadingDialog()
        val httpService = HttpManager.getApiService()
        // flatMap chains the calls: the activate_cost config is fetched and cached in
        // SystemCenter, with "120" when empty, before the account request starts.
        httpService.sysConfig("activate_cost").flatMap {
            SystemCenter.getInstance().activeFee = it.get("data").asString.let { s ->
                when {
                    s.isNullOrEmpty() -> "120"
                    else -> s
                }
            }
            httpService.account(
                UserInfo.getInstance().userBean?.id
            )
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    // The balance is taken from the last USDT entry, or "0" when there is none.
                    // With balance "100" and fee "120", 100 < 120, so the user is sent to deposit.
                    var balance = "0"
                    t?.forEach {
                        if (it.asset == "USDT") {
                            balance = it.balance
                        }
                    }
                    val fee = SystemCenter.getInstance().activeFee.let {
                        when {
                            it.isNullOrEmpty() -> "120"
                            else -> it
                        }
                    }
                    // BigDecimal comparison uses compareTo, so "120.0" and "120" count as equal
                    // and meet the fee.
                    val isMoneyEnough = BigDecimal(balance) >= BigDecimal(fee)
                    showActivateRequiredDialog(isMoneyEnough)
                }
            })
    }

    //查询余额，判断是否激活
    private fun checkBalanceForActivate() {
        // Same check as the fee variant, but it relies on the fee already cached in SystemCenter,
        // with "120" as the fallback.
        showLoadingDialog()
        val httpService = HttpManager.getApiService()
        httpService.account(
            UserInfo.getInstance().userBean?.id
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var balance = "0"
                    t?.forEach {
                        if (it.asset == "USDT") {
                            balance = it.balance
                        }
                    }
                    val fee = SystemCenter.getInstance().activeFee.let {
                        when {
                            it.isNullOrEmpty() -> "120"
                            else -> it
                        }
                    }
                    val isMoneyEnough = BigDecimal(balance) >= BigDecimal(fee)
                    showActivateRequiredDialog(isMoneyEnough)
                }
            })
    }

    /**
     * A sufficient balance opens activation; otherwise the deposit screen opens with the
     * "VERIFY_ACTIVATE" tag.
     */
    private fun showActivateRequiredDialog(balanceSufficient: Boolean) {
        if (balanceSufficient) {
            ActivateActivity.start(this)
        } else {
            DepositActivity.start(this, "VERIFY_ACTIVATE")
        }
    }
}
