/*
 * Shows an animated splash screen and then picks the next screen: the login screen, the main
 * screen, or the main screen carrying a chat notification or link payload. Two separate conditions
 * gate the hand-off: a 2.5-second timer started in onCreate, and a routing step that fills
 * nextIntent. loadFinish launches the next screen only once both are done. On a cold start,
 * routing waits for the storage permission and for NimUIKit to finish initialising, then tries
 * auto-login; when MainActivity already exists, routing runs straight from onCreate. onIntent
 * sends incoming intents to the notification, FCM or link parsers, and each of these ends in
 * showNextActivity or showMainActivity.
 */
package com.elmevex.royalq.login.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.mixpush.MixPushService
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.elmevex.royalq.MainActivity
import com.elmevex.royalq.R
import com.elmevex.royalq.member.PinLockActivity
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.FramesSequenceAnimation

import io.dcloud.baselib.util.LanguageUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo

import java.io.Serializable
import java.util.Locale

import net.gardavex.nim.DemoCache
import net.gardavex.nim.common.util.sys.SysInfoUtil
import net.gardavex.nim.config.preference.Preferences

/**
 * 启动页面
 */
class SplashActivity : AppCompatActivity() {

  // 定义一个变量，来标识启动页倒计时是否已经结束
  private var isTimeEnd: Boolean = false
  /**
   * Set on a cold start in onCreate. While true, onNewIntent does not route and onResume delays
   * the first routing by one second; the polling runnable clears it once UIKit is ready.
   */
  internal var customSplash: Boolean = false

  // 定义一个变量，来表示是否应用第一次开启
  private var firstEnter = true

  /**
   * The routing half of the loadFinish gate, set once showNextActivity or showMainActivity has
   * built nextIntent.
   */
  private var isLoadingFinish: Boolean = false

  /**
   * The screen to launch, built by the routing methods; it stays null until one of them runs, so
   * loadFinish does nothing before that.
   */
  private var nextIntent: Intent? = null

  private var frameAnimation: FramesSequenceAnimation? = null


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)

    // The timer half of the gate. If routing already finished, this call launches the next screen;
    // otherwise routing's own loadFinish call does it later.
    Handler().postDelayed({
      isTimeEnd = true
      loadFinish()
    }, 2500)

    frameAnimation = FramesSequenceAnimation(findViewById<ImageView>(R.id.iv_icon), getRes(), 25)
    frameAnimation!!.start()

    DemoCache.setMainTaskLaunching(true)


    if (savedInstanceState != null && ActivityCollector.getActivity(MainActivity::class.java) == null) {
      setIntent(Intent()) // 从堆栈恢复，不再重复解析之前的intent
    }

    // An existing MainActivity means the app is already running, so the permission, UIKit and
    // auto-login path in onResume is skipped.
    if (ActivityCollector.getActivity(MainActivity::class.java) != null) {
      firstEnter = false
    }

    if (!firstEnter) {
      onIntent()
    } else {
      customSplash = true
    }
  }

  private fun getRes(): IntArray {
    val icons = resources.obtainTypedArray(R.array.anim_splash)
    val length = icons.length()
    val animIds = IntArray(length)
    for (i in 0 until length) {
      // A frame entry that is not a resource reference comes back as -1.
      animIds[i] = icons.getResourceId(i, -1)
    }
    icons.recycle()
    return animIds
  }

  override fun onResume() {
    super.onResume()

    checkPermission {
      val addBlock = {

        if (firstEnter) {
          firstEnter = false

          // Re-posts itself every 100 ms until NimUIKit reports that initialisation is complete,
          // so routing never runs against an uninitialised UIKit.
          val next = object : Runnable {
            override fun run() {
              // 等待云信UIKit初始化完成
              if (!NimUIKit.isInitComplete()) {
                Handler().postDelayed(this, 100)
                return
              }
              customSplash = false

              // With stored credentials, auto-login has already started and onIntent dispatches
              // the intent. Without them, the intent goes straight to the link parser.
              if (canAutoLogin()) {
                onIntent()
              } else {
                if (intent != null) {
                  parseLinkIntent(intent)
                } else {
                  showNextActivity()
                }
              }
            }
          }

          // Only a cold start waits the extra second before the first poll.
          if (customSplash) {
            Handler().postDelayed(next, 1000)
          } else {
            next.run()
          }
        }
      }
      addBlock.invoke()
    }
  }



  override fun onDestroy() {
    super.onDestroy()
    DemoCache.setMainTaskLaunching(false)
    if (frameAnimation != null) {
      frameAnimation!!.stop()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    // Drops the state that super just saved, so a recreated splash starts with an empty bundle.
    outState.clear()
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)

    setIntent(intent)

    // During the cold-start wait the new intent is only stored; the pending runnable reads it when
    // it routes.
    if (!customSplash) {
      onIntent()
    }
  }

  /**
   * 检查权限
   */
  private fun checkPermission(addBlock: () -> Unit) {
    PermissionUtil.requestPermission(this, { boolean, array, array1 ->
      if (boolean) {
        // Routing continues only when the callback reports the permission as granted.
        addBlock.invoke()
      }
    }, *arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"))

  }

  internal fun canAutoLogin(): Boolean {
    val account = Preferences.getUserAccount()
    val token = Preferences.getUserToken()

    if (!account.isNullOrEmpty() && !token.isNullOrEmpty()) {
      // The login is asynchronous and its result is only logged, so the return value reflects
      // stored credentials, not a completed login.
      loginIm(account, token)
    }

    return !account.isNullOrEmpty() && !token.isNullOrEmpty()
  }

  private fun loginIm(username: String, token: String) {
    NimUIKit.login(LoginInfo(username, token), object : RequestCallback<LoginInfo> {
      override fun onSuccess(param: LoginInfo?) {
        Log.d("nim", "login success: ${param?.account}")
      }

      override fun onFailed(code: Int) {
        Log.e("nim", "login failed: $code")
      }

      override fun onException(exception: Throwable?) {
        Log.e("nim", "$username login error: ${exception?.message}")
      }

    })
  }

  internal fun onIntent() {
    // No cached IM account: unless the task stack was resumed, the intent is routed as a link. The
    // splash then finishes at once either way.
    if (TextUtils.isEmpty(DemoCache.getAccount())) {
      if (!SysInfoUtil.stackResumed(this)) {
        if (intent != null) {
          parseLinkIntent(intent)
        } else {
          showNextActivity()
        }
      }
      finish()
    } else if (intent == null) {
      showNextActivity()
    } else {
      // A NIM notification extra takes precedence over an FCM payload, and either takes precedence
      // over a plain link.
      if (intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT")) {
        parseNotifyIntent(intent)
      } else if (NIMClient.getService(MixPushService::class.java).isFCMIntent(intent)) {
        val payloadString = NIMClient.getService(MixPushService::class.java).parseFCMPayload(intent)
        parseFCMNotifyIntent(payloadString)
      } else {
        parseLinkIntent(intent)
      }
    }
  }

  internal fun parseLinkIntent(intent: Intent) {
    // Without a data URI, showNextActivity chooses login or main by token. With one, main is
    // opened directly.
    if (intent.data == null) {
      showNextActivity(intent)
    } else {
      parseNormalIntent(intent)
    }
  }

  private fun parseNotifyIntent(intent: Intent) {
    val messages = intent.getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT") as ArrayList<IMMessage>?

    if (messages != null && messages.size <= 1) {
      val newIntent = Intent()
      newIntent.putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", messages[0] as Serializable)
      showMainActivity(newIntent)
    } else {
      showMainActivity(null)
    }
  }

  private fun parseFCMNotifyIntent(payloadString: String) {
    try {
      val type = object : TypeToken<Map<String, String>>() {

      }.type
      val payloadMap = Gson().fromJson<Map<String, String>>(payloadString, type)

      if (payloadMap == null) {
        showMainActivity(null)
      } else {
        val sessionId = payloadMap["sessionID"]
        val sessionType = payloadMap["sessionType"]
        if (sessionId != null && sessionType != null) {
          // sessionType must be numeric text. For example, {"sessionID":"abc","sessionType":"0"}
          // gives Integer 0 and an empty message for session "abc".
          val message = MessageBuilder.createEmptyMessage(sessionId, SessionTypeEnum.typeOfValue(Integer.valueOf(sessionType)), 0)
          val newIntent = Intent()
          newIntent.putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", message as Serializable)
          showMainActivity(newIntent)
        } else {
          showMainActivity(null)
        }
      }
    } catch (e: Exception) {
      // Malformed JSON or a non-numeric sessionType lands here, and main opens with the current
      // intent's extras.
      showMainActivity(null)
    }

  }

  private fun parseNormalIntent(intent: Intent) {
    showMainActivity(intent)
  }

  private fun showNextActivity(mainIntent: Intent? = null) {
    var newIntent = mainIntent

    if (newIntent == null && intent != null) {
      newIntent = intent
    }

    nextIntent = Intent()

    // An empty stored token sends the user to LoginActivity instead of MainActivity.
    if (UserInfo.getInstance().isEmptyToken) {
      nextIntent?.setClass(this, LoginActivity::class.java)
    } else {
      nextIntent?.setClass(this, MainActivity::class.java)
    }

    // The language is applied only when no locale was chosen explicitly. The order is the user
    // profile's lang, then the app preference, then the system default.
    var selectLanguage = SPUtils.getInstance("Utils").getString("KEY_LOCALE")
    if (selectLanguage.isNullOrEmpty()) {
      //处理一下语言
      var lang = UserInfo.getInstance().userBean?.props?.lang
      if (lang.isNullOrEmpty()) {
        lang = SPUtils.getInstance().getString("sp_app_language", "defaults")
      }
      if (lang == "defaults") {
        var locale = Locale.getDefault()
        // For example, language "en" and country "US" give "en-US", which AppUtil maps to a
        // Locale.
        lang = locale.language + "-" + locale.country
      }
      var local = AppUtil.getLanguageLocal(lang)
      LanguageUtils.applyLanguage(local)
    }


    // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target instead of stacking a
    // new one.
    nextIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    if (newIntent != null) {
      nextIntent?.putExtras(newIntent)
    }

    isLoadingFinish = true
    loadFinish()
  }

  private fun showMainActivity(mainIntent: Intent? = null) {
    var newIntent = mainIntent

    if (newIntent == null && intent != null) {
      newIntent = intent
    }

    nextIntent = Intent()

    // Unlike showNextActivity, this path always opens MainActivity, sets no flags and does not
    // touch the language.
    nextIntent?.setClass(this, MainActivity::class.java)
    if (newIntent != null) {
      nextIntent!!.putExtras(newIntent)
    }

    isLoadingFinish = true
    loadFinish()
  }

  /**
   * 执行启动完成后的下一步动作：nextIntent
   */
  private fun loadFinish() {
    val nextAction = nextIntent
    // Whichever of the timer and routing finishes second performs the launch. For example, routing
    // done at 1.2 s waits for the 2.5 s timer, while routing done at 3 s launches immediately.
    if (isTimeEnd && isLoadingFinish && nextAction != null) {
      // While PinLockActivity exists, nothing is started, but the splash still finishes.
      if (ActivityCollector.getActivity(PinLockActivity::class.java) == null) {
        startActivity(nextAction)
      }
      finish()
    }
  }


}
