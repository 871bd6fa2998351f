/*
 * Edits one trade-setting record and submits it, in one of two modes picked by the launching
 * intent: a risk-level strategy template (TYPE_STRATEGY) or settings for one or more exchange
 * symbols. init reads the intent and loads system templates from cache or the network, and
 * refreshStrategySet then fills the form from tradeSetBean, falling back to systemSetBean and then
 * to literal defaults. The shared cover list holds the per-step rows; refreshCover rebuilds it
 * from the form before it is handed to the cover editor screens or checked and sent by
 * saveSettings. Percent fields show the stored fraction times 100 and are divided by 100 again on
 * save. isEdit gates which controls are enabled and whether the title's right button enters edit
 * mode or saves.
 */
package com.elmevex.royalq.transaction

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.CoverBean
import com.elmevex.royalq.module.CoverProfitBean
import com.elmevex.royalq.module.TradeSetBatchRequest
import com.elmevex.royalq.module.TradeSetBean
import com.elmevex.royalq.module.TradeSetRequest
import com.elmevex.royalq.util.DecimalValueFilter
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.widget.EditTextWatcher
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.dialog.BottomListDialog
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.pow

/**
 * Every clickable control registered in init dispatches through the single onClick below;
 * validation, the cover rows and the network calls all live in this one screen.
 */
class StrategySetActivity : BaseActivity(), View.OnClickListener {

    companion object {

        /**
         * Intent keys shared by both start helpers; EXTRA_SYMBOL and EXTRA_EXCHANGE are only
         * written by the symbol-mode helper.
         */
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_SYMBOL = "extra_symbol"
        const val EXTRA_EXCHANGE = "extra_exchange"
        const val EXTRA_SET = "extra_set"
        /**
         * Request codes for the child screens opened from onClick; onActivityResult branches on
         * them to merge the returned data.
         */
        const val REQUEST_COVER_SET = 100
        const val REQUEST_COVER_PROFIT = 101
        const val REQUEST_SELECT_SET = 102

        const val TAKE_PROFIT_MIN = 0.01

        /**
         * The value under EXTRA_TYPE; any value other than TYPE_STRATEGY, including a missing one,
         * takes the symbol branch in init.
         */
        const val TYPE_STRATEGY = "TYPE_STRATEGY"
        const val TYPE_SYMBOL = "TYPE_SYMBOL"

        /**
         * Matched against TradeSetBean.type to pick a system template and to set the risk label.
         */
        const val RISK_LOW = "lowRisk"
        const val RISK_MEDIUM = "mediumRisk"
        const val RISK_HIGH = "highRisk"

        /**
         * Opens symbol mode without expecting a result; a null tradeSetBean means a fresh setting,
         * which also decides the starting edit state in init.
         */
        fun start(
            context: Context,
            tradeSetBean: TradeSetBean?,
            exchange: String,
            symbols: ArrayList<String>?
        ) {
            val intent = Intent(context, StrategySetActivity::class.java)
            intent.putExtra(EXTRA_TYPE, TYPE_SYMBOL)
            intent.putExtra(EXTRA_SET, tradeSetBean)
            intent.putExtra(EXTRA_EXCHANGE, exchange)
            intent.putExtra(EXTRA_SYMBOL, symbols)
            context.startActivity(intent)
        }

        /**
         * Opens strategy mode for a result; no exchange or symbols are passed, so symbolList stays
         * null and every symbol-based lookup takes its fallback branch.
         */
        fun start(activity: Activity, tradeSetBean: TradeSetBean?, requestCode: Int) {
            val intent = Intent(activity, StrategySetActivity::class.java)
            intent.putExtra(EXTRA_TYPE, TYPE_STRATEGY)
            intent.putExtra(EXTRA_SET, tradeSetBean)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Holds EXTRA_TYPE as read in init; compared with TYPE_STRATEGY throughout to pick the mode.
     */
    private var type: String? = null//类型
    /**
     * The record being edited; replaced by a template on a risk switch or by a picked setting from
     * REQUEST_SELECT_SET, and read again by refreshStrategySet each time.
     */
    private var tradeSetBean: TradeSetBean? = null

    private var exchange: String? = null
    /**
     * When false every input is disabled and the right title button reads edit instead of save.
     */
    private var isEdit = false//是否编辑

    /**
     * Fallback source for fields tradeSetBean leaves empty, and the template that refreshCover
     * draws extra rows from.
     */
    private var systemSetBean: TradeSetBean? = null//系统模板参数
    /**
     * Every system template, one per risk type, from SystemCenter's cache or from getTradeTempSet.
     */
    private var tradeSetTempList: List<TradeSetBean>? = null

    /**
     * Only the first entry drives digits, quote asset and minimum amount; the size picks single
     * versus batch save.
     */
    private var symbolList: ArrayList<String>? = null

    /**
     * Written into the request only in strategy mode.
     */
    private var riskType = RISK_MEDIUM//系统模板类型
    /**
     * Working copy of the cover rows; each is a fresh object so edits here never touch
     * tradeSetBean or systemSetBean rows.
     */
    private var cover: java.util.ArrayList<TradeSetBean.Cover> = java.util.ArrayList()
    private var loop: Int = 0 //是否循环交易 1单次 0循环

    private var riskTypeDialog: BottomListDialog? = null

    /**
     * List order is a contract: each index becomes the view's tag, the pos used by isEditViewError
     * and the index into edtBgViewList, and index 6 (max open price) is skipped by both listener
     * set-ups.
     */
    private val edtViewList: ArrayList<EditText> by lazy {
        arrayListOf(
            findViewById(R.id.edt_first_amount),
            findViewById(R.id.edt_number),
            findViewById(R.id.edt_profit_rate),
            findViewById(R.id.edt_profit_back),
            findViewById(R.id.edt_cover_back),
            findViewById(R.id.edt_sub_profit_back),
            findViewById(R.id.edt_max_open_price),
            findViewById(R.id.edt_open_back_rate)
        )
    }

    /**
     * Parallel to edtViewList by index, so edtBgViewList[pos] is the frame recolored for
     * edtViewList[pos].
     */
    private val edtBgViewList: ArrayList<View> by lazy {
        arrayListOf(
            findViewById(R.id.layout_first_amount),
            findViewById(R.id.layout_number),
            findViewById(R.id.layout_profit_rate),
            findViewById(R.id.layout_profit_back),
            findViewById(R.id.layout_cover_back),
            findViewById(R.id.layout_sub_profit_back),
            findViewById(R.id.edt_max_open_price),
            findViewById(R.id.layout_open_back_rate)
        )
    }

    /**
     * Sets up the mode-specific layout, loads templates (which fills the form), applies edit mode,
     * then wires listeners; the tags must exist before initEditErrorListener and
     * initEditFocusListener read them.
     */
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        type = intent?.getStringExtra(EXTRA_TYPE)
        // A null extra keeps tradeSetBean null, which sends every field in refreshStrategySet to
        // its fallback.
        tradeSetBean = intent?.getSerializableExtra(EXTRA_SET) as TradeSetBean?

        if (type == TYPE_STRATEGY) {
            //策略模板参数
            isEdit = true

            findViewById<LinearLayoutCompat>(R.id.ll_risk_type).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_select_strategy_set).visibility = View.GONE
            findViewById<TextView>(R.id.tv_quote_asset).visibility = View.GONE

            findViewById<TitleBar>(R.id.title_bar).setTitle(getString(R.string.strategy_set))

            // May fill the form right away from cache or later when the fetch returns; either way
            // systemSetBean is chosen with RISK_MEDIUM here, whatever tradeSetBean.type holds.
            refreshSysTempCache()
            initRiskTypeDialog()

            // An unknown type string is kept in riskType while the label below falls back to the
            // robust text.
            riskType = tradeSetBean?.type ?: RISK_MEDIUM
            findViewById<TextView>(R.id.tv_risk_type).text = when (riskType) {
                RISK_LOW -> {
                    getString(R.string.conservative)
                }
                RISK_MEDIUM -> {
                    getString(R.string.robust)
                }
                RISK_HIGH -> {
                    getString(R.string.radical)
                }
                else -> {
                    getString(R.string.robust)
                }
            }
            findViewById<EditText>(R.id.edt_remark).setText(tradeSetBean?.remark ?: "")

            // No symbol exists in this mode to look up amount digits, so the filter allows 8
            // decimals.
            findViewById<EditText>(R.id.edt_first_amount).inputType =
                InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
            findViewById<EditText>(R.id.edt_first_amount).filters = arrayOf(
                DecimalValueFilter()
                    .setDigits(8)
            )
        } else {
            //交易对参数
            findViewById<TitleBar>(R.id.title_bar).setTitle(getString(R.string.symbol_transaction_set))

            // Defaults to "binance" when no exchange was passed; later lookups repeat the same
            // fallback.
            exchange = intent?.getStringExtra(EXTRA_EXCHANGE) ?: "binance"
            symbolList = intent?.getStringArrayListExtra(EXTRA_SYMBOL)
            val symbols = symbolList
            // Quote asset and amount digits come from the first symbol only, even for a batch.
            if (!symbols.isNullOrEmpty()) {
                val symbol = symbols[0]
                val exchangeSymbol =
                    ExchangeInfo.instance.getExchangeSymbol(exchange, symbol)
                val quoteAsset = ExchangeInfo.instance.getSymbolQuoteAsset(
                    exchangeSymbol,
                    symbol
                )
                // An empty quote asset hides the unit label instead of showing a blank one.
                if (quoteAsset.isNotEmpty()) {
                    findViewById<TextView>(R.id.tv_quote_asset).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_quote_asset).text = quoteAsset
                } else {
                    findViewById<TextView>(R.id.tv_quote_asset).visibility = View.GONE
                }
                val amountDigits = ExchangeInfo.instance.getAmountDigits(exchange ?: "binance", symbol)
                findViewById<EditText>(R.id.edt_first_amount).inputType =
                    InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
                findViewById<EditText>(R.id.edt_first_amount).filters = arrayOf(
                    DecimalValueFilter().setDigits(amountDigits)
                )
            } else {
                findViewById<TextView>(R.id.tv_quote_asset).visibility = View.GONE
            }
            // A single symbol starts editable only for a new setting (no tradeSetBean); several
            // symbols always start editable; no symbols start read-only. Example: one symbol with
            // an existing bean gives false, so the user first taps edit.
            val symbolSize = symbolList?.size ?: 0
            isEdit = when {
                symbolSize == 1 -> tradeSetBean == null
                symbolSize > 1 -> true
                else -> false
            }

            // Symbol mode hides the risk row and offers picking a saved strategy instead.
            findViewById<LinearLayoutCompat>(R.id.ll_risk_type).visibility = View.GONE
            findViewById<TextView>(R.id.tv_select_strategy_set).visibility = View.VISIBLE
            refreshSysTempCache()
        }
        // Must run after isEdit is decided so the right title text and enabled states match it.
        refreshEditMode()

        // Unlike onBackPressed, the title's back arrow always asks, even outside edit mode; the
        // back button of that dialog leaves without saving.
        findViewById<TitleBar>(R.id.title_bar).setOnLeftClickListener(object :
            TitleBar.OnLeftClickListener {
            override fun onLeftClick() {
                showSaveTipsDialog(DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    finish()
                })
            }
        })

        // Shows the sub-profit rows when more than four covers are entered, matching the count > 4
        // rule in refreshStrategySet; rows from index 4 on carry their own take-profit values.
        findViewById<EditText>(R.id.edt_number).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // An empty field counts as 0 covers, which hides the sub-profit rows.
                val i = if (s?.toString().isNullOrEmpty()) {
                    0
                } else {
                    s!!.toString().toInt()
                }
                if (i > 4) {
                    findViewById<LinearLayout>(R.id.ll_sub_cover_profit).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_sub_profit_back).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.ll_sub_cover_profit).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_sub_profit_back).visibility = View.GONE
                }
            }

        })

        // The tag carries the list index so the shared listeners can find their position from the
        // view alone.
        for ((tag, editText) in edtViewList.withIndex()) {
            editText.tag = tag
        }

        findViewById<TextView>(R.id.tv_risk_type).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_open_double).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_cover_set).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_sub_cover_profit).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_loop).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_max_open_price).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_open_back_rate).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_select_strategy_set).setOnClickListener(this)

        // Both listener set-ups read the tags assigned just above, so they have to come after that
        // loop.
        initEditErrorListener()
        initEditFocusListener()
        // First tap outside edit mode only switches to editing; in edit mode it asks for
        // confirmation and then saves.
        findViewById<TitleBar>(R.id.title_bar).setOnRightClickListener(object :
            TitleBar.OnRightTextClickListener {
            override fun onRightTextClick() {
                // isFastClick drops rapid repeat taps so a double tap cannot open two dialogs.
                if (OtherUtils.isFastClick()) {
                    return
                }
                if (!isEdit) {
                    isEdit = true
                    refreshEditMode()
                } else {
                    AlertDialog.Builder(this@StrategySetActivity)
                        .setMessage(getString(R.string.save_tips))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(
                            getString(R.string.confirm)
                        ) { dialog, _ ->
                            dialog.dismiss()
                            saveSettings()
                        }.show()
                }
            }
        })
    }

    /**
     * Asks before leaving only while editing; the dialog's back button performs the normal back
     * press.
     */
    override fun onBackPressed() {
        if (isEdit) {
            showSaveTipsDialog(DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                super.onBackPressed()
            })
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The negative button runs the caller's leave action without saving; confirm calls
     * saveSettings, which closes the screen only after the server accepts the request and
     * otherwise leaves the user on the form.
     */
    private fun showSaveTipsDialog(onClickListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.save_tips))
            .setNegativeButton(getString(R.string.back), onClickListener)
            .setPositiveButton(
                getString(R.string.confirm)
            ) { dialog, _ ->
                dialog.dismiss()
                saveSettings()
            }.show()
    }

    /**
     * Public switch for edit mode that also redraws all dependent controls.
     */
    fun updateEdit(isEdit: Boolean) {
        this.isEdit = isEdit
        refreshEditMode()
    }

    /**
     * Edit mode gives every field frame the neutral rounded background; read-only clears the
     * frames and dims the strategy picker to half alpha.
     */
    private fun refreshEditMode() {
        if (isEdit) {
            findViewById<TitleBar>(R.id.title_bar).setRightText(getString(R.string.save))
            for (view in edtBgViewList) {
                view.setBackgroundResource(R.drawable.bg_corner_8_bg2_shape)
            }
            findViewById<TextView>(R.id.tv_select_strategy_set).alpha = 1.0f
        } else {
            findViewById<TitleBar>(R.id.title_bar).setRightText(getString(R.string.edit))
            for (view in edtBgViewList) {
                view.background = null
            }
            findViewById<TextView>(R.id.tv_select_strategy_set).alpha = 0.5f
        }
        // edt_remark is not in edtViewList, so its enabled state is left as it is here.
        for (it in edtViewList) {
            it.isEnabled = isEdit
        }
        findViewById<ImageView>(R.id.iv_open_double).isEnabled = isEdit
        findViewById<TextView>(R.id.tv_select_strategy_set).isEnabled = isEdit
        findViewById<TextView>(R.id.tv_loop).isEnabled = isEdit
    }

    /**
     * Refetches when the cache is null or empty, holds fewer than the three risk templates, or the
     * stored time is over an hour old (1000*60*60 = 3,600,000 ms); a time 90 minutes back gives
     * 5,400,000, so it fetches.
     */
    private fun refreshSysTempCache() {
        tradeSetTempList = SystemCenter.instance.getTradeSetTempList()
        val spTime = SPUtils.instance.getLong("sp_strategy_set_time")
        val cache = tradeSetTempList
        if (cache.isNullOrEmpty() || cache.size < 3 || System.currentTimeMillis() - spTime > 1000 * 60 * 60) {
            getTradeTempSet()
        } else {
            // Cache hit: the form is filled synchronously with the medium template as fallback.
            refreshTradeSetTempList(RISK_MEDIUM)
        }
    }

    /**
     * Positions 0, 1 and 2 of the list map to low, medium and high risk; picking the current level
     * does nothing, and any other pick asks for confirmation first.
     */
    private fun initRiskTypeDialog() {
        val riskTypeList = ArrayList<String>()
        riskTypeList.add(getString(R.string.conservative))
        riskTypeList.add(getString(R.string.robust))
        riskTypeList.add(getString(R.string.radical))
        riskTypeDialog =
            BottomListDialog(this, riskTypeList, object : BottomListDialog.Callback {
                override fun onItemClick(position: Int) {
                    if (position == 0 && riskType == RISK_LOW) {
                        return
                    } else if (position == 1 && riskType == RISK_MEDIUM) {
                        return
                    } else if (position == 2 && riskType == RISK_HIGH) {
                        return
                    }
                    AlertDialog.Builder(this@StrategySetActivity)
                        .setMessage(getString(R.string.switch_strategy_set_tips))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(
                            getString(R.string.confirm)
                        ) { dialog, _ ->
                            dialog.dismiss()
                            riskType = when (position) {
                                1 -> {
                                    RISK_MEDIUM
                                }
                                2 -> {
                                    RISK_HIGH
                                }
                                else -> {
                                    RISK_LOW
                                }
                            }
                            findViewById<TextView>(R.id.tv_risk_type).text =
                                riskTypeList[position]
                            // The matching template becomes the edited record, and the old id is
                            // written onto that template object so a save still updates the same
                            // record; if no template matches, tradeSetBean becomes null and the
                            // form falls back to systemSetBean and defaults.
                            tradeSetBean =
                                tradeSetTempList?.firstOrNull { it.type == riskType }?.also {
                                    it.id = tradeSetBean?.id
                                }
                            // Repoints systemSetBean at the new level and redraws every field.
                            refreshTradeSetTempList(riskType)
                        }.show()
                }

            }, false)
    }

    /**
     * Picks the template for riskType; if none matches, systemSetBean keeps its previous value,
     * and only when it is still null is the built-in default used. Always ends by redrawing the
     * form.
     */
    private fun refreshTradeSetTempList(riskType: String) {
        val list = tradeSetTempList
        if (!list.isNullOrEmpty()) {
            val tradeSetBean = list.firstOrNull { it.type == riskType }
            if (tradeSetBean != null) {
                systemSetBean = tradeSetBean
            }
        }

        if (systemSetBean == null) {
            systemSetBean = getDefaultSystemSetBean()
        }
        refreshStrategySet()
    }

    /**
     * Seven built-in rows whose mut doubles from 2 to 128, each amount being 15 times its mut (15
     * × 2 = 30 up to 15 × 128 = 1920); its "15", "0.013" and "0.003" literals match the fallbacks
     * in refreshStrategySet.
     */
    private fun getDefaultSystemSetBean(): TradeSetBean {
        val covers: java.util.ArrayList<TradeSetBean.Cover> = java.util.ArrayList<TradeSetBean.Cover>().also {
            it.add(TradeSetBean.Cover("30", "0.005", "0.035", "2", "0.013", "0.003"))
            it.add(TradeSetBean.Cover("60", "0.005", "0.04", "4", "0.013", "0.003"))
            it.add(TradeSetBean.Cover("120", "0.005", "0.045", "8", "0.013", "0.003"))
            it.add(TradeSetBean.Cover("240", "0.005", "0.052", "16", "0.013", "0.003"))
            it.add(TradeSetBean.Cover("480", "0.005", "0.08", "32", "0.013", "0.003"))
            it.add(TradeSetBean.Cover("960", "0.005", "0.1", "64", "0.013", "0.003"))
            it.add(TradeSetBean.Cover("1920", "0.005", "0.12", "128", "0.013", "0.003"))
        }
        return TradeSetBean(covers, RISK_MEDIUM, "15", 0, "0.013", "0.003")
    }

    /**
     * Fetches all system templates under a loading dialog; results arrive on the main thread, the
     * call is tied to the activity lifecycle, and the dialog is dismissed on success or failure.
     */
    private fun getTradeTempSet() {
        showLoadingDialog()
        HttpManager.apiService.getSystemTradeTempSet()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this@StrategySetActivity.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<TradeSetBean>>() {
                override fun onSuccess(response: List<TradeSetBean>?) {
                    // Stores the list in SystemCenter so refreshSysTempCache can reuse it on the
                    // next open.
                    SystemCenter.instance.setTradeSetList(response)
                    tradeSetTempList = response
                    refreshTradeSetTempList(RISK_MEDIUM)
                }

                // A failed fetch still fills the form, from whatever list is held or from the
                // built-in default.
                override fun onError(e: Throwable) {
                    refreshTradeSetTempList(RISK_MEDIUM)
                }
            })
    }

    /**
     * Fills every field from tradeSetBean, falling back to systemSetBean and then to literals; it
     * also rebuilds cover, so anything changed in the cover editors and not saved is replaced.
     */
    private fun refreshStrategySet() {
        // The first amount never comes from systemSetBean: stored value first, then the suggested
        // notional for the first symbol in symbol mode, else "15".
        val firstAmount: String = if (tradeSetBean?.firstAmount.isNullOrEmpty()) {
            if (type != TYPE_STRATEGY && !symbolList.isNullOrEmpty()) {
                val symbol = symbolList!![0]
                val exchangeSymbol =
                    ExchangeInfo.instance.getExchangeSymbol(exchange, symbol)
                val quoteAsset = ExchangeInfo.instance.getSymbolQuoteAsset(
                    exchangeSymbol,
                    symbol
                )
                SystemCenter.instance.getSuggestNotional(exchange ?: "binance", quoteAsset, symbol)
            } else {
                "15"
            }
        } else {
            // Passing through BigDecimal normalizes the text, for example "1E+1" is shown as "10".
            BigDecimal(tradeSetBean?.firstAmount ?: "15").toPlainString()
        }

        //一多
        findViewById<ImageView>(R.id.iv_open_double).isSelected =
            tradeSetBean?.ext?.openDouble == "1"

        // Price decimals come from the exchange only for exactly one symbol; none or several use
        // 8.
        val pricePrecision: Int = if (symbolList.isNullOrEmpty() || symbolList!!.size > 1) {
            8
        } else {
            ExchangeInfo.instance.getPriceDigits(exchange, symbolList!![0])
        }
        val amountDigits =
            if (symbolList.isNullOrEmpty()) 8 else ExchangeInfo.instance.getAmountDigits(exchange ?: "binance", symbolList!![0])
        // With the open-double toggle on, the stored amount is shown halved, cut down to
        // amountDigits; saveSettings doubles it back. Example: 15.01 with 2 digits gives 7.505,
        // cut to 7.50 and shown as 7.5, which saves as 15.0.
        if (findViewById<ImageView>(R.id.iv_open_double).isSelected) {
            findViewById<EditText>(R.id.edt_first_amount).setText(
                BigDecimal(firstAmount).divide(
                    BigDecimal("2"),
                    amountDigits,
                    RoundingMode.DOWN
                ).stripTrailingZeros().toPlainString()
            )
        } else {
            findViewById<EditText>(R.id.edt_first_amount).setText(firstAmount)
        }

        // The cover count is the size of whichever row list is used below, or 7 when neither bean
        // has rows.
        val count =
            if (tradeSetBean?.cover.isNullOrEmpty()) systemSetBean?.cover?.size
                ?: 7 else tradeSetBean?.cover?.size ?: 7
        findViewById<EditText>(R.id.edt_number).setText(count.toString())
        val profitRate = if (tradeSetBean?.takeProfitRate.isNullOrEmpty()) {
            if (systemSetBean?.takeProfitRate.isNullOrEmpty()) {
                "0.013"
            } else {
                systemSetBean?.takeProfitRate
            }
        } else {
            tradeSetBean?.takeProfitRate
        }
        // Stored fractions are shown as percents: 0.013 becomes 1.3.
        findViewById<EditText>(R.id.edt_profit_rate).setText(
            BigDecimal(profitRate).multiply(BigDecimal("100"))
                .stripTrailingZeros().toPlainString()
        )

        val profitBack = if (tradeSetBean?.takeProfitBack.isNullOrEmpty()) {
            if (systemSetBean?.takeProfitBack.isNullOrEmpty()) {
                "0.003"
            } else {
                systemSetBean?.takeProfitBack
            }
        } else {
            tradeSetBean?.takeProfitBack
        }
        findViewById<EditText>(R.id.edt_profit_back).setText(
            BigDecimal(profitBack).multiply(BigDecimal("100"))
                .stripTrailingZeros().toPlainString()
        )

        // Only the first row's back is shown, since refreshCover writes one shared back value into
        // every row.
        val coverBack = if (tradeSetBean?.cover.isNullOrEmpty()) {
            if (systemSetBean?.cover.isNullOrEmpty()) {
                "0.005"
            } else {
                systemSetBean?.cover?.get(0)?.back ?: "0.005"
            }
        } else {
            tradeSetBean?.cover?.get(0)?.back ?: "0.005"
        }
        findViewById<EditText>(R.id.edt_cover_back).setText(
            BigDecimal(coverBack).multiply(BigDecimal("100"))
                .stripTrailingZeros().toPlainString()
        )

        // Rows are copied into new Cover objects so later edits in refreshCover leave the source
        // beans untouched; if neither bean has rows, cover keeps its earlier contents.
        if (!tradeSetBean?.cover.isNullOrEmpty()) {
            cover.clear()
            for (c in tradeSetBean!!.cover!!) {
                cover.add(
                    TradeSetBean.Cover(
                        c.amount,
                        c.back,
                        c.rate,
                        c.mut,
                        c.takeProfitRate,
                        c.takeProfitBack
                    )
                )
            }
        } else if (!systemSetBean?.cover.isNullOrEmpty()) {
            cover.clear()
            for (c in systemSetBean!!.cover!!) {
                cover.add(
                    TradeSetBean.Cover(
                        c.amount,
                        c.back,
                        c.rate,
                        c.mut,
                        c.takeProfitRate,
                        c.takeProfitBack
                    )
                )
            }
        }

        if (count > 4) {
            findViewById<LinearLayout>(R.id.ll_sub_cover_profit).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_sub_profit_back).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_sub_cover_profit).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_sub_profit_back).visibility = View.GONE
        }
        // The sub-profit back field shows the fifth row's (index 4) takeProfitBack, the first row
        // with its own take-profit; with fewer than five rows or an empty value it falls back to
        // "0.005".
        val takeProfitBack = if (tradeSetBean?.cover.isNullOrEmpty()) {
            if (systemSetBean?.cover.isNullOrEmpty() || systemSetBean?.cover!!.size < 5) {
                "0.005"
            } else {
                systemSetBean?.cover?.get(4)?.takeProfitBack
                    ?.takeIf { it.isNotEmpty() }
                    ?: "0.005"
            }
        } else {
            if (tradeSetBean?.cover!!.size < 5) {
                "0.005"
            } else {
                tradeSetBean?.cover?.get(4)?.takeProfitBack
                    ?.takeIf { it.isNotEmpty() }
                    ?: "0.005"
            }
        }
        findViewById<EditText>(R.id.edt_sub_profit_back).setText(
            BigDecimal(takeProfitBack).multiply(BigDecimal("100"))
                .stripTrailingZeros().toPlainString()
        )

        // A missing loop value means 0; 1 shows the single-run label and hides the loop settings.
        loop = tradeSetBean?.loop ?: 0
        if (loop == 1) {
            findViewById<TextView>(R.id.tv_loop).text = getString(R.string.strategy_one)
            findViewById<LinearLayoutCompat>(R.id.ll_loop_set).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_loop).text = getString(R.string.strategy_loop)
            findViewById<LinearLayoutCompat>(R.id.ll_loop_set).visibility = View.VISIBLE
        }

        findViewById<EditText>(R.id.edt_max_open_price).inputType =
            InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
        // The price filter is reset on each refresh because pricePrecision depends on the current
        // symbol list.
        findViewById<EditText>(R.id.edt_max_open_price).filters = arrayOf(
            DecimalValueFilter().setDigits(pricePrecision)
        )
        val stopPrice = tradeSetBean?.stopPrice
        // An empty or zero stop price is treated as unset: blank text with a "-" hint.
        if (stopPrice.isNullOrEmpty() || stopPrice.toDouble() == 0.0) {
            findViewById<EditText>(R.id.edt_max_open_price).setText("")
            findViewById<EditText>(R.id.edt_max_open_price).hint = "-"
        } else {
            findViewById<EditText>(R.id.edt_max_open_price).setText(stopPrice)
        }
        val firstRate = tradeSetBean?.firstRate
        // firstRate is stored as a fraction and shown as (1 − firstRate) × 100; 0.98 shows as 2.
        // Values of 1 or more are treated as unset.
        if (firstRate.isNullOrEmpty() || firstRate.toDouble() >= 1.0) {
            findViewById<EditText>(R.id.edt_open_back_rate).setText("")
            findViewById<EditText>(R.id.edt_open_back_rate).hint = "-"
        } else {
            findViewById<EditText>(R.id.edt_open_back_rate).setText(
                BigDecimal("1").subtract(
                    BigDecimal(
                        tradeSetBean?.firstRate
                    )
                ).multiply(BigDecimal("100")).stripTrailingZeros().toPlainString()
            )
        }
    }

    /**
     * Syncs cover with the form: every existing row gets the form's shared back and
     * takeProfitBack, a default takeProfitRate of "0.013" if empty, and amount = first amount ×
     * mut; then rows are added or cut until cover.size equals the cover count.
     */
    private fun refreshCover() {
        val count =
            findViewById<EditText>(R.id.edt_number).text.toString().run {
                if (isEmpty()) 0 else toInt()
            }
        val firstAmountStr =
            findViewById<EditText>(R.id.edt_first_amount).text.toString().trim().run {
                // Empty fields are written back as "0" so the BigDecimal parses below succeed and
                // the field shows what was used.
                if (isEmpty()) {
                    findViewById<EditText>(R.id.edt_first_amount).setText("0")
                    "0"
                } else {
                    this
                }
            }
        val firstAmount = BigDecimal(firstAmountStr)
        val backStr =
            findViewById<EditText>(R.id.edt_cover_back).text.toString().trim().run {
                if (isEmpty()) {
                    findViewById<EditText>(R.id.edt_cover_back).setText("0")
                    "0"
                } else {
                    this
                }
            }
        // Form percent to stored fraction: 0.5 becomes 0.005.
        val back = BigDecimal(backStr)
            .divide(BigDecimal("100")).toPlainString()
        val takeProfitBackRate =
            findViewById<EditText>(R.id.edt_sub_profit_back).text.toString().trim().run {
                if (isEmpty()) {
                    findViewById<EditText>(R.id.edt_sub_profit_back).setText("0")
                    "0"
                } else {
                    this
                }
            }
        val takeProfitBack = BigDecimal(takeProfitBackRate)
            .divide(BigDecimal("100")).toPlainString()

        for (c in cover) {
            c.back = back
            c.takeProfitBack = takeProfitBack
            if (c.takeProfitRate.isNullOrEmpty()) {
                c.takeProfitRate = "0.013"
            }
            val mutStr = if (c.mut.isNullOrEmpty()) "0" else c.mut!!
            c.amount =
                firstAmount.multiply(BigDecimal(mutStr)).stripTrailingZeros()
                    .toPlainString()
        }
        // Growth first reuses systemSetBean rows by index (oldCount), then builds rows past the
        // template's end (newCount). Example with a 7-row template: 5 rows and count 10 give
        // oldCount 2 and newCount 3; 5 rows and count 6 give oldCount 1; 9 rows and count 10 give
        // newCount 1.
        if (count > cover.size) {
            var oldCount = 0
            var newCount = 0
            if (count <= (systemSetBean?.cover?.size ?: 0)) {
                oldCount = count - cover.size
            } else if (cover.size <= (systemSetBean?.cover?.size ?: 0)) {
                oldCount = (systemSetBean?.cover?.size ?: 0) - cover.size
                newCount = count - (systemSetBean?.cover?.size ?: 0)
            } else {
                newCount = count - cover.size
            }
            var plusCount: Int
            if (oldCount > 0) {
                // fill from the system template first
                plusCount = 0
                // Takes the template row at index cover.size, so each pass advances one row; back
                // and takeProfitBack still come from the form, not the template.
                do {
                    plusCount++
                    val c = systemSetBean!!.cover!![cover.size]
                    // An empty template mut becomes 2 to the row index, held at 2^7; row index 5
                    // gives 32.
                    val mut = if (c.mut.isNullOrEmpty()) {
                        val r = BigDecimal(
                            (2.0).pow(
                                if (cover.size < 7) {
                                    cover.size * 1.0
                                } else {
                                    7 * 1.0
                                }
                            ).toString()
                        )
                        r.stripTrailingZeros().toPlainString()
                    } else {
                        c.mut!!
                    }
                    val amount = firstAmount
                        .multiply(BigDecimal(mut)).stripTrailingZeros().toPlainString()
                    // Empty template rate and take-profit rate fall back to "0.05" and "0.013".
                    val rate = c.rate.ifEmpty { "0.05" }
                    val takeProfitRate = if (c.takeProfitRate.isNullOrEmpty()) "0.013" else c.takeProfitRate!!
                    cover.add(
                        TradeSetBean.Cover(
                            amount,
                            back,
                            rate,
                            mut,
                            takeProfitRate,
                            takeProfitBack
                        )
                    )
                } while (plusCount < oldCount)
            }
            if (newCount > 0) {
                // beyond the template: doubling multiples capped at 128
                plusCount = 0
                // Past the template, mut is 2 to the row index capped at 128: index 7 gives 128,
                // and index 9 gives 512, which is cut to 128.
                do {
                    plusCount++
                    var result =
                        BigDecimal((2.0).pow(cover.size * 1.0).toString())
                    var mut = result.stripTrailingZeros()
                        .toPlainString()
                    mut = if (mut.toDouble() > 128) {
                        "128"
                    } else {
                        mut
                    }
                    val amount =
                        firstAmount.multiply(BigDecimal(mut))
                            .stripTrailingZeros().toPlainString()
                    // Take-profit rate and rate are copied from the last row; rows past index 3
                    // never keep a zero take-profit rate, and an empty or zero rate becomes
                    // "0.04".
                    var takeProfitRate =
                        if (cover.isNotEmpty()) {
                            val lastTakeProfitRate = cover.last().takeProfitRate
                            if (lastTakeProfitRate.isNullOrEmpty()) "0.013" else lastTakeProfitRate
                        } else "0.013"
                    if (cover.size > 3 && takeProfitRate.toDouble() == 0.0) {
                        takeProfitRate = "0.013"
                    }
                    val rate =
                        if (cover.isNotEmpty()) {
                            val rate = cover.last().rate
                            if (rate.isEmpty() || rate.toDouble() == 0.0) "0.04" else rate
                        } else "0.04"
                    cover.add(
                        TradeSetBean.Cover(
                            amount,
                            back,
                            rate,
                            mut,
                            takeProfitRate,
                            takeProfitBack
                        )
                    )
                } while (plusCount < newCount)
            }
        } else if (count < cover.size) {
            // Shrinking keeps the first count rows, copied into new objects.
            val list = ArrayList<TradeSetBean.Cover>()
            for (i in 0 until count) {
                list.add(cover[i])
            }
            cover.clear()
            for (c in list) {
                cover.add(
                    TradeSetBean.Cover(
                        c.amount,
                        c.back,
                        c.rate,
                        c.mut,
                        c.takeProfitRate,
                        c.takeProfitBack
                    )
                )
            }
        }
    }

    /**
     * Reads the raw form text, checks fields in order and stops at the first failure with a toast,
     * syncs cover, checks each row, then builds the request and sends it by mode.
     */
    private fun saveSettings() {
        val firstAmountStr =
            findViewById<EditText>(R.id.edt_first_amount).text.toString().trim()
        val count =
            findViewById<EditText>(R.id.edt_number).text.toString().trim()
        val profitRate =
            findViewById<EditText>(R.id.edt_profit_rate).text.toString().trim()
        val profitBack =
            findViewById<EditText>(R.id.edt_profit_back).text.toString().trim()
        val coverBack =
            findViewById<EditText>(R.id.edt_cover_back).text.toString().trim()
        val takeProfitBack =
            findViewById<EditText>(R.id.edt_sub_profit_back).text.toString().trim()
        val stopPrice =
            findViewById<EditText>(R.id.edt_max_open_price).text.toString().trim()
        val firstRate =
            findViewById<EditText>(R.id.edt_open_back_rate).text.toString().trim()
        val remark =
            findViewById<EditText>(R.id.edt_remark).text.toString().trim()

        val symbols = symbolList
        if (type != TYPE_STRATEGY && !symbols.isNullOrEmpty()) {
            val symbol = symbols[0]
            val exchangeSymbol =
                ExchangeInfo.instance.getExchangeSymbol(exchange, symbol)
            val quoteAsset = ExchangeInfo.instance.getSymbolQuoteAsset(
                exchangeSymbol,
                symbol
            )
            // The minimum is read from the "binance" entry first; only an empty string there
            // retries with the chosen exchange, and a null result counts as "0".
            var minNotional = ExchangeInfo.instance.getMinNotional(
                "binance", symbol
            ) ?: "0"
            if (minNotional.isEmpty()) {
                minNotional = ExchangeInfo.instance.getMinNotional(
                    exchange ?: "binance", symbol
                ) ?: "0"
            }
            if (firstAmountStr.isEmpty() || firstAmountStr == "." || firstAmountStr.toDouble() < minNotional.toDouble()) {
                showToast(
                    this,
                    String.format(
                        resources.getString(R.string.first_amount_min),
                        OtherUtils.stripTrailingZeros(minNotional),
                        quoteAsset
                    )
                )
                return
            }
        } else {
            // Without a symbol there is no minimum, so any positive amount passes.
            if (firstAmountStr.isEmpty() || firstAmountStr == "." || firstAmountStr.toDouble() <= 0) {
                showToast(
                    this,
                    String.format(
                        resources.getString(R.string.first_amount_min),
                        "0",
                        ""
                    )
                )
                return
            }
        }
        if (count.isEmpty() || count == "." || count.toDouble() <= 0) {
            showToast(
                this,
                resources.getString(R.string.plz_cover_num)
            )
            return
        } else if (profitRate.isEmpty() || profitRate == "." || profitRate.toDouble() < 1) {
            showToast(
                this,
                resources.getString(R.string.profit_rate_tips1)
            )
            return
        } else if (profitBack.isEmpty() || profitBack == "." || profitBack.toDouble() >= profitRate.toDouble()) {
            showToast(
                this,
                resources.getString(R.string.profit_rate_tips2)
            )
            return
        } else if (coverBack.isEmpty() || coverBack == ".") {
            showToast(
                this,
                resources.getString(R.string.profit_back_tips2)
            )
            return
        } else if (takeProfitBack.isEmpty() || takeProfitBack == ".") {
            showToast(
                this,
                resources.getString(R.string.cover_profit_rate_tips)
            )
            return
        }

        // Brings cover in line with the count and shared fields just validated, before the per-row
        // checks.
        refreshCover()

        var error = false
        // Each row's rate must exceed the shared back as a fraction; back 0.5 gives 0.005, so a
        // row rate of 0.004 fails.
        for (c in cover) {
            if (BigDecimal(coverBack).divide(BigDecimal("100")).toDouble() >= c.rate.toDouble()) {
                error = true
            }
        }
        if (error) {
            showToast(this, resources.getString(R.string.profit_back_tips2))
            return
        }
        // Rows from index 4 carry their own take-profit rate, which must be at least 0.01, the
        // same value as TAKE_PROFIT_MIN.
        error = cover.size > 4 && (4 until cover.size).any { i ->
            cover[i].takeProfitRate!!.toDouble() < 0.01
        }
        if (error) {
            showToast(
                this,
                resources.getString(R.string.profit_rate_tips1)
            )
            return
        }
        // The shared sub-profit back, as a fraction, must stay below every such row's take-profit
        // rate.
        error =
            cover.size > 4 && (4 until cover.size).any { i ->
                BigDecimal(takeProfitBack).divide(BigDecimal("100")).toDouble() >= cover[i].takeProfitRate!!.toDouble()
            }
        if (error) {
            showToast(
                this,
                resources.getString(R.string.cover_profit_rate_tips)
            )
            return
        }

        val coverList = cover.map {
            TradeSetRequest.Cover(
                it.amount.toDouble(),
                it.back.toDouble(),
                it.rate.toDouble(),
                it.mut!!.toDouble(),
                it.takeProfitRate!!.toDouble(),
                it.takeProfitBack!!.toDouble()
            )
        } as ArrayList<TradeSetRequest.Cover>

        // Reuses the existing ext object and changes it in place, or starts a new Ext("1") when
        // there is none.
        val ext = tradeSetBean?.ext ?: TradeSetBean.Ext("1")
        ext.openDouble = if (findViewById<ImageView>(R.id.iv_open_double).isSelected) "1" else "0"
        // The field holds half the amount while open-double is on, so it is doubled back for the
        // request.
        val first = if (findViewById<ImageView>(R.id.iv_open_double).isSelected) {
            BigDecimal(firstAmountStr)
                .multiply(BigDecimal("2")).toPlainString()
        } else {
            firstAmountStr
        }
        // A batch save sends 0.0 for firstPrice; a single save keeps the existing value.
        val firstPrice = if (!symbols.isNullOrEmpty() && symbols.size > 1) {
            0.0
        } else {
            tradeSetBean?.firstPrice?.toDouble() ?: 0.0
        }
        // Percent fields go back to fractions; an empty stop price is sent as null.
        val tradeSetRequest = TradeSetRequest(
            coverList, exchange, ext, first.toDouble(), loop, null,
            BigDecimal(profitBack).divide(BigDecimal("100")).toDouble(),
            BigDecimal(profitRate).divide(BigDecimal("100")).toDouble(),
            firstPrice, if (stopPrice.isEmpty()) null else stopPrice.toDouble(),
            if (firstRate.isEmpty() || firstRate == "-" || firstRate.toDouble() <= 0 || firstRate.toDouble() >= 100) {
                null
            } else {
                BigDecimal("1").subtract(BigDecimal(firstRate).divide(BigDecimal("100")))
                    .toPlainString()
            }
        )
        // Remark, risk type and id go only into template saves; symbol saves go through tradeSet.
        if (type == TYPE_STRATEGY) {
            tradeSetRequest.type = riskType
            tradeSetRequest.remark = remark
            if (tradeSetBean != null) {
                tradeSetRequest.id = tradeSetBean!!.id
            }
            tradeTempSet(tradeSetRequest)
        } else {
            tradeSet(tradeSetRequest)
        }
    }

    /**
     * Does nothing when there are no symbols; several symbols go out in one batch call, each
     * paired with exchange, and a single symbol is set on the request itself.
     */
    private fun tradeSet(tradeSetRequest: TradeSetRequest) {
        if (symbolList.isNullOrEmpty()) {
            return
        }
        showLoadingDialog()
        val observable =
            if (symbolList!!.size > 1) {
                val symbols = ArrayList<TradeSetBatchRequest.Symbols>()
                for (symbol in symbolList!!) {
                    symbols.add(TradeSetBatchRequest.Symbols(symbol, exchange!!))
                }
                HttpManager.apiService.tradeSetBatch(
                    TradeSetBatchRequest(symbols, tradeSetRequest)
                )
            } else {
                tradeSetRequest.symbol = symbolList!![0]
                HttpManager.apiService.tradeSet(tradeSetRequest)
            }
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this@StrategySetActivity.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                // The screen closes with RESULT_OK only on success; failures go to DefaultObserver
                // and leave the form open.
                override fun onSuccess(response: JsonObject) {
                    setResult(RESULT_OK)
                    finish()
                }
            })
    }

    /**
     * Saves a strategy template under the same loading, lifecycle and close-on-success pattern as
     * tradeSet.
     */
    private fun tradeTempSet(tradeSetRequest: TradeSetRequest) {
        showLoadingDialog()
        HttpManager.apiService.tradeTempSet(tradeSetRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this@StrategySetActivity.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(response: JsonObject) {
                    setResult(RESULT_OK)
                    finish()
                }
            })
    }

    /**
     * Merges child screen results into cover or tradeSetBean; results without RESULT_OK or data
     * are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_COVER_SET) {
                val cover = data.getParcelableArrayListExtra<CoverBean>("extra_cover")
                val firstAmountStr =
                    findViewById<EditText>(R.id.edt_first_amount).text.toString().trim()
                // The editor was opened after refreshCover, which writes "0" into empty amount and
                // back fields, so these parses see a number.
                val firstAmount = BigDecimal(firstAmountStr)
                val backStr =
                    findViewById<EditText>(R.id.edt_cover_back).text.toString().trim()
                val back = BigDecimal(backStr)
                    .divide(BigDecimal("100")).toPlainString()
                var i = 0
                // Rows are merged by index only when the returned list matches cover in size; mut
                // and rate come from the editor, amount is recomputed from the current first
                // amount, and back is reset from the form.
                if (!cover.isNullOrEmpty() && cover.size == this.cover.size) {
                    while (i < this.cover.size) {
                        val c = this.cover[i]
                        val coverBean = cover[i]
                        c.mut = coverBean.mut
                        c.rate = coverBean.rate!!
                        c.amount =
                            firstAmount
                                .multiply(BigDecimal(coverBean.mut)).stripTrailingZeros()
                                .toPlainString()
                        c.back = back
                        i++
                    }
                }
            } else if (requestCode == REQUEST_COVER_PROFIT) {
                val cover =
                    data.getParcelableArrayListExtra<CoverProfitBean>("extra_cover_profit")
                val backStr =
                    findViewById<EditText>(R.id.edt_sub_profit_back).text.toString().trim()
                val back = BigDecimal(backStr)
                    .divide(BigDecimal("100")).toPlainString()
                // The returned list covers only rows from index 4 on, so its size plus 4 must
                // equal cover.size; index i maps to row i + 4.
                if (!cover.isNullOrEmpty() && cover.size + 4 == this.cover.size) {
                    for (i in cover.indices) {
                        val c = this.cover[i + 4]
                        val coverBean = cover[i]
                        c.takeProfitRate = coverBean.takeProfitRate
                        c.takeProfitBack = back
                    }
                }
            } else if (requestCode == REQUEST_SELECT_SET) {
                // A picked saved setting replaces the edited record and redraws every field.
                val tradeSetBean = data.getSerializableExtra("EXTRA_SET") as TradeSetBean?
                if (tradeSetBean != null) {
                    this.tradeSetBean = tradeSetBean
                    refreshStrategySet()
                }
            }
        }
    }

    /**
     * One-button info dialog used for the explanation texts in onClick.
     */
    private fun showAlertDialog(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.i_know), null).show()
    }

    /**
     * Live border coloring for each field except index 6; it acts only while editing and while
     * that field has focus, so the setText calls in refreshStrategySet leave borders alone.
     */
    private fun initEditErrorListener() {
        for ((index, editText) in edtViewList.withIndex()) {
            if (index == 6) {
                continue
            }
            editText.addTextChangedListener(EditTextWatcher(editText) { view, _ ->
                val pos = view.tag as Int
                if (isEdit) {
                    if (edtViewList[pos].isFocused) {
                        onEditTextChange(pos)
                    }
                }
            })
        }
    }

    /**
     * When a field loses focus, a valid value returns its frame to the neutral background, while
     * an invalid one keeps the error border.
     */
    private fun initEditFocusListener() {
        for ((index, editText) in edtViewList.withIndex()) {
            if (index == 6) {
                continue
            }
            editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    val pos = v.tag as Int
                    if (!isEditViewError(pos)) {
                        edtBgViewList[pos].setBackgroundResource(R.drawable.bg_corner_8_bg2_shape)
                    }
                }
            }
        }
    }

    /**
     * Invalid input gets the error border drawable and valid input the confirming border drawable.
     */
    private fun onEditTextChange(pos: Int) {
        if (isEditViewError(pos)) {
            edtBgViewList[pos].setBackgroundResource(R.drawable.bg_stroke_fb6120_corner_8_bg2_shape)
        } else {
            edtBgViewList[pos].setBackgroundResource(R.drawable.bg_stroke_07b53b_corner_8_bg2_shape)
        }
    }

    /**
     * Per-index check that mirrors saveSettings, so the border and the save outcome agree; index 6
     * and unknown positions are never flagged.
     */
    private fun isEditViewError(pos: Int): Boolean {
        return when (pos) {
            0 -> {
                val edt = edtViewList[pos].text.toString()
                if (type != TYPE_STRATEGY && !symbolList.isNullOrEmpty()) {
                    val symbol = symbolList!![0]
                    var minNotional = ExchangeInfo.instance.getMinNotional(
                        "binance", symbol
                    ) ?: "0"
                    if (minNotional.isEmpty()) {
                        minNotional = ExchangeInfo.instance.getMinNotional(
                            exchange ?: "binance", symbol
                        ) ?: "0"
                    }
                    // The minimum lookup repeats saveSettings: the "binance" entry first, the
                    // chosen exchange when that is empty.
                    edt.isEmpty() || edt == "." || edt.toDouble() <= 0 || edt.toDouble() < minNotional.toDouble()
                } else {
                    edt.isEmpty() || edt == "." || edt.toDouble() <= 0
                }
            }
            1 -> {
                val edt = edtViewList[pos].text.toString()
                edt.isEmpty() || edt == "." || edt.toDouble() <= 0
            }
            2 -> {
                val edt = edtViewList[pos].text.toString()
                val edtProfitBack =
                    findViewById<EditText>(R.id.edt_profit_back).text.toString().trim()
                // The profit rate is flagged below 1 percent or below the current back value.
                edt.isEmpty() || edt == "." || edt.toDouble() < 1 || (
                        edtProfitBack.isNotEmpty() && edt.toDouble() < edtProfitBack.toDouble()
                        )
            }
            3 -> {
                val edt = edtViewList[pos].text.toString()
                val edtProfitRate =
                    findViewById<EditText>(R.id.edt_profit_rate).text.toString().trim()
                // The profit back is flagged when it reaches the profit rate; an empty rate field
                // skips that comparison.
                edt.isEmpty() || edt == "." || (
                        edtProfitRate.isNotEmpty() && edt.toDouble() >= edtProfitRate.toDouble()
                        )
            }
            4, 5 -> {
                val edt = edtViewList[pos].text.toString()
                edt.isEmpty() || edt == "."
            }
            // The open back rate may stay empty, being optional, but 100 or more is flagged,
            // matching the range saveSettings sends.
            7 -> {
                val edt = edtViewList[pos].text.toString()
                edt == "." || (edt.isNotEmpty() && edt.toDouble() >= 100)
            }
            else -> {
                false
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_risk_type -> {
                riskTypeDialog?.show()
            }

            //一多
            R.id.iv_open_double -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                val iv_open_double = findViewById<ImageView>(R.id.iv_open_double)
                iv_open_double.isSelected = !iv_open_double.isSelected
            }

            R.id.ll_cover_set -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                // Runs first so the editor gets rows that match the current count and shared
                // fields; isEdit tells it whether editing is allowed.
                refreshCover()
                val list = java.util.ArrayList<CoverBean>()
                for (c in cover) {
                    list.add(
                        CoverBean(
                            c.back,
                            c.rate,
                            c.mut)
                    )
                }
                CoverSetActivity.start(this, list, isEdit, REQUEST_COVER_SET)
            }

            R.id.ll_sub_cover_profit -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                refreshCover()
                val list = java.util.ArrayList<CoverProfitBean>()
                // Only rows from index 4 on are sent, matching the +4 offset in onActivityResult.
                for (i in 4 until cover.size) {
                    val c = cover[i]
                    list.add(CoverProfitBean(c.takeProfitRate, c.takeProfitBack))
                }
                CoverProfitSetActivity.start(this, list, isEdit, REQUEST_COVER_PROFIT)
            }

            R.id.tv_loop -> {
                // Toggles between loop (0) and single run (1), hiding the loop settings for single
                // run.
                if (loop == 0) {
                    loop = 1
                    findViewById<TextView>(R.id.tv_loop).text =
                        getString(R.string.strategy_one)
                    findViewById<LinearLayoutCompat>(R.id.ll_loop_set).visibility = View.GONE
                } else {
                    loop = 0
                    findViewById<TextView>(R.id.tv_loop).text =
                        getString(R.string.strategy_loop)
                    findViewById<LinearLayoutCompat>(R.id.ll_loop_set).visibility = View.VISIBLE
                }
            }
            R.id.tv_max_open_price -> {
                showAlertDialog(getString(R.string.max_open_price_dec))
            }

            R.id.tv_open_back_rate -> {
                showAlertDialog(getString(R.string.open_back_rate_dec))
            }

            R.id.tv_select_strategy_set -> {
                if (OtherUtils.isFastClick()) {
                    return
                }
                // The picked setting returns through REQUEST_SELECT_SET in onActivityResult.
                MineStrategySetActivity.startForResult(this, REQUEST_SELECT_SET)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_strategy_set
    }
}
