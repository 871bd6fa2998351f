/*
 * Screen for binding, replacing or unbinding the user's exchange API key pair, gated by an emailed
 * verification code and a protocol checkbox. init reads the stored API bean from UserInfo to
 * choose between the bound view (masked secret, optional unbind) and the entry form, then wires
 * every button; a shared text watcher and the checkbox keep confirm enabled only when the form is
 * complete. Confirm writes a new APIBean into UserInfo before bindApi sends the keys, and bindApi
 * puts the previous bean back on error or disposal, so the new key stays only after the server
 * accepts it. Expired members are sent to activation or deposit instead, chosen by comparing their
 * USDT balance with the activation fee. A Timer drives the resend countdown and is cancelled in
 * onDestroy.
 */
package com.elmevex.royalq.exchange.indodax

import android.Manifest
import android.app.Activity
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
import com.elmevex.royalq.api.ApiService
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
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.JumpUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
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
 * Opened for result; after a successful bind it sets RESULT_OK, starts the caller's follow-up
 * Intent if one was given, and finishes.
 */
class IndodaxApiActivity : BaseSwipeActivity() {

    companion object {
        // bind 完成后跳转的 Intent
        private const val EXTRA_CLS = "EXTRA_CLS"

        /**
         * Routes the QR scanner's reply to onActivityResult; it is separate from the requestCode
         * the caller uses to open this screen.
         */
        private const val REQUEST_CODE_SCAN = 100

        /**
         * Tutorial video opened from the right-hand icon when the user's language is id-ID; the
         * next constant serves every other language.
         */
        private const val URL_INDODAX_API_ID = "https://youtu.be/jqgLit_HfCI"
        private const val URL_INDODAX_API_EN = "https://youtu.be/jg48miyupss"

        /**
         * 启动绑定页
         * @param cls bind 成功后跳转的 Intent
         */
        fun start(context: Activity, cls: Intent? = null, requestCode: Int) {
            // The follow-up Intent travels as a Parcelable extra and is read back in init; null
            // means the screen only returns RESULT_OK after binding.
            val intent = Intent(context, IndodaxApiActivity::class.java)
            intent.putExtra(EXTRA_CLS, cls)
            context.startActivityForResult(intent, requestCode)
        }

        fun start(context: Fragment, cls: Intent? = null, requestCode: Int) {
            // Starting through the fragment delivers the result to that fragment's
            // onActivityResult rather than the host activity's.
            val intent = Intent(context.requireContext(), IndodaxApiActivity::class.java)
            intent.putExtra(EXTRA_CLS, cls)
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_indodax_api

    // bind 成功后跳转
    private var completeIntent: Intent? = null

    /**
     * Non-null only while a countdown runs; startTimer checks it so a second tap cannot stack
     * another timer.
     */
    private var mTimer: Timer? = null
    private var tipsPopupWindow: TipsTopPopupWindow? = null
    /**
     * Seconds left before the code can be resent; reset from Constants.EMAIL_RESEND_TIME each time
     * a countdown starts.
     */
    private var reSendTime = Constants.EMAIL_RESEND_TIME

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // Null when the caller passed no follow-up Intent.
        completeIntent = intent?.getParcelableExtra(EXTRA_CLS)
        // 标题
        findViewById<TextView>(R.id.tv_title).text =
            String.format(getString(R.string.bind_exchange), getString(R.string.indodax))

        /* 视频提示（首次弹） */
        if (!SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                .getBoolean("sp_api_indodax_video", false)
        ) {
            // The flag is stored per user id and set before the popup is shown, so the video tip
            // appears once per user on this device.
            SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                .put("sp_api_indodax_video", true)
            tipsPopupWindow = TipsTopPopupWindow(this)
            // Posting waits until the icon has been laid out, because the popup needs its anchor's
            // on-screen position.
            findViewById<ImageView?>(R.id.iv_right).post {
                tipsPopupWindow?.showAsDropDown(findViewById<ImageView>(R.id.iv_right), 0, 0, 0)
            }
        }

        /* 默认显示状态 */
        val indodaxApiBean = UserInfo.getInstance().indodaxApi
        // A missing or empty apiKey counts as unbound and shows the entry form; otherwise the
        // saved key is displayed and the secret is always masked.
        if (indodaxApiBean?.apiKey.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.ll_bind).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_no_bind).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_bind).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_no_bind).visibility = View.GONE

            findViewById<TextView>(R.id.tv_api_key).text = indodaxApiBean?.apiKey
            findViewById<TextView>(R.id.tv_secret_key).text = "********"

            // A bean whose role is "star" cannot be unbound here, so the unbind button is hidden
            // for it.
            if (indodaxApiBean?.role == "star") {
                findViewById<TextView>(R.id.tv_unbind).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tv_unbind).visibility = View.VISIBLE
            }
        }

        /* 系统交易所列表中没有 Indodax 时隐藏绑定按钮 */
        val sysExchangeList = SystemCenter.getInstance().exchangeList
        // When the system exchange list is loaded and has no entry with this screen's exchange id,
        // both confirm and replace are hidden so no key can be bound; a null list leaves them
        // visible.
        if (sysExchangeList != null) {
            val available = sysExchangeList.none { (it.exchange ?: "") == "indodax" }
            if (available) {
                findViewById<TextView>(R.id.tv_confirm).visibility = View.GONE
                findViewById<TextView>(R.id.tv_replace).visibility = View.GONE
            }
        }

        /* 授权协议 */
        findViewById<TextView>(R.id.tv_protocol).movementMethod = CustomLinkMovementMethod(object : TextViewLinkClickListener {
            override fun onLinkClicked(url: String) {
                val webIntent = Intent(mContext, WebActivity::class.java)
                webIntent.putExtra("extra_url", url)
                startActivity(webIntent)
            }
        })

        val toURL = "https://news.app.example/#/articles/372"
        // The protocol string embeds this article link; taps on it and on any other link in the
        // text open WebActivity through the movement method set above.
        findViewById<TextView>(R.id.tv_protocol).text = HtmlCompat.fromHtml(getString(R.string.bind_protocol, toURL), HtmlCompat.FROM_HTML_MODE_LEGACY)

        /* 监听输入 */
        findViewById<ClearEditText>(R.id.edt_api_key).addTextChangedListener(textWatcher)
        // All three inputs share one watcher, so any edit re-runs refreshConfirmEnable.
        findViewById<ClearEditText>(R.id.edt_secret_key).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.edt_code).addTextChangedListener(textWatcher)

        /* 协议勾选 */
        findViewById<CheckBox>(R.id.cb_protocol).setOnCheckedChangeListener { _, _ ->
            refreshConfirmEnable()
        }

        /* 返回 */
        findViewById<ImageView?>(R.id.iv_return).setOnClickListener {
            finish()
        }

        /* API 教程视频（按语系） */
        findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            // isFastClick drops rapid repeat taps, here and in the other click handlers.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            if (UserInfo.getInstance().userLanguage == "id-ID") {
                JumpUtils.gotoOtherApp(this, URL_INDODAX_API_ID)
            } else {
                JumpUtils.gotoOtherApp(this, URL_INDODAX_API_EN)
            }
        }

        /* 帮助 */
        findViewById<TextView>(R.id.tv_help).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            WebActivity.start(this, "https://news.app.example/#/articles/4902")
        }

        /* 扫码 */
        findViewById<ImageView>(R.id.iv_scan).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // The scanner opens only once CAMERA is granted; its answer returns under
            // REQUEST_CODE_SCAN.
            PermissionUtil.requestPermission(this, { hasPerm, _, _ ->
                if (hasPerm) {
                    val intent = Intent(this@IndodaxApiActivity, QrScanActivity::class.java)
                    // Asks the scanner to hand back the decoded text as the extra_result string
                    // read in onActivityResult.
                    intent.putExtra("extra_result", true)
                    startActivityForResult(intent, REQUEST_CODE_SCAN)
                }
            }, Manifest.permission.CAMERA)
        }

        /* 发送邮箱验证码 */
        findViewById<TextView>(R.id.tv_send_code).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // The code is sent to the logged-in user's email; on success startTimer locks the
            // button for the countdown.
            sendVerifyCode(UserInfo.getInstance().userBean?.email)
        }

        /* repeat bind：切换视图 */
        findViewById<TextView>(R.id.tv_replace).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // Replace only swaps to the entry form; the stored key is untouched until a new bind
            // succeeds.
            findViewById<LinearLayout>(R.id.ll_bind).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_no_bind).visibility = View.VISIBLE
        }

        /* Confirm bind */
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener

            // Expired members cannot bind; the dialog's action checks their balance instead. With
            // no cached activation fee it takes the path that fetches the fee first, otherwise it
            // takes the balance-only path using the cached fee.
            if (UserInfo.getInstance().userBean?.isMembershipExpired == true) {
                val dialog = ExpiredDialog(this) {
                    val fee = SystemCenter.getInstance().activeFee
                    if (fee.isNullOrEmpty()) {
                        checkBalanceForActivateWithFee()
                    } else {
                        checkBalanceForActivate()
                    }
                }
                dialog.show()
                return@setOnClickListener
            }

            // Both keys are trimmed, but the email code is sent exactly as typed.
            val apiKey = findViewById<ClearEditText>(R.id.edt_api_key).text.toString().trim()
            val secretKey = findViewById<ClearEditText>(R.id.edt_secret_key).text.toString().trim()
            val code = findViewById<EditText>(R.id.edt_code).text.toString()

            if (!findViewById<CheckBox>(R.id.cb_protocol).isChecked) {
                this.showToast(getString(R.string.plz_bind_protocol))
                return@setOnClickListener
            }

            // Rejects any key containing an asterisk, the character used by the masked secret
            // display.
            if (apiKey.contains("*") || secretKey.contains("*")) {
                this.showToast(getString(R.string.plz_noerror_char))
                return@setOnClickListener
            }

            // The new key is stored before the request, keeping the old bean's agentGroup; bindApi
            // reads that agentGroup back and restores originApi if the call fails or is disposed.
            val originApi = UserInfo.getInstance().indodaxApi
            val apiBean = APIBean("0", apiKey)
            apiBean.agentGroup = originApi?.agentGroup
            UserInfo.getInstance().indodaxApi = apiBean

            bindApi(originApi, apiKey, secretKey, code)
        }

        /* Unbind */
        findViewById<TextView>(R.id.tv_unbind).setOnClickListener {
            // indodaxApiBean was captured when init ran, so this check uses the state from when
            // the screen opened.
            if (indodaxApiBean == null) return@setOnClickListener
            AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.unbind_tips), getString(R.string.indodax)))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm)) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    deleteApi()
                }
                .show()
        }
    }

    override fun onDestroy() {
        // Stops the countdown so its task no longer updates views after the activity is gone.
        cancelTimer()
        super.onDestroy()
    }

    /**
     * Unbinds on the server; only on success is the local exchange entry cleared, other screens
     * told through BUS_REFRESH_API to reload, and this screen closed. Nothing local changes on
     * failure here.
     */
    private fun deleteApi() {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("exchange", "indodax")

        HttpManager.apiService.deleteApi(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    UserInfo.getInstance().setExchangeApi("indodax", null)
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

        MemberHttpManager.apiService.sendVerifyCode(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(getString(R.string.send_email_code))
                    startTimer()
                }
            })
    }

    private fun startTimer() {
        // Does nothing while a countdown runs. Otherwise it disables the button and ticks every
        // second after a one-second delay; starting from 3, the label reads 3, then 2, 1, 0, and
        // the next tick re-enables the button and cancels the timer.
        if (mTimer == null) {
            reSendTime = Constants.EMAIL_RESEND_TIME
            findViewById<TextView>(R.id.tv_send_code).isEnabled = false
            findViewById<TextView>(R.id.tv_send_code).text = String.format(getString(R.string.re_send), reSendTime)
            mTimer = Timer()
            mTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the timer's own thread, so the counter and views are
                    // touched only inside runOnUiThread.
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
            }, 1000L, 1000L)
        }
    }

    private fun cancelTimer() {
        // Clearing the field lets a later startTimer build a fresh Timer, since a cancelled
        // java.util.Timer cannot schedule again.
        mTimer?.cancel()
        mTimer = null
    }

    /**
     * Posts the key pair, email code and agentGroup to bind on the server; the caller must already
     * have stored the tentative bean in UserInfo, and originApi is the bean to fall back to.
     */
    private fun bindApi(originApi: APIBean?, apiKey: String, secretKey: String, code: String) {
        showLoadingDialog()
        // Blocks a second submission while the request is in flight; doFinally enables the button
        // again.
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false

        val jsonObject = JsonObject()
        jsonObject.addProperty("exchange", "indodax")
        jsonObject.addProperty("userId", UserInfo.getInstance().userBean?.id)
        jsonObject.addProperty("apiKey", apiKey)
        jsonObject.addProperty("secretKey", secretKey)
        jsonObject.addProperty("emailCode", code)

        // agentGroup comes from the bean the confirm handler just stored, copied from the previous
        // bind, and defaults to 1 when absent.
        val agentGroup = UserInfo.getInstance().indodaxApi?.agentGroup?.toInt() ?: 1
        jsonObject.addProperty("agentGroup", agentGroup)

        // doOnDispose restores the previous bean when the lifecycle disposes the call mid-request,
        // so an unconfirmed key does not remain in UserInfo.
        HttpManager.apiService.bindApi(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnDispose { UserInfo.getInstance().indodaxApi = originApi }
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(getString(R.string.bind_success))
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_API))

                    // bind 成功后跳转到调用方传入的页面
                    val next = completeIntent
                    // With a follow-up Intent, any open RequiredActivity is finished first and the
                    // next screen started; RESULT_OK is set either way.
                    if (next != null) {
                        ActivityCollector.getActivity(RequiredActivity::class.java)?.finish()
                        startActivity(next)
                    }
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Puts back the bean that was replaced before the request, after the base
                    // observer has handled the error.
                    UserInfo.getInstance().indodaxApi = originApi
                }
            })
    }

    /**
     * Confirm is enabled only when key, secret and code are all non-empty and the protocol box is
     * ticked.
     */
    private fun refreshConfirmEnable() {
        val key = findViewById<ClearEditText>(R.id.edt_api_key).text.toString()
        val secret = findViewById<ClearEditText>(R.id.edt_secret_key).text.toString()
        val code = findViewById<EditText>(R.id.edt_code).text.toString()
        findViewById<TextView>(R.id.tv_confirm).isEnabled =
            key.isNotEmpty() && secret.isNotEmpty() && code.isNotEmpty() && findViewById<CheckBox>(R.id.cb_protocol).isChecked
    }

    /**
     * Only afterTextChanged acts; the other two callbacks are required by the interface.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) { refreshConfirmEnable() }
        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    }

    /**
     * 扫码结果格式：
     * "<apiKey>#<secretKey>"
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles only the scanner's RESULT_OK reply. For "abc#xyz" the key field gets abc and the
        // secret field xyz; parts after a second # are ignored, and text with no # shows qr_fail.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SCAN) {
            val scanStr = data?.getStringExtra("extra_result")
            if (!scanStr.isNullOrEmpty() && scanStr.contains("#")) {
                val resultArr = scanStr.split("#")
                if (resultArr.size < 2) {
                    showToast(getString(R.string.qr_fail))
                    return
                }
                val apiKey = resultArr[0]
                val secretKey = resultArr[1]
                findViewById<ClearEditText>(R.id.edt_api_key).setText(apiKey)
                findViewById<ClearEditText>(R.id.edt_secret_key).setText(secretKey)
            } else {
                showToast(getString(R.string.qr_fail))
            }
        }
    }

    // ========== Activate 检查 ==========
    private fun checkBalanceForActivateWithFee() {
        // Fetches the activate_cost config, caches it in SystemCenter with the literal default
        // when empty, then chains the account request via flatMap so both calls run on the io
        // scheduler before one result reaches the main thread.
        showLoadingDialog()
        val service = HttpManager.apiService
        service.sysConfig("activate_cost")
            .flatMap {
                val fee = it["data"].asString
                SystemCenter.getInstance().activeFee = if (fee.isNullOrEmpty()) "120" else fee
                service.account(UserInfo.getInstance().userBean?.id)
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var assetUsdt = "0"
                    // The last USDT entry wins; if there is none the balance stays "0".
                    t?.forEach { if (it.asset == "USDT") assetUsdt = it.balance }
                    val fee = SystemCenter.getInstance().activeFee
                    val activeFee = if (fee.isNullOrEmpty()) "120" else fee
                    // compareTo > -1 means balance >= fee: balance 120 against fee 120 gives 0, so
                    // activation opens; 119.5 gives -1 and leads to deposit.
                    val hasActiveKey = BigDecimal(assetUsdt).compareTo(BigDecimal(activeFee)) > -1
                    showActivateRequiredDialog(hasActiveKey)
                }
            })
    }

    /**
     * Used when a fee is already cached: fetches only the balance and applies the same comparison.
     */
    private fun checkBalanceForActivate() {
        showLoadingDialog()
        HttpManager.apiService.account(UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var assetUsdt = "0"
                    t?.forEach { if (it.asset == "USDT") assetUsdt = it.balance }
                    val fee = SystemCenter.getInstance().activeFee
                    val activeFee = if (fee.isNullOrEmpty()) "120" else fee
                    val hasActiveKey = BigDecimal(assetUsdt).compareTo(BigDecimal(activeFee)) > -1
                    showActivateRequiredDialog(hasActiveKey)
                }
            })
    }

    private fun showActivateRequiredDialog(hasActiveKey: Boolean) {
        // Enough USDT opens activation directly; otherwise the deposit screen opens with the
        // VERIFY_ACTIVATE tag.
        if (hasActiveKey) {
            ActivateActivity.start(this)
        } else {
            DepositActivity.start(this, "VERIFY_ACTIVATE")
        }
    }
}
