/*
 * Lets the signed-in user bind, replace or unbind an API key and secret for one exchange, and
 * sends a verified bind back to the screen that opened it. `init` loads the proxy IP list, shows
 * either the bound key or the input form, and wires the buttons. The bind path gets an email code
 * (which starts a resend countdown), checks membership, form state and masking, stores the new key
 * early in `UserInfo`, and restores the old one if the request does not succeed. When membership
 * has expired, Confirm instead checks the account's USDT balance against the activation fee and
 * sends the user to activation or deposit.
 */
package com.elmevex.royalq.exchange.binance

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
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
import com.elmevex.royalq.module.ExchangeBean
import com.elmevex.royalq.module.ExchangeIPBean
import com.elmevex.royalq.scan.QrScanActivity
import com.elmevex.royalq.util.CustomLinkMovementMethod
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TextViewLinkClickListener
import io.dcloud.baselib.showToast
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.JumpUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.Constants
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_binance_api.*
import org.json.JSONObject

class BinanceApiActivity : BaseSwipeActivity() {

    /**
     * Filled by `proxyIp` from the first matching entry, and it is what the copy button puts on
     * the clipboard; it stays null until that request finds a match.
     */
    private var ips: String? = null
    private var tipsPopupWindow: TipsTopPopupWindow? = null
    private var mTimer: Timer? = null
    /**
     * Countdown value for the resend button; `startTimer` resets it to the constant and each timer
     * tick lowers it by one.
     */
    private var reSendTime = Constants.EMAIL_RESEND_TIME

    /**
     * Intent passed in by the caller through `start`; after a successful bind it is launched
     * before this screen finishes.
     */
    private var completeIntent: Intent? = null

    companion object {

        private const val EXTRA_CLS = "EXTRA_CLS"

        /**
         * Request code that lets `onActivityResult` pick out the QR scanner's result from other
         * results.
         */
        private const val REQUEST_CODE_SCAN = 100

        /**
         * The `iv_right` button opens one of these two video addresses, chosen by `isChLanguage`.
         */
        private const val URL_BINANCE_API_CN = "https://youtu.be/O5qFULS-1HU"
        private const val URL_BINANCE_API_EN = "https://youtu.be/hQG2FqhS3Gk"

        /**
         * Puts the optional follow-up Intent in as a parcelable extra, which `init` reads back
         * into `completeIntent`, and starts this screen for a result so the caller receives
         * RESULT_OK after a bind.
         */
        fun start(context: Activity, cls: Intent? = null, requestCode: Int) {
            val intent = Intent(context, BinanceApiActivity::class.java)
            intent.putExtra(EXTRA_CLS, cls)
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * Same as the Activity overload, but the result goes back to the Fragment.
         */
        fun start(context: Fragment, cls: Intent? = null, requestCode: Int) {
            val intent = Intent(context.requireContext(), BinanceApiActivity::class.java)
            intent.putExtra(EXTRA_CLS, cls)
            context.startActivityForResult(intent, requestCode)
        }

    }

    override fun getLayoutId() = R.layout.activity_binance_api

    override fun init(savedInstanceState: Bundle?) {

        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        completeIntent = intent?.getParcelableExtra(EXTRA_CLS)

        tv_title.text = String.format(getString(R.string.bind_exchange), getString(R.string.binance))

        // Starts the IP request first, so its loading dialog covers the screen while the rest of
        // `init` wires the views.
        proxyIp()

        // The video tip is shown only once per user
        if (!SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                .getBoolean("sp_api_binance_video", false)
        ) {

            // The flag is saved before the popup appears, so the tip does not come back even if
            // the user closes the screen at once; the preferences are per user id, or under an
            // empty id when there is no user.
            SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                .put("sp_api_binance_video", true)
            tipsPopupWindow = TipsTopPopupWindow(this)
            // Posting waits until `iv_right` is attached and laid out, because the drop-down popup
            // needs its anchor on screen.
            iv_right.post {
                tipsPopupWindow?.showAsDropDown(iv_right, 0, 0, 0)
            }
        }

        val bean = UserInfo.getInstance().bianApi

        // A non-empty apiKey proves `bean` is not null, which is why `bean!!` below cannot throw;
        // the secret is always shown masked.
        if (!bean?.apiKey.isNullOrEmpty()) {
            ll_bind.visibility = View.VISIBLE
            ll_no_bind.visibility = View.GONE
            tv_api_key.text = bean!!.apiKey
            tv_secret_key.text = "********"
            // A bound key with role "star" is shown without the unbind button.
            if (bean.role == "star") {
                tv_unbind.visibility = View.GONE
            } else {
                tv_unbind.visibility = View.VISIBLE
            }
        } else {
            ll_bind.visibility = View.GONE
            ll_no_bind.visibility = View.VISIBLE
        }

        // Hides Confirm and Replace only when the exchange list is loaded and has no "binance"
        // entry; when the list is null, both buttons stay visible.
        if (SystemCenter.getInstance().exchangeList != null && !SystemCenter.getInstance().exchangeList!!.any { exchangeBean: ExchangeBean ->
                exchangeBean.exchange == "binance"
            }) {
            tv_confirm.visibility = View.GONE
            tv_replace.visibility = View.GONE
        }

        // Links in the protocol text open in the in-app `WebActivity` instead of the default
        // handler.
        tv_protocol.movementMethod =
            CustomLinkMovementMethod(object : TextViewLinkClickListener {
                override fun onLinkClicked(link: String) {
                    val intent = Intent(mContext, WebActivity::class.java)
                    intent.putExtra("extra_url", link)
                    startActivity(intent)
                }
            })
        tv_protocol.text = HtmlCompat.fromHtml(
            getString(R.string.bind_protocol, "https://news.example/#/articles/372"),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        // All three fields and the checkbox call `refreshConfirmEnable`, so Confirm is enabled
        // only when every input is filled in and the protocol box is ticked.
        edt_api_key.addTextChangedListener(textWatcher)
        edt_secret_key.addTextChangedListener(textWatcher)
        edt_code.addTextChangedListener(textWatcher)
        cb_protocol.setOnCheckedChangeListener { buttonView, isChecked ->
            refreshConfirmEnable()
        }

        iv_return.setOnClickListener { finish() }

        iv_right.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (UserInfo.getInstance().isChLanguage) {
                JumpUtils.gotoOtherApp(this, URL_BINANCE_API_CN)
            } else {
                JumpUtils.gotoOtherApp(this, URL_BINANCE_API_EN)

            }
        }

        tv_help.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            WebActivity.start(
                this,
                "https://news.example/#/articles/363"
            )
        }

        tv_copy.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText(
                    "binance ips",
                    ips
                )
            )
            showToast(resources.getString(R.string.copy_success))
        }

        iv_scan.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // The scanner starts only after camera permission is granted; nothing happens if it is
            // denied, and its result comes back through `onActivityResult`.
            PermissionUtil.requestPermission(
                this,
                { granted: Boolean, grantPermissions: List<String>, deniedPermissions: List<String> ->
                    if (granted) {
                        val intent = Intent(this, QrScanActivity::class.java)
                        intent.putExtra("extra_result", true)
                        startActivityForResult(intent, REQUEST_CODE_SCAN)
                    }
                },
                Manifest.permission.CAMERA
            )
        }

        tv_send_code.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Sends the code to the signed-in user's email, which may be null; the countdown
            // starts only when the request succeeds.
            sendVerifyCode(UserInfo.getInstance().userBean?.email)
        }

        tv_replace.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Shows the input form in place of the bound-key view; nothing changes on the server
            // until Confirm succeeds.
            ll_bind.visibility = View.GONE
            ll_no_bind.visibility = View.VISIBLE
        }

        tv_confirm.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // An expired member is sent to the activation flow and no bind is made; when no fee is
            // cached yet, the fee is fetched first.
            if (UserInfo.getInstance().userBean?.isMembershipExpired == true) {
                ExpiredDialog(this) {
                    val activeFee = SystemCenter.getInstance().activeFee
                    if (activeFee.isNullOrEmpty()) {
                        checkBalanceForActivateWithFee()
                    } else {
                        checkBalanceForActivate()
                    }
                }.show()
                return@setOnClickListener
            }
            val apiKey = edt_api_key.text.toString().trim()
            val secretKey = edt_secret_key.text.toString().trim()
            val emailCode = edt_code.text.toString()
            // Checks run in order: protocol accepted, then no masking asterisks; for example, a
            // pasted "********" secret is rejected here.
            if (!cb_protocol.isChecked) {
                showToast(getString(R.string.plz_bind_protocol))
                return@setOnClickListener
            }
            if (apiKey.contains("*") || secretKey.contains("*")) {
                showToast(getString(R.string.plz_noerror_char))
                return@setOnClickListener
            }
            // Store the new key right away; it is restored to the original one if binding fails
            val originApi = UserInfo.getInstance().bianApi
            // The temporary bean keeps the old `agentGroup`, because `bindApi` reads `agentGroup`
            // from `UserInfo` when it builds its request.
            UserInfo.getInstance().bianApi = APIBean("0", apiKey).apply {
                agentGroup = originApi?.agentGroup
            }
            bindApi(originApi, apiKey, secretKey, emailCode)
        }

        tv_unbind.setOnClickListener {
            // `bean` was captured when `init` ran, so unbind does nothing if no key was bound when
            // the screen opened.
            if (bean == null) return@setOnClickListener
            AlertDialog.Builder(this).apply {
                setMessage(String.format(getString(R.string.unbind_tips), getString(R.string.binance)))
                setNegativeButton(
                    getString(R.string.cancel),
                    null
                ).setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                    dialog?.dismiss()
                    deleteApi()
                }
            }.show()
        }
    }

    override fun onDestroy() {
        // Stops the countdown so no timer tick updates views after the screen is gone.
        cancelTimer()
        super.onDestroy()
    }

    /**
     * Asks for the proxy IPs of the current agent group, using "1" when none is stored, and shows
     * the matching IP; if nothing matches, `tv_ip` keeps its layout text.
     */
    private fun proxyIp() {
        showLoadingDialog()
        HttpManager.getApiService()
            .proxyIp(
                if (UserInfo.getInstance().bianApi?.agentGroup == null) "1" else UserInfo.getInstance().bianApi!!.agentGroup!!,
                "binance"
            )
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseObserver<List<ExchangeIPBean>?>() {
                override fun onSuccess(t: List<ExchangeIPBean>?) {
                    if (!t.isNullOrEmpty()) {
                        for (bean in t) {
                            if (bean.exchange == "binance") {
                                ips = bean.ip
                                break
                            }
                        }
                    }
                    if (!ips.isNullOrEmpty()) {
                        tv_ip.text = ips
                    }
                }

            })
    }

    /**
     * Asks the server to delete the key, then clears the local copy, posts a refresh event for
     * other screens and closes this one; on failure the local key is left as it was.
     */
    private fun deleteApi() {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("exchange", "binance")
        HttpManager.getApiService()
            .deleteApi(jsonObject)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // Clears the locally stored key, so the next screen that reads `UserInfo` sees
                    // no binding.
                    UserInfo.getInstance().setExchangeApi("binance", null)
                    showToast(getString(R.string.unbind_success))
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_API))
                    finish()
                }
            })
    }

    private fun sendVerifyCode(account: String?) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("type", 1)
        jsonObject.addProperty("account", account)
        MemberHttpManager.getApiService()
            .sendVerifyCode(jsonObject)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(getString(R.string.send_email_code))
                    startTimer()
                }
            })
    }

    /**
     * Does nothing while a countdown is running, so a second successful send does not stack
     * timers. Counting from N, the label shows N, then N-1 and so on to 0 at one-second steps, and
     * the button comes back on the next tick. For example, N=3 shows 3, 2, 1, 0, and the button
     * returns after 4 seconds.
     */
    private fun startTimer() {
        if (mTimer == null) {
            reSendTime = Constants.EMAIL_RESEND_TIME
            tv_send_code.setEnabled(false)
            tv_send_code.text =
                String.format(getString(R.string.re_send), reSendTime)
            mTimer = Timer()
            mTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // The TimerTask runs on the Timer's own thread, so the counter and view
                    // changes are moved to the UI thread.
                    runOnUiThread {
                        reSendTime--
                        if (reSendTime >= 0) {
                            tv_send_code.text =
                                String.format(getString(R.string.re_send), reSendTime)
                        } else {
                            tv_send_code.setEnabled(true)
                            tv_send_code.text = getString(R.string.get_verify_code)
                            cancelTimer()
                        }
                    }
                }
            }, 1000, 1000)
        }
    }


    /**
     * Setting the field to null lets `startTimer` begin a new countdown later.
     */
    private fun cancelTimer() {
        mTimer?.cancel()
        mTimer = null
    }

    /**
     * Sends the key, secret, email code, user id and agent group in one request. On success it
     * keeps the new key stored locally; on error, or if the stream ends with no result, it puts
     * `originApi` back.
     */
    private fun bindApi(originApi: APIBean?, apiKey: String, secretKey: String, code: String) {
        showLoadingDialog()
        // Turned off during the request to block a double submit, and turned back on in
        // `doFinally` however the request ends.
        tv_confirm.isEnabled = false
        val jsonObject = JsonObject()
        jsonObject.addProperty("exchange", "binance")
        jsonObject.addProperty("userId", UserInfo.getInstance().userBean?.id)
        jsonObject.addProperty("apiKey", apiKey)
        jsonObject.addProperty("secretKey", secretKey)
        jsonObject.addProperty("emailCode", code)
        // Reads the agent group from the temporary bean set by the Confirm handler, parses it to
        // an int, and falls back to 1.
        jsonObject.addProperty(
            "agentGroup",
            if (UserInfo.getInstance().bianApi?.agentGroup == null) 1 else UserInfo.getInstance().bianApi!!.agentGroup!!
                .toInt()
        )
        // Both callbacks set this flag; if it is still false in `doFinally`, the stream ended with
        // no result (for example, it was disposed with the lifecycle) and the old key is restored.
        var settled = false
        HttpManager.getApiService()
            .bindApi(jsonObject)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                tv_confirm.isEnabled = true
                if (!settled) UserInfo.getInstance().bianApi = originApi
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    settled = true
                    showToast(getString(R.string.bind_success))
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_API))
                    // With a follow-up Intent, the open `RequiredActivity` (if any) is finished
                    // before that Intent is launched; RESULT_OK is sent to the caller either way.
                    val activity = ActivityCollector.getActivity(RequiredActivity::class.java)
                    if (completeIntent != null) {
                        activity?.finish()
                        startActivity(completeIntent)
                    }
                    setResult(RESULT_OK)
                    finish()
                }

                override fun onError(e: Throwable) {
                    settled = true
                    // The base observer's error handling runs first, then the old key is restored,
                    // because the new one was stored before the request.
                    super.onError(e)
                    UserInfo.getInstance().bianApi = originApi
                }
            })
    }

    /**
     * Uses the fields without trimming, so spaces alone enable the button; the Confirm handler
     * trims key and secret when it submits.
     */
    private fun refreshConfirmEnable() {
        val apiKey = edt_api_key.text.toString()
        val secretKey = edt_secret_key.text.toString()
        val emailCode = edt_code.text.toString()
        tv_confirm.isEnabled =
            (apiKey.isNotEmpty() && secretKey.isNotEmpty() && cb_protocol.isChecked && emailCode.isNotEmpty())
    }

    /**
     * Only `afterTextChanged` does work; it recomputes the Confirm state after each edit.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            refreshConfirmEnable()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanner returns a JSON string that must hold both apiKey and secretKey. Bad JSON
        // leaves `obj` null, and `optString` returns "" for a missing key; both cases end in the
        // failure toast.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SCAN) {
            val res = data?.getStringExtra("extra_result")
            if (res.isNullOrEmpty()) {
                showToast(getString(R.string.qr_fail))
            } else {
                var obj: JSONObject? = null
                try {
                    obj = JSONObject(res)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val apiKey = obj?.optString("apiKey")
                val secretKey = obj?.optString("secretKey")
                if (apiKey.isNullOrEmpty() || secretKey.isNullOrEmpty()) {
                    showToast(getString(R.string.qr_fail))
                } else {
                    edt_api_key.setText(apiKey)
                    edt_secret_key.setText(secretKey)
                }
            }
        }
    }

    /**
     * Chains two calls: it first loads the activation fee setting, then the user's accounts.
     * Storing the fee in `SystemCenter` means the next expired-membership check takes the shorter
     * `checkBalanceForActivate` path.
     */
    private fun checkBalanceForActivateWithFee() {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        apiService.sysConfig("activate_cost")
            .flatMap {
                val fee: String? =
                    it.get("data").asString
                // An empty fee setting is stored as "120", so the comparison below always has a
                // number to use.
                SystemCenter.getInstance().activeFee = if (fee.isNullOrEmpty()) "120" else fee
                apiService.account(UserInfo.getInstance().userBean?.id)
            }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    // Starts at "0", so a user with no USDT account counts as having no balance;
                    // if several USDT entries exist, the last one wins.
                    var balance = "0"
                    t?.forEach { e ->
                        if (e.asset == "USDT") {
                            balance = e.balance
                        }
                    }
                    // Compared as BigDecimal; for example, a balance of "150" against a fee of
                    // "120" is sufficient and opens activation, while "100" opens deposit.
                    val isSufficient =
                        BigDecimal(balance) >= BigDecimal(
                            if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) "120" else SystemCenter.getInstance().activeFee
                        )
                    showActivateRequiredDialog(isSufficient)
                }

            })
    }

    /**
     * Same balance check as `checkBalanceForActivateWithFee`, but it uses the cached fee and skips
     * the fee request.
     */
    private fun checkBalanceForActivate() {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        apiService.account(UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var balance = "0"
                    t?.forEach { e ->
                        if (e.asset == "USDT") {
                            balance = e.balance
                        }
                    }

                    val isSufficient =
                        BigDecimal(balance) >= BigDecimal(
                            if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) "120" else SystemCenter.getInstance().activeFee
                        )
                    showActivateRequiredDialog(isSufficient)
                }

            })
    }


    /**
     * A sufficient balance goes straight to activation; otherwise the deposit screen opens with
     * the "VERIFY_ACTIVATE" tag.
     */
    private fun showActivateRequiredDialog(balanceSufficient: Boolean) {
        if (balanceSufficient) {
            ActivateActivity.start(this)
        } else {
            DepositActivity.start(this, "VERIFY_ACTIVATE")
        }
    }
}
