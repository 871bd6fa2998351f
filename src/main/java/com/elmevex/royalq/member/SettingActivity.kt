/*
 * Builds the settings screen: app version with a new-version marker, language, theme, currency, IM
 * cache size, activation code and logout. In init, cached version info and the cached currency
 * list are read from SystemCenter, and a network request is made only when they are missing. Every
 * request runs on the io scheduler, delivers on the main thread and is bound to the lifecycle, so
 * a result that arrives after the screen is gone is not delivered. A language or currency change
 * is saved and then restarts MainActivity in a cleared task. Logout first removes any stored FCM
 * token on the server, then clears the local session and opens LoginActivity.
 */
package com.elmevex.royalq.member

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.misc.DirCacheFileType
import com.netease.nimlib.sdk.misc.MiscService
import com.elmevex.royalq.MainActivity
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.dialog.ActivateCodeDialog
import com.elmevex.royalq.login.activity.LoginActivity
import com.elmevex.royalq.login.activity.NewVersionActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.VersionBean
import com.elmevex.royalq.module.ActivateBean
import com.elmevex.royalq.module.CurrencyBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.baselib.showToast
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.AppUtils
import io.dcloud.baselib.util.LanguageUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.dialog.BottomListDialog
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

import net.gardavex.nim.config.preference.Preferences
import net.gardavex.nim.login.LogoutHelper

class SettingActivity : BaseSwipeActivity() {

    /**
     * Holds the version info, taken from the SystemCenter cache or set by checkNewVersion. While
     * it is null, the update row can only show the "latest version" toast.
     */
    private var versionBean: VersionBean? = null

    /**
     * Built only by refreshCurrency, and only when a non-empty currency list is cached. Until then
     * a tap on the currency row does nothing.
     */
    private var currencyDialog: BottomListDialog? = null

    /**
     * Kept so that activate's doFinally can dismiss this dialog after either success or error, and
     * then reset the reference to null.
     */
    private var activateDialog: ActivateCodeDialog? = null

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // When the version name is null, "1.0.0" is shown. The same default is used in the version
        // comparisons below.
        findViewById<TextView>(R.id.tv_version).text = "v" + (AppUtils.getAppVersionName() ?: "1.0.0")

        // A cached bean lets the screen skip the request. checkNewVersion stores what it fetches
        // back into SystemCenter, so later openings of this screen reuse it.
        versionBean = SystemCenter.getInstance().versionBean
        if (versionBean != null) {
            refreshVersion()
        } else {
            checkNewVersion()
        }

        findViewById<LinearLayout>(R.id.ll_app_update).setOnClickListener {
            val appVersion = AppUtils.getAppVersionName() ?: "1.0.0"
            val serviceVersion = versionBean?.version ?: "1.0.0"
            val minVersion = versionBean?.min ?: "1.0.0"

            // The min-version test comes first, so when it returns 1 the update screen opens with
            // true and the serviceVersion test is never reached. When versionBean is null, both
            // branches fail the null check and the "1.0.0" defaults have no effect.
            if (versionBean != null && OtherUtils.compareVersions(appVersion, minVersion) == 1) {
                NewVersionActivity.start(this, versionBean!!, true)
            } else if (versionBean != null && OtherUtils.compareVersions(appVersion, serviceVersion) == 1) {
                NewVersionActivity.start(this, versionBean!!, false)
            } else {
                showToast(getString(R.string.it_is_latest_version))
            }
        }

        val lang = UserInfo.getInstance().getUserLanguage()
        findViewById<TextView>(R.id.tv_lang).text = AppUtil.getLanguageStr(this, lang)
        findViewById<LinearLayout>(R.id.ll_language).setOnClickListener {
            // Returns early when isFastClick reports a rapid repeat tap, so LanguageActivity is
            // not started twice.
            if (OtherUtils.isFastClick())
                return@setOnClickListener
            // lang was read once, when init ran, and that value is passed to LanguageActivity.
            LanguageActivity.start(this, lang)
        }

        // 29Android 10
        if (Build.VERSION.SDK_INT >= 29) {
            // The theme row is shown only on API 29 and above. Its click listener below is
            // attached at every API level anyway.
            findViewById<LinearLayout>(R.id.ll_theme).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_theme).visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.ll_theme).setOnClickListener {
            startActivity(Intent(this, ThemeActivity::class.java))
        }

        // An empty token means no signed-in session. All account rows and logout are hidden,
        // leaving version, language and theme.
        if (UserInfo.getInstance().isEmptyToken()) {
            findViewById<LinearLayout>(R.id.ll_currency).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_market_notice).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_notice_set).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_clear_im).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_about_us).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_activation).visibility = View.GONE
            findViewById<TextView>(R.id.tv_logout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_currency).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_market_notice).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_notice_set).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_clear_im).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_about_us).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_logout).visibility = View.VISIBLE

            // 优先使用已缓存的币种列表，没有再请求
            val localCurrencyList = SystemCenter.getInstance().currencyList
            // currencies() also returns early on a non-empty cached list. This branch just goes
            // straight to building the dialog from the cache.
            if (localCurrencyList.isNullOrEmpty()) {
                currencies()
            } else {
                refreshCurrency()
            }
            findViewById<LinearLayout>(R.id.ll_currency).setOnClickListener {
                // currencyDialog stays null until refreshCurrency has a list, and the ?. call
                // turns the tap into a no-op until then.
                currencyDialog?.show()
            }

            // The IM cache size is requested on every init. Its label is filled in asynchronously
            // by the callback.
            getImDirCache()
            findViewById<LinearLayout>(R.id.ll_clear_im).setOnClickListener {
                val builder = AlertDialog.Builder(this)
                    .setMessage(getString(R.string.clear_im_cache_tips))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm)) { dialog1, _ ->
                        dialog1.dismiss()
                        // The confirm dialog is closed first. clearImDirCache then sets the label
                        // to "0 M" when the SDK callback fires.
                        clearImDirCache()
                    }
                builder.show()
            }

            findViewById<LinearLayout>(R.id.ll_about_us).setOnClickListener {
                startActivity(Intent(this, AboutUsActivity::class.java))
            }

            findViewById<LinearLayout>(R.id.ll_activation).setOnClickListener {
                // A missing user bean counts as no valid membership, so such a user goes through
                // the inviter confirmation first.
                val autoRenew = UserInfo.getInstance().getUserBean()?.isMembershipValid() ?: false
                if (!autoRenew) {
                    // Fills inviter_check_tips with "nickname(code)", for example nickname Ann and
                    // code X1 give "Ann(X1)". If the user bean is null, string concatenation turns
                    // both parts into "null".
                    val des = String.format(
                        getString(R.string.inviter_check_tips),
                        UserInfo.getInstance().getUserBean()?.invite_nickname +
                                "(${UserInfo.getInstance().getUserBean()?.invite_code})"
                    )
                    showAlertDialog(des) { dialog, _ ->
                        dialog.dismiss()
                        // Opens the code dialog only after the user confirms the inviter.
                        // autoRenew is false on this path.
                        showActiveDialog(autoRenew)
                    }
                } else {
                    showActiveDialog(autoRenew)
                }
            }

            findViewById<LinearLayout>(R.id.ll_market_notice).setOnClickListener {
                startActivity(Intent(this, MarketWindowSettingActivity::class.java))
            }
            findViewById<LinearLayout>(R.id.ll_notice_set).setOnClickListener {
                startActivity(Intent(this, NoticeSetActivity::class.java))
            }
            findViewById<LinearLayout>(R.id.ll_about_us).setOnClickListener {
                startActivity(Intent(this, AboutUsActivity::class.java))
            }
            findViewById<LinearLayout>(R.id.ll_activation).setOnClickListener {
                val autoRenew = UserInfo.getInstance().getUserBean()?.isMembershipValid() ?: false
                if (!autoRenew) {
                    val des = String.format(
                        getString(R.string.inviter_check_tips),
                        UserInfo.getInstance().getUserBean()?.invite_nickname +
                                "(${UserInfo.getInstance().getUserBean()?.invite_code})"
                    )
                    showAlertDialog(des) { dialog, _ ->
                        dialog.dismiss()
                        showActiveDialog(autoRenew)
                    }
                } else {
                    showActiveDialog(autoRenew)
                }
            }

            // 退出登录
            findViewById<TextView>(R.id.tv_logout).setOnClickListener {
                // The FCM token lives in the default SP file. When one is stored, the server-side
                // removal runs first and then calls logout(). Otherwise logout happens at once.
                val token = SPUtils.getInstance().getString("sp_fcm_token")
                if (!token.isNullOrEmpty()) {
                    deleteFCMToken(token)
                } else {
                    logout()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Theme mode is read from a per-user SP file keyed by user id, or by "" when there is no
        // user. It is read in onResume so the label updates after returning from ThemeActivity.
        val userId = UserInfo.getInstance().userBean?.id ?: ""
        val themeMode = SPUtils.getInstance(userId).getInt("sp_theme_mode", 0)
        // Mapping: 1 shows night, 2 shows day, and every other value, including the stored default
        // 0, shows follow system.
        findViewById<TextView>(R.id.tv_theme).text = when (themeMode) {
            1 -> getString(R.string.theme_night_mode)
            2 -> getString(R.string.theme_day_mode)
            else -> getString(R.string.follow_system)
        }
    }

    /**
     * Both callbacks clear the stored token and call logout(), so a failed request does not stop
     * the user from signing out.
     */
    private fun deleteFCMToken(token: String) {
        val json = JsonObject().apply {
            addProperty("fcmToken", token)
        }
        HttpManager.getApiService()
            .deleteFCMToken(json)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(bean: JsonObject) {
                    SPUtils.getInstance().put("sp_fcm_token", "")
                    logout()
                }

                override fun onError(errMsg: Throwable) {
                    SPUtils.getInstance().put("sp_fcm_token", "")
                    logout()
                }
            })
    }

    // 退出登录
    private fun logout() {
        // Clears the session in this order: the user info, the saved IM token, LogoutHelper, the
        // NIM auth session and UserInfo's own logout. Only then does it move to the login screen.
        UserInfo.getInstance().setUserInfo(null)
        Preferences.saveUserToken("")
        LogoutHelper.logout()
        NIMClient.getService(AuthService::class.java).logout()
        UserInfo.getInstance().logout()

        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        // 关闭MainActivity
        val mainActivity: MainActivity? = ActivityCollector.getActivity(MainActivity::class.java) as MainActivity?
        mainActivity?.finish()
        finish()
    }

    // 切换语言并重启应用
    fun setLanguage(lang: String) {
        // 本地记录语言
        SPUtils.getInstance().put("sp_app_language", lang)

        // 更新UserBean props lang
        val userBean = UserInfo.getInstance().getUserBean()
        // With no user bean, both property updates are skipped. The language is still stored in SP
        // and applied, because those steps don't depend on the bean.
        userBean?.props?.lang = lang
        userBean?.token = UserInfo.getInstance().getToken()
        // 更新UserInfo保存的userBean
        UserInfo.getInstance().setUserInfo(userBean)

        // 应用改变后的语言
        LanguageUtils.applyLanguage(AppUtil.getLanguageLocal(lang))

        // 重启整个应用，打开mainActivity
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK combined with CLEAR_TASK removes every activity in the task, so MainActivity is
        // created fresh under the newly applied locale.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Only non-empty fields go into the request body. On success, a non-null lang takes priority
     * and currency is handled only when lang is null. An empty but non-null lang is therefore left
     * out of the body, yet still routes to setLanguage.
     */
    fun usersSetting(lang: String?, currency: String?) {
        showLoadingDialog()
        val json = JsonObject()
        if (!lang.isNullOrEmpty()) {
            json.addProperty("lang", lang)
        }
        if (!currency.isNullOrEmpty()) {
            json.addProperty("currency", currency)
        }

        MemberHttpManager.getApiService().usersSetting(json)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(bean: JsonObject) {
                    if (lang != null) {
                        setLanguage(lang)
                    } else {
                        if (currency != null) {
                            setCurrency(currency)
                        }
                    }
                }
            })
    }

    /**
     * Writes the currency into the user bean's props and into SystemCenter, then restarts
     * MainActivity the same way setLanguage does. It persists through updateUserInfo() instead of
     * setUserInfo.
     */
    fun setCurrency(currency: String) {
        // 更新UserBean props currency
        val userBean = UserInfo.getInstance().getUserBean()
        userBean?.props?.currency = currency
        userBean?.token = UserInfo.getInstance().getToken()
        // 更新UserInfo保存的userBean
        UserInfo.getInstance().updateUserInfo()
        SystemCenter.getInstance().setCurrency(currency)
        // 重启整个应用，打开mainActivity
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    // 检查新版本
    private fun checkNewVersion() {
        // onError is empty, so a failed check leaves versionBean null and the new-version dot
        // hidden.
        MemberHttpManager.getApiService().newVersion()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseObserver<VersionBean>() {
                override fun onSuccess(bean: VersionBean?) {
                    SystemCenter.getInstance().setVersionBean(bean)
                    // Also saved as JSON under sp_last_version_bean. Gson writes a null bean as
                    // the text "null".
                    SPUtils.getInstance().put("sp_last_version_bean", Gson().toJson(bean))
                    this@SettingActivity.versionBean = bean
                    refreshVersion()
                }

                override fun onError(errMsg: Throwable) {

                }
            })

    }

    // 有新版本时显示红点
    private fun refreshVersion() {
        val appVersion = AppUtils.getAppVersionName() ?: "1.0.0"
        val serviceVersion = versionBean?.version ?: "1.0.0"
        // The dot is only ever made VISIBLE here. Nothing in this class hides it again.
        if (OtherUtils.compareVersions(appVersion, serviceVersion) == 1) {
            findViewById<View>(R.id.view_new).visibility = View.VISIBLE
        }
    }

    // 获取币种列表
    private fun currencies() {
        // Guard matching init's check, so the currency list is fetched at most until it is cached.
        val localCurrencyList = SystemCenter.getInstance().currencyList
        if (!localCurrencyList.isNullOrEmpty()) {
            return
        }
        showLoadingDialog()
        MemberHttpManager.getApiService().currencys()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<CurrencyBean>() {
                override fun onSuccess(list: MutableList<CurrencyBean>?, total: Int) {
                    // The list is stored as received, even when null. refreshCurrency then skips
                    // building the dialog if that list is null or empty.
                    SystemCenter.getInstance().setCurrencyList(list)
                    refreshCurrency()
                }

                override fun onError(errMsg: Throwable) {

                }
            })
    }

    private fun refreshCurrency() {
        val localCurrencyList = SystemCenter.getInstance().currencyList
        if (!localCurrencyList.isNullOrEmpty()) {
            // Dialog entries are the currency_symbol values in list order, so the clicked position
            // indexes straight back into currencyList.
            val currencyList = ArrayList<String>().apply {
                for (bean in localCurrencyList) {
                    add(bean.currency_symbol)
                }
            }
            currencyDialog = BottomListDialog(
                this,
                currencyList, object : BottomListDialog.Callback {
                    override fun onItemClick(position: Int) {
                        // The label changes immediately, before the server confirms. With a token,
                        // usersSetting sends only the currency, and the app restarts after
                        // success.
                        val currency = currencyList[position]
                        findViewById<TextView>(R.id.tv_currency).text = currency
                        if (!UserInfo.getInstance().isEmptyToken()) {
                            usersSetting(null, currency)
                        } else {
                            setLanguage(currency)
                        }
                    }
                }, false
            )
        }
        // Shows SystemCenter's selected currency whether or not the dialog could be built.
        findViewById<TextView>(R.id.tv_currency).text = SystemCenter.getInstance().getCurrency()
        val rate = SystemCenter.getInstance().getCurrencyRate()
        // Exchange rates are fetched only when no rate is cached yet.
        if (rate.isNullOrEmpty()) {
            getCurrencyRate()
        }
    }

    // 实时汇率
    private fun getCurrencyRate() {
        // Without a selected currency there is nothing to look up, so no request is sent.
        val selectCurrency = SystemCenter.getInstance().getCurrency()
        if (selectCurrency.isNullOrEmpty()) {
            return
        }
        HttpManager.getApiService().getCurrencyRate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(bean: JsonObject) {
                    // The "rates" member is turned back into JSON text. A missing member or a JSON
                    // null gives null, which is parsed as "{}" into an empty map.
                    val json = bean.get("rates")?.takeUnless { it.isJsonNull }?.toString()
                    val ratesMap: Map<String, Any> = JSONObject.parseObject(json ?: "{}", object :
                        TypeToken<Map<String, Any>>() {}.type)

                    // The whole rates object is cached, not just the entry for the selected
                    // currency.
                    SPUtils.getInstance()
                        .put("sp_currency_rate", json ?: "{}")
                    // The key is upper-cased with Locale.ROOT, so a selection of "usd" reads the
                    // "USD" entry. A missing entry stores a null rate.
                    SystemCenter.getInstance()
                        .setCurrencyRate(ratesMap[selectCurrency.uppercase(Locale.ROOT)]?.toString())
                }

                override fun onError(errMsg: Throwable) {

                }
            })
    }

    private fun getImDirCache() {
        val types = ArrayList<DirCacheFileType>()
        types.add(DirCacheFileType.AUDIO)
        types.add(DirCacheFileType.THUMB)
        types.add(DirCacheFileType.IMAGE)
        types.add(DirCacheFileType.VIDEO)
        types.add(DirCacheFileType.OTHER)

        // Sums the five cache types in one call. A null result is treated as 0 bytes.
        NIMClient.getService(MiscService::class.java).getSizeOfDirCache(types, 0, 0)
            .setCallback(object : RequestCallbackWrapper<Long>() {
                override fun onResult(code: Int, result: Long?, exception: Throwable?) {
                    val size = result ?: 0L
                    // 1M
                    val m = BigDecimal(size.toString()).divide(
                        BigDecimal("1024")
                            .multiply(BigDecimal("1024")),
                        2,
                        RoundingMode.DOWN
                    )
                    // Above 1024 MB the value is divided again and shown in G, truncated a second
                    // time. For example, 1,610,612,736 bytes gives 1536.00 M, which becomes 1.50
                    // and is shown as "1.5 G".
                    if (m.toDouble() > 1024) {
                        // 1G = 1024M
                        findViewById<TextView>(R.id.tv_im_cache).text = m.divide(
                            BigDecimal("1024"),
                            2,
                            RoundingMode.DOWN
                        ).stripTrailingZeros().toPlainString() + " G"
                    } else {
                        findViewById<TextView>(R.id.tv_im_cache).text =
                            m.stripTrailingZeros().toPlainString() + " M"
                    }
                }
            })
    }

    private fun clearImDirCache() {
        val types = ArrayList<DirCacheFileType>()
        types.add(DirCacheFileType.AUDIO)
        types.add(DirCacheFileType.THUMB)
        types.add(DirCacheFileType.IMAGE)
        types.add(DirCacheFileType.VIDEO)
        types.add(DirCacheFileType.OTHER)

        NIMClient.getService(MiscService::class.java).clearDirCache(types, 0, 0)
            .setCallback(object : RequestCallbackWrapper<Void>() {
                override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                    findViewById<TextView>(R.id.tv_im_cache).text =
                        "0 M"
                    showToast(getString(R.string.clear_success))
                }
            })
    }

    /**
     * An empty or null code shows a toast and returns without sending, leaving the dialog open.
     * The dialog is stored after show() so activate can close it.
     */
    private fun showActiveDialog(renew: Boolean) {
        val dialog = ActivateCodeDialog(this, object : ActivateCodeDialog.Callback {
            override fun callback(code: String?) {
                if (code.isNullOrEmpty()) {
                    showToast(getString(R.string.plz_activate_code))
                    return
                }
                activate(renew, code)
            }
        })
        dialog.show()
        activateDialog = dialog
    }

    private fun showAlertDialog(msg: String, listener: DialogInterface.OnClickListener) {
        val builder = AlertDialog.Builder(this)
            .setMessage(msg)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.confirm), listener)
        builder.show()
    }

    private fun activate(renew: Boolean, code: String? = null) {
        showLoadingDialog()
        val json = JsonObject()
        // The code is sent as entered. Its default of null would add a JSON null property.
        json.addProperty("activateCode", code)
        HttpManager.getApiService().activate(json)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                // Runs on success, error or disposal alike, so the activation dialog never
                // outlives the request.
                dismissLoadingDialog()
                activateDialog?.dismiss()
                activateDialog = null
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(bean: JsonObject) {
                    showToast(getString(R.string.activate_success))
                    // After success, the level is updated locally and two level events go out on
                    // RxBus. getActivate then fetches the server's values to overwrite the cached
                    // user bean.
                    UserInfo.getInstance().updateLocalActivateLevel()
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_LEVEL))
                    getActivate()
                }
            })
    }

    private fun getActivate() {
        showLoadingDialog()
        HttpManager.getApiService().getActivate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<ActivateBean?>() {
                override fun onSuccess(bean: ActivateBean?) {
                    val userBean = UserInfo.getInstance().getUserBean()
                    if (userBean != null) {
                        // Each field falls back when the response bean is null: level 0, expireAt
                        // 0, autoRenew false, missReward 0.0, instructor "". studentTime and
                        // canJoinCount are copied even when null.
                        userBean.userLevel = bean?.level ?: 0
                        userBean.expireAt = bean?.expireAt ?: 0L
                        userBean.autoRenew = bean?.autoRenew ?: false
                        userBean.missReward = bean?.missReward ?: 0.0
                        userBean.instructor = bean?.instructor ?: ""
                        userBean.studentTime = bean?.studentTime
                        userBean.canJoinCount = bean?.canJoinCount
                        // The bean was changed in place, and this call persists it. Without a
                        // cached user bean, the response is discarded.
                        UserInfo.getInstance().updateUserInfo()
                    }
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }
}
