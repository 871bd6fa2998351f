package com.elmevex.royalq.transaction

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.AppAlertDialog
import com.elmevex.royalq.dialog.NoMoreReminderDialog
import com.elmevex.royalq.dialog.StartPriceDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.module.ExchangeSymbol
import com.elmevex.royalq.member.PriceNoticeSetActivity
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.module.TradeSetBean
import com.elmevex.royalq.module.TradeSetRequest
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import java.io.Serializable
import java.math.BigDecimal

/**
 * Detail screen for one exchange/symbol strategy. Every click on it is routed through onClick.
 */
class StrategyDetailsActivity : MvpSwipeActivity<BaseContract.View, BaseContract.Presenter>(),
    BaseContract.View, View.OnClickListener {
    private var symbolsBean: SymbolsBean? = null
    private var tradeSetBean: TradeSetBean? = null
    private var coverTime: Long? = null
    private var coverStatus: String? = null

    private var exchange: String = "binance"
    private var symbol: String? = null
    private var exchangeSymbol: ExchangeSymbol? = null


    private var refreshNoticeState = true

    override fun onClick(v: View?) {
        when (v?.id) {
            net.gardavex.nim.R.id.iv_return -> finish()
            com.royalq.royalq.R.id.tv_log -> {
                // Quick repeat taps are dropped so that only one screen is opened.
                if (OtherUtils.isFastClick()) return
                LogV2Activity.start(this, exchange, symbol)
            }
            com.royalq.royalq.R.id.tv_order -> {
                if (OtherUtils.isFastClick()) return
                TransactionRecordActivity.start(this, exchange, symbol)

            }
            com.royalq.royalq.R.id.iv_notice_set -> {
                if (OtherUtils.isFastClick()) return
                // Set to true each time the price notice screen is opened.
                refreshNoticeState= true
                // Finishes any screen of this type that is already open, so only the newly started
                // one stays on the back stack.
                ActivityCollector.getActivity(PriceNoticeSetActivity::class.java)?.finish()
                PriceNoticeSetActivity.start(this, exchange, symbol)
            }
            com.royalq.royalq.R.id.iv_alert -> {
                AppAlertDialog(
                    this@StrategyDetailsActivity,
                    getString(R.string.quantify_tips)
                ).show()
            }

            com.royalq.royalq.R.id.ll_start_price -> {
                val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty
                // With neither a position nor a setting the user gets a tip; with a position but
                // no setting the click is ignored silently below.
                if(tradeQty.toDouble() == 0.0 && tradeSetBean==null){
                    showToast(this,resources.getString(R.string.trade_set_tips))
                    return
                }
                if(tradeSetBean==null){
                    return
                }

                // The start price cannot be edited while the strategy is running.
                if(symbolsBean?.setStatus.equals("start")){
                    showToast(this,resources.getString(R.string.sell_all_tips4))
                    return
                }
                // The callback receives the entered price as text, which may be empty.
                StartPriceDialog(this@StrategyDetailsActivity, exchange, symbol,ExchangeInfo.getInstance().getExchangeSymbol(exchange,symbol) ,object: StartPriceDialog.Callback {
                    override fun callback(text: String) {
                        val coverList= ArrayList<TradeSetRequest.Cover>()
                        // Any null or empty cover field is sent as 0.0.
                        tradeSetBean!!.cover?.forEach {cover ->
                            coverList.add(TradeSetRequest.Cover(        cover.amount?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                                cover.back?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                                cover.rate?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                                cover.mut?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                                cover.takeProfitRate?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                                cover.takeProfitBack?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0
                            ))

                        }
                        // Only the start price differs from the stored setting; an empty entry is
                        // sent as 0.0. BigDecimal throws on a malformed firstAmount, and a null
                        // exchange throws before anything is sent.
                        val bsRequest = TradeSetRequest(coverList,
                            tradeSetBean!!.exchange!!,
                            tradeSetBean!!.ext,

                            BigDecimal(tradeSetBean!!.firstAmount).toDouble(), tradeSetBean!!.loop,tradeSetBean!!.symbol
                            ,tradeSetBean!!.takeProfitBack.toDouble(),tradeSetBean!!.takeProfitRate.toDouble(),
                            if(text.isEmpty()) 0.0 else text.toDouble(),tradeSetBean!!.stopPrice?.toDouble(),
                            tradeSetBean!!.firstRate)

                        tradeSet(bsRequest)

                        // The label follows the entered text rather than the server's reply; both
                        // an empty entry and zero clear it.
                        if(text.isNotEmpty()&&text.toDouble()!=0.0){
                            findViewById<TextView>(R.id.tv_start_price).text =
                                OtherUtils.numberFormatLocal(text)
                        }else{
                            findViewById<TextView>(R.id.tv_start_price).text =
                                ""
                        }
                    }

                }).show()

            }

            com.royalq.royalq.R.id.ll_loop -> {
                if (OtherUtils.isFastClick()) return
                val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty
                if(tradeQty.toDouble() == 0.0 && tradeSetBean==null){
                    showToast(this,resources.getString(R.string.trade_set_tips))
                    return
                }
                if(tradeSetBean==null){
                    return
                }
                val coverList= ArrayList<TradeSetRequest.Cover>()
                tradeSetBean!!.cover?.forEach {cover ->
                    coverList.add(TradeSetRequest.Cover(        cover.amount?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                        cover.back?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                        cover.rate?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                        cover.mut?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                        cover.takeProfitRate?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0,
                        cover.takeProfitBack?.takeIf { it.isNotEmpty() }?.toDouble() ?: 0.0
                    ))

                }
                // Same request as the stored setting, with a missing first price sent as 0.0; only
                // loop changes below.
                val bsRequest = TradeSetRequest(coverList,
                    tradeSetBean!!.exchange!!,
                    tradeSetBean!!.ext,

                    BigDecimal(tradeSetBean!!.firstAmount).toDouble(), tradeSetBean!!.loop,tradeSetBean!!.symbol
                    ,tradeSetBean!!.takeProfitBack.toDouble(),tradeSetBean!!.takeProfitRate.toDouble(),
                    tradeSetBean!!.firstPrice?.toDouble() ?: 0.0,tradeSetBean!!.stopPrice?.toDouble(),
                    tradeSetBean!!.firstRate)
                // Toggle the loop flag of the current setting
                if(tradeSetBean!!.loop==0){
                    // Zero counts as off and any other value as on, so a value such as 2 also
                    // switches to 0.
                    bsRequest.loop = 1
                }else{
                    bsRequest.loop = 0
                }

                tradeSet(bsRequest)

            }
            com.royalq.royalq.R.id.tv_cancel_sell -> {
                if (OtherUtils.isFastClick()) return
                //取消卖单
                mProfit("0", "0", "0", "0")
            }
            com.royalq.royalq.R.id.ll_cover_up -> {
                if (OtherUtils.isFastClick()) return
                val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty
                if(tradeQty.toDouble() == 0.0 && tradeSetBean==null){
                    showToast(this,resources.getString(R.string.trade_set_tips))
                    return
                }
                // Selling or covering needs a non-zero position even when a setting exists.
                if(tradeQty.toDouble() == 0.0){
                    showToast(this,resources.getString(R.string.none_position))
                    return
                }
                // orders() is asked to fill in coverTime, but the check below runs straight after
                // it, so if coverTime is still null the cover dialog opens without the repeat
                // warning.
                if (coverTime == null) {
                    orders()
                }

                // 1000 * 60 = 60000 ms, so a second cover within one minute of the last one needs
                // confirming first.
                if (coverTime!=null && (System.currentTimeMillis() - coverTime!!) < 1000 * 60) {
                    showAlertDialog(resources.getString(R.string.cover_repeat_tips)) { _, _ ->
                        showCoverDialog()
                    }
                } else {
                    showCoverDialog()
                }


            }
            com.royalq.royalq.R.id.tv_cancel_buy -> {
                if (OtherUtils.isFastClick()) return
                //取消买单
                mCover("0", "0", "0")
            }
            com.royalq.royalq.R.id.ll_call -> {
                if (OtherUtils.isFastClick()) return
                // Only "stop" counts as disabled; any other value, null included, is treated as
                // enabled, and a third argument of "-1" turns the function off.
                if (coverStatus == "stop") {
                    //开启手动调整功能
                    showAlertDialog(resources.getString(R.string.open_call_tips)) { _, _ ->
                        mCover("0", "0", "0")
                    }
                } else {
                    //关闭手动调整功能
                    showAlertDialog(resources.getString(R.string.close_call_tips)) { _, _ ->
                        mCover("0", "0", "-1")
                    }
                }

            }
            com.royalq.royalq.R.id.ll_order_type -> {
                if (OtherUtils.isFastClick()) return
                if(tradeSetBean==null){
                    showToast(this,resources.getString(R.string.trade_set_tips))
                    return
                }
                // The "no more reminder" flag is kept per user, in a preferences file named by the
                // user id, or by an empty name when no user is logged in.
                val noTips = SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "").getBoolean("sp_strategy_mode_reminder", false)
                if (!noTips) {
                    // The dialog runs its callback before the strategy mode dialog is shown.
                    NoMoreReminderDialog(this, getString(R.string.strategy_mode_reminder), "sp_strategy_mode_reminder", object : NoMoreReminderDialog.Callback {
                        override fun callback() {
                            showStrategyModeDialog()
                        }
                    }).show()
                } else {
                    showStrategyModeDialog()
                }
            }
            com.royalq.royalq.R.id.ll_sell_all -> {
                if (OtherUtils.isFastClick()) return
                val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty
                if(tradeQty.toDouble() == 0.0 && tradeSetBean==null){
                    showToast(this,resources.getString(R.string.trade_set_tips))
                    return
                }
                if(tradeQty.toDouble() == 0.0){
                    showToast(this,resources.getString(R.string.none_position))
                    return
                }
                checkSymbolStartEnable{ conflict ->
                    if(conflict.isNotEmpty()){
                        //提示冲突
                        val stopStrategy: String = StringBuilder().apply {
                            // Entries are joined with commas and no trailing separator, e.g. two
                            // conflicts give "A/B,C/D".
                            conflict.forEachIndexed {index,s ->
                                //最好能把币种名称显示出来，而不是某种交易所支持的类型好符号
                                val coinExchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(exchange, s)

                                val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(coinExchangeSymbol, s)
                                val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(coinExchangeSymbol, s)
                                // Falls back to the raw symbol when either asset name is empty.
                                if(baseAsset.isNotEmpty() && quoteAsset.isNotEmpty()){
                                    append(baseAsset+"/"+quoteAsset)
                                }else{
                                    append(s)
                                }

                                if (index < conflict.size - 1) {
                                    append(",")
                                }
                            }
                        }.toString()
                        // The joined list fills both placeholders of the message.
                        AlertDialog.Builder(this@StrategyDetailsActivity)
                            .setMessage(
                                String.format(
                                    resources.getString(R.string.strategy_sell_conflict_tips),stopStrategy,stopStrategy
                                )
                            )
                            .setNegativeButton(
                                resources.getString(R.string.cancel),
                                null
                            )
                            .setPositiveButton(
                                resources.getString(R.string.stop_now)
                            ) { dialog, which ->
                                dialog.dismiss()
                                // The clearance dialog opens only after the batch stop reports
                                // back, so the conflicting strategies are stopped before selling.
                                tradeStopBatch(conflict) {
                                    showClearanceDialog(tradeSetBean?.departLimit?:0)
                                }
                            }
                            .show()
                    }else{
                        // Without a setting the clearance dialog gets a departLimit of 0.
                        showClearanceDialog(tradeSetBean?.departLimit?:0)
                    }
                }
            }
            com.royalq.royalq.R.id.tv_set -> {
                if (OtherUtils.isFastClick()) return
                val intent =
                    Intent(
                        this,
                        StrategySetActivity::class.java
                    )
                val symbolsList = mutableListOf<String>()
                // Throws if symbol is null. The settings screen takes a list of symbols, so this
                // one is wrapped in a one-item list.
                symbolsList.add(symbol!!)
                intent.putExtra("extra_type", "TYPE_SYMBOL")
                intent.putExtra("extra_set", tradeSetBean)
                intent.putExtra("extra_exchange", exchange)
                // The cast makes putExtra take the Serializable overload.
                intent.putExtra("extra_symbol", symbolsList as Serializable)
                // The settings screen opens only from the wizard callback.
                strategyWizard(intent) {
                    startActivity(intent)
                }

            }
            net.gardavex.nim.R.id.tv_status -> {
                if (OtherUtils.isFastClick()) return
                // Anything other than "start", null included, is treated as stopped and leads to
                // the start flow.
                if(symbolsBean?.setStatus != "start"){
                    strategyWizard(null) {
                        val noTips = SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "").getBoolean("sp_strategy_start_reminder", false)
                        if (!noTips) {
                            NoMoreReminderDialog(
                                this,
                                getString(R.string.start_strategy_reminder),
                                "sp_strategy_start_reminder",
                                object :
                                    NoMoreReminderDialog.Callback {
                                    override fun callback() {
                                        checkBalanceForStart()
                                    }

                                }).show()
                        } else {
                            checkBalanceForStart()
                        }

                    }
                }else{
                    // Stopping needs a position or a setting; otherwise a tip is shown.
                    val tradeQty = if (symbolsBean?.tradeQty.isNullOrEmpty()) "0" else symbolsBean!!.tradeQty
                    if(tradeQty.toDouble() == 0.0 && tradeSetBean==null){
                        showToast(this,resources.getString(R.string.trade_set_tips))
                        return
                    }
                    showAlertDialog(resources.getString(R.string.strategy_stop_tip)) { _, _ ->
                        stop(symbol)
                    }
                }



            }

            else -> {
            }
        }
    }
}
