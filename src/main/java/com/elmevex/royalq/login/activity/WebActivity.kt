/*
 * Hosts one web page in a WebView created at runtime. It builds the page address from the launch
 * extras plus the saved language, an optional session token and an anchor, and ties a title bar,
 * progress bar and error panel to the page's load events. Links to other hosts open in an external
 * viewer, and page file inputs go through a permission check and a system image picker whose
 * result returns through a stored callback. Pages call into the app through the bridge registered
 * as "jsi", which can close the screen, log out, open support chat, toggle auto-renew or start
 * activation. Those flows chain dialogs into network calls whose results update the cached user,
 * post bus events and open further screens.
 */
package com.elmevex.royalq.login.activity

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonObject
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.ActivateDialog
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.member.ActivateActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.baselib.log
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.net.URL

import net.gardavex.nim.config.preference.Preferences
import net.gardavex.nim.login.LogoutHelper
import net.gardavex.nim.session.SessionHelper

import org.json.JSONObject

class WebActivity : BaseActivity() {

    companion object {
        const val EXTRA_URL = "extra_url"
        /**
         * init reads this with a default of false, so a launch that never sets it (startForResult)
         * loads the page without the token.
         */
        const val EXTRA_TOKEN = "extra_token"
        private const val EXTRA_TITLE = "extra_title"
        /**
         * Read with a default of true, so a missing or null value keeps the title bar visible.
         */
        private const val EXTRA_SHOW_TITLE = "extra_show_title"
        private const val EXTRA_ANCHOR = "extra_anchor"  // anchor 标识
        /**
         * onActivityResult matches this code to send picker results back to the page's pending
         * file callback.
         */
        private const val FILE_CHOOSER_RESULT_CODE = 1001


        /**
         * Nullable booleans are stored as boxed values, and a null entry makes the reader fall
         * back to its default. addToken defaults to true here while init's default is false, so
         * passing false or null leaves the token out.
         */
        fun start(context: Context, url: String,  title: String? = null, showTitle: Boolean? = null, addToken: Boolean?=true, anchor: String? = null) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_SHOW_TITLE, showTitle)
            intent.putExtra(EXTRA_TOKEN, addToken)
            intent.putExtra(EXTRA_ANCHOR, anchor)  // 传递 anchor
            context.startActivity(intent)
        }

        /**
         * Sets no token or anchor extras, so the page gets the language parameter only.
         */
        fun startForResult(context: Activity, url: String, requestCode: Int, title: String? = null, showTitle: Boolean? = null) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_SHOW_TITLE, showTitle)
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Created in init and set to null in onDestroy; the !! uses assume they run between those two
     * points.
     */
    private var webView: WebView? = null
    private var mUploadMessage //回调5.0以下
            : ValueCallback<Uri>? = null
    /**
     * Holds the page's pending file-input callback from picker launch until a result, a denial or
     * onResume answers it. It is set to null after each answer, so it is answered at most once
     * here.
     */
    private var mUploadCallbackAboveL //回调
            : ValueCallback<Array<Uri>>? = null

    /**
     * Set from the launch extra and used only to choose between that title and the URL host.
     */
    private var title: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_web
    }

    /**
     * Builds the WebView, its settings, clients and bridge before it works out and loads the URL,
     * so the first load already has all of them.
     */
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        webView = WebView(this)
        // Index 0 places the WebView beneath any other children already in the frame, and -1/-1 is
        // match_parent in both directions.
        findViewById<FrameLayout>(R.id.web_frame).addView(webView, 0, FrameLayout.LayoutParams(-1, -1))
        if (intent?.getBooleanExtra(EXTRA_SHOW_TITLE, true) == false) {
            findViewById<LinearLayout>(R.id.ll_title).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_title).visibility = View.VISIBLE
        }

        // The default of false here differs from the default of true in start.
        val hasToken = intent?.getBooleanExtra(EXTRA_TOKEN, false)
        val anchor = intent?.getStringExtra(EXTRA_ANCHOR)
        // Return steps back through page history first and closes the screen only when there is
        // none, matching the hardware back handling in onKeyDown.
        findViewById<ImageView>(R.id.iv_return).setOnClickListener {
            if (webView!!.canGoBack()) {
                webView!!.goBack()
            } else {
                finish()
            }
        }
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
        // A reload fires onPageStarted, which hides the error panel again.
        findViewById<ImageView>(R.id.iv_refresh).setOnClickListener {
            webView?.reload()
        }

        val settings = webView!!.settings
        // JavaScript must be on for page scripts to reach the jsi bridge.
        settings.javaScriptEnabled = true
        settings.blockNetworkImage = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.domStorageEnabled = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.useWideViewPort = true
        settings.pluginState = WebSettings.PluginState.ON
        settings.displayZoomControls = false
        // File access is off, while the compatibility mixed-content mode lets some http
        // subresources load on https pages.
        settings.allowFileAccess = false
        settings.loadsImagesAutomatically = true
        settings.setAppCacheEnabled(true)
        settings.setAppCachePath(File(cacheDir, "webcache").absolutePath)
        settings.defaultTextEncodingName = "utf-8"
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // Removes these interface names if the WebView has registered them. Any exception is only
        // printed, so setup continues.
        try {
            webView!!.removeJavascriptInterface("searchBoxJavaBridge_")
            webView!!.removeJavascriptInterface("accessibility")
            webView!!.removeJavascriptInterface("accessibilityTraversal")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Each @JavascriptInterface method of JSInterface becomes callable from page scripts as
        // jsi.<name>.
        webView!!.addJavascriptInterface(JSInterface(), "jsi")

        webView!!.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading. Schemes other than http and https are
            // dropped with no action. http(s) links whose host differs from the launch URL's host
            // go to an external viewer. Example: launched on host A, a link to host B opens
            // outside, while another path on host A loads here. If the launch URL has no host,
            // every http(s) link stays inside.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                // 以http或者https请求开头的同域名链接使用WebView加载
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    return true
                }
                val startHost = Uri.parse(intent?.getStringExtra(EXTRA_URL) ?: "").host
                if (startHost != null && Uri.parse(url).host != startHost) {
                    try {
                        // If no app can handle the link, the exception is only printed and the
                        // link is still consumed.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                    return true
                }
                return false
            }

            // Swaps the page for the error panel. Only descriptions containing ERR_INTERNET get
            // the localized network message; every other error shows the fixed not-found text.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                webView?.visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.layout_error).visibility = View.VISIBLE
                if (description != null && description.contains("ERR_INTERNET")) {
                    findViewById<TextView>(R.id.tv_error).text = getString(R.string.error_network)
                } else {
                    findViewById<TextView>(R.id.tv_error).text = "PAGE NOT FOUND!"
                }
            }

            // Each new load clears an earlier error view, so the refresh button or a new link
            // recovers from it.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                webView?.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.layout_error).visibility = View.GONE
            }
        }

        webView!!.webChromeClient = object : WebChromeClient() {
            // Page titles that are URLs show only their host, and the literal "undefined" leaves
            // the current title alone. A null title falls into the else branch and clears the
            // text.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                if (title != "undefined") {
                    if (title?.startsWith("http://") == true || title?.startsWith("https://") == true) {
                        try {
                            val url = URL(title)
                            findViewById<TextView>(R.id.tv_title).text = url.host
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        findViewById<TextView>(R.id.tv_title).text = title
                    }
                }
            }

            // The bar hides at 100 and reappears on the next lower value, so each new load shows
            // it again.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    findViewById<ProgressBar>(R.id.pb_loading).visibility = View.GONE
                } else {
                    if (findViewById<ProgressBar>(R.id.pb_loading).visibility == View.GONE) {
                        findViewById<ProgressBar>(R.id.pb_loading).visibility = View.VISIBLE
                    }
                    findViewById<ProgressBar>(R.id.pb_loading).progress = newProgress
                }
            }


            // Always returns true, so this code owns filePathCallback. If storage permission is
            // denied, the callback gets null at once. If it is granted, the callback is stored and
            // an image-only picker opens.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                PermissionUtil.requestPermission(this@WebActivity, { result, allGrantedPermissions, deniedPermission ->
                    if (result) {
                        try {
                            mUploadCallbackAboveL = filePathCallback
                            val intent = Intent(Intent.ACTION_GET_CONTENT)
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            intent.type = "image/*" //选择图片
                            this@WebActivity.startActivityForResult(Intent.createChooser(intent, "File Browser"), FILE_CHOOSER_RESULT_CODE)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    } else {
                        filePathCallback.onReceiveValue(null)
                    }
                }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                return true
            }
        }

        // The order of these steps matters. lang is always added first when a URL exists, so the
        // token can always be joined with &, and the anchor goes last. Example: base ".../p" with
        // lang "en", token "t1" and anchor "#a" becomes ".../p?lang=en&token=t1#a". A base that
        // already has "?x=1" becomes "?x=1&lang=en&token=t1#a".
        var url: String? = intent?.getStringExtra(EXTRA_URL)
        var token = UserInfo.instance.getToken()
        val curLang = UserInfo.instance.userLanguage
        if (!url.isNullOrEmpty()) {
            if (url!!.contains("?")) {
                url = "$url&lang=$curLang"
            } else {
                url = "$url?lang=$curLang"
            }
        }

        if (hasToken == true) {
            if (!url.isNullOrEmpty() && !token.isNullOrEmpty()) {
                url = "$url&token=$token"
            }
        }
        if (!url.isNullOrEmpty() && !anchor.isNullOrEmpty()) {
            url = "$url$anchor"
        }
        // 日志中隐藏 token
        val logUrl = if (!token.isNullOrEmpty()) url?.replace("token=$token", "token=***") else url
        log("url: $logUrl", "webview")
        // An explicit title wins. Otherwise the host of the final URL is shown; a null or
        // malformed URL leaves the title unchanged after the exception is printed, until
        // onReceivedTitle sets it.
        title = intent?.getStringExtra(EXTRA_TITLE)
        if (!title.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_title).text = title
        } else {
            try {
                val host = URL(url).host
                findViewById<TextView>(R.id.tv_title).text = host
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // With no URL extra nothing is loaded and the WebView stays blank.
        if (!url.isNullOrEmpty()) {
            webView!!.loadUrl(url)
        }
    }

    /**
     * When returning from the picker, onActivityResult runs before onResume, so a delivered result
     * has already been sent and cleared. A callback still pending here, from a cancelled pick or a
     * non-OK result, gets null so the page's file input is not left waiting.
     */
    override fun onResume() {
        super.onResume()
        // 释放未完成的文件选择回调
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL!!.onReceiveValue(null)
            mUploadCallbackAboveL = null
        }
    }

    /**
     * Handles only OK results for the picker code. A null Intent returns early and leaves the
     * callback for onResume to answer. The array callback takes priority over the single-Uri one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                // 5.0及以上
                if (mUploadMessage == null && mUploadCallbackAboveL == null) {
                    return
                }
                if (data == null) {
                    return
                }
                val result = data.data
                if (mUploadCallbackAboveL != null) {
                    onActivityResultAboveL(data)
                } else if (mUploadMessage != null) {
                    mUploadMessage!!.onReceiveValue(result)
                    mUploadMessage = null
                }
            }
        }
    }

    /**
     * Collects the Uri of every clip item, but a non-null dataString replaces that list with its
     * single Uri. Example: a multi-select with two clip items and no data gives two Uris, and a
     * single pick that sets data gives one. If neither is present, the callback gets an empty
     * array rather than null.
     */
    private fun onActivityResultAboveL(data: Intent) {
        val uriString = data.dataString
        val clipData = data.clipData
        val pathesList = ArrayList<Uri>()
        if (clipData != null) {
            for (i in 0 until clipData.itemCount) {
                val item = clipData.getItemAt(i)
                val pathUri = item.uri
                pathesList.add(pathUri)
            }
        }
        var results: Array<Uri>? = pathesList.toTypedArray()
        if (uriString != null) {
            results = arrayOf(Uri.parse(uriString))
        }
        mUploadCallbackAboveL!!.onReceiveValue(results)
        mUploadCallbackAboveL = null
        return
    }

    /**
     * Back goes through page history when possible; otherwise the default handling closes the
     * screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView?.canGoBack() == true) {
                webView?.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Tears down in order: blank the content and history, detach from the parent, then destroy.
     * The field is then set to null, so the ?. calls elsewhere skip it.
     */
    override fun onDestroy() {
        webView?.let {
            it.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            it.tag = null
            it.clearHistory()
            (it.parent as ViewGroup).removeView(it)
            it.destroy()
            webView = null
        }
        super.onDestroy()
    }

    /**
     * Bridge methods are called on a WebView background thread rather than the main thread, which
     * is why most of them post their work through runOnUiThread.
     */
    inner class JSInterface {

        @JavascriptInterface
        fun closeWindow() {
            finish()
        }

        /**
         * Opens login and closes only this screen; unlike emitLogOut, it leaves other activities
         * open.
         */
        @JavascriptInterface
        fun toLogin() {
            runOnUiThread {
                startActivity(Intent(this@WebActivity, LoginActivity::class.java))
                finish()
            }
        }


        @JavascriptInterface
        fun buyNewLevel() {
            runOnUiThread {
                // Builds the inviter label as nickname(code). With no cached user, both parts
                // print as null.
                val str = "${UserInfo.instance.userBean?.invite_nickname}(${UserInfo.instance.userBean?.invite_code})"
                AlertDialog.Builder(this@WebActivity).setMessage(String.format(getString(R.string.inviter_check_tips), str))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                        dialog.dismiss()
                        // Confirming continues to the activation flow with renewal set to false.
                        showActiveDialog(false)
                    }.show()
            }
        }

        @JavascriptInterface
        fun update() {
            runOnUiThread {
                // Proposes the opposite of the current auto-renew state: true when renewal is off
                // or unknown (no cached user), false when it is on.
                val renewal = UserInfo.instance.userBean?.autoRenew != true
                showActiveDialog(renewal)
            }
        }

        @JavascriptInterface
        fun resetEmailSuccess() {
            runOnUiThread {
                // Shows a toast and posts a user-refresh event before closing, so subscribers can
                // reload the changed account.
                showToast(this@WebActivity, getString(R.string.success))
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_USER))
                finish()
            }
        }

        @JavascriptInterface
        fun emitLogOut() {
            runOnUiThread {
                // The clears and both logouts share one try block, so a failure skips the
                // remaining clears but never the navigation below. Every tracked activity is
                // finished and login opens.
                try {
                    UserInfo.instance.setUserInfo(null)
                    Preferences.saveUserToken("")
                    UserInfo.instance.delAccount()
                    LogoutHelper.logout()
                    NIMClient.getService(AuthService::class.java).logout()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                ActivityCollector.finishAll()
                startActivity(Intent(this@WebActivity, LoginActivity::class.java))
                finish()
            }
        }

        /**
         * Expects JSON with "imUserName" and "msg". A missing imUserName keeps the cached support
         * account. Input that cannot be parsed keeps both defaults, so the chat opens with no
         * message sent.
         */
        @JavascriptInterface
        fun toSupport(str: String) {
            runOnUiThread {
                var account: String? = UserInfo.instance.getImAccount("support")
                var messageStr: String? = null
                try {
                    var jsonObject = JSONObject(str)
                    account = jsonObject.optString("imUserName", account)
                    messageStr = jsonObject.optString("msg")
                } catch (e: Exception) {
                    e.printStackTrace();
                }
                if (!messageStr.isNullOrEmpty()) {
                    val im = MessageBuilder.createTextMessage(account, SessionTypeEnum.P2P, messageStr)
                    im.fromAccount = NIMClient.getCurrentAccount()
                    // All three callbacks open the session, so the chat appears whether the send
                    // succeeds, fails or throws.
                    NIMClient.getService(MsgService::class.java).sendMessage(im, false).setCallback(
                        object : RequestCallback<Void> {
                            override fun onSuccess(param: Void?) {
                                SessionHelper.startP2PSession(this@WebActivity, account)
                            }

                            override fun onFailed(code: Int) {
                                SessionHelper.startP2PSession(this@WebActivity, account)
                            }

                            override fun onException(exception: Throwable?) {
                                SessionHelper.startP2PSession(this@WebActivity, account)
                            }
                        }
                    )
                } else {
                    SessionHelper.startP2PSession(this@WebActivity, account)
                }

            }
        }

        /**
         * Prepares a WebActivity intent with the token flag, which the activation or deposit
         * screen receives as a follow-up. If no fee is cached yet, it is fetched before the
         * balance check; otherwise only the account is queried.
         */
        @JavascriptInterface
        fun toActive() {
            val intent = Intent(this@WebActivity, WebActivity::class.java)
                intent.putExtra(WebActivity.EXTRA_URL, "https://ssr.app.example/personalcenterPage/invitecode")
                intent.putExtra(WebActivity.EXTRA_TOKEN, true)
            val activeFee = SystemCenter.instance.activeFee
            if (activeFee.isNullOrEmpty()) {
                checkBalanceForActivateWithFee(intent)
            } else {
                checkBalanceForActivate(intent)
            }
        }
    }

    /**
     * Only a user whose isMembershipValid returns false gets the activation dialog. A valid
     * member, or a missing cached user, gets the auto-renew dialog instead. The activation path
     * leads through a fee confirmation to activate(null).
     */
    private fun showActiveDialog(renewal: Boolean) {
        val userBean = UserInfo.instance.userBean
        if (userBean?.isMembershipValid() == false) { //不是舱外会员
            ActivateDialog(this@WebActivity, renewal, object : ActivateDialog.Callback {
                override fun callback(code: String?) {
                    // Uses the fixed default "120" when no fee is cached and formats it for the
                    // locale in the message.
                    val activeFee = SystemCenter.instance.activeFee.let { if (it.isNullOrEmpty()) "120" else it }
                    val alertDialog = AlertDialog.Builder(this@WebActivity).setMessage(String.format(getString(R.string.activate_pay_tips), OtherUtils.numberFormatLocal(activeFee)))
                        .setNegativeButton(this@WebActivity.resources.getString(R.string.cancel), null)
                        .setPositiveButton(this@WebActivity.resources.getString(R.string.confirm)) { dialog, _ ->
                            dialog.dismiss()
                            activate(null)
                        }.show()
                }
            }).show()
        } else {
            showRenewDialog(renewal)
        }
    }

    /**
     * newValue picks both the on/off title and the message, and confirming sends exactly that
     * value to renewal.
     */
    private fun showRenewDialog(newValue: Boolean) {
        val alertDialog = AlertDialog.Builder(this@WebActivity)
            .setTitle(getString(if (newValue) R.string.turn_on_autorenew else R.string.turn_off_autorenew))

        alertDialog.setMessage(getString(if (newValue) R.string.opt_in_message else R.string.opt_out_message))
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.sure)) { dialog, _ ->
                dialog.dismiss()
                renewal(newValue)
            }.show()
    }

    /**
     * The loading dialog stays up until the call ends either way through doFinally, and
     * bindToLifecycle ties the subscription to this activity's lifecycle. On success, the local
     * level is updated and two bus events are posted. A fixed page then opens in a new
     * WebActivity, with the token added through the default in start, and this screen closes.
     * Failures are left to DefaultObserver.
     */
    private fun activate(code: String?) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("activateCode", code)
        HttpManager.getApiService().activate(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@WebActivity, this@WebActivity.resources.getString(R.string.activate_success))
                    UserInfo.instance.updateLocalActivateLevel()
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_LEVEL))
                    start(this@WebActivity, "https://ssr.app.example/personalcenterPage/vipCenter")
                    finish()
                }
            })
    }

    /**
     * The cached flag changes only after the server accepts the request; the user is then
     * persisted and a refresh event posted. On failure the cached value stays as it was.
     */
    private fun renewal(renewal: Boolean) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("autoRenew", renewal)
        HttpManager.getApiService().autoRenew(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    UserInfo.instance.userBean?.autoRenew  = renewal

                    UserInfo.instance.updateUserInfo()
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_USER))
                }
            })
    }



    /**
     * Fetches the activate_cost config and caches it, turning an empty value into "120". flatMap
     * then chains the account query, so both run on the io scheduler and the loading dialog covers
     * both.
     */
    private fun checkBalanceForActivateWithFee(activateToIntent:Intent? = null) {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        apiService.sysConfig("activate_cost")
            .flatMap { jsonObject ->
                val fee = jsonObject.get("data").asString
                SystemCenter.instance.activeFee = if (fee.isNullOrEmpty()) "120" else fee
                val userBean = UserInfo.instance.userBean
                apiService.account(userBean?.id)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    // The balance starts at "0" and takes the value of the last USDT entry, so a
                    // null, empty or USDT-less list counts as zero. BigDecimal compares the
                    // decimal strings exactly. Example: a USDT balance of "85.5" against a fee of
                    // "120" is insufficient and leads to the deposit dialog; "120" or more is
                    // sufficient.
                    var balance = "0"
                    if (t != null) {
                        for (bean in t) {
                            if (bean.asset == "USDT") {
                                balance = bean.balance
                            }
                        }
                    }
                    val activeFee = SystemCenter.instance.activeFee.let { if (it.isNullOrEmpty()) "120" else it }
                    val balanceSufficient = balance.toBigDecimal() >= activeFee.toBigDecimal()
                    showActivateRequiredDialog(balanceSufficient,activateToIntent)
                }
            })
    }


    /**
     * Runs the same balance check as checkBalanceForActivateWithFee but uses the cached fee and
     * queries only the account.
     */
    private fun checkBalanceForActivate(activateToIntent:Intent? = null) {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()

        val userBean = UserInfo.instance.userBean
        apiService.account(userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var balance = "0"
                    if (t != null) {
                        for (bean in t) {
                            if (bean.asset == "USDT") {
                                balance = bean.balance
                            }
                        }
                    }
                    val activeFee = SystemCenter.instance.activeFee.let { if (it.isNullOrEmpty()) "120" else it }
                    val balanceSufficient = balance.toBigDecimal() >= activeFee.toBigDecimal()
                    showActivateRequiredDialog(balanceSufficient,activateToIntent)
                }
            })
    }

    /**
     * A sufficient balance offers the activation screen; otherwise the deposit screen opens with
     * the "VERIFY_ACTIVATE" marker. Both screens receive the follow-up intent.
     */
    private fun showActivateRequiredDialog(balanceSufficient: Boolean,activateToIntent:Intent? = null) {
        if (balanceSufficient) {
            NewAlertDialog(
                this,
                getString(R.string.action_required),
                getString(R.string.sufficient_balance_active),
                getString(R.string.later),
                getString(R.string.go_activate)
            ) {
                ActivateActivity.start(this@WebActivity,activateToIntent)
            }.show()
        } else {
            NewAlertDialog(
                this,
                getString(R.string.action_required),
                getString(R.string.insufficient_balance_deposit),
                getString(R.string.later),
                getString(R.string.go_deposit)
            ) {
                DepositActivity.start(this@WebActivity, "VERIFY_ACTIVATE",activateToIntent)
            }.show()
        }
    }
}
