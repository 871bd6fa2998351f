/*
 * Hosts the app's five-tab main screen and runs the startup work behind it: user, API-key and
 * activation data, exchange symbol lists, quotes and currency rate, an app version check, the
 * floating market window, and the push token. A price-alert WebSocket authenticates with the
 * session and push tokens, shows a dialog on the top activity for each matching alert, and
 * reconnects with growing delays after failures. RxBus events and IM SDK observers feed in from
 * outside. The bus events trigger logout, tab switches, refetches, or a PIN lock. The IM observers
 * keep a local recent-contact list whose unread total drives the chat badge and whose trade
 * messages trigger symbol refreshes. `mHandler` is shared by page switching, dialogs, reconnects,
 * and message queries, so `onDestroy` clears it together with the bus, observer, and socket
 * registrations.
 */
package com.elmevex.royalq

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nim.uikit.business.recent.TeamMemberAitHelper
import com.netease.nim.uikit.common.ui.drop.DropCover
import com.netease.nim.uikit.common.ui.drop.DropManager
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.ResponseCode
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.netease.nimlib.sdk.uinfo.UserService
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.CommentMeActivity
import com.elmevex.royalq.circle.ZanMeActivity
import com.elmevex.royalq.dialog.PriceNoticeDialog
import com.elmevex.royalq.dialog.PriceNoticeMultiDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.ExchangePresenter
import com.elmevex.royalq.exchange.binance.api.BinanceHttpManager
import com.elmevex.royalq.exchange.module.ExchangeSymbol
import com.elmevex.royalq.home.ChatFragment
import com.elmevex.royalq.home.CircleHomeFragment
import com.elmevex.royalq.home.HomeFragment
import com.elmevex.royalq.home.MineFragment
import com.elmevex.royalq.home.TransactionFragment
import com.elmevex.royalq.login.activity.LoginActivity
import com.elmevex.royalq.login.activity.NewVersionActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.VersionBean
import com.elmevex.royalq.member.FloatMarketWindowService
import com.elmevex.royalq.member.PinLockActivity
import com.elmevex.royalq.module.ActivateBean
import com.elmevex.royalq.module.CurrencyRateBean
import com.elmevex.royalq.module.SupportSymbolBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.websocket.WebSocketHandler
import io.dcloud.baselib.log
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.rx.RxTimer
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.AppUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpActivity
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.UserBean
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.android.synthetic.main.activity_main.*
import net.gardavex.nim.DemoCache
import net.gardavex.nim.config.preference.Preferences
import net.gardavex.nim.config.preference.UserPreferences
import net.gardavex.nim.login.LogoutHelper
import net.gardavex.nim.session.SessionHelper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket

class MainActivity : MvpActivity<BaseContract.View, BaseContract.Presenter>(), View.OnClickListener, BaseContract.View {

    /**
     * Price-alert socket opened by startPriceNoticeSocket; set back to null when the socket closes
     * or fails, and closed with the normal-closure code in onDestroy.
     */
    private var mNoticeSocket: WebSocket? = null
    /**
     * The fragment currently shown in fl_main; switchFragment hides it before showing the next
     * one, and the switchXxxFragment methods compare against it by identity to skip no-op
     * switches.
     */
    private var mFragment: Fragment? = null
    private var mHomeFragment: HomeFragment? = null
    private var mTransactionFragment: TransactionFragment? = null
    private var mCircleHomeFragment: CircleHomeFragment? = null
    private var mChatFragment: ChatFragment? = null
    private var mMineFragment: MineFragment? = null

    /**
     * Icons and labels of the bottom bar, filled by refreshNav in tab order home, transaction,
     * circle, chat, mine, so list index equals the value of mNavSelection.
     */
    private lateinit var mNavImageList: MutableList<ImageView>
    private lateinit var mNavTextList: MutableList<TextView>
    /**
     * Index of the selected tab, 0 to 4; switchNavView marks only the views at this index as
     * selected.
     */
    private var mNavSelection = 0
    private lateinit var mHandler: Handler
    /**
     * Guards checkNewVersion against starting a second request while one is in flight; it is
     * cleared in that request's doFinally.
     */
    private var isCheckVersionRun = false
    private var priceNoticeDialog: PriceNoticeDialog? = null
    private var priceNoticeMultiDialog: PriceNoticeMultiDialog? = null

    /**
     * The presenter is an ExchangePresenter, and the exchange methods below cast `presenter` back
     * to it to call getExchangeInfo, get24hr and ping.
     */
    override fun createPresenter(): BaseContract.Presenter? {
        return ExchangePresenter()
    }

    override fun createView(): BaseContract.View? {
        return this
    }

    override fun getLayoutId() = R.layout.activity_main

    /**
     * Per-exchange timestamps that refreshSymbols compares with the current time; the symbol bus
     * events below reset them to 0, so the next trade-message check is never throttled by them.
     */
    private var binanceNextUpdateTime: Long = 0
    private var huobiNextUpdateTime: Long = 0
    private var coinbaseNextUpdateTime: Long = 0
    private var indodaxNextUpdateTime: Long = 0
    private var krakenNextUpdateTime: Long = 0

    /**
     * Kept so onDestroy can unregister this exact observable from RxBus.
     */
    private var observable: Observable<RxBusBean>? = null
    /**
     * Subscribes once to every RxBusBean posted on the bus and dispatches on its id; must run
     * before any bus event is expected, which is why init calls it before the network requests
     * start.
     */
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable!!.subscribe { rxBusBean ->
            when (rxBusBean.id) {
                // Only forces logout when a user is stored, so a token-expired event arriving
                // after logout does not reopen the login screen a second time.
                BusConstants.BUS_TOKEN_EXPIRED -> {
                    if (UserInfo.instance.userBean != null) {
                        showToast(getString(R.string.plz_relogin))
                        logout(this@MainActivity, false)
                    }
                }

                // After logout the screen returns to the home tab.
                BusConstants.BUS_LOGIN_OUT -> {
                    switchHomeFragment()
                }

                // Passing true makes userApi skip its early-return checks and always refetch the
                // API keys.
                BusConstants.BUS_REFRESH_API -> {
                    userApi(true)
                }

                // The level changed elsewhere, so the activation data (level, expiry, renew,
                // reward) is reloaded.
                BusConstants.BUS_UPDATE_LEVEL -> {
                    getActivate()
                }
                // A symbol change on one exchange: its throttle timestamp is cleared and only the
                // transaction tab refreshes; each of the five branches does the same for its own
                // exchange name.
                BusConstants.BUS_BIAN_SYMBOL -> {
                    binanceNextUpdateTime = 0
                    mTransactionFragment?.refreshSymbols("binance")
                }
                BusConstants.BUS_HUOBI_SYMBOL -> {
                    huobiNextUpdateTime = 0
                    mTransactionFragment?.refreshSymbols("huobi")
                }
                BusConstants.BUS_COINBASE_SYMBOL -> {
                    coinbaseNextUpdateTime = 0
                    mTransactionFragment?.refreshSymbols("coinbasepro")
                }
                BusConstants.BUS_INDODAX_SYMBOL -> {
                    indodaxNextUpdateTime = 0
                    mTransactionFragment?.refreshSymbols("indodax")
                }
                BusConstants.BUS_KRAKEN_SYMBOL -> {
                    krakenNextUpdateTime = 0
                    mTransactionFragment?.refreshSymbols("kraken")
                }
                // Host or exchange settings changed, so markets still lacking a price are
                // re-requested for that exchange.
                BusConstants.BUS_UPDATE_BIAN_HOST, BusConstants.BUS_UPDATE_BINANCE_EXCHANGE -> {
                    refreshMarketPriceZero("binance")
                }
                BusConstants.BUS_UPDATE_HUOBI_EXCHANGE -> {
                    refreshMarketPriceZero("huobi")
                }
                BusConstants.BUS_UPDATE_COINBASE_EXCHANGE -> {
                    refreshMarketPriceZero("coinbasepro")
                }
                BusConstants.BUS_UPDATE_INDODAX_EXCHANGE -> {
                    refreshMarketPriceZero("indodax")
                }
                BusConstants.BUS_UPDATE_KRAKEN_EXCHANGE -> {
                    refreshMarketPriceZero("kraken")
                }
                // Locks the app with the PIN screen only when a user is logged in, a passcode is
                // saved, this activity is alive, and no PIN screen is already open, which prevents
                // stacking several lock screens.
                BusConstants.BUS_PIN_LOCK -> {
                    if (UserInfo.instance.userBean != null) {
                        val passcode: String? = SPUtils.instance.getString("sp_pin_passcode")
                        val hasMainTop = ActivityCollector.getActivity(MainActivity::class.java)
                        val hasPinLock =
                            ActivityCollector.getActivity(PinLockActivity::class.java)
                        if (!passcode.isNullOrEmpty() && hasMainTop != null && hasPinLock == null) {
                            PinLockActivity.start(this@MainActivity, "TYPE_PIN_VERIFY")
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the screen and starts all startup requests; the order matters because later steps
     * use state created by earlier ones.
     */
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // The PIN check comes first so the lock screen opens before the content can be used; it is
        // skipped when a PIN screen already exists.
        val passcode: String? = SPUtils.instance.getString("sp_pin_passcode")
        val hasPinLock = ActivityCollector.getActivity(PinLockActivity::class.java)
        if (!passcode.isNullOrEmpty() && hasPinLock == null) {
            PinLockActivity.start(this, "TYPE_PIN_VERIFY")
        }

        // Created before initNavFragment because that method ends in switchPage, which posts to
        // mHandler; using the lateinit field earlier would throw.
        mHandler = Handler()
        // The fragment must be attached before refreshNav runs; refreshNav in turn must fill the
        // nav lists before switchPage's 100 ms delayed switch reads mNavImageList.size.
        initNavFragment(savedInstanceState)
        refreshNav()
        initObservable()
        // Registers the IM message, recent-contact and deletion observers together with the drop
        // listener; onDestroy passes false to undo exactly these registrations.
        registerObservers(true)

        userInfo()
        userApi()
        // Each call refetches exchange info only when that exchange's cache is empty or older than
        // eight hours.
        refreshExchangeInfo("binance")
        refreshExchangeInfo("huobi")
        refreshExchangeInfo("coinbasepro")
        refreshExchangeInfo("indodax")
        refreshExchangeInfo("kraken")
        // On success, getSupportSymbols also asks for 24h prices of markets that have no price
        // yet, for all five exchanges.
        getSupportSymbols()
        refreshQuotes("binance")
        refreshQuotes("huobi")
        refreshQuotes("coinbasepro")
        refreshQuotes("indodax")
        refreshQuotes("kraken")
        // The price-alert socket is opened inside checkFCMToken, after any push-token upload has
        // finished, so its auth message can carry the stored token.
        pingBinance()
        getCurrencyRate()
        checkNewVersion()
        checkFloatWindow()
        checkFCMToken()
        ll_home.setOnClickListener(this)
        ll_transaction.setOnClickListener(this)
        ll_circle.setOnClickListener(this)
        ll_chat.setOnClickListener(this)
        ll_mine.setOnClickListener(this)
    }

    /**
     * Restarts this activity in a fresh task whenever the system switches between day and night
     * mode, so every screen is rebuilt with the new theme; other uiMode values fall through and
     * nothing happens.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Masks out everything but the night bits: for example, a uiMode of UI_MODE_NIGHT_YES
        // combined with a type flag still yields UI_MODE_NIGHT_YES.
        val uiMode: Int = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        when (uiMode) {
            Configuration.UI_MODE_NIGHT_NO -> {
                //系统变成白天
                val intent = Intent(this, MainActivity::class.java)
                // CLEAR_TASK with NEW_TASK removes every activity of the current task before the
                // new MainActivity starts, rather than only this one.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }

            Configuration.UI_MODE_NIGHT_YES -> {
                //系统变成夜间
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Checked by requestMessages both before posting and again inside the posted runnable, so a
     * query is skipped if loading has already been marked done.
     */
    var msgLoaded = false
    /**
     * Reloads recent contacts each time the screen returns, but only while a session token exists.
     */
    override fun onResume() {
        super.onResume()
        if (!UserInfo.instance.isEmptyToken) {
            requestMessages(false)
            // The reset runs after requestMessages has already posted its runnable, so the check
            // inside the runnable sees false unless something sets the flag before it runs.
            msgLoaded = false
        }
    }

    /**
     * Undoes everything init registered; without these calls the bus subscription, the SDK
     * observers and pending handler tasks would keep referencing a destroyed activity.
     */
    override fun onDestroy() {
        if (observable != null) {
            RxBus.getInstance().unregister(RxBusBean::class.java, observable!!)
        }
        registerObservers(false)
        // Cancels pending delayed work: the tab switch from switchPage, queued socket reconnects,
        // queued dialogs and the delayed contact query.
        mHandler.removeCallbacksAndMessages(null)
        // After close, OkHttp reports onClosed, which only nulls the field and does not schedule a
        // reconnect.
        mNoticeSocket?.close(1000, null)
        super.onDestroy()
    }

    /**
     * Time of the last back press that only showed the exit hint.
     */
    private var exitTime: Long = 0
    override fun onBackPressed() {
        // Two presses within 2000 ms exit. A second press 1500 ms after the first finishes the
        // activity; one 2500 ms after shows the hint again and restarts the window.
        if (System.currentTimeMillis() - exitTime > 2000) {
            showToast(getString(R.string.back_again))
            exitTime = System.currentTimeMillis()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Opens the tab named by EXTRA_PAGE: 1 transaction, 2 circle, 3 chat, 4 mine; 0, a missing
     * extra and any other value leave the current tab as it is.
     */
    private fun switchPage() {
        val page = intent.getIntExtra(EXTRA_PAGE, 0)
        if (page != 0) {
            // The 100 ms delay lets the fragment transaction and the nav setup in init finish
            // before the switch runs.
            mHandler.postDelayed({
                when (page) {
                    1 -> {
                        switchTransactionFragment()
                    }

                    2 -> {
                        switchCircleHomeFragment()
                    }

                    3 -> {
                        switchChatFragment()
                    }

                    4 -> {
                        switchMineFragment()
                    }
                }
            }, 100)
        }
    }

    /**
     * setIntent makes onParseIntent and switchPage read the new intent instead of the one that
     * first started the activity.
     */
    override fun onNewIntent(intent: Intent) {
        setIntent(intent)
        onParseIntent()
    }

    /**
     * 聊天消息通知点击事件
     */
    private fun onParseIntent() {
        // A tapped IM notification carries either one IMMessage or a list of them under this key.
        // The single-message cast is tried first; when that cast throws, the catch block reads the
        // extra as a list and uses only its first message.
        if (intent != null && intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT")) {
            try {
                val message = intent.getSerializableExtra(
                    "com.netease.nim.EXTRA.NOTIFY_CONTENT") as IMMessage? ?: return
                when (message.sessionType) {
                    SessionTypeEnum.P2P -> {
                        // Messages from the "like" and "comment" IM accounts open their dedicated
                        // screens instead of a chat session.
                        if (message.sessionId == UserInfo.instance.getImAccount("like")) {
                            startActivity(Intent(this, ZanMeActivity::class.java))
                        } else if (message.sessionId == UserInfo.instance.getImAccount("comment")) {
                            startActivity(Intent(this, CommentMeActivity::class.java))
                        } else {
                            SessionHelper.startP2PSession(this, message.sessionId)
                        }
                    }
                    SessionTypeEnum.Team -> SessionHelper.startTeamSession(this, message.sessionId)
                    else -> {}
                }
            } catch (e: Exception) {
                // the extra may hold a list of messages instead of a single one
                val messages = intent.getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT") as ArrayList<*>?
                if (messages.isNullOrEmpty()) {
                    return
                }
                // Same routing as above, applied to the first message of the list.
                when ((messages[0] as IMMessage).sessionType) {
                    SessionTypeEnum.P2P -> {
                        val sessionId = (messages[0] as IMMessage).sessionId
                        if (sessionId == UserInfo.instance.getImAccount("like")) {
                            startActivity(Intent(this, ZanMeActivity::class.java))
                        } else if (sessionId == UserInfo.instance.getImAccount("comment")) {
                            startActivity(Intent(this, CommentMeActivity::class.java))
                        } else {
                            SessionHelper.startP2PSession(
                                this,
                                (messages[0] as IMMessage).sessionId)
                        }
                    }
                    SessionTypeEnum.Team -> SessionHelper.startTeamSession(
                        this,
                        (messages[0] as IMMessage).sessionId)
                    else -> {}
                }
            }
        } else if (intent != null && intent.hasExtra(EXTRA_PAGE)) {
            // A plain page-switch intent without notification content.
            switchPage()
        }
    }

    /**
     * Rebuilds both lists in the same order as the tab indices and then applies the current
     * selection, which may already have been restored by initNavFragment.
     */
    private fun refreshNav() {
        mNavImageList = ArrayList()
        mNavTextList = ArrayList()
        mNavImageList.add(iv_home)
        mNavTextList.add(tv_home)
        mNavImageList.add(iv_transaction)
        mNavTextList.add(tv_transaction)
        mNavImageList.add(iv_circle)
        mNavTextList.add(tv_circle)
        mNavImageList.add(iv_chat)
        mNavTextList.add(tv_chat)
        mNavImageList.add(iv_mine)
        mNavTextList.add(tv_mine)
        switchNavView()
    }

    /**
     * On a fresh start only the home fragment is added. After recreation the fragments the manager
     * already restored are found by tag, all are hidden, and only the one for the saved
     * "navSelection" is shown, which is created if missing.
     */
    private fun initNavFragment(savedInstanceState: Bundle?) {
        val ft = supportFragmentManager.beginTransaction()
        // A null bundle means a first launch, so no restored fragments can exist.
        if (savedInstanceState == null) {
            mFragment = HomeFragment().apply {
                this@MainActivity.mHomeFragment = this
            }
            ft.add(R.id.fl_main, mFragment!!, FRAGMENT_TAG_HOME)
        } else {
            // Restored fragments must be looked up by tag; creating new ones here would stack
            // duplicates over those the manager already restored.
            mHomeFragment = supportFragmentManager.findFragmentByTag(
                FRAGMENT_TAG_HOME) as HomeFragment?
            mTransactionFragment = supportFragmentManager.findFragmentByTag(
                FRAGMENT_TAG_TRANSACTION) as TransactionFragment?
            mCircleHomeFragment = supportFragmentManager.findFragmentByTag(
                FRAGMENT_TAG_CIRCLE) as CircleHomeFragment?
            mChatFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_CHAT) as ChatFragment?
            mMineFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MINE) as MineFragment?

            if (mHomeFragment != null) {
                ft.hide(mHomeFragment!!)
            }
            if (mTransactionFragment != null) {
                ft.hide(mTransactionFragment!!)
            }
            if (mCircleHomeFragment != null) {
                ft.hide(mCircleHomeFragment!!)
            }
            if (mChatFragment != null) {
                ft.hide(mChatFragment!!)
            }
            if (mMineFragment != null) {
                ft.hide(mMineFragment!!)
            }
            // A missing key reads as 0, which falls to the else branch and shows the home tab.
            mNavSelection = savedInstanceState.getInt("navSelection")
            when (mNavSelection) {
                1 -> {
                    if (mTransactionFragment == null) {
                        mTransactionFragment = TransactionFragment()
                        ft.remove(mTransactionFragment!!)
                        ft.add(R.id.fl_main, mTransactionFragment!!, FRAGMENT_TAG_TRANSACTION)
                    } else {
                        ft.show(mTransactionFragment!!)
                    }
                    mFragment = mTransactionFragment!!
                }

                2 -> {
                    if (mCircleHomeFragment == null) {
                        mCircleHomeFragment = CircleHomeFragment()
                        ft.remove(mCircleHomeFragment!!)
                        ft.add(R.id.fl_main, mCircleHomeFragment!!, FRAGMENT_TAG_CIRCLE)
                    } else {
                        ft.show(mCircleHomeFragment!!)
                    }
                    mFragment = mCircleHomeFragment!!
                }

                3 -> {
                    if (mChatFragment == null) {
                        mChatFragment = ChatFragment()
                        ft.remove(mChatFragment!!)
                        ft.add(R.id.fl_main, mChatFragment!!, FRAGMENT_TAG_CHAT)
                    } else {
                        ft.show(mChatFragment!!)
                    }
                    mFragment = mChatFragment!!
                }

                4 -> {
                    if (mMineFragment == null) {
                        mMineFragment = MineFragment()
                        ft.remove(mMineFragment!!)
                        ft.add(R.id.fl_main, mMineFragment!!, FRAGMENT_TAG_MINE)
                    } else {
                        ft.show(mMineFragment!!)
                    }
                    mFragment = mMineFragment!!
                }

                else -> {
                    if (mHomeFragment == null) {
                        mHomeFragment = HomeFragment()
                        ft.remove(mHomeFragment!!)
                        ft.add(R.id.fl_main, mHomeFragment!!, FRAGMENT_TAG_HOME)
                    } else {
                        ft.show(mHomeFragment!!)
                    }
                    mFragment = mHomeFragment!!
                }
            }
        }
        // Allowing state loss avoids the exception a plain commit throws when the activity state
        // was already saved; executePendingTransactions applies the change at once, so the
        // fragments are attached before switchPage runs.
        ft.commitAllowingStateLoss()
        supportFragmentManager.executePendingTransactions()
        switchPage()
    }

    /**
     * Shows toFragment and hides the current one in a single transaction. The target is added only
     * when it is neither added nor found under its tag; otherwise it is just shown. The switch is
     * applied synchronously before mFragment is updated.
     */
    private fun switchFragment(toFragment: Fragment, tag: String) {
        val ft = supportFragmentManager.beginTransaction()
        // Both checks are needed: a fragment restored by the manager is found by tag even when
        // this instance field was just created.
        if (!toFragment.isAdded && supportFragmentManager.findFragmentByTag(tag) == null) {
            if (mFragment != null) {
                ft.hide(mFragment!!)
            }
            ft.add(R.id.fl_main, toFragment, tag)
        } else {
            if (mFragment != null) {
                ft.hide(mFragment!!)
            }
            ft.show(toFragment)
        }
        ft.commitAllowingStateLoss()
        supportFragmentManager.executePendingTransactions()
        mFragment = toFragment
    }


    /**
     * Sets selected on every icon and label, so exactly the pair at mNavSelection is highlighted;
     * for example, with mNavSelection 3 only the chat pair is selected.
     */
    private fun switchNavView() {
        val count = mNavImageList.size
        for (i in 0 until count) {
            mNavImageList[i].isSelected = i == mNavSelection
        }

        val size = mNavTextList.size
        for (i in 0 until size) {
            mNavTextList[i].isSelected = i == mNavSelection
        }
    }


    /**
     * Each of the five switch methods follows one pattern: return if the tab is already shown,
     * reuse a fragment restored under its tag or create one, update the nav index, then swap
     * fragments.
     */
    fun switchHomeFragment() {
        // Identity comparison; both references are null only before any home fragment exists, and
        // init always sets mFragment first.
        if (mFragment === mHomeFragment) {
            return
        }
        if (mHomeFragment == null) {
            mHomeFragment =
                if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_HOME) != null) supportFragmentManager.findFragmentByTag(
                    FRAGMENT_TAG_HOME) as HomeFragment else HomeFragment()
        }
        mNavSelection = 0
        switchNavView()
        switchFragment(mHomeFragment!!, FRAGMENT_TAG_HOME)
    }

    fun switchTransactionFragment() {
        if (mFragment === mTransactionFragment) {
            return
        }
        if (mTransactionFragment == null) {
            mTransactionFragment =
                if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_TRANSACTION) != null) supportFragmentManager.findFragmentByTag(
                    FRAGMENT_TAG_TRANSACTION) as TransactionFragment else TransactionFragment()
        }
        mNavSelection = 1
        switchNavView()
        switchFragment(mTransactionFragment!!, FRAGMENT_TAG_TRANSACTION)
    }

    fun switchCircleHomeFragment() {
        if (mFragment === mCircleHomeFragment) {
            return
        }
        if (mCircleHomeFragment == null) {
            mCircleHomeFragment =
                if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_CIRCLE) != null) supportFragmentManager.findFragmentByTag(
                    FRAGMENT_TAG_CIRCLE) as CircleHomeFragment else CircleHomeFragment()
        }
        // Computed from the list size: with five tabs this is index 2, and chat and mine below
        // likewise resolve to 3 and 4.
        mNavSelection = mNavImageList.size - 3
        switchNavView()
        switchFragment(mCircleHomeFragment!!, FRAGMENT_TAG_CIRCLE)
    }

    fun switchChatFragment() {
        if (mFragment === mChatFragment) {
            return
        }
        if (mChatFragment == null) {
            mChatFragment =
                if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_CHAT) != null) supportFragmentManager.findFragmentByTag(
                    FRAGMENT_TAG_CHAT) as ChatFragment else ChatFragment()
        }
        mNavSelection = mNavImageList.size - 2
        switchNavView()
        switchFragment(mChatFragment!!, FRAGMENT_TAG_CHAT)
    }

    fun switchMineFragment() {
        if (mFragment === mMineFragment) {
            return
        }
        if (mMineFragment == null) {
            mMineFragment = if (supportFragmentManager.findFragmentByTag(
                    FRAGMENT_TAG_MINE) != null) supportFragmentManager.findFragmentByTag(
                FRAGMENT_TAG_MINE) as MineFragment else MineFragment()
        }
        mNavSelection = mNavImageList.size - 1
        switchNavView()
        switchFragment(mMineFragment!!, FRAGMENT_TAG_MINE)
    }

    /**
     * Fetches an invite code only when none is stored yet; called from getActivate once a paid,
     * unexpired level is confirmed.
     */
    private fun inviteCode() {
        if (!UserInfo.instance.inviteCode.isNullOrEmpty()) {
            return
        }
        MemberHttpManager.getApiService().inviteCode()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .subscribe(InviteCodeObserver())
    }

    /**
     * Refreshes the user profile from the server, then keeps local data, the IM login and the IM
     * name/avatar in line with it. The request is skipped while level and expiry are known, this
     * user's refresh flag is set, and the last refresh was less than 10 minutes (600,000 ms) ago.
     */
    private fun userInfo() {
        val isRefresh = SPUtils.getInstance(
            UserInfo.instance.userBean?.id ?: "").getBoolean("sp_refresh_user")
        val refreshTime = SPUtils.instance.getLong("sp_refresh_user_time")
        // All four conditions must hold to skip. A last refresh 9 minutes ago skips; 11 minutes
        // ago, or a missing level, refetches.
        if (UserInfo.instance.userBean?.expireAt != null &&
            UserInfo.instance.userBean?.userLevel != null &&
            isRefresh &&
            System.currentTimeMillis() - refreshTime < 1000 * 60 * 10
        ) {
            return
        }
        MemberHttpManager.getApiService().userInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .subscribe(object : ResponseObserver<UserBean>() {
                override fun onSuccess(t: UserBean?) {
                    t ?: return
                    // The profile response replaces the stored bean, but the session token and the
                    // activation fields are copied over from the old bean, so those values, which
                    // getActivate fills in, are not replaced by the profile call.
                    UserInfo.instance.userBean = t.copy(
                        token = UserInfo.instance.token,
                        userLevel = UserInfo.instance.userBean?.userLevel,
                        expireAt = UserInfo.instance.userBean?.expireAt,
                        autoRenew = UserInfo.instance.userBean?.autoRenew ?: false,
                        missReward = UserInfo.instance.userBean?.missReward ?: 0.0,
                        invite_imusername = UserInfo.instance.userBean?.invite_imusername,
                        instructor = UserInfo.instance.userBean?.instructor,
                        studentTime = UserInfo.instance.userBean?.studentTime,
                        canJoinCount = UserInfo.instance.userBean?.canJoinCount
                    )
                    UserInfo.instance.updateUserInfo()
                    SPUtils.getInstance(
                        UserInfo.instance.userBean?.id ?: "").put(
                        "sp_refresh_user", true
                    )
                    SPUtils.instance.put("sp_refresh_user_time", System.currentTimeMillis())
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_USER))
                    // Activation data is still unknown after the merge, so it is requested
                    // separately.
                    if (UserInfo.instance.userBean?.userLevel == null ||
                        UserInfo.instance.userBean?.expireAt == null) {
                        getActivate()
                    }
                    // A profile without a language gets the app's current language written back to
                    // the server.
                    val userLanguage = t.props.lang
                    if (userLanguage.isNullOrEmpty()) {
                        val language = UserInfo.instance.userLanguage
                        usersSetting(language)
                    }
                    val userIMToken = t.im_token
                    // Logs in to IM only when the server gave an IM token and no IM account is
                    // cached yet, so an existing IM session is not started twice.
                    if (!userIMToken.isNullOrEmpty()) {
                        val account = DemoCache.getAccount()
                        if (account.isNullOrEmpty()) {
                            loginIM(t.im_username, t.im_token)
                        }
                    }
                    // Compares the IM profile with the server nickname and the avatar address
                    // built from the user id, and sends only the fields that differ; when both
                    // match, no update call is made.
                    if (!t.im_username.isNullOrEmpty()) {
                        val userInfo = NimUIKit.getUserInfoProvider().getUserInfo(t.im_username)
                        if (userInfo != null) {
                            // Null means the name is unchanged and is left out of the update map.
                            val newName = if (userInfo.getName() != t.nickname) t.nickname else null
                            val newAvatar =
                                if (userInfo.getAvatar() != "https://api.trading-app.example/sso/users/image?user_id=${t.id}") "https://api.trading-app.example/sso/users/image?user_id=${t.id}" else null
                            if (newName != null || newAvatar != null) {
                                val value: MutableMap<UserInfoFieldEnum, Any> = HashMap()
                                if (newName != null) {
                                    value[UserInfoFieldEnum.Name] = newName
                                }
                                if (newAvatar != null) {
                                    value[UserInfoFieldEnum.AVATAR] = newAvatar
                                }
                                NIMClient.getService(UserService::class.java)
                                    .updateUserInfo(value)
                            }
                        }
                    }
                }
            })
    }

    /**
     * Loads the level and subscription data into the stored user bean, persists it, and notifies
     * listeners through BUS_REFRESH_LEVEL. The loading dialog is closed in doFinally, on success
     * and on error alike.
     */
    private fun getActivate() {
        showLoadingDialog()
        HttpManager.getApiService().getActivate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<ActivateBean>() {
                override fun onSuccess(t: ActivateBean?) {
                    // Null response fields become defaults: level 0, expiry 0, autoRenew false,
                    // missReward 0.0, instructor empty; studentTime and canJoinCount stay
                    // nullable.
                    UserInfo.instance.userBean?.apply {
                        userLevel = t?.level ?: 0
                        expireAt = t?.expireAt ?: 0
                        autoRenew = t?.autoRenew ?: false
                        missReward = t?.missReward ?: 0.0
                        instructor = t?.instructor ?: ""
                        studentTime = t?.studentTime
                        canJoinCount = t?.canJoinCount
                        UserInfo.instance.updateUserInfo()
                    }
                    // The invite code is fetched only for a future expiry with a level above 0. An
                    // expiry of 0 is Date(0), which lies in the past, so a default bean never
                    // triggers it.
                    if (Date().before(Date(UserInfo.instance.userBean?.expireAt ?: 0)) &&
                        (t?.level ?: 0) > 0) {
                        inviteCode()
                    }
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
                }
            })
    }

    /**
     * Skips the request when the user has chosen no currency; otherwise the chosen pair is handed
     * to the observer.
     */
    private fun getCurrencyRate() {
        val pair = SystemCenter.instance.currency
        if (pair.isNullOrEmpty()) {
            return
        }
        HttpManager.getApiService().getCurrencyRate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .subscribe(CurrencyRateObserver(pair))
    }

    /**
     * Logs in to the IM SDK; on success the account and token are cached and persisted, and
     * notification settings are applied. Every outcome closes the loading dialog.
     */
    private fun loginIM(account: String?, token: String?) {
        val info = LoginInfo(account, token)
        NimUIKit.login(info, object : RequestCallback<LoginInfo> {
            override fun onSuccess(param: LoginInfo?) {
                Log.d("nim", "login success: ${param?.account}")
                dismissLoadingDialog()
                DemoCache.setAccount(account)
                Preferences.saveUserAccount(account)
                Preferences.saveUserToken(token)
                initNotificationConfig()
            }

            override fun onFailed(code: Int) {
                Log.e("nim", "login failed: $code")
                dismissLoadingDialog()
            }

            override fun onException(exception: Throwable?) {
                Log.e("nim", "login error: ${exception?.message}")
                dismissLoadingDialog()
            }
        })
    }

    /**
     * Applies the saved notification switch and the status-bar config to the SDK.
     */
    private fun initNotificationConfig() {
        val isNotify = UserPreferences.getNotificationToggle()
        NIMClient.toggleNotification(isNotify)
        // With no saved config, the default from DemoCache is used and saved, so later launches
        // read it from preferences.
        var config = UserPreferences.getStatusConfig()
        if (config == null) {
            config = DemoCache.getNotificationConfig()
            UserPreferences.setStatusConfig(config)
        }
        NIMClient.updateStatusBarNotificationConfig(config)
    }

    /**
     * Sends the language setting as a JSON body of the form {"lang": lang}, behind the loading
     * dialog.
     */
    private fun usersSetting(lang: String) {
        showLoadingDialog()
        val content = JsonObject().run {
            this.addProperty("lang", lang)
            this
        }
        MemberHttpManager.getApiService().usersSetting(content)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(UsersSettingObserver())
    }

    /**
     * Loads the user's exchange API keys. Without isNew == true, the request is skipped when any
     * of the five exchanges already has a key or when the user's level is known to be 0.
     */
    private fun userApi(isNew: Boolean? = null) {
        // Both null and false take this branch; only the bus refresh event passes true.
        if (isNew != true) {
            if (UserInfo.instance.bianApi?.apiKey != null ||
                UserInfo.instance.huobiApi?.apiKey != null ||
                UserInfo.instance.coinbaseApi?.apiKey != null ||
                UserInfo.instance.indodaxApi?.apiKey != null ||
                UserInfo.instance.krakenApi?.apiKey != null
            ) {
                return
            }
            // A null level does not skip the request; only a known level of 0 does.
            if (UserInfo.instance.userBean?.userLevel != null &&
                UserInfo.instance.userBean?.userLevel == 0
            ) {
                return
            }
        }
        HttpManager.getApiService().getApi()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .subscribe(UserApiObserver())
    }

    /**
     * Starts the floating market service only when this user enabled it and there is at least one
     * market to show.
     */
    private fun checkFloatWindow() {
        val showFloat = SPUtils.getInstance(
            UserInfo.instance.userBean?.id ?: "").getBoolean("sp_float_show", false)
        if (showFloat) {
            val list = SystemCenter.instance.floatMarketList
            if (list.isNullOrEmpty()) {
                return
            }
            val intent = Intent(this, FloatMarketWindowService::class.java)
            intent.action = "action_float_show"
            this.startService(intent)
        }
    }

    /**
     * Without a stored push token, one is requested from Firebase and uploaded. Every path,
     * whether token uploaded, empty result or failed task, ends with exactly one
     * startPriceNoticeSocket call.
     */
    private fun checkFCMToken() {
        val fcmToken: String? = SPUtils.instance.getString("sp_fcm_token")
        if (fcmToken.isNullOrEmpty()) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener {
                if (it.isSuccessful) {
                    if (!it.result.isNullOrEmpty()) {
                        setFCMToken(it.result!!)
                    } else {
                        startPriceNoticeSocket()
                    }
                } else {
                    startPriceNoticeSocket()
                }
            }
        } else {
            startPriceNoticeSocket()
        }
    }

    /**
     * Uploads the push token with platform "android"; the socket is opened in doFinally, so it
     * opens after the upload, whether the upload succeeded or failed.
     */
    private fun setFCMToken(token: String) {
        val body = JsonObject().run {
            this.addProperty("fcmToken", token)
            this.addProperty("platform", "android")
            this
        }
        HttpManager.getApiService().setFCMToken(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { startPriceNoticeSocket() }
            .subscribe(FcmTokenObserver(token))
    }

    /**
     * Opens the price-alert stream with 30 s timeouts and a 50 s ping interval; each call builds a
     * new client and socket, and mNoticeSocket is overwritten with the new socket.
     */
    private fun startPriceNoticeSocket() {
        val httpClient = OkHttpClient.Builder()
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .pingInterval(50, TimeUnit.SECONDS)
        val request = Request.Builder().url("wss://api.trading-app.example/stream/v1/market_change").build()
        // Read once when the socket is created; a token stored later is sent only on the next
        // connect.
        val fcmToken = SPUtils.instance.getString("sp_fcm_token")
        // OkHttp delivers these callbacks on its own threads, which is why UI work below is posted
        // to mHandler.
        mNoticeSocket = httpClient.build().newWebSocket(request, object : WebSocketHandler() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                // A successful open resets the backoff, so the next failure waits 1 s again.
                retryNum = 0
                val body = JsonObject().run {
                    this.addProperty("type", "auth")
                    this.addProperty("token", UserInfo.instance.token)
                    this.addProperty("fcmToken", fcmToken)
                    this
                }
                webSocket.send(body.toString())
            }

            // Each frame is parsed into a map, and the alert dialog opens only for price-line
            // alerts with cType diffVal or diffPercent, or stare alerts with scene Rapid,
            // 48hHighest, 48hLowest, 10Percent or 5Percent; all other frames are only logged.
            override fun onMessage(webSocket: WebSocket, text: String) {
                text.log("ws_royal")
                // PriceMapTypeToken supplies the generic map type for the fastjson parse.
                val map: Map<String, Any?> =
                    JSONObject.parseObject(text, PriceMapTypeToken().type)
                val type = map["type"]
                val cType = map["cType"]
                val scene = map["scene"]
                when {
                    (type == "priceLine" && cType == "diffVal")
                            || (type == "priceLine" && cType == "diffPercent")
                            || (type == "stare" && scene == "Rapid")
                            || (type == "stare" && scene == "48hHighest") || (type == "stare" && scene == "48hLowest")
                            || (type == "stare" && scene == "10Percent") || (type == "stare" && scene == "5Percent")
                    -> {
                        // Dialogs must be created on the main thread.
                        mHandler.post {
                            showPriceNoticeDialog(map)
                        }
                    }
                }
            }

            // A clean close does not reconnect; only onFailure schedules a retry.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                mNoticeSocket = null
            }

            // After a failure the field is cleared and a reconnect is scheduled with a growing
            // delay.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                mNoticeSocket = null
                socketRetryOnFailure()
            }

        })
    }

    /**
     * Keeps at most one alert dialog visible: any open one is dismissed before the new one is
     * shown. It is attached to the top activity so the alert appears on whichever screen is in
     * front, and skipped when that activity is missing or finishing.
     */
    private fun showPriceNoticeDialog(map: Map<String, Any?>) {
        if (priceNoticeDialog?.isShowing == true) {
            priceNoticeDialog?.dismiss()
        }
        val topActivity = ActivityCollector.getTopActivity()
        if (topActivity == null || topActivity.isFinishing) {
            return
        }
        priceNoticeDialog = PriceNoticeDialog(topActivity, map).apply {
            show()
        }
    }

    /**
     * Number of consecutive failures, incremented before each delay is computed and reset to 0 by
     * onOpen.
     */
    private var retryNum = 0

    // reconnect with exponential backoff: 1s, 2s, 4s, ...
    private fun socketRetryOnFailure() {
        // Worked values: the first failure gives 2^0 × 1000 = 1000 ms; the fourth gives 2^3 × 1000
        // = 8000 ms. The delay keeps doubling for as long as failures repeat.
        retryNum++
        val time: Long = 2.0.pow((retryNum - 1).toDouble()).toLong() * 1000
        mHandler.postDelayed({ startPriceNoticeSocket() }, time)
    }

    /**
     * Checks for a newer app version at most once an hour; within the hour, the cached answer from
     * the last check is evaluated again instead.
     */
    private fun checkNewVersion() {
        if (isCheckVersionRun) {
            return
        }
        // sp_check_version is written in doFinally, so a failed check also waits an hour before
        // the next request.
        val time =
            SPUtils.instance.getLong("sp_check_version", 0L)
        // Within 3,600,000 ms of the last check. The "{}" fallback parses to a bean with null
        // fields, which dealVersion treats as version "1.0.0".
        if (System.currentTimeMillis() - time < 1000 * 60 * 60) {
            val lastVersionJson: String =
                SPUtils.instance.getString("sp_last_version_bean") ?: "{}"
            val lastVersion =
                Gson().fromJson(lastVersionJson,
                    VersionBean::class.java)
            lastVersion?.let {
                dealVersion(it)
            }
            return
        }
        // Set before the request so a second call during the request returns early.
        isCheckVersionRun = true
        showLoadingDialog()
        MemberHttpManager.getApiService().newVersion()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally {
                // Runs on success and on error, so the flag is always cleared and the loading
                // dialog always closed.
                dismissLoadingDialog()
                isCheckVersionRun = false
                SPUtils.instance.put("sp_check_version", System.currentTimeMillis())
            }
            .subscribe(object : ResponseObserver<VersionBean>() {

                // The raw answer is cached as JSON for the hourly short-cut above.
                override fun onSuccess(t: VersionBean?) {
                    SystemCenter.instance.versionBean = t
                    SPUtils.instance.put("sp_last_version_bean", Gson().toJson(t))
                    dealVersion(t)
                }
            })
    }

    /**
     * Compares the installed version with the minimum and latest versions via
     * OtherUtils.compareVersions, treating missing values as "1.0.0". A result of 1 against min
     * opens NewVersionActivity with true. Otherwise, a result of 1 against the latest version can
     * open it with false.
     */
    private fun dealVersion(lastVersion: VersionBean?) {
        val curVersion = AppUtils.getAppVersionName() ?: "1.0.0"
        val min = lastVersion?.min ?: "1.0.0"
        val version = lastVersion?.version ?: "1.0.0"
        val vMin = OtherUtils.compareVersions(curVersion, min) == 1
        if (vMin) {
            NewVersionActivity.start(this, lastVersion!!, true)
        } else if (OtherUtils.compareVersions(curVersion, version) == 1) {
            // The last version prompted for is remembered, so the non-minimum prompt appears once
            // per version.
            val lastVV: String? = SPUtils.instance.getString("sp_last_version")
            // Example: latest "2.1.0" and stored "2.0.0" differ, so with force set, "2.1.0" is
            // stored and the screen opens; the next check finds "2.1.0" stored and does not prompt
            // again.
            if ((if (lastVV.isNullOrEmpty()) "1.0.0" else lastVV) != version) {
                // Without force, this branch never prompts and never stores the version.
                if (lastVersion != null && lastVersion.force) {
                    SPUtils.instance.put("sp_last_version", version)
                    NewVersionActivity.start(this, lastVersion, false)
                }
            }
        }
    }

    /**
     * Routes each of the five bottom-bar containers to its tab switch; other views do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            com.royalq.royalq.R.id.ll_home -> {
                switchHomeFragment()
            }

            com.royalq.royalq.R.id.ll_transaction -> {
                switchTransactionFragment()
            }

            com.royalq.royalq.R.id.ll_circle -> {
                switchCircleHomeFragment()
            }

            com.royalq.royalq.R.id.ll_chat -> {
                switchChatFragment()
            }

            com.royalq.royalq.R.id.ll_mine -> {
                switchMineFragment()
            }
        }
    }

    /**
     * True while a support-symbol request is running; doFinally clears it so a later call can
     * request again.
     */
    private var symbolsInRequest = false
    /**
     * Loads the list of supported symbols, sorts and caches it, publishes it to SystemCenter, then
     * requests 24h prices for markets still lacking them on all five exchanges.
     */
    private fun getSupportSymbols() {
        if (symbolsInRequest) {
            return
        }
        symbolsInRequest = true
        HttpManager.getApiService().getSupportSymbols()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { symbolsInRequest = false }
            .subscribe(object : ResponseListObserver2<SupportSymbolBean>() {
                override fun onSuccess(t: List<SupportSymbolBean>?, total: Int) {
                    // An empty or null response becomes null; otherwise the list is copied into a
                    // mutable ArrayList so it can be sorted in place.
                    val result =
                        if (t.isNullOrEmpty()) null else ArrayList(t)
                    // Two stable sorts run in sequence: by symbol, then by sort value descending,
                    // so the sort value decides the order and the symbol breaks ties.
                    result?.sortWith(SymbolComparator())
                    result?.sortWith(SortDescendingComparator())
                    // Only a non-empty list is persisted, so an empty answer keeps the previously
                    // saved list on disk.
                    if (!result.isNullOrEmpty()) {
                        SPUtils.instance.put(
                            "sp_symbol_support_list",
                            Gson().toJson(result))
                    }
                    // Unlike the saved copy, the in-memory list is replaced even when the result
                    // is null.
                    SystemCenter.instance.supportSymbolBeanList = result
                    refreshMarketPriceZero("binance")
                    refreshMarketPriceZero("huobi")
                    refreshMarketPriceZero("coinbasepro")
                    refreshMarketPriceZero("indodax")
                    refreshMarketPriceZero("kraken")
                }

                // Errors are swallowed; doFinally still clears symbolsInRequest.
                override fun onError(e: Throwable) {}
            })
    }

    /**
     * Requests 24h data for one exchange's markets that have no price yet. It returns early when
     * the exchange is unknown, when it has no supported or full symbol list, or when it is Binance
     * and BinanceHttpManager.isPing is true.
     */
    private fun refreshMarketPriceZero(exchange: String) {
        val supportSymbols: ArrayList<String>? = when (exchange) {
            "binance" -> ExchangeInfo.instance.bianSupportSymbols
            "huobi" -> ExchangeInfo.instance.huobiSupportSymbols
            "coinbasepro" -> ExchangeInfo.instance.coinbaseSupportSymbols
            "indodax" -> ExchangeInfo.instance.indodaxSupportSymbols
            "kraken" -> ExchangeInfo.instance.krakenSupportSymbols
            else -> null
        }
        val isBinanceOff = exchange == "binance" && BinanceHttpManager.isPing
        val fullList: List<ExchangeSymbol>? = when (exchange) {
            "binance" -> ExchangeInfo.instance.bianSymbols
            "huobi" -> ExchangeInfo.instance.huobiSymbols
            "coinbasepro" -> ExchangeInfo.instance.coinbaseSymbols
            "indodax" -> ExchangeInfo.instance.indodaxSymbols
            "kraken" -> ExchangeInfo.instance.krakenSymbols
            else -> null
        }
        if (supportSymbols.isNullOrEmpty() || isBinanceOff) {
            return
        }
        if (fullList.isNullOrEmpty()) {
            return
        }
        // Only a non-null empty list skips the call; a null list is passed on to get24hr as is.
        val list = ExchangeInfo.instance.getMarketPriceEmptyList(exchange)
        if (list == null || list.size > 0) {
            (presenter as ExchangePresenter?)?.get24hr(exchange, list)
        }
    }

    /**
     * Fetches exchange info when the cached symbol list is empty or the stored fetch time is more
     * than eight hours (28,800,000 ms) old; for example, a fetch nine hours ago triggers a new
     * request even with symbols cached.
     */
    private fun refreshExchangeInfo(exchange: String) {
        val symbols: List<ExchangeSymbol>? = when (exchange) {
            "binance" -> ExchangeInfo.instance.bianSymbols
            "huobi" -> ExchangeInfo.instance.huobiSymbols
            "coinbasepro" -> ExchangeInfo.instance.coinbaseSymbols
            "indodax" -> ExchangeInfo.instance.indodaxSymbols
            "kraken" -> ExchangeInfo.instance.krakenSymbols
            else -> null
        }
        val key = when (exchange) {
            "binance" -> "sp_exchange_bian_time"
            "huobi" -> "sp_exchange_huobi_time"
            "coinbasepro" -> "sp_exchange_coinbase_time"
            "indodax" -> "sp_exchange_indodax_time"
            "kraken" -> "sp_exchange_kraken_time"
            else -> ""
        }
        val lastTime: Long = SPUtils.instance.getLong(key, 0L)
        Log.d("log_test", "$exchange -- ${symbols?.size} -- ${System.currentTimeMillis() - lastTime}")
        if (symbols.isNullOrEmpty() || System.currentTimeMillis() - lastTime > 1000L * 60 * 60 * 8) {
            (presenter as ExchangePresenter?)?.getExchangeInfo(exchange)
        }
    }

    /**
     * Resets the Binance base URL, sends a ping through the presenter, and after 5000 ms runs
     * PingBinanceAction.
     */
    private fun pingBinance() {
        // only when the app talks to the main API host
        if ("https://api.trading-app.example" == "https://api.trading-app.example") {
            BinanceHttpManager.resetUrl()
            (presenter as ExchangePresenter?)?.ping("binance")
            RxTimer().timer(5000, PingBinanceAction())
        }
    }

    /**
     * Loads quotes for one exchange behind the loading dialog; init calls it once for each of the
     * five exchanges.
     */
    private fun refreshQuotes(exchange: String) {
        showLoadingDialog()
        HttpManager.getApiService().quotes(exchange)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(QuotesObserver(exchange))
    }

    /**
     * One method for both directions, so registration and removal always cover the same four
     * observers and listeners.
     */
    private fun registerObservers(register: Boolean) {
        val service = NIMClient.getService(MsgServiceObserve::class.java)
        service.observeReceiveMessage(messageReceiverObserver, register)
        service.observeRecentContact(messageObserver, register)
        service.observeRecentContactDeleted(deleteObserver, register)

        if (register) {
            DropManager.getInstance().addDropCompletedListener(dropCompletedListener)
        } else {
            DropManager.getInstance().removeDropCompletedListener(dropCompletedListener)
        }
    }

    /**
     * @-mention messages per session id, buffered until onRecentContactChanged marks the matching
     * team contacts and then clears the whole map.
     */
    private val cacheMessages: MutableMap<String, MutableSet<IMMessage>> = HashMap()
    /**
     * For each incoming batch, @-mention messages are cached per session. Those from the "trade"
     * IM account flag their exchange for a symbol refresh, and each flagged exchange is refreshed
     * once per batch, however many of its messages arrived.
     */
    private val messageReceiverObserver = Observer<List<IMMessage>> { imMessages ->
        var sendBinance = false
        var sendHuobi = false
        var sendCoinbase = false
        var sendIndodax = false
        var sendKraken = false
        if (imMessages != null) {
            for (msg in imMessages) {
                // The trade-account check sits inside this branch, so only trade messages that are
                // also @-mentions trigger refreshes.
                if (TeamMemberAitHelper.isAitMessage(msg)) {
                    var cacheMessageSet = cacheMessages[msg.sessionId]
                    if (cacheMessageSet == null) {
                        cacheMessageSet = HashSet()
                        cacheMessages[msg.sessionId] = cacheMessageSet
                    }
                    cacheMessageSet.add(msg)
                    // trade notifications name the exchange in upper case
                    if (msg.fromAccount == UserInfo.instance.getImAccount("trade")) {
                        // The first match wins: a message naming both BINANCE and HUOBI flags only
                        // Binance.
                        when {
                            msg.content.contains("binance".uppercase(Locale.getDefault())) -> {
                                sendBinance = true
                            }
                            msg.content.contains("huobi".uppercase(Locale.getDefault())) -> {
                                sendHuobi = true
                            }
                            msg.content.contains("coinbasepro".uppercase(Locale.getDefault())) -> {
                                sendCoinbase = true
                            }
                            msg.content.contains("indodax".uppercase(Locale.getDefault())) -> {
                                sendIndodax = true
                            }
                            msg.content.contains("kraken".uppercase(Locale.getDefault())) -> {
                                sendKraken = true
                            }
                        }
                    }
                }
            }

            // refreshSymbols returns at once for unflagged exchanges.
            refreshSymbols("binance", sendBinance)
            refreshSymbols("huobi", sendHuobi)
            refreshSymbols("coinbasepro", sendCoinbase)
            refreshSymbols("indodax", sendIndodax)
            refreshSymbols("kraken", sendKraken)
        }
    }

    /**
     * While a drag on the unread badge is in progress (not touchable), changes are buffered in
     * `cached` by contact id, with later updates replacing earlier ones; dropCompletedListener
     * replays them once the drag ends.
     */
    private val messageObserver: Observer<List<RecentContact>> = Observer { recentContacts ->
        if (!DropManager.getInstance().isTouchable) {
            // if not touchable, cache it.
            for (r in recentContacts!!) {
                cached[r.contactId] = r
            }
        } else {
            // Applied at once when no drag is in progress.
            onRecentContactChanged(recentContacts!!)
        }
    }

    /**
     * A null contact means all recent contacts were deleted. Otherwise only the first entry with
     * the same contact id and session type is removed, and the loop stops there.
     */
    private val deleteObserver = Observer<RecentContact?> { recentContact ->
        if (recentContact != null) {
            for (item in items) {
                if (TextUtils.equals(item.contactId, recentContact.contactId) && item.sessionType === recentContact.sessionType) {
                    items.remove(item)
                    refreshMessages(true)
                    break
                }
            }
        } else {
            items.clear()
            refreshMessages(true)
        }
    }

    /**
     * Contacts loaded by the recent-contact query; onRecentContactsLoaded moves them into items
     * and clears this field.
     */
    var loadedRecents: List<RecentContact>? = null
    /**
     * The local copy of the recent-contact list; the unread badge is computed from it.
     */
    private var items: MutableList<RecentContact> = ArrayList()

    /**
     * Queries recent contacts from the IM SDK, with a 250 ms delay when asked and none otherwise;
     * the query result goes to RecentContactsCallback.
     */
    private fun requestMessages(delay: Boolean) {
        if (msgLoaded) {
            return
        }
        mHandler.postDelayed({
            if (msgLoaded) {
                return@postDelayed
            }
            NIMClient.getService(MsgService::class.java)
                .queryRecentContacts()
                .setCallback(RecentContactsCallback(this))
        }, if (delay) 250L else 0L)
    }

    /**
     * Replaces the whole contact list with the loaded batch and recomputes the badge. With nothing
     * loaded, the list ends up empty and the badge is hidden.
     */
    fun onRecentContactsLoaded() {
        items.clear()
        if (loadedRecents != null) {
            items.addAll(loadedRecents!!)
            loadedRecents = null
        }
        refreshMessages(true)
    }

    /**
     * For a flagged exchange, refreshes the home and transaction tabs after a 1000 ms timer. It is
     * skipped when that exchange's timestamp lies less than 1000 ms in the past.
     */
    private fun refreshSymbols(exchange: String, send: Boolean) {
        if (!send) {
            return
        }
        val nextUpdateTime: Long = when (exchange) {
            "binance" -> binanceNextUpdateTime
            "huobi" -> huobiNextUpdateTime
            "coinbasepro" -> coinbaseNextUpdateTime
            "indodax" -> indodaxNextUpdateTime
            "kraken" -> krakenNextUpdateTime
            else -> 0
        }
        if (System.currentTimeMillis() - nextUpdateTime < 1000) {
            return
        }
        // Only the fragments that already exist are refreshed; the timer does not create any.
        RxTimer().timer(1000, object : RxTimer.RxAction {
            override fun action(number: Long) {
                mHomeFragment?.refreshSymbols(exchange)
                mTransactionFragment?.refreshSymbols(exchange)
            }
        })
    }

    // handle contact changed
    private fun onRecentContactChanged(recentContacts: List<RecentContact>) {
        // Merges changed contacts into items: an entry with the same contact id and session type
        // is removed, and the new one is appended at the end.
        for (r in recentContacts) {
            var index = -1
            for (i in items.indices) {
                if (r.contactId == items[i].contactId && r.sessionType == items[i].sessionType) {
                    index = i
                    break
                }
            }
            if (index >= 0) {
                items.removeAt(index)
            }
            items.add(r)
            // Team contacts with buffered @-messages get their mention marker before the buffer is
            // dropped.
            if (r.sessionType == SessionTypeEnum.Team && cacheMessages[r.contactId] != null) {
                TeamMemberAitHelper.setRecentContactAited(r, cacheMessages[r.contactId])
            }
        }
        // The whole buffer is cleared, including sessions that were not part of this batch.
        cacheMessages.clear()
        refreshMessages(true)
    }

    /**
     * Runs when a badge drag ends. An exploded contact is dropped from the buffer, and the id "0"
     * drops every buffered change; whatever remains is then applied to items.
     */
    private val dropCompletedListener = DropCover.IDropCompletedListener { id, explosive ->
        if (cached.isEmpty()) {
            return@IDropCompletedListener
        }

        // A drop that did not explode keeps every buffered change.
        if (explosive) {
            if (id is RecentContact) {
                cached.remove(id.contactId)
            } else if (id is String && id.contentEquals("0")) {
                // 一键全清
                cached.clear()
            }
        }

        // The buffer is copied before clearing, so onRecentContactChanged works on a list that no
        // longer depends on the map.
        if (!cached.isEmpty()) {
            val recentContacts = ArrayList(cached.values)
            cached.clear()
            onRecentContactChanged(recentContacts)
        }
    }
    /**
     * Buffer of recent-contact changes received during a badge drag, keyed by contact id.
     */
    private var cached: MutableMap<String, RecentContact> = HashMap(3)

    /**
     * Sums unread counts over items, leaving out contacts that UserInfo reports as service IM
     * accounts, then shows or hides the badge on the main thread. For example, counts 2, 5 and 3
     * where 3 is a service account give 7.
     */
    private fun refreshMessages(unreadChanged: Boolean) {
        if (unreadChanged) {
            var unreadNum = 0
            for (r in items) {
                // Service accounts are not counted toward the badge.
                if (!UserInfo.instance.isServiceImAccount(r.contactId)) {
                    unreadNum += r.unreadCount
                }
            }
            // Posted because the IM SDK observers that lead here may not run on the main thread.
            mHandler.post {
                unread_msg?.visibility = if (unreadNum > 0) View.VISIBLE else View.GONE
                unread_msg?.text = AppUtil.unreadCountShowRule(unreadNum)
            }
        }
    }

    /**
     * EXTRA_PAGE takes the tab numbers read by switchPage: 1 transaction, 2 circle, 3 chat, 4
     * mine.
     */
    companion object {
        const val EXTRA_PAGE = "EXTRA_PAGE"

        /**
         * Tags under which each tab fragment is added; the lookups in initNavFragment and the
         * switch methods use them to find fragments the manager has restored.
         */
        private const val FRAGMENT_TAG_HOME = "HomeFragment"
        private const val FRAGMENT_TAG_TRANSACTION = "TransactionFragment"
        private const val FRAGMENT_TAG_CIRCLE = "CircleHomeFragment"
        private const val FRAGMENT_TAG_CHAT = "ChatFragment"
        private const val FRAGMENT_TAG_MINE = "MineFragment"

        /**
         * Clears the stored user and IM token, logs out of both the app session and the IM SDK,
         * finishes every tracked activity, and opens the login screen with the given kickOff flag;
         * the context passed in must be usable for starting an activity.
         */
        fun logout(context: Context, kickOff: Boolean) {
            UserInfo.instance.userInfo = null
            Preferences.saveUserToken("")
            LogoutHelper.logout()
            UserInfo.instance.logout()
            NIMClient.getService(AuthService::class.java).logout()
            ActivityCollector.finishAll()
            LoginActivity.start(context, kickOff, false)
        }
    }
}
