package com.elmevex.royalq.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.binance.api.BinanceHttpManager
import com.elmevex.royalq.exchange.binance.module.BianTicker
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.ActivateActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.InfoRequest
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TimeUtil
import com.elmevex.royalq.websocket.WebSocketClient
import com.elmevex.royalq.websocket.WebSocketHandler
import io.dcloud.baselib.log
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpFragment
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.RoundingMode
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import org.json.JSONObject

class SymbolFragment : MvpFragment<BaseContract.View, BaseContract.Presenter>(), BaseContract.View {
    private var isFragmentVisible = false
    var exchange = "binance"

    private var showList: MutableList<SymbolsBean> = mutableListOf()
    private var quoteAsset = "USDT"
    private var balance = "0"


    private fun refreshBalance() {
        val name = AppUtil.getExchangeStr(requireContext(), exchange)

        // The eye icon's selected state decides whether the real balance is shown; unselected
        // shows "--" instead.
        val isShow = view?.findViewById<ImageView>(R.id.iv_eyes)!!.isSelected
        var balance = balance
        if (isShow) {
            // At most 6 decimals, cut toward zero, so the shown figure never exceeds the held
            // amount.
            balance = OtherUtils.numberFormatLocalMax(balance, 6, RoundingMode.DOWN)
        } else {
            balance = "--"
        }
        view?.findViewById<TextView>(R.id.tv_exchange)!!.text = name
        view?.findViewById<TextView>(R.id.tv_balance)!!.text = "$quoteAsset：$balance"
    }

    //toggle eyes
    private fun infoSetting(eyes: String) {
        val map = mutableMapOf<String, String>()
        map["exchangeEyes"] = eyes

        // The icon stays disabled while the request runs so taps cannot overlap; doFinally
        // re-enables it after success or error.
        view?.findViewById<ImageView>(R.id.iv_eyes)!!.isEnabled = false
        MemberHttpManager.apiService
            .infoSetting(InfoRequest(map))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                view?.findViewById<ImageView>(R.id.iv_eyes)!!.isEnabled = true
            }
            .subscribe(object : ResponseObserver<InfoRequest>() {
                override fun onSuccess(t: InfoRequest?) {
                    if (t != null) {
                        // The cached user is updated only when the server returns a body, so the
                        // local eyes setting follows the server's.
                        val userBean = UserInfo.instance.userBean
                        userBean?.exchangeEyes = eyes
                    }

                }
            })

    }

    /**
     * check exchange symbols on start trading
     */
    private fun checkSymbolStartEnable(symbolList: MutableList<SymbolsBean>, addBlock: (MutableList<String>) -> Unit) {
        showLoadingDialog()
        HttpManager.apiService
            .symbols(exchange, null, "all", true, "all", "start")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<MutableList<SymbolsBean>?>() {
                override fun onSuccess(symbolsList: MutableList<SymbolsBean>?) {
                    // A null response gives an empty set, so no symbol gets passed to addBlock.
                    val startableSet = (symbolsList?.map { it.symbol } ?: listOf()).toSet()

                    //增加可交易的交易对
                    addBlock(AppUtil.filterValidSymbolAdd(exchange, symbolList).filter {
                        startableSet.contains(it)
                    }.toMutableList())
                }
            })
    }

    private fun refreshExpireStatus() {
        // The close time is stored per user id, so one user's dismissal does not hide the notice
        // for another.
        val close_time = SPUtils.getInstance(UserInfo.instance.userBean?.id ?: "").getLong("sp_expire_close_time")
        // A notice dismissed today stays hidden, and the membership check is skipped.
        if (close_time != 0L && TimeUtil.isToday(close_time)) {
            view?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility = View.GONE
            return
        }
        //check expire
        val isExpired = UserInfo.instance.userBean?.isMembershipExpired == true
        if (isExpired) {
            view?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility = View.VISIBLE
            view?.findViewById<AppCompatTextView>(R.id.tv_more)?.text = getString(R.string.renew_now) + " >"
        } else {
            view?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility = View.GONE
        }
    }

    private fun checkBalanceForActivateWithFee(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        val apiService = HttpManager.apiService
        // The fee is fetched and cached first, then the account request runs, so the comparison
        // below sees the fresh fee.
        apiService.sysConfig("activate_cost").flatMap {
            val fee = it.get("data").asString
            SystemCenter.instance.activeFee = if (fee.isNullOrEmpty()) "120" else fee

            apiService.account(UserInfo.instance.userBean?.id)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<MutableList<AccountBean>>() {
                override fun onSuccess(t: MutableList<AccountBean>?) {
                    // Defaults to "0" when there is no USDT entry; if several exist, the last one
                    // wins.
                    var balance = "0"
                    t?.forEach {
                        if (it.asset == "USDT") {
                            balance = (it.balance)
                        }
                    }
                    var activeFee = SystemCenter.instance.activeFee
                    if (activeFee.isNullOrEmpty()) {
                        activeFee = "120"
                    } else {
                        activeFee = SystemCenter.instance.activeFee
                    }
                    // Compared as decimals, e.g. balance "150.5" against fee "120" is sufficient.
                    val balanceSufficient = balance.toBigDecimal() >= activeFee!!.toBigDecimal()
                    showActivateRequiredDialog(isActivate, balanceSufficient, activateToIntent)
                }
            })
    }


    /**
     * Same check without fetching the fee; it uses the cached fee, or "120" when none is cached.
     */
    private fun checkBalanceForActivate(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        HttpManager.apiService.account(UserInfo.instance.userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<MutableList<AccountBean>>() {
                override fun onSuccess(t: MutableList<AccountBean>?) {
                    var balance = "0"
                    t?.forEach {
                        if (it.asset == "USDT") {
                            balance = (it.balance)
                        }
                    }

                    var activeFee = SystemCenter.instance.activeFee
                    if (activeFee.isNullOrEmpty()) {
                        activeFee = "120"
                    } else {
                        activeFee = SystemCenter.instance.activeFee
                    }
                    val balanceSufficient = balance.toBigDecimal() >= activeFee!!.toBigDecimal()
                    showActivateRequiredDialog(isActivate, balanceSufficient, activateToIntent)
                }
            })
    }

    private fun showActivateRequiredDialog(
        isActivate: Boolean,
        balanceSufficient: Boolean,
        activateToIntent: Intent? = null
    ) {
        // When isActivate is set, the user goes straight to the next screen with no prompt.
        if (isActivate) {
            if (balanceSufficient) {
                ActivateActivity.start(requireContext(), activateToIntent)
                return
            }

            // With too little balance the user is sent to deposit first, tagged "VERIFY_ACTIVATE",
            // and the target intent is passed along.
            DepositActivity.start(requireContext(), "VERIFY_ACTIVATE", activateToIntent)
            return
        }

        // Otherwise a dialog asks first, and the user may choose "later".
        if (balanceSufficient) {
            NewAlertDialog(
                requireContext(),
                getString(R.string.action_required),
                getString(R.string.sufficient_balance_active),
                getString(R.string.later),
                getString(R.string.go_activate),
                { ActivateActivity.start(requireContext(), activateToIntent) }
            ).show()
            return
        }

        NewAlertDialog(
            requireContext(),
            getString(R.string.action_required),
            getString(R.string.insufficient_balance_deposit),
            getString(R.string.later),
            getString(R.string.go_deposit),
            { DepositActivity.start(requireContext(), "VERIFY_ACTIVATE", activateToIntent) }
        ).show()
    }

    private var mTickerSocket: WebSocket? = null
    private var webSocketLoading = false

    /**
     * websocket
     */
    private fun startWebSocket(showList: MutableList<String>) {
        // close the running websocket first
        stopWebSocket()
        if (!isFragmentVisible) {
            return
        }
        // An exchange not listed here opens no socket.
        when (exchange) {
            "kraken" -> {
                startKrakenWebSocket(showList)
            }

            "coinbasepro" -> {
                startCoinbaseWebSocket(showList)
            }

            "binance" -> {
                startBianWebSocket(showList)
            }

            "huobi" -> {
                startHuobiWebSocket(showList)
            }

            "indodax" -> {
                startIndodaxWebSocket(showList)
            }
        }
    }

    private fun stopWebSocket() {
        // 1000 is the normal-closure code; onClosed then clears mTickerSocket.
        mTickerSocket?.close(1000, null)
    }

    /**
     * Bian websocket
     */
    private fun startBianWebSocket(showList: MutableList<String>) {
        // An empty list would build no stream, so no connection is made.
        if (showList.isEmpty()) {
            return
        }
        // Blocks a second connect until the first opens, fails or closes.
        if (webSocketLoading) {
            return
        }

        webSocketLoading = true
        var stream: String? = null
        // ["BTCUSDT", "ETHUSDT"] becomes "btcusdt@miniTicker/ethusdt@miniTicker", one combined
        // stream for all symbols.
        for (i in showList.indices) {
            if (i == 0) {
                stream = "${showList[i].lowercase()}@miniTicker"
            } else {
                stream = "$stream/${showList[i].lowercase()}@miniTicker"
            }
        }
        mTickerSocket = WebSocketClient.instance.client.newWebSocket(
            Request.Builder().url(BinanceHttpManager.wsUrl + "/stream?streams=" + stream!!).build(),
            object : WebSocketHandler() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    webSocketLoading = false
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    text.log("ws_binance_main")
                    // Frames that are not valid JSON are dropped rather than thrown.
                    val msgJSONObject = try {
                        JSONObject(text)
                    } catch (_: Exception) {
                        null
                    }

                    val stream = msgJSONObject?.optString("stream")
                    // Only miniTicker frames are handled; the payload sits under "data" with the
                    // stream name beside it.
                    if (msgJSONObject == null || stream?.endsWith("@miniTicker") != true) {
                        return
                    }

                    // A frame with no data parses as an empty ticker instead of failing.
                    val tickerJson = msgJSONObject.optJSONObject("data")?.toString() ?: "{}"
                    val ticker = Gson().fromJson(tickerJson, BianTicker::class.java)
                    ExchangeInfo.instance.updateBianMarket(ticker)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    super.onFailure(webSocket, t, response)
                    webSocketLoading = false
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosed(webSocket, code, reason)
                    // Clearing the reference means a later stopWebSocket has nothing to close.
                    mTickerSocket = null
                    webSocketLoading = false
                }
            }
        )
    }

    companion object {

        fun newInstance(exchange: String): SymbolFragment {
            val fragment = SymbolFragment()
            val bundle = Bundle()
            // The exchange travels in the arguments under "extra_exchange", so it survives the
            // fragment being recreated.
            bundle.putString("extra_exchange", exchange)
            fragment.arguments = bundle
            return fragment
        }
    }
}
