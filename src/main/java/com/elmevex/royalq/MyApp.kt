/*
 * Application entry point whose onCreate sets up, in order: shared utilities, an activity counter,
 * a crash handler, crash reporting, per-process WebView data directories, the NIM
 * instant-messaging SDK and dark mode. The activity counter posts a pin-lock event on the bus
 * whenever the app comes back after every activity has stopped. The NIM SDK is initialised in
 * every process, but its UI kit, push handler and notifications are set up only in the main
 * process. The companion exposes the instance set in onCreate as an app-wide context.
 */
package com.elmevex.royalq

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.text.TextUtils
import android.webkit.WebView

import androidx.multidex.MultiDex

import com.netease.nim.uikit.api.NimUIKit
import com.netease.nim.uikit.api.UIKitOptions
import com.netease.nim.uikit.business.contact.core.query.PinYin
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.mixpush.NIMPushClient
import com.netease.nimlib.sdk.util.NIMUtil
import com.tencent.bugly.crashreport.CrashReport

import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.DarkModeUtils
import io.dcloud.baselib.util.LanguageUtils
import io.dcloud.baselib.util.Utils
import io.dcloud.component.common.utils.CommonCrashHandler

import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

import net.gardavex.nim.DemoCache
import net.gardavex.nim.NIMInitManager
import net.gardavex.nim.NimSDKOptionConfig
import net.gardavex.nim.chatroom.ChatRoomSessionHelper
import net.gardavex.nim.config.preference.Preferences
import net.gardavex.nim.config.preference.UserPreferences
import net.gardavex.nim.event.DemoOnlineStateContentProvider
import net.gardavex.nim.mixpush.DemoMixPushMessageHandler
import net.gardavex.nim.mixpush.DemoPushContentProvider
import net.gardavex.nim.session.SessionHelper

class MyApp : Application() {

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws because it is lateinit.
         */
        lateinit var instance: MyApp
        @JvmStatic
        fun getContext(): Context {
            return instance.applicationContext
        }
    }

    // 前台activity數量
    private var resumeActivityCount = 0

    /**
     * Counts activities that are started but not yet stopped; a count of zero means the app is in
     * the background.
     */
    private val activityLifecycleCallbacks: ActivityLifecycleCallbacks = object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Applies the saved language to every activity as it is created.
            LanguageUtils.applyLanguage(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            // Example: at launch the count goes from 0 to 1 and the lock event is posted. When
            // switching activities, the new one starts before the old one stops, so the count goes
            // 1 to 2 to 1 and nothing is posted.
            if(resumeActivityCount == 0) { // 只計算從後台到前台的數據
                val rxBusBean = RxBusBean(BusConstants.BUS_PIN_LOCK)
                RxBus.getInstance().post(rxBusBean)
            }
            resumeActivityCount++ // 前台activity增加，activity從後台->前台屬於新增數據
        }

        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {
            // Paired with the increment above. Returning to zero means the next start posts the
            // lock event.
            resumeActivityCount-- // activity從前台->後台
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Installs multidex support before onCreate so that classes in secondary dex files can
        // load.
        MultiDex.install(this)
    }
    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        // Registered during onCreate so that the start of the first activity is counted.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        // Replaces the default handler for uncaught exceptions on all threads of this process.
        Thread.setDefaultUncaughtExceptionHandler(CommonCrashHandler())
        // Set before initBugly and the later steps, so getContext works for any code they reach.
        instance = this
        initBugly() // 崩溃日志统计
        webViewSetPath()
        initNim()
        DarkModeUtils.init(this)
        // Creating a WebView here must come after webViewSetPath, because the data directory
        // suffix has to be set before the first WebView in the process.
        WebView(this).destroy()
    }

    /**
     * Bugly 初始化
     */
    private fun initBugly() {
        val context = applicationContext
        // 获取当前包名
        val packageName: String = context.packageName
        // 获取当前进程名
        val processName: String? = getProcessName(Process.myPid())
        // 设置是否为上报进程
        val strategy: CrashReport.UserStrategy = CrashReport.UserStrategy(context)
        // Crash reports are uploaded only from the process named after the package, or from any
        // process whose name could not be read.
        strategy.setUploadProcess(processName == null || processName == packageName)
        // 初始化Bugly
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy)
    }

    /**
     * DemoCache receives the context first. The SDK is then initialised in every process with the
     * stored login info, and the remaining steps run only in the main process.
     */
    private fun initNim() {
        DemoCache.setContext(this)

        // SDK 初始化（启动后台服务，若已经存在用户登录信息， SDK 将完成自动登录）
        NIMClient.init(this, loginInfo, NimSDKOptionConfig.getSDKOptions(this))
        if (NIMUtil.isMainProcess(this)) { // 如果存在进程保活功能，请务必将该功能的 Service 进程名（即 android:process 属性）加入此处
            // 注册自定义推送消息处理，这个是可选项
            NIMPushClient.registerMixPushMessageHandler(DemoMixPushMessageHandler())
            // UI初始化
            PinYin.init(this)
            PinYin.validate()
            initUIKit()
            // 开启通知
            NIMClient.toggleNotification(UserPreferences.getNotificationToggle())

            // IM 主动送达回执已读功能，true 开启
            NIMInitManager.getInstance().init(true)
        }
    }

    /**
     * Rebuilt from preferences on every read. Returns null unless both account and token are
     * non-empty; for example, an account with an empty token gives null, so no login info is
     * passed.
     */
    private val loginInfo: LoginInfo?
        get() {
            val account = Preferences.getUserAccount()
            val token = Preferences.getUserToken()
            return if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(token)) {
                // Reading this property also caches the account in lower case, while LoginInfo
                // keeps the original case.
                DemoCache.setAccount(account.toLowerCase())
                LoginInfo(account, token)
            } else {
                null
            }
        }

    /**
     * Called only from the main-process branch of initNim, after NIMClient.init.
     */
    private fun initUIKit() {
        // 初始化
        NimUIKit.init(this, buildUIKitOptions())

        // IM 会话窗口的定制初始化。
        SessionHelper.init()

        // 聊天室聊天窗口的定制初始化。
        ChatRoomSessionHelper.init()

        // 自定义推送文案，详情请参考 DemoPushContentProvider
        NimUIKit.setCustomPushContentProvider(DemoPushContentProvider())

        // 在线状态展示自定义内容文案展示，详情请参考 DemoOnlineStateContentProvider
        NimUIKit.setOnlineStateContentProvider(DemoOnlineStateContentProvider())
    }

    /**
     * Sets only the app cache directory, which is the SDK cache directory with "/app" appended.
     */
    private fun buildUIKitOptions(): UIKitOptions {
        val options = UIKitOptions()
        // 设置app图片/音频/日志等缓存目录, sdk 会在 $sdkStorageRootPath/app 目录下创建相关目录
        options.appCacheDir = NimSDKOptionConfig.getAppCacheDir(this) + "/" + "app"
        return options
    }

    private fun webViewSetPath() {
        // WebView.setDataDirectorySuffix exists only from Android P (API 28) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName(this)
            // 给每个进程创建不同的目录
            if (!processName.isNullOrEmpty() && packageName != processName) {
                // Each secondary process gets its own WebView data directory, suffixed with its
                // process name; the main process keeps the default.
                WebView.setDataDirectorySuffix(processName)
            }
        }
    }

    /**
     * Finds the name by matching the current pid in ActivityManager's running-process list.
     * Returns null when no entry matches or the lookup throws.
     */
    private fun getProcessName(context: Context): String? {
        return try {
            // "activity" is the ActivityManager system service name.
            val am = getSystemService("activity") as ActivityManager
            val runningApps = am.runningAppProcesses
            // If the process list is null, the resulting exception is caught below and null is
            // returned.
            runningApps.firstOrNull { it.pid == Process.myPid() }?.processName
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    //获取进程号对应的进程名
    private fun getProcessName(pid: Int): String? {
        // Reads the name of the given pid from /proc/<pid>/cmdline; used by initBugly.
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
            // readLine gives null for an empty file, and assigning that to a non-null String
            // throws; the catch turns this into a null result.
            var processName: String = reader.readLine()
            if (!TextUtils.isEmpty(processName)) {
                // Trimming every character up to and including space also strips the NUL padding
                // that follows the name in cmdline.
                processName = processName.trim { it <= ' ' }
            }
            return processName
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            try {
                // Runs on both the success and failure paths; a failure to close is only logged.
                reader?.close()
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        }
        // Reached only after an exception, so any read failure yields null.
        return null
    }
}
