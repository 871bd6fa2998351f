/*
 * Runs a foreground service that shows a floating live-price panel over other apps, fed by one
 * exchange WebSocket at a time. Intents reaching onStartCommand drive it. A show intent reads
 * preferences and the float market list, groups the list into one page per exchange, builds the
 * EasyFloat window and starts the socket for the current page; the update, close and setting
 * actions adjust that same state. Most socket handlers parse their exchange's frames, compute the
 * day change percent and pass the row to the adapter on the UI thread through updateMarket.
 * Failures retry with doubling delays, screen-off closes the socket and screen-on reopens it, and
 * the panel can collapse to an edge tab and come back.
 */
package com.elmevex.royalq.member

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.alibaba.fastjson.TypeReference
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lzf.easyfloat.EasyFloat
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.enums.SidePattern
import com.elmevex.royalq.MainActivity
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.binance.api.BinanceHttpManager
import com.elmevex.royalq.exchange.binance.module.BianTicker
import com.elmevex.royalq.exchange.coinbase.api.CoinbaseHttpManager
import com.elmevex.royalq.exchange.coinbase.module.CoinbaseTicker
import com.elmevex.royalq.exchange.coinbase.module.CoinbaseWsTicker
import com.elmevex.royalq.exchange.huobi.HuobiUtil
import com.elmevex.royalq.exchange.huobi.api.HuobiHttpManager
import com.elmevex.royalq.exchange.huobi.module.HuobiTicker
import com.elmevex.royalq.exchange.indodax.api.IndodaxHttpManager
import com.elmevex.royalq.exchange.kraken.KrakenUtil
import com.elmevex.royalq.exchange.kraken.api.KrakenHttpManager
import com.elmevex.royalq.exchange.kraken.module.KrakenWsTicker
import com.elmevex.royalq.exchange.module.ExchangeMarket
import com.elmevex.royalq.login.activity.LoginActivity
import com.elmevex.royalq.member.adpater.MarketFloatAdapter
import com.elmevex.royalq.module.FloatLocationBean
import com.elmevex.royalq.module.FloatMarketBean
import com.elmevex.royalq.transaction.StrategyDetailsActivity
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.websocket.WebSocketClient
import com.elmevex.royalq.websocket.WebSocketHandler

import io.dcloud.baselib.log
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.rx.RxScheduler
import io.dcloud.baselib.util.SPUtils
import io.dcloud.baselib.util.ScreenUtils
import io.dcloud.baselib.util.StatusBarUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.Observable
import io.reactivex.functions.Consumer

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket

import okio.ByteString

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all panel state in fields shared by the UI callbacks and the socket listeners. The windows
 * are owned by EasyFloat and looked up by TAG_MARKET or TAG_WELT, so the service keeps no view
 * reference of its own.
 */
class FloatMarketWindowService : Service() {

    /**
     * Screen width and status bar height in pixels, read in showFloat and onConfigurationChanged;
     * the edge-tab click uses them to turn the panel's on-screen location into a gravity and
     * offsets.
     */
    var screenWidth = 0
    var statusBarHeight = 0

    /**
     * Recreated each time showMarketFloat builds the window. refreshPage, the settings actions and
     * updateMarket all use whichever instance is current, and each of those calls is skipped while
     * it is null.
     */
    private var marketFloatAdapter: MarketFloatAdapter? = null
    /**
     * Index into mFloatMarketPageList of the page being shown. refreshPage resets it to 0 when it
     * falls outside the list, e.g. after an update shrinks 3 pages to 1 while the third page was
     * showing.
     */
    private var mCurrentPage = 0
    /**
     * The page the socket and the adapter follow. Each socket's onOpen, except kraken's, compares
     * this page's exchange with its own and closes itself when the user has moved to another page.
     */
    private var mCurrentFloatMarketBean: FloatMarketBean? = null
    /**
     * One entry per exchange, in the fixed order built by refreshFloatMarketList.
     */
    private var mFloatMarketPageList = ArrayList<FloatMarketBean>()

    /**
     * Created in onCreate, which runs on the main thread, so the retry runnables posted by
     * socketRetryOnFailure run there; hideFloat drops every pending one.
     */
    private var mHandler: Handler? = null
    /**
     * Last socket requested. stopWebSocket closes it but keeps the reference, so after the first
     * connection this stays non-null.
     */
    private var mMarketSocket: WebSocket? = null
    /**
     * Consecutive failed attempts for the current exchange. It drives the backoff in
     * socketRetryOnFailure and goes back to 0 once a socket opens.
     */
    private var retryNum = 0
    /**
     * True from the moment a socket is requested until it opens, closes, fails or is stopped.
     * startWebSocket uses it with mSocketExchange so a second socket for the same exchange isn't
     * opened while one is still connecting.
     */
    private var webSocketLoading = false
    /**
     * Exchange of the most recent startWebSocket call, compared with the requested one to drop
     * duplicate requests while connecting.
     */
    private var mSocketExchange: String? = null
    /**
     * Every symbol of the current page, not only the displayCount rows shown; each socket
     * subscribes to all of them.
     */
    private var symbolList = ArrayList<String>()

    /**
     * Inverse of the sp_float_lock preference; applied to both windows and checked before a
     * dragged position is saved.
     */
    private var dragEnable = true
    private var fontSize = "standard"
    /**
     * Matched as a string, so only "0.3" and "0.5" pick their own background and any other value
     * falls back to the 75 drawable.
     */
    private var bgAlpha = "0.75"
    /**
     * Maximum rows given to the adapter; e.g. 5 with an 8-symbol page shows the first 5 while
     * prices still arrive for all 8.
     */
    private var displayCount = 5

    /**
     * Set in showFloat and cleared in hideFloat, so the receiver is registered at most once per
     * show and close cycle and is unregistered only while it exists.
     */
    private var mScreenStatusReceiver: BroadcastReceiver? = null

    private var observable: Observable<RxBusBean>? = null

    /**
     * Subscribes to RxBus events. Only BUS_UPDATE_MARKET is acted on, and it redraws every adapter
     * row. The subscription is made in showFloat and removed in hideFloat.
     */
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable!!.apply {
            val consumer = object : Consumer<RxBusBean> {
                @SuppressLint("NotifyDataSetChanged")
                override fun accept(event: RxBusBean?) {
                    // A null event is ignored.
                    event ?: return
                    when (event.id) {
                        BusConstants.BUS_UPDATE_MARKET -> {
                            marketFloatAdapter?.notifyDataSetChanged()
                        }
                    }
                }
            }

            subscribe(consumer)
        }
    }

    override fun onCreate() {
        super.onCreate()
        mHandler = Handler()
    }

    /**
     * Removes the windows, socket, receiver and bus subscription before the service goes away.
     */
    override fun onDestroy() {
        hideFloat()
        super.onDestroy()
    }

    /**
     * Not bindable; the service is driven only by start intents handled in onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * After a rotation or other configuration change the screen metrics are read again. An
     * expanded panel is rebuilt centred with no offset, and a panel collapsed to the edge tab is
     * left alone.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        screenWidth = ScreenUtils.getAppScreenWidth()
        statusBarHeight = StatusBarUtils.getStatusBarHeight(this)

        if(EasyFloat.getFloatView(TAG_MARKET) != null && EasyFloat.getFloatView(TAG_WELT) == null){
            // The old window is dismissed before a new one is created under the same TAG_MARKET
            // tag; showMarketFloat also resets to the first page and builds a new adapter.
            EasyFloat.dismiss(TAG_MARKET, true)
            showMarketFloat(Gravity.CENTER, 0,0)
        }
    }

    /**
     * Dispatches on the intent action; a null intent or an unknown action does nothing here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_FLOAT_SHOW -> {
                showFloat()
            }
            ACTION_FLOAT_UPDATE -> {
                updateData()
            }
            ACTION_FLOAT_CLOSE -> {
                hideFloat()
            }
            ACTION_FLOAT_LOCK -> {
                refreshFloatLock()
            }
            ACTION_UPDATE_FONT -> {
                refreshFontSize()
            }
            ACTION_UPDATE_ALPHA -> {
                refreshBgAlpha()
            }
            ACTION_UPDATE_COUNT -> {
                refreshDisplayCount()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Loads all four panel settings from the default preferences. It must run before
     * showMarketFloat, which reads them when building the adapter and the layout.
     */
    private fun initFloatSetting(){
        getFloatLockSetting()
        getFloatFontSizeSetting()
        getFloatBgAlphaSetting()
        getFloatDisplayCountSetting()
    }

    /**
     * If the panel already exists, only a missing socket is started, so repeated SHOW intents
     * don't stack windows. Otherwise it builds the pages, stops the service when there are none,
     * goes foreground, loads the settings and the saved position, shows the panel and hooks up the
     * screen broadcast and the bus.
     */
    private fun showFloat(){
        if (EasyFloat.getFloatView(TAG_MARKET) != null) {
            // Because stopWebSocket keeps the reference, this starts a socket only when none has
            // been created yet.
            if(mMarketSocket == null){
                startWebSocket(mCurrentFloatMarketBean?.exchange)
            }
            return
        }

        refreshFloatMarketList()
        // An empty page list means there is nothing to show, so the service stops itself before
        // any window or notification is made.
        if(mFloatMarketPageList.isEmpty()){
            stopSelf()
            return
        }

        // Foreground status is set up before the window is added.
        startNotification()

        screenWidth = ScreenUtils.getAppScreenWidth()
        statusBarHeight = StatusBarUtils.getStatusBarHeight(this)

        initFloatSetting()

        val sp = SPUtils.getInstance()
        // The saved location is a FloatLocationBean stored as JSON; when it is missing or empty
        // the panel opens centred with zero offsets.
        val floatLocationStr = sp.getString("sp_float_location")
        val floatLocation = floatLocationStr.let {
            if (floatLocationStr.isNullOrEmpty()) null else Gson().fromJson(
                floatLocationStr,
                FloatLocationBean::class.java
            )
        }
        showMarketFloat(floatLocation?.gravity ?: Gravity.CENTER, floatLocation?.offsetX ?: 0, floatLocation?.offsetY ?: 0)

        //注册屏幕亮灭广播
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        // Screen off closes the socket and screen on opens one again for the page currently shown,
        // so no stream runs while the screen is dark.
        mScreenStatusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_SCREEN_ON -> {
                        //屏幕亮
                        startWebSocket(mCurrentFloatMarketBean?.exchange)
                    }
                    Intent.ACTION_SCREEN_OFF -> {
                        //屏幕灭
                        stopWebSocket()
                    }
                }
            }
        }
        registerReceiver(mScreenStatusReceiver, filter)

        initObservable()
    }

    /**
     * Handles ACTION_FLOAT_UPDATE. It reads the show flag from preferences keyed by user id, empty
     * when there is no user, and reads the float list; if the panel is off or the list is empty
     * the service stops. With no panel yet it falls through to showFloat; otherwise it closes the
     * socket, regroups the pages and lets refreshPage reconnect.
     */
    private fun updateData(){
        val sp = SPUtils.getInstance(UserInfo.getInstance().getUserBean()?.id ?: "")
        val isFloatShow = sp.getBoolean("sp_float_show", false)
        val floatList = SystemCenter.getInstance().getFloatMarketList()
        //悬浮窗关闭或数据源为空时，自动关闭
        if(!isFloatShow || floatList.isNullOrEmpty()){
            stopSelf()
            return
        }
        if(EasyFloat.getFloatView(TAG_MARKET) == null){
            showFloat()
            return
        }
        // Closing first also clears webSocketLoading, so the startWebSocket inside refreshPage
        // isn't dropped as a duplicate even when the exchange stays the same.
        stopWebSocket()
        refreshFloatMarketList()
        refreshPage()
    }

    /**
     * Used by CLOSE and onDestroy. The receiver is unregistered only when set and is then cleared,
     * so a CLOSE followed by onDestroy doesn't unregister it twice.
     */
    private fun hideFloat(){
        EasyFloat.dismiss(TAG_MARKET)
        EasyFloat.dismiss(TAG_WELT)
        stopWebSocket()
        // Cancels pending reconnects so a queued retry can't reopen a socket after the panel is
        // closed.
        mHandler?.removeCallbacksAndMessages(null)
        mScreenStatusReceiver?.let { unregisterReceiver(it) }
        mScreenStatusReceiver = null
        observable?.let { RxBus.getInstance().unregister(RxBusBean::class.java, it) }
    }

    /**
     * On Android O and later the channel is created once and then reused by its id. The
     * notification is passed to startForeground under id 1, so the service runs in the foreground
     * while the panel is up.
     */
    private fun startNotification(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(FLOAT_CHANNEL_ID, getString(R.string.other), NotificationManager.IMPORTANCE_DEFAULT)
            val manager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
            manager?.apply {
                if (getNotificationChannel(FLOAT_CHANNEL_ID) == null)
                    createNotificationChannel(channel)
            }
        }

        val notification = NotificationCompat.Builder(this, FLOAT_CHANNEL_ID)
            .setContentTitle("")
            .setContentText(getString(R.string.float_service_desc))
            .setSmallIcon(R.mipmap.app_round_icon)
            .build()
        startForeground(1, notification)
    }

    /**
     * Regroups the float market list by exchange into one page each, in the order binance, huobi,
     * coinbasepro, indodax, kraken. Entries of any other exchange are dropped, entries keep their
     * order within a page, and a null list leaves no pages.
     */
    private fun refreshFloatMarketList(){
        val list = SystemCenter.getInstance().getFloatMarketList()

        val binanceList = ArrayList<ExchangeMarket>()
        val huobiList = ArrayList<ExchangeMarket>()
        val coinbaseproList = ArrayList<ExchangeMarket>()
        val indodaxList = ArrayList<ExchangeMarket>()
        val krakenList = ArrayList<ExchangeMarket>()
        list?.forEach {
            when(it.exchange){
                "binance" -> {
                    binanceList.add(it)
                }
                "huobi" -> {
                    huobiList.add(it)
                }
                "coinbasepro" -> {
                    coinbaseproList.add(it)
                }
                "indodax" -> {
                    indodaxList.add(it)
                }
                "kraken" -> {
                    krakenList.add(it)
                }
            }
        }

        // The old pages are cleared only after grouping, and mCurrentPage is left as it was;
        // refreshPage brings it back into range.
        mFloatMarketPageList.clear()
        if(binanceList.isNotEmpty()){
            mFloatMarketPageList.add(FloatMarketBean("binance", binanceList))
        }
        if(huobiList.isNotEmpty()){
            mFloatMarketPageList.add(FloatMarketBean("huobi", huobiList))
        }
        if(coinbaseproList.isNotEmpty()){
            mFloatMarketPageList.add(FloatMarketBean("coinbasepro", coinbaseproList))
        }
        if(indodaxList.isNotEmpty()){
            mFloatMarketPageList.add(FloatMarketBean("indodax", indodaxList))
        }
        if(krakenList.isNotEmpty()){
            mFloatMarketPageList.add(FloatMarketBean("kraken", krakenList))
        }
    }

    /**
     * Makes mCurrentPage's page current: it clamps the index, updates the labels, rebuilds
     * symbolList, reconnects the socket for that exchange and gives the adapter at most
     * displayCount rows. With no pages it does nothing, so the previous page and socket stay in
     * place.
     */
    private fun refreshPage(){
        if(mFloatMarketPageList.size == 0){
            return
        }

        if(mCurrentPage < 0 || mCurrentPage >= mFloatMarketPageList.size){
            mCurrentPage = 0
        }
        mCurrentFloatMarketBean = mFloatMarketPageList.get(mCurrentPage)
        refreshPageLayout()

        // symbolList must be filled before startWebSocket, because each start method returns early
        // on an empty list and builds its subscription from it.
        symbolList.clear()
        mCurrentFloatMarketBean?.symbolList?.forEach {
            symbolList.add(it.symbol)
        }
        startWebSocket(mCurrentFloatMarketBean?.exchange)

        //悬浮窗展示行情数量控制处理
        val list = ArrayList<ExchangeMarket>()
        // return@forEach only skips the current element, so the loop still walks the whole list
        // but adds nothing after the first displayCount entries.
        mCurrentFloatMarketBean?.symbolList?.forEach {
            if (list.size < displayCount) {
                list.add(it)
            } else {
                return@forEach
            }
        }
        marketFloatAdapter?.setData(list)
    }

    /**
     * Builds the expanded panel at the given gravity and offsets. It makes a new adapter, resets
     * to page 0 and calls refreshPage before the window exists, so refreshPageLayout finds no view
     * at that point and the setLayout block fills the labels itself.
     */
    private fun showMarketFloat(initGravity: Int, initOffsetX: Int, initOffsetY: Int){
        // Collapsed-rows flag toggled by the zoom button; it starts false each time the panel is
        // rebuilt.
        var marketZoom = false

        marketFloatAdapter = MarketFloatAdapter(this, fontSize, false).apply {
            setOnItemClickListener(object : MarketFloatAdapter.OnItemClickListener {
                override fun onItemClick(exchange: String, symbol: String) {
                    // A tap with no login token opens the login screen instead of the details
                    // screen.
                    if(UserInfo.getInstance().isEmptyToken()){
                        Intent(this@FloatMarketWindowService, LoginActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(this)
                        }
                        return
                    }
                    // MainActivity is started first when ActivityCollector holds none, and the
                    // details screen is then started on top of it.
                    if (ActivityCollector.getActivity(MainActivity::class.java) == null) {
                        Intent(this@FloatMarketWindowService, MainActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(this)
                        }
                    }
                    //关闭已打开的行情详情
                    ActivityCollector.getActivity(StrategyDetailsActivity::class.java)?.let {
                        it.finish()
                    }

                    // The details screen receives the tapped exchange and symbol as extras.
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // service context.
                    Intent(this@FloatMarketWindowService, StrategyDetailsActivity::class.java).apply {
                        putExtra("extra_exchange", exchange)
                        putExtra("extra_symbol", symbol)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(this)
                    }
                }
            })
        }

        // Always opens on the first page, whatever page was shown before.
        mCurrentPage = 0
        refreshPage()

        val service = this
        // ALL_TIME keeps the panel visible outside the app as well; the tag is how the rest of the
        // service finds, hides and dismisses it.
        EasyFloat.with(applicationContext)
            .setShowPattern(ShowPattern.ALL_TIME)
            .setImmersionStatusBar(false)
            .setGravity(initGravity, initOffsetX, initOffsetY)
            .setTag(TAG_MARKET)
            .setDragEnable(dragEnable)
            .setLayout(R.layout.float_market) { view ->
                val recyclerView = view.findViewById<RecyclerView>(com.royalq.royalq.R.id.recycler_view)
                recyclerView.layoutManager = LinearLayoutManager(service)
                (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
                recyclerView.adapter = marketFloatAdapter

                val layoutRoot = view.findViewById<ConstraintLayout>(R.id.layout_root)
                // Same string-to-drawable choice as refreshBgAlpha: "0.3", "0.5", and anything
                // else gets the 75 background.
                when(bgAlpha) {
                    "0.3" -> {
                        layoutRoot.setBackgroundResource(R.drawable.bg_float_30)
                    }
                    "0.5" -> {
                        layoutRoot.setBackgroundResource(R.drawable.bg_float_50)
                    }
                    else -> {
                        layoutRoot.setBackgroundResource(R.drawable.bg_float_75)
                    }
                }

                val tvExchange = view.findViewById<TextView>(com.royalq.royalq.R.id.tv_exchange)
                tvExchange.text = AppUtil.getExchangeStr(service, mCurrentFloatMarketBean?.exchange)

                //单个市场时，隐藏page
                val layoutPage = view.findViewById<LinearLayout>(R.id.layout_page)
                val bottomDivider = view.findViewById<View>(R.id.bottom_divider)

                val page = view.findViewById<TextView>(R.id.tv_page)
                // The page label is one-based, so index 0 of 3 pages shows "1/3". The page row
                // appears only when there is more than one page, and the divider appears
                // otherwise.
                page.text = "${mCurrentPage + 1}/${mFloatMarketPageList.size}"
                if(mFloatMarketPageList.size > 1){
                    layoutPage.visibility = View.VISIBLE
                    bottomDivider.visibility = View.GONE
                }else{
                    layoutPage.visibility = View.GONE
                    bottomDivider.visibility = View.VISIBLE
                }

                //移动到边缘
                val ivWelt = view.findViewById<ImageView>(R.id.iv_welt)
                // Collapses the panel to an edge tab; the side depends on which half of the free
                // width the panel's left edge falls in. With screenWidth 1080 and width 400 the
                // midpoint is 340: x 100 gives START with offset 100, x 600 gives END with
                // 600+400-1080 = -80, and x 700 overflows the right edge, so its offset is 0. y is
                // measured from below the status bar.
                ivWelt.setOnClickListener {
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)

                    val width = view.measuredWidth
                    val gravity = if (location[0] > (screenWidth - width) / 2) Gravity.END else Gravity.START
                    val offsetX = if (gravity == Gravity.START) {
                        location[0]
                    } else {
                        if (location[0] + width > screenWidth) {
                            0
                        } else {
                            location[0] + width - screenWidth
                        }
                    }
                    val offsetY = location[1] - statusBarHeight

                    showMarketWeltFloat(gravity, width,offsetX,offsetY)
                    // The panel is hidden, not dismissed, so its adapter and page state survive
                    // until the tab is tapped.
                    EasyFloat.hide(TAG_MARKET)
                }

                //悬浮窗伸缩展示处理
                val ivZoom = view.findViewById<ImageView>(R.id.iv_zoom)
                // Toggles collapsed rows in the adapter. While collapsed the page row is hidden;
                // on expand it comes back only when there are several pages.
                ivZoom.setOnClickListener {
                    marketZoom = !marketZoom
                    if (marketZoom) {
                        ivZoom.setImageResource(R.drawable.ic_float_max)
                        layoutPage.visibility = View.GONE
                        bottomDivider.visibility = View.VISIBLE
                    } else {
                        ivZoom.setImageResource(R.drawable.ic_float_min)
                        if(mFloatMarketPageList.size > 1){
                            layoutPage.visibility = View.VISIBLE
                            bottomDivider.visibility = View.GONE
                        }
                    }
                    marketFloatAdapter?.updateZoom(marketZoom)
                }

                //数据源上一页
                val ivPagePrevious = view.findViewById<ImageView>(R.id.iv_page_previous)
                // The page buttons stop at the first and last page. refreshPage switches the
                // socket to the new page's exchange, and the labels are then set again here
                // through this view's own references.
                ivPagePrevious.setOnClickListener {
                    if(mCurrentPage > 0){
                        mCurrentPage--
                        refreshPage()
                        page.text = "${mCurrentPage + 1}/${mFloatMarketPageList.size}"
                        tvExchange.text = AppUtil.getExchangeStr(service, mCurrentFloatMarketBean?.exchange)
                    }
                }
                //数据源下一页
                val ivPageNext = view.findViewById<ImageView>(R.id.iv_page_next)
                // The upper bound is size - 1, so with 3 pages this button works only from pages 0
                // and 1.
                ivPageNext.setOnClickListener {
                    if(mCurrentPage < mFloatMarketPageList.size - 1){
                        mCurrentPage++
                        refreshPage()
                        page.text = "${mCurrentPage + 1}/${mFloatMarketPageList.size}"
                        tvExchange.text = AppUtil.getExchangeStr(service, mCurrentFloatMarketBean?.exchange)
                    }
                }
            }
            .registerCallback {
                dragEnd {
                    // A drag end whose view has no WindowManager layout params saves nothing.
                    val params = it.layoutParams as? WindowManager.LayoutParams ?: return@dragEnd
                    // When dragging is enabled, this raw entry is immediately replaced by the
                    // edge-relative one ShowMarketFloatLocationSaver computes.
                    if(dragEnable){
                        SPUtils.getInstance().putString("sp_float_location", Gson().toJson(FloatLocationBean(params.gravity, params.x, params.y)))
                    }
                    if(!dragEnable){
                        return@dragEnd
                    }
                    // Same edge choice as snapping; at END the offset is measured back from the
                    // right edge, so showMarketFloat puts the window where it was dropped.
                    ShowMarketFloatLocationSaver(service).invoke(it)
                }
            }
            .show()
    }

    /**
     * Shows the small edge tab. Only y is carried over from the panel; x is always 0 against the
     * chosen side, and RESULT_HORIZONTAL makes EasyFloat settle the tab on the left or right edge
     * after a drag.
     */
    private fun showMarketWeltFloat(initGravity: Int, marketViewWidth: Int, initOffsetX: Int, initOffsetY: Int){
        EasyFloat.with(applicationContext)
            .setShowPattern(ShowPattern.ALL_TIME)
            //设置悬浮窗在屏幕中的停靠模式
            .setSidePattern(SidePattern.RESULT_HORIZONTAL)
            .setImmersionStatusBar(false)
            .setGravity(initGravity, 0, initOffsetY)
            .setTag(TAG_WELT)
            .setDragEnable(dragEnable)
            .setLayout(R.layout.float_market_welt) { view ->
                val logoImg = view.findViewById<ImageView>(R.id.iv_float_logo)
                // The tab's background faces the side the panel was collapsed to, as chosen when
                // the tab is created.
                if(initGravity == Gravity.START){
                    logoImg.setBackgroundResource(R.drawable.bg_float_welt_left)
                }else{
                    logoImg.setBackgroundResource(R.drawable.bg_float_welt_right)
                }
                val ivFloatLogo = view.findViewById<ImageView>(R.id.iv_float_logo)
                // Tapping the tab brings back the hidden panel with its state and removes the tab.
                ivFloatLogo.setOnClickListener {
                    EasyFloat.show(TAG_MARKET)
                    EasyFloat.dismiss(TAG_WELT)
                }
            }
            .registerCallback {
                drag(WeltFloatViewSetup)
                dragEnd {
                    if(dragEnable){
                        //将位置保存，显示时还显示在上次的位置
                        // The tab snaps to the edge it was dropped nearest; the hidden market
                        // window is moved to that edge and its position saved from the market
                        // window's offset captured at snapping time. y is wherever the tab was
                        // dragged to.
                        WeltFloatPositioner(this@FloatMarketWindowService, initGravity, marketViewWidth, initOffsetX).invoke(it)
                    }
                }
            }
            .show()
    }

    /**
     * The stored flag means locked, so dragging is enabled when the flag is false or missing.
     */
    private fun getFloatLockSetting(){
        val sp = SPUtils.getInstance()
        dragEnable = !sp.getBoolean("sp_float_lock", false)
    }

    private fun getFloatFontSizeSetting(){
        val sp = SPUtils.getInstance()
        // A null string falls back to "standard".
        fontSize = sp.getString("sp_float_font_size", "standard") ?: "standard"
    }

    private fun getFloatBgAlphaSetting(){
        val sp = SPUtils.getInstance()
        bgAlpha = sp.getString("sp_float_bg_alpha", "0.75") ?: "0.75"
    }

    private fun getFloatDisplayCountSetting(){
        val sp = SPUtils.getInstance()
        // Defaults to 5 rows when unset.
        displayCount = sp.getInt("sp_float_show_count", 5)
    }

    /**
     * Applies the re-read lock setting to both the panel and the tab, so whichever one is showing
     * follows it.
     */
    private fun refreshFloatLock(){
        getFloatLockSetting()
        EasyFloat.dragEnable(dragEnable, TAG_MARKET)
        EasyFloat.dragEnable(dragEnable, TAG_WELT)
    }

    /**
     * Only the adapter changes; the window isn't rebuilt.
     */
    private fun refreshFontSize(){
        getFloatFontSizeSetting()
        marketFloatAdapter?.updateFontSize(fontSize)
    }

    /**
     * Re-reads the alpha and repaints the panel background in place. It does nothing when no panel
     * exists, and the next showMarketFloat picks up the stored value.
     */
    private fun refreshBgAlpha(){
        getFloatBgAlphaSetting()
        val marketFloatView = EasyFloat.getFloatView(TAG_MARKET)
        val layoutRoot = marketFloatView?.findViewById<ConstraintLayout>(R.id.layout_root)
        layoutRoot?.let {
            when(bgAlpha) {
                "0.3" -> {
                    layoutRoot.setBackgroundResource(R.drawable.bg_float_30)
                }
                "0.5" -> {
                    layoutRoot.setBackgroundResource(R.drawable.bg_float_50)
                }
                else -> {
                    layoutRoot.setBackgroundResource(R.drawable.bg_float_75)
                }
            }
        }

    }

    /**
     * Cuts the current page down to the new row limit without touching the socket, which already
     * streams every symbol of the page.
     */
    private fun refreshDisplayCount(){
        getFloatDisplayCountSetting()
        //悬浮窗展示行情数量控制处理
        val list = ArrayList<ExchangeMarket>()
        mCurrentFloatMarketBean?.symbolList?.forEach {
            if (list.size < displayCount) {
                list.add(it)
            } else {
                return@forEach
            }
        }
        marketFloatAdapter?.setData(list)
    }

    /**
     * Refreshes the exchange name, the page label and the page row visibility on the live panel.
     * With no panel yet, every lookup yields null and nothing changes.
     */
    private fun refreshPageLayout(){
        val marketFloatView = EasyFloat.getFloatView(TAG_MARKET)
        val tvExchange = marketFloatView?.findViewById<TextView>(com.royalq.royalq.R.id.tv_exchange)
        tvExchange?.text = AppUtil.getExchangeStr(this, mCurrentFloatMarketBean?.exchange)
        //单个市场时，隐藏page
        val layoutPage = marketFloatView?.findViewById<LinearLayout>(R.id.layout_page)
        val bottomDivider = marketFloatView?.findViewById<View>(R.id.bottom_divider)
        val page = marketFloatView?.findViewById<TextView>(R.id.tv_page)
        page?.text = "${mCurrentPage + 1}/${mFloatMarketPageList.size}"
        if(mFloatMarketPageList.size > 1){
            layoutPage?.visibility = View.VISIBLE
            bottomDivider?.visibility = View.GONE
        }else{
            layoutPage?.visibility = View.GONE
            bottomDivider?.visibility = View.VISIBLE
        }
    }

    /**
     * Opens a socket for the given exchange unless one for the same exchange is still connecting.
     * Otherwise it records the exchange, closes the previous socket and dispatches by name; a null
     * or unknown exchange only closes the old socket.
     */
    private fun startWebSocket(exchange: String?){
        if(webSocketLoading && mSocketExchange == exchange){
            return
        }
        mSocketExchange = exchange

        stopWebSocket()
        when(exchange){
            "coinbasepro" -> {
                startCoinbaseWebSocket()
            }
            "binance" -> {
                startBianWebSocket()
            }
            "huobi" -> {
                startHuobiWebSocket()
            }
            "indodax" -> {
                startIndodaxWebSocket()
            }
            "kraken" -> {
                startKrakenWebSocket()
            }
        }
    }

    private fun stopWebSocket(){
        // Close code 1000 is a normal closure. Nothing is closed if no socket has been created.
        mMarketSocket?.close(1000, null)
        webSocketLoading = false
    }

    /**
     * Binance takes all symbols through one combined stream URL, so no subscribe message is sent.
     * Example: BTCUSDT and ETHUSDT give streams=btcusdt@miniTicker/ethusdt@miniTicker.
     */
    private fun startBianWebSocket(){
        if(symbolList.isEmpty()){
            return
        }
        webSocketLoading = true
        var pairStr: String? = null
        for (i in symbolList.indices) {
            val s = symbolList[i]
            pairStr = if (i == 0) {
                s.lowercase(Locale.getDefault()) + "@miniTicker"
            } else {
                pairStr + "/" + s.lowercase(Locale.getDefault()) + "@miniTicker"
            }
        }

        val request = Request.Builder()
            .url(BinanceHttpManager.wsUrl + "/stream?streams=" + pairStr)
            .build()
        mMarketSocket = WebSocketClient.getInstance().getClient().newWebSocket(request, object :
            WebSocketHandler() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                // A socket that opens after the user has switched pages closes itself, leaving
                // retryNum and the loading flag to the new page's socket.
                if(mCurrentFloatMarketBean?.exchange != "binance"){
                    webSocket.close(1000, null)
                    return
                }
                retryNum = 0
                webSocketLoading = false
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                text.log("ws_binance_float")
                // Frames that aren't JSON, carry no stream, or aren't a miniTicker are ignored.
                val json = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    null
                }
                val stream = json?.optString("stream")
                if ((json == null || stream.isNullOrEmpty()) || !stream.endsWith("@miniTicker")) {
                    return
                }
                val dataStr = json.optJSONObject("data")
                val ticker = Gson().fromJson(dataStr?.toString() ?: "{}", BianTicker::class.java)
                ticker?.let { ticker ->
                    val lastPrice = ticker.c.ifEmpty { "0" }
                    val open = ticker.o.ifEmpty { "0" }
                    val dayZdf = if (open.toDouble() == 0.0) {
                        "0"
                    } else {
                        BigDecimal(lastPrice).subtract(BigDecimal(open)).divide(BigDecimal(open), 4, RoundingMode.HALF_UP).multiply(BigDecimal("100")).toPlainString()
                    }
                    updateMarket("binance", ticker.s, lastPrice, open, dayZdf)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                webSocketLoading = false
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                // Every failure path clears the loading flag before retrying, so the retry's
                // startWebSocket isn't dropped as a duplicate.
                webSocketLoading = false
                socketRetryOnFailure(t, "binance")
            }
        })

    }

    /**
     * Huobi uses one market URL and subscribes after the socket opens, one detail channel per
     * lowercased symbol, e.g. market.btcusdt.detail.
     */
    private fun startHuobiWebSocket(){
        if(symbolList.isEmpty()){
            return
        }
        webSocketLoading = true
        val request = Request.Builder()
            .url(HuobiHttpManager.wsMarketUrl)
            .build()
        mMarketSocket = WebSocketClient.getInstance().getClient().newWebSocket(request, object :
            WebSocketHandler() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                if(mCurrentFloatMarketBean?.exchange != "huobi"){
                    webSocket.close(1000, null)
                    return
                }
                retryNum = 0
                webSocketLoading = false
                for(i in symbolList.indices){
                    val symbol = symbolList[i].lowercase(Locale.getDefault())
                    webSocket.send("{\"sub\":\"market.$symbol.detail\"}")
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                super.onMessage(webSocket, bytes)
                // Frames arrive as binary; HuobiUtil turns them into text, and a null result drops
                // the frame.
                val text = HuobiUtil.getWsMessage(bytes) ?: return
                text.log("ws_huobi_float")
                val json = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    null
                }
                // A server ping is answered with a pong carrying the same value, e.g. {"ping":
                // 123} gets {"pong": 123}.
                if (json != null && json.has("ping")) {
                    val pong = "{\"pong\": " + json.optString("ping") + "}"
                    webSocket.send(pong)
                    return
                }

                val ch = json?.optString("ch")
                val ts = json?.optLong("ts") ?: 0
                // Only channels ending in .detail with exactly three dot-separated parts are used,
                // and the middle part is the symbol; market.btcusdt.detail gives btcusdt.
                if (ch.isNullOrEmpty() || !ch.lowercase(Locale.getDefault()).endsWith(".detail")) {
                    return
                }
                val symbolArr = ch.split(".")
                if (symbolArr.size != 3) {
                    return
                }
                val symbol = symbolArr[1]
                val tickStr = json?.optJSONObject("tick")
                val ticker = Gson().fromJson(tickStr?.toString() ?: "{}", HuobiTicker::class.java)
                ticker?.symbol = symbol
                ticker?.ts = ts
                ticker?.let { ticker ->
                    val lastPrice = ticker.close.ifEmpty { "0" }

                    // Rows not on the current page are skipped. The open stored on that row takes
                    // priority over the tick's own open, and an empty stored value becomes "0",
                    // which then gives a change of "0".
                    val exchangeMarket = getMarketBean("huobi", symbol) ?: return@let
                    val open = exchangeMarket.open?.let {
                            it.ifEmpty { "0" }
                        } ?: ticker.open.ifEmpty { "0" }

                    val dayZdf = if (open.toDouble() == 0.0) {
                        "0"
                    } else {
                        BigDecimal(lastPrice).subtract(BigDecimal(open)).divide(BigDecimal(open), 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal("100")).toPlainString()
                    }
                    updateMarket("huobi", symbol, lastPrice, open, dayZdf)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                webSocketLoading = false
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                webSocketLoading = false
                socketRetryOnFailure(t, "huobi")
            }
        })

    }

    /**
     * Coinbase subscribes after the socket opens, with one ticker channel and a list of product
     * ids.
     */
    private fun startCoinbaseWebSocket(){
        if(symbolList.isEmpty()){
            return
        }
        webSocketLoading = true
        val request = Request.Builder()
            .url(CoinbaseHttpManager.wsMarketUrl)
            .build()
        mMarketSocket = WebSocketClient.getInstance().getClient().newWebSocket(request, object :
            WebSocketHandler() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                if(mCurrentFloatMarketBean?.exchange != "coinbasepro"){
                    webSocket.close(1000, null)
                    return
                }
                retryNum = 0
                webSocketLoading = false

                val json = JsonObject().apply {
                    addProperty("type","subscribe")
                    add("channels", JsonArray().apply {
                        add("ticker")
                    })
                    add("product_ids", JsonArray().apply {
                        // The product id is BASE-QUOTE in upper case when ExchangeInfo knows the
                        // pair, and otherwise comes from its Coinbase lookup; symbols with no id
                        // are left out of the subscription.
                        for(i in symbolList.indices){
                            val symbol = symbolList[i]
                            //Coinbase的产品id
                            val assetPair = ExchangeInfo.getInstance().getExchangeSymbol("coinbasepro", symbol)
                            val productId = if (assetPair != null) {
                                "${ExchangeInfo.getInstance().getSymbolBaseAsset(assetPair, symbol).uppercase(Locale.getDefault())}-${ExchangeInfo.getInstance().getSymbolQuoteAsset(assetPair, symbol).uppercase(Locale.getDefault())}"
                            } else {
                                ExchangeInfo.getInstance().getCoinbaseProductId(symbol)
                            }
                            if(!productId.isNullOrEmpty()){
                                add(productId)
                            }
                        }
                    })
                }
                webSocket.send(json.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                text.log("ws_coinbase_float")
                val json = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    null
                }
                val type = json?.optString("type")
                // Only ticker messages are used; subscription replies, other types and non-JSON
                // frames are dropped.
                if(type != "ticker"){
                    return
                }
                val coinbaseWsTicker = Gson().fromJson(text, CoinbaseWsTicker::class.java)
                coinbaseWsTicker?.let { it ->
                    val symbol = ExchangeInfo.getInstance().getCoinbaseSymbol(it.product_id)
                    val ticker = CoinbaseTicker(
                        it.high_24h,
                        it.price,
                        it.low_24h,
                        it.open_24h,
                        it.volume_24h,
                        it.volume_30d,
                        symbol
                    )
                    val lastPrice = ticker.last.ifEmpty { "0" }
                    val open = ticker.open.ifEmpty { "0" }
                    val dayZdf = if (open.toDouble() == 0.0) {
                        "0"
                    } else {
                        BigDecimal(lastPrice).subtract(BigDecimal(open)).divide(BigDecimal(open), 4, RoundingMode.HALF_UP)
                            .multiply(BigDecimal("100")).toPlainString()
                    }
                    updateMarket("coinbasepro", symbol, lastPrice, open, dayZdf)
                }


            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                webSocketLoading = false
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                webSocketLoading = false
                socketRetryOnFailure(t, "coinbasepro")
            }
        })

    }

    /**
     * Indodax needs an authenticating message, sent with id 1 on open; subscriptions go out only
     * when the reply with id 1 arrives.
     */
    private fun startIndodaxWebSocket(){
        if(symbolList.isEmpty()){
            return
        }
        webSocketLoading = true
        val request = Request.Builder()
            .url(IndodaxHttpManager.wsMarketUrl)
            .build()
        mMarketSocket = WebSocketClient.getInstance().getClient().newWebSocket(request, object :
            WebSocketHandler() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                if(mCurrentFloatMarketBean?.exchange != "indodax"){
                    webSocket.close(1000, null)
                    return
                }
                retryNum = 0
                webSocketLoading = false
                //认证
                val json = JsonObject().apply {
                    add("params", JsonObject().apply {
                        addProperty("token", IndodaxHttpManager.AUTH_TOKEN)
                    })
                    addProperty("id", 1)
                }
                webSocket.send(json.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                text.log("ws_indodax_float")
                val json = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    null
                }
                //认证回调,订阅消息
                if(json != null && json.optInt("id") == 1){
                    //订阅24小时行情
                    val json2 = JsonObject().apply {
                        addProperty("method", 1)
                        addProperty("id", 2)
                        add("params", JsonObject().apply {
                            addProperty("channel", "market:summary-24h")
                        })
                    }
                    // One subscription covers the 24-hour summary of all markets, and then one
                    // chart tick channel is subscribed per lowercased symbol, all with id 2.
                    webSocket.send(json2.toString())
                    //订阅行情
                    for (i in symbolList.indices) {
                        val symbol = symbolList[i]
                        val json3 = JsonObject().apply {
                            addProperty("method", 1)
                            addProperty("id", 2)
                            add("params", JsonObject().apply {
                                addProperty("channel", "chart:tick-${symbol.lowercase(Locale.getDefault())}")
                            })
                        }
                        webSocket.send(json3.toString())
                    }
                }

                val result = json?.optJSONObject("result")
                // Summary rows are arrays parsed with fastjson, where index 0 is the pair and
                // index 5 is yesterday's price. A row updates only a symbol on the current page
                // that already has a last price, and it passes a null last price along with the
                // new open and change.
                if(result?.optString("channel") == "market:summary-24h"){
                    val resultArr = json?.optJSONObject("result")
                    val data = resultArr?.optJSONObject("data")
                    val list = data?.optJSONArray("data")
                    if(list != null && list.length() > 0){
                        for(i in 0 until list.length()){
                            val str = list.get(i)
                            val price24h = Price24hTypeToken().type
                            val priceList = com.alibaba.fastjson.JSONObject.parseObject<ArrayList<String>>(str.toString(), price24h)
                            val pair = if(priceList.size > 0) priceList[0] else null
                            val priceYesterday = if(priceList.size > 5) priceList[5] else null
                            if(pair.isNullOrEmpty()){
                                continue
                            }
                            val bean = getMarketBean("indodax", pair) ?: continue
                            if(bean.lastPrice.isNullOrEmpty()){
                                continue
                            }
                            val lastPrice = bean.lastPrice!!
                            val open = priceYesterday
                            // An empty or zero yesterday price gives a change of "0".
                            val dayZdf = if (open.isNullOrEmpty() || open.toDouble() == 0.0) {
                                "0"
                            } else {
                                BigDecimal(lastPrice).subtract(BigDecimal(open)).divide(BigDecimal(open), 4, RoundingMode.HALF_UP)
                                    .multiply(BigDecimal("100")).toPlainString()
                            }
                            updateMarket("indodax", pair, null, open, dayZdf)
                        }
                    }
                }else if(result?.optString("channel")?.startsWith("chart:tick-") == true){
                    // Tick channels carry the symbol after chart:tick-, and index 2 of the first
                    // data row is the last price. The open comes from the stored row, so a row
                    // with no open gets a change of "0".
                    val resultArr = json?.optJSONObject("result")
                    val symbol = resultArr?.optString("channel")?.replace("chart:tick-", "")
                    val data = json?.optJSONObject("result")?.optJSONObject("data")
                    val list = data?.optJSONArray("data")
                    if(list != null && list.length() > 0){
                        val wsTicker = WsTickerTypeToken().type
                        val priceList = com.alibaba.fastjson.JSONObject.parseObject<ArrayList<String>>(list.get(0).toString(), wsTicker)
                        val lastPrice = if (priceList.size > 2) priceList[2] else null
                        if(symbol.isNullOrEmpty()){
                            return
                        }
                        val exchangeMarket = getMarketBean("indodax", symbol) ?: return
                        val open = exchangeMarket.open?.ifEmpty { "0" } ?: "0"
                        val lastPriceF = lastPrice?.ifEmpty { "0" } ?: "0"
                        val dayZdf = if (open.toDouble() == 0.0) {
                            "0"
                        } else {
                            BigDecimal(lastPriceF).subtract(BigDecimal(open)).divide(BigDecimal(open), 4, RoundingMode.HALF_UP).multiply(BigDecimal("100")).toPlainString()
                        }
                        updateMarket("indodax", symbol, lastPrice, open, dayZdf)
                    }
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                webSocketLoading = false
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                webSocketLoading = false
                socketRetryOnFailure(t, "indodax")
            }
        })

    }

    /**
     * Kraken subscribes to the ticker for the ws names of the pairs ExchangeInfo knows; unknown
     * symbols are left out.
     */
    private fun startKrakenWebSocket(){
        if(symbolList.isEmpty()){
            return
        }
        if(webSocketLoading){
            return
        }
        webSocketLoading = true
        val request = Request.Builder()
            .url(KrakenHttpManager.wsMarketUrl)
            .build()
        mMarketSocket = WebSocketClient.getInstance().getClient().newWebSocket(request, object :
            WebSocketHandler() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                retryNum = 0
                webSocketLoading = false
                val json = JsonObject().apply {
                    addProperty("event","subscribe")
                    add("subscription", JsonObject().apply {
                        addProperty("name", "ticker")
                    })
                    add("pair", JsonArray().apply {
                        for(i in symbolList.indices){
                            val symbol = symbolList[i]
                            //Kraken的交易对名称
                            val assetPair = ExchangeInfo.getInstance().getExchangeSymbol("kraken", symbol)
                            if (assetPair != null) {
                                add(assetPair.wsname)
                            }
                        }
                    })
                }
                webSocket.send(json.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                //过滤心跳包
                if(KrakenUtil.isJsonObject(text)){
                    return
                }

                text.log("ws_kraken_float")
                try {
                    // Ticker frames are arrays in which index 1 holds the ticker object, index 2
                    // the channel name and index 3 the pair as base/quote. The symbol is the alt
                    // names of both assets joined together. Any malformed frame throws and is only
                    // logged.
                    val krakenWsMessageArr = JSONArray(text)
                    if(krakenWsMessageArr.get(2) == "ticker"){
                        val pair = krakenWsMessageArr.get(3).toString()
                        val baseAsset = pair.split("/")[0]
                        val quoteAsset = pair.split("/")[1]
                        val symbol = KrakenUtil.getWsAssetAltName(baseAsset) + KrakenUtil.getWsAssetAltName(quoteAsset)
                        val krakenWsTicker = Gson().fromJson(krakenWsMessageArr.getJSONObject(1).toString(), KrakenWsTicker::class.java)
                        krakenWsTicker?.symbol = symbol
                        // No updateMarket call is made here; the ticker goes to ExchangeInfo, and
                        // within this service the rows redraw only on a BUS_UPDATE_MARKET event.
                        ExchangeInfo.getInstance().updateKrakenMarket(krakenWsTicker)
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                webSocketLoading = false
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                webSocketLoading = false
                socketRetryOnFailure(t, "kraken")
            }
        })

    }

    /**
     * Retries only for the exchange still shown, up to MAX_RETRY times with doubling delays: retry
     * 1 waits 1000 ms, retry 2 waits 2000 ms, retry 7 waits 64000 ms, 127 s in all. The count
     * resets only when a socket opens, so after seven failures in a row no more retries are
     * scheduled.
     */
    private fun socketRetryOnFailure(t: Throwable, exchange: String){
        if(mCurrentFloatMarketBean?.exchange != exchange){
            return
        }
        if(retryNum < MAX_RETRY){
            retryNum++
            val delayMillis = Math.pow(2.0, (retryNum - 1).toDouble()).toLong() * 1000
            mHandler?.postDelayed({
                // The posted retry reconnects whatever page is current when it fires.
                startWebSocket(mCurrentFloatMarketBean?.exchange)
            }, delayMillis)
        }
    }

    /**
     * Returns the first row on the current page with the same exchange and a case-insensitive
     * symbol match, so BTCUSDT matches btcusdt; null when there is no page or no match.
     */
    private fun getMarketBean(exchange: String, symbol: String): ExchangeMarket?{
        return mCurrentFloatMarketBean?.let {
            it.symbolList.forEach {
                if(it.exchange == exchange && it.symbol.equals(symbol, true)){
                    return it
                }
            }
            null
        }
    }

    /**
     * OkHttp runs socket callbacks off the main thread, so the adapter update is posted to the UI
     * thread.
     */
    private fun updateMarket(exchange: String?, symbol: String?, lastPrice: String?, open: String?, dayZdf: String?){
        RxScheduler.doOnUIThread(object: RxScheduler.UITask{
            override fun doOnUIThread() {
                marketFloatAdapter?.updateItem(exchange, symbol, lastPrice, open, dayZdf)
            }
        })
    }

    companion object{
        //显示悬浮窗
        const val ACTION_FLOAT_SHOW = "action_float_show"
        //更新悬浮窗
        const val ACTION_FLOAT_UPDATE = "action_float_update"
        //关闭悬浮窗
        const val ACTION_FLOAT_CLOSE = "action_float_close"
        //悬浮窗锁定
        const val ACTION_FLOAT_LOCK = "action_float_lock"
        //更新悬浮窗字体大小
        const val ACTION_UPDATE_FONT = "action_update_font"
        //更新悬浮窗透明度
        const val ACTION_UPDATE_ALPHA = "action_update_alpha"
        //更新悬浮窗展示行情数量
        const val ACTION_UPDATE_COUNT = "action_update_count"

        /**
         * Channel id created once in startNotification and reused after that.
         */
        private const val FLOAT_CHANNEL_ID = "float_notification"
        /**
         * Ceiling for retryNum in socketRetryOnFailure.
         */
        const val MAX_RETRY = 7
        /**
         * Tags by which EasyFloat finds the expanded panel and the edge tab; showing one hides or
         * dismisses the other.
         */
        const val TAG_MARKET = "TAG_MARKET"
        const val TAG_WELT = "TAG_WELT"
    }
}
