package com.elmevex.royalq.home

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.dialog.StartLossDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.home.adapter.BatchSettingPageAdapter
import com.elmevex.royalq.home.adapter.MartinStrategyAdapter
import com.elmevex.royalq.module.BatchSetting
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.transaction.StrategySetActivity
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.showToast
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpFragment
import io.dcloud.component.common.utils.UserInfo

/**
 * Lists the symbols for one exchange and runs batch actions over the symbols checked in the
 * adapter.
 */
class SymbolFragment : MvpFragment<BaseContract.View, BaseContract.Presenter>(), BaseContract.View {

    companion object {
        /**
         * The exchange is stored under "extra_exchange", and any reader of the arguments must use
         * the same key.
         */
        fun newInstance(exchange: String): SymbolFragment {
            val fragment = SymbolFragment()
            val bundle = Bundle()
            bundle.putString("extra_exchange", exchange)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * This stays "binance" until assigned. It is used for the StrategySetActivity launch and for
     * the API key lookup.
     */
    var exchange: String = "binance"
    private var adapter: MartinStrategyAdapter? = null

    private fun initBatchView() {
        // This only validates the selection. It toasts when nothing is checked or when any checked
        // symbol has an empty setStatus.
        requireView().findViewById<TextView>(R.id.tv_batch).setOnClickListener {
            // This is null when the fragment's adapter has not been set.
            var symbols = adapter?.checkList
            if (null == symbols || symbols.isEmpty()) {
                showToast(
                    requireContext(),
                    resources.getString(R.string.plz_select_coin)
                )
                return@setOnClickListener
            } else {
                var isEnable = true
                for (symbolsBean in symbols) {
                    if (symbolsBean.setStatus.isNullOrEmpty()) {
                        isEnable = false
                        break
                    }
                }
                if (!isEnable) {
                    showToast(
                        requireContext(),
                        resources.getString(R.string.trade_set_tips)
                    )
                    return@setOnClickListener
                }
            }
        }
        // This builds three pages: four strategy actions, four cover actions and one price action.
        // The number of pages sets the number of indicator dots.
        val viewPagerDataList = ArrayList<List<String>>()

        val strategyList = ArrayList<String>()
        strategyList.add(BatchSetting.TRADE_SETTING.name)
        strategyList.add(BatchSetting.CLEARANCE.name)
        strategyList.add(BatchSetting.START.name)
        strategyList.add(BatchSetting.STOP.name)
        viewPagerDataList.add(strategyList)

        val coverList = ArrayList<String>()
        coverList.add(BatchSetting.ONE_SHOT.name)
        coverList.add(BatchSetting.CYCLE.name)
        coverList.add(BatchSetting.START_COVER.name)
        coverList.add(BatchSetting.STOP_COVER.name)

        viewPagerDataList.add(coverList)

        val priceList = ArrayList<String>()
        priceList.add(BatchSetting.START_PRICE.name)
        viewPagerDataList.add(priceList)

        // The dots are cleared first so that running this again does not append a second set.
        requireView().findViewById<LinearLayout>(R.id.ll_indicator).removeAllViews()
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val size = viewPagerDataList.size
        if (size > 0) {
            for (i in 0 until size) {
                val imageView = ImageView(requireContext())
                imageView.setImageResource(R.drawable.bg_rect_indicator)
                //默认第一位选中
                imageView.isEnabled = i == 0
                requireView().findViewById<LinearLayout>(R.id.ll_indicator).addView(imageView, layoutParams)
            }
        }
        val adapter = BatchSettingPageAdapter(requireContext(), viewPagerDataList)
        requireView().findViewById<ViewPager2>(R.id.pager_batch).adapter = adapter
        adapter.setOnItemClickListener(object : BatchSettingPageAdapter.OnItemClickListener {
            override fun onItemClick(name: String) {
                // Actions are matched on the enum name strings, so the page lists above and these
                // comparisons must both use BatchSetting .name.
                if (BatchSetting.TRADE_SETTING.name == name) {
                    var symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    // Only the symbol strings are passed on. The null argument is passed together
                    // with the exchange and the symbol list.
                    var symbolList = ArrayList<String>()
                    for (item in symbols) {
                        symbolList.add(item.symbol)
                    }
                    StrategySetActivity.start(requireContext(), null, exchange, symbolList)
                    return
                }
                if (BatchSetting.CLEARANCE.name == name) {
                    var symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    //过滤无仓位的
                    val datas = ArrayList<SymbolsBean>()
                    for (itemCheck in symbols) {
                        if (!itemCheck.tradeQty.isNullOrEmpty() && itemCheck.tradeQty.toDouble() > 0) {
                            datas.add(itemCheck)
                        }
                    }
                    checkSymbolStartEnable(datas) {
                        clearanceBatch(datas)
                    }
                    return
                }
                if (BatchSetting.START.name == name) {
                    // The checks run in a fixed order: expired membership, invalid membership,
                    // exchange connection, API key for this exchange, and only then the selection.
                    // A user with nothing checked is still redirected first. A null userBean skips
                    // both membership checks.
                    val userBean = UserInfo.getInstance().getUserBean()
                    if (userBean?.isMembershipExpired() == true) {
                        val expiredDialog = ExpiredDialog(requireContext()) {
                            startActivity(
                                Intent(
                                    requireContext(),
                                    RequiredLoadingActivity::class.java
                                )
                            )
                        }
                        expiredDialog.show()
                        return
                    }
                    if (userBean != null && !userBean.isMembershipValid()) {
                        this@SymbolFragment.startActivity(
                            Intent(
                                requireContext(),
                                RequiredLoadingActivity::class.java
                            )
                        )
                        return
                    }
                    val userInfo = UserInfo.getInstance()
                    if (!userInfo.isExchangeConnect()) {
                        startActivity(
                            Intent(
                                requireContext(),
                                RequiredLoadingActivity::class.java
                            )
                        )
                        return
                    }
                    val exchangeInfo = ExchangeInfo.getInstance()
                    val exchangeApi = exchangeInfo.getExchangeApi(exchange)
                    // A null exchangeApi also counts as empty here, because the safe call yields
                    // null.
                    if (exchangeApi?.apiKey.isNullOrEmpty()) {
                        val exchangeStr = AppUtil.getExchangeStr(requireContext(), exchange)
                        var message = getString(R.string.required_api_continue)
                        // Fills the format placeholder in the resource string with the exchange's
                        // display name.
                        message = String.format(message, exchangeStr)
                        val newAlertDialog = NewAlertDialog(
                            requireContext(),
                            getString(R.string.action_required),
                            message,
                            getString(R.string.later),
                            getString(R.string.go_connect)
                        ) {
                            startActivity(
                                Intent(
                                    requireContext(),
                                    RequiredLoadingActivity::class.java
                                )
                            )
                        }
                        newAlertDialog.show()
                        return
                    }
                    var symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    // One checked symbol with an empty setStatus aborts the whole batch. Otherwise
                    // only symbols in "stop" are started; for example, checked [stop, start, stop]
                    // sends two.
                    var isEnable = true
                    var tempList = ArrayList<SymbolsBean>()
                    for (symbolsBean in symbols) {
                        if (symbolsBean.setStatus.isNullOrEmpty()) {
                            isEnable = false
                            break
                        }
                        if (symbolsBean.setStatus == "stop") {
                            tempList.add(symbolsBean)
                        }
                    }
                    if (!isEnable) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.trade_set_tips)
                        )
                        return
                    }
                    checkSymbolStartEnable(tempList) {
                        tradeStartBatch(tempList)
                    }
                    return
                }
                if (BatchSetting.STOP.name == name) {
                    var symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    // Only symbols currently in "start" are stopped. The confirmation is always
                    // shown, but no request is sent when none qualify.
                    var startList = ArrayList<SymbolsBean>()
                    for (symbolsBean in symbols) {
                        if (symbolsBean.setStatus == "start") {
                            startList.add(symbolsBean)
                        }
                    }
                    showAlertDialog(resources.getString(R.string.strategy_stop_tip)) { di, which ->
                        di.dismiss()
                        if (startList.isNotEmpty()) {
                            tradeStopBatch(startList)
                        }
                    }
                    return
                }
                if (BatchSetting.ONE_SHOT.name == name) {
                    val symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    var isEnable = true
                    for (symbolsBean in symbols) {
                        if (symbolsBean.setStatus.isNullOrEmpty()) {
                            isEnable = false
                            break
                        }
                    }
                    if (!isEnable) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.trade_set_tips)
                        )
                        return
                    }
                    //过滤跟当前状态相同的
                    var lists = ArrayList<SymbolsBean>()
                    for (symbolsBean in symbols) {
                        if (!symbolsBean.setStatus.isNullOrEmpty() && symbolsBean.loop == 0) {
                            lists.add(symbolsBean)
                        }
                    }
                    setLoopBatch(lists, 1)
                    return
                }
                if (BatchSetting.CYCLE.name == name) {
                    var symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    var isEnable = true
                    for (symbolsBean in symbols) {
                        if (symbolsBean.setStatus.isNullOrEmpty()) {
                            isEnable = false
                            break
                        }
                    }
                    if (!isEnable) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.trade_set_tips)
                        )
                        return
                    }
                    //过滤跟当前状态相同的
                    var lists = ArrayList<SymbolsBean>()
                    for (symbolsBean in symbols) {
                        if (!symbolsBean.setStatus.isNullOrEmpty() && symbolsBean.loop == 1) {
                            lists.add(symbolsBean)
                        }
                    }
                    setLoopBatch(lists, 0)
                    return
                }
                if (BatchSetting.START_COVER.name == name) {
                    val symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    // Cover start is sent for every checked symbol, with no setStatus check or
                    // state filtering.
                    showAlertDialog(resources.getString(R.string.open_call_tips)) { di, which ->
                        di.dismiss()
                        coverStatus(symbols, "start")
                    }
                    return
                }
                if (BatchSetting.STOP_COVER.name == name) {
                    val symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    // Cover stop is also sent for every checked symbol, with no setStatus check.
                    showAlertDialog(resources.getString(R.string.close_call_tips)) { di, which ->
                        di.dismiss()
                        coverStatus(symbols, "stop")
                    }
                    return
                }
                if (BatchSetting.START_PRICE.name == name) {
                    val symbols = this@SymbolFragment.adapter?.checkList
                    if (null == symbols || symbols.isEmpty()) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.plz_select_coin)
                        )
                        return
                    }
                    var isEnable = true
                    for (symbolsBean in symbols) {
                        if (symbolsBean.setStatus.isNullOrEmpty()) {
                            isEnable = false
                            break
                        }
                    }
                    if (!isEnable) {
                        showToast(
                            requireContext(),
                            resources.getString(R.string.trade_set_tips)
                        )
                        return
                    }
                    // Every checked symbol needs a setStatus first. The price string from the
                    // dialog is sent unchanged to all checked symbols.
                    var startLossDialog = StartLossDialog(requireContext(), object : StartLossDialog.Callback {
                        override fun onConfirm(price: String) {
                            setStartPriceBatch(symbols, price)
                        }
                    })
                    startLossDialog.show()
                    return
                }
            }
        })
        requireView().findViewById<ViewPager2>(R.id.pager_batch)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // 指示器跟随当前页
                    val indicator = requireView().findViewById<LinearLayout>(R.id.ll_indicator)
                    // getChildAt is null-safe, so a page index without a matching dot is ignored
                    // instead of throwing.
                    for (i in viewPagerDataList.indices) {
                        indicator.getChildAt(i)?.isEnabled = i == position
                    }
                }
            })

        // The TextView's selected state is the toggle. Selecting marks and adds every row to the
        // check list, and deselecting reverses it.
        requireView().findViewById<TextView>(R.id.tv_check_all).setOnClickListener {
            val checkAll = it as TextView
            val isSelect = checkAll.isSelected
            checkAll.isSelected = !isSelect
            if (!isSelect) {
                for (symbolsBean in this@SymbolFragment.adapter?.datas!!) {
                    symbolsBean.isSelect = true
                    this@SymbolFragment.adapter?.addCheckList(symbolsBean)
                }
                checkAll.text = getResources().getString(R.string.cancel)
            } else {
                for (symbolsBean in this@SymbolFragment.adapter?.datas!!) {
                    symbolsBean.isSelect = false
                    this@SymbolFragment.adapter?.removeCheckList(symbolsBean)
                }
                checkAll.text = getResources().getString(R.string.select_all)
            }
            // A full refresh redraws every row's check mark after the bulk change.
            this@SymbolFragment.adapter?.notifyDataSetChanged()
        }
    }

}
