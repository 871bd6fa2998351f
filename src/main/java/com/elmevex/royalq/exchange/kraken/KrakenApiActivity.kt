/*
 * Lets the user bind, replace or unbind an exchange API key pair, gated by an emailed verification
 * code and a protocol checkbox. init reads the stored API from UserInfo to choose between the
 * bound summary and the entry form, then wires the click handlers. Confirm first diverts expired
 * members to an activation or deposit flow; otherwise it writes a provisional APIBean into
 * UserInfo and calls bindApi, which restores the previous value on error or disposal. Keys can
 * also be filled from a scanned QR code parsed in onActivityResult, and the resend countdown state
 * in mTimer and reSendTime is cancelled in onDestroy.
 */
package com.elmevex.royalq.exchange.kraken

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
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
import com.elmevex.royalq.scan.QrScanActivity
import com.elmevex.royalq.util.CustomLinkMovementMethod
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TextViewLinkClickListener
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.JumpUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.baselib.showToast
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.Constants
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.ClearEditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask

/**
 * Sets RESULT_OK only after a successful bind; unbinding or pressing back finishes without setting
 * a result, so callers of start can tell the two apart.
 */
class KrakenApiActivity : BaseSwipeActivity() {

    companion object {
        /**
         * Despite the name, this extra carries a parcelable Intent, not a class.
         */
        private const val EXTRA_CLS = "EXTRA_CLS"
        /**
         * Lets onActivityResult recognise the QR scanner's reply.
         */
        private const val REQUEST_CODE_SCAN = 100

        /**
         * The iv_right button opens one of these two links, chosen by UserInfo's language flag.
         */
        private const val URL_KRAKEN_API_CN = "https://youtu.be/Gj-WEr-m4vM"
        private const val URL_KRAKEN_API_EN = "https://youtu.be/4wciMKg6tjI"

        /**
         * @param cls 绑定完成后需要跳转的Activity
         */
        fun start(context: Activity, cls: Intent? = null, requestCode: Int) {
            // The caller receives the outcome under requestCode; a null cls means no follow-up
            // screen is launched after binding.
            val intent = Intent(context, KrakenApiActivity::class.java)
            intent.putExtra(EXTRA_CLS, cls)
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * @param cls 绑定完成后需要跳转的Activity
         */
        fun start(context: Fragment, cls: Intent? = null, requestCode: Int) {
            val intent = Intent(context.requireContext(), KrakenApiActivity::class.java)
            intent.putExtra(EXTRA_CLS, cls)
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Started in bindApi's success path just before this activity finishes.
     */
    private var completeIntent: Intent? = null //绑定完成后需要跳转的Activity
    override fun getLayoutId(): Int {
        return R.layout.activity_kraken_api
    }

    /**
     * Non-null only while a countdown runs; startTimer checks it so repeated sends never stack
     * timers.
     */
    private var mTimer: Timer? = null
    private var tipsPopupWindow: TipsTopPopupWindow? = null
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        completeIntent = intent?.getParcelableExtra(EXTRA_CLS)
        findViewById<TextView>(R.id.tv_title).text =
            String.format(getString(R.string.bind_exchange), getString(R.string.kraken))
        // Per-user flag that makes the tips popup appear on the first visit only; it is set before
        // showing, so a crash while showing still counts as shown.
        val spApiKrakenVideo = SPUtils.getInstance(UserInfo.getInstance().userBean?.id?: "")
            .getBoolean("sp_api_kraken_video", false)
        if (!spApiKrakenVideo) {
            SPUtils.getInstance(UserInfo.getInstance().userBean?.id?: "")
                .put("sp_api_kraken_video", true)
            tipsPopupWindow = TipsTopPopupWindow(this)
            // Posted so the anchor view is attached and laid out before the popup drops down from
            // it.
            findViewById<ImageView>(R.id.iv_right).post {
                tipsPopupWindow?.showAsDropDown(findViewById<ImageView>(R.id.iv_right), 0, 0, 0)
            }
        }
        val krakenApi = UserInfo.getInstance().krakenApi
        // isNullOrEmpty is also true when krakenApi itself is null, so a missing record shows the
        // entry form.
        if (krakenApi?.apiKey.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.ll_bind).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_no_bind).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_bind).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_no_bind).visibility = View.GONE
            findViewById<TextView>(R.id.tv_api_key).text = krakenApi?.apiKey
            // The stored secret is never displayed; a fixed mask stands in for it.
            findViewById<TextView>(R.id.tv_secret_key).text = "********"
            if (krakenApi?.role == "star") {
                //如果是Star用户，不能解绑
                findViewById<TextView>(R.id.tv_unbind).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tv_unbind).visibility = View.VISIBLE
            }
        }

        // Links in the protocol text open inside WebActivity instead of an external browser.
        findViewById<TextView>(R.id.tv_protocol).movementMethod = CustomLinkMovementMethod(object: TextViewLinkClickListener {
            override fun onLinkClicked(link: String) {
                val intent = Intent(mContext, WebActivity::class.java)
                intent.putExtra("extra_url", link)
                startActivity(intent)
            }
        })
        findViewById<TextView>(R.id.tv_protocol).text = HtmlCompat.fromHtml(getString(R.string.bind_protocol, "https://news.example/#/articles/372"), HtmlCompat.FROM_HTML_MODE_LEGACY)

        findViewById<ClearEditText>(R.id.edt_api_key).addTextChangedListener(textWatcher)
        findViewById<ClearEditText>(R.id.edt_secret_key).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.edt_code).addTextChangedListener(textWatcher)
        // Both the checkbox and the three text fields feed refreshConfirmEnable, so the confirm
        // button tracks every input.
        findViewById<CheckBox>(R.id.cb_protocol).setOnCheckedChangeListener { _, _ -> refreshConfirmEnable() }
        findViewById<ImageView>(R.id.iv_return).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            if (UserInfo.getInstance().isChLanguage) JumpUtils.gotoOtherApp(this, URL_KRAKEN_API_CN)
            else JumpUtils.gotoOtherApp(this, URL_KRAKEN_API_EN)
        }
        findViewById<TextView>(R.id.tv_help).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val url = "https://news.example/#/articles/4928"
            WebActivity.start(this, url)
        }
        findViewById<ImageView>(R.id.iv_scan).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // The scanner opens only when camera permission is granted; a denial does nothing.
            PermissionUtil.requestPermission(this, { granted, _, _ ->
                if (granted) {
                    val intent = Intent(this, QrScanActivity::class.java)
                    intent.putExtra("extra_result", true)
                    startActivityForResult(intent, REQUEST_CODE_SCAN)
                }
            }, Manifest.permission.CAMERA)
        }
        //发送验证码
        findViewById<TextView>(R.id.tv_send_code).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // The code goes to the email on the stored user, which may be null if no user is
            // loaded.
            sendVerifyCode(UserInfo.getInstance().userBean?.email)
        }
        // 重新绑定
        findViewById<TextView>(R.id.tv_replace).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // Only switches the visible section; the stored API stays unchanged until a new bind
            // succeeds.
            findViewById<LinearLayout>(R.id.ll_bind).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_no_bind).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            //会员过期时绑定交易所弹出提示
            val userBean = UserInfo.getInstance().userBean
            // Expired members never reach bindApi; the dialog's action fetches the activation fee
            // first when SystemCenter has none cached, otherwise it only checks the balance.
            if (userBean != null && userBean.isMembershipExpired()) {
                ExpiredDialog(this) {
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
            // The code is not trimmed, unlike the two keys.
            val code = findViewById<EditText>(R.id.edt_code).text.toString()
            if (!findViewById<CheckBox>(R.id.cb_protocol).isChecked) {
                showToast(this, getString(R.string.plz_bind_protocol))
                return@setOnClickListener
            }
            // The asterisk is the same character used to mask the secret, so masked text pasted
            // back is refused.
            if (apiKey.contains("*") || secretKey.contains("*")) {
                showToast(this, getString(R.string.plz_noerror_char))
                return@setOnClickListener
            }
            //在进入请求之前，则将Apikey和AgentGroup传到APP端
            val originApi = UserInfo.getInstance().krakenApi
            // The provisional bean keeps the previous agentGroup so bindApi can read it back from
            // UserInfo; originApi is kept to undo this if binding fails.
            val apiBean = APIBean("0", apiKey).apply {
                agentGroup = originApi?.agentGroup
            }
            UserInfo.getInstance().krakenApi = apiBean
            bindApi(originApi, apiKey, secretKey, code)
        }
        findViewById<TextView>(R.id.tv_unbind).setOnClickListener {
            // krakenApi is the value captured when init ran, so this checks whether an API was
            // bound at screen start.
            if (krakenApi == null) return@setOnClickListener
            val message = String.format(getString(R.string.unbind_tips), getString(R.string.kraken))
            AlertDialog.Builder(this).setMessage(message)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm)) { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                    deleteApi()
                }.show()
        }
    }

    override fun onDestroy() {
        // Stops the countdown so its TimerTask does not keep posting to a destroyed activity.
        cancelTimer()
        tipsPopupWindow?.dismiss()
        super.onDestroy()
    }

    private fun deleteApi() {
        showLoadingDialog()
        val postBody = JsonObject()
        postBody.addProperty("exchange", "kraken")
        HttpManager.getApiService()
            .deleteApi(postBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(response: JsonObject) {
                    // Clears the local copy, tells other screens to refresh via the bus, then
                    // closes.
                    UserInfo.getInstance().setExchangeApi("kraken", null)
                    showToast(this@KrakenApiActivity, getString(R.string.unbind_success))
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_API))
                    finish()
                }
            })
    }

    /**
     * Seconds left before the send button is re-enabled; startTimer resets it on each new
     * countdown.
     */
    private var reSendTime = Constants.EMAIL_RESEND_TIME
    /**
     * 发送邮箱验证码
     */
    private fun sendVerifyCode(account: String?) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("type", 1)
        jsonObject.addProperty("account", account)
        MemberHttpManager.apiService.sendVerifyCode(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@KrakenApiActivity, getString(R.string.send_email_code))
                    // The countdown starts only after the server accepts the send, so a failed
                    // request leaves the button usable.
                    startTimer()
                }
            })
    }

    private fun startTimer() {
        // A second successful send during a running countdown neither restarts nor extends it.
        if (mTimer == null) {
            reSendTime = Constants.EMAIL_RESEND_TIME
            findViewById<TextView>(R.id.tv_send_code).isEnabled = false
            findViewById<TextView>(R.id.tv_send_code).text = String.format(getString(R.string.re_send), reSendTime)
            mTimer = Timer()
            // Ticks run on the Timer thread, and runOnUiThread moves the counter and view updates
            // to the main thread. With a start value of 3 the label shows 3, 2, 1, 0, and the
            // fourth tick after that drives it to -1, which re-enables the button and cancels the
            // timer.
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
        // Nulling mTimer lets the next startTimer create a fresh timer, since a cancelled Timer
        // cannot be scheduled again.
        mTimer?.cancel()
        mTimer = null
    }

    private fun bindApi(originApi: APIBean?, apiKey: String, secretKey: String, emailCode: String) {
        showLoadingDialog()
        // Blocks duplicate submits while the request runs; doFinally re-enables the button.
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        val postBody = JsonObject()
        postBody.addProperty("exchange", "kraken")
        postBody.addProperty("userId", UserInfo.getInstance().userBean?.id)
        postBody.addProperty("apiKey", apiKey)
        postBody.addProperty("secretKey", secretKey)
        postBody.addProperty("emailCode", emailCode)
        // Reads the provisional bean written by the confirm handler, falling back to 1 when it
        // carries no agentGroup.
        postBody.addProperty("agentGroup", UserInfo.getInstance().krakenApi?.agentGroup?.toInt() ?: 1)
        HttpManager.getApiService()
            .bindApi(postBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnDispose { UserInfo.getInstance().krakenApi = originApi }
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(response: JsonObject) {
                    showToast(this@KrakenApiActivity, getString(R.string.bind_success))
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_API))
                    // When a follow-up Intent was supplied, any open RequiredActivity is closed
                    // before launching it.
                    completeIntent?.also {
                        val requiredActivity = ActivityCollector.getActivity(RequiredActivity::class.java)
                        requiredActivity?.finish()
                        startActivity(it)
                    }
                    setResult(RESULT_OK)
                    finish()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    //绑定失败后需要修改原来的配置
                    UserInfo.getInstance().krakenApi = originApi
                }
            })
    }

    /**
     * API输入框判空
     */
    private fun refreshConfirmEnable() {
        // Values are checked untrimmed, so whitespace-only input enables the button even though
        // the confirm handler trims it to empty.
        val etApiKey = findViewById<ClearEditText>(R.id.edt_api_key).text.toString()
        val etSecretKey = findViewById<ClearEditText>(R.id.edt_secret_key).text.toString()
        val etCode = findViewById<EditText>(R.id.edt_code).text.toString()
        findViewById<TextView>(R.id.tv_confirm).isEnabled = (etApiKey.isNotEmpty() && etSecretKey.isNotEmpty() && etCode.isNotEmpty()
                && findViewById<CheckBox>(R.id.cb_protocol).isChecked)
    }

    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable) {
            refreshConfirmEnable()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SCAN) {
                val result = data?.getStringExtra("extra_result")
                // Any scan result that is empty or lacks the expected scheme prefix is rejected
                // with one toast.
                if (result.isNullOrEmpty() || !result.startsWith("kraken://apikey?")) {
                    showToast(this, getString(R.string.qr_fail))
                    return
                }
                // 16 is the length of the prefix checked above, so only the query part remains.
                val queryString = result.substring(16)
                val queryParts = queryString.split("&")
                // Example: for a query "abcdKEY&abcdefgSEC" the parts are "abcdKEY" and
                // "abcdefgSEC", both long enough, yielding KEY and SEC; a part of exactly the
                // minimum length yields an empty value.
                if (queryParts.size < 2 || queryParts[0].length < 4 || queryParts[1].length < 7) {
                    showToast(this, getString(R.string.qr_fail))
                    return
                }
                // Assumes the api key is always the first parameter. Its first 4 characters are
                // dropped as the parameter name. Parts too short for their name were rejected
                // above.
                val apiKey = queryParts[0].substring(4)
                // Drops the first 7 characters of the second part as its parameter name.
                val secretKey = queryParts[1].substring(7)
                findViewById<ClearEditText>(R.id.edt_api_key).setText(apiKey)
                findViewById<ClearEditText>(R.id.edt_secret_key).setText(secretKey)
            }
        }
    }

    /**
     * 查询激活费用再查询USDT币币账户余额，余额充足进入余额支付页面；余额不足进入充值页面
     */
    private fun checkBalanceForActivateWithFee() {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        apiService.sysConfig("activate_cost")
            .flatMap {
                // flatMap runs the account lookup only after the fee is stored, so the balance
                // check below reads the fresh fee.
                val activeFee = it["data"].asString
                // An empty fee from the server is cached as 120 so later checks skip the fee
                // lookup.
                SystemCenter.getInstance().activeFee = if (activeFee.isNullOrEmpty()) "120" else activeFee
                apiService.account(UserInfo.getInstance().userBean?.id)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(response: List<AccountBean>?) {
                    // Without a USDT entry the balance stays "0"; with several, the last one wins.
                    var balance = "0"
                    response?.forEach {
                        if (it.asset == "USDT") {
                            balance = it.balance
                        }
                    }
                    val activeFee = SystemCenter.getInstance().activeFee
                    val fee = if (activeFee.isNullOrEmpty()) "120" else activeFee
                    // BigDecimal compares numeric values exactly, so a balance of "119.5" against
                    // a fee of "120" is insufficient and leads to the deposit screen.
                    val sufficient = BigDecimal(balance) >= BigDecimal(fee)
                    showActivateRequiredDialog(sufficient)
                }
            })
    }

    /**
     * 激活费用已知时，直接查询USDT余额
     */
    private fun checkBalanceForActivate() {
        // Same balance check as checkBalanceForActivateWithFee, minus the fee lookup, for when
        // SystemCenter already holds a fee.
        showLoadingDialog()
        HttpManager.getApiService()
            .account(UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(response: List<AccountBean>?) {
                    var balance = "0"
                    response?.forEach {
                        if (it.asset == "USDT") {
                            balance = it.balance
                        }
                    }
                    val activeFee = SystemCenter.getInstance().activeFee
                    val fee = if (activeFee.isNullOrEmpty()) "120" else activeFee
                    val sufficient = BigDecimal(balance) >= BigDecimal(fee)
                    showActivateRequiredDialog(sufficient)
                }
            })
    }

    private fun showActivateRequiredDialog(balanceSufficient: Boolean) {
        // A sufficient balance opens activation directly; otherwise the deposit screen opens with
        // the VERIFY_ACTIVATE tag.
        if (balanceSufficient) {
            ActivateActivity.start(this)
        } else {
            DepositActivity.start(this, "VERIFY_ACTIVATE")
        }
    }
}
