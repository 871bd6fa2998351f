/*
 * Shows the current user's trade settings for one exchange, sorted by total profit, and lets the
 * user switch exchange from a drop-down popup. init wires the RecyclerView, builds the popup and
 * calls refreshExchange, which updates the exchange label and logo and then fetches trade
 * settings. After that fetch, symbol logos are copied in from a support-symbol list cached on
 * SystemCenter. If that cache is empty for the exchange, it is fetched and stored before the logos
 * are applied. The exchange field is the state that every request and lookup reads.
 */
package com.elmevex.royalq.transaction

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.dialog.ListPopupWindow
import com.elmevex.royalq.module.SupportSymbolBean
import com.elmevex.royalq.module.TradeSetBean
import com.elmevex.royalq.transaction.adapter.BillSymbolAdapter
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BillSymbolFragment : BaseFragment() {

    private var adapter: BillSymbolAdapter? = null
    private var profitPopupWindow: ListPopupWindow? = null
    /**
     * Trade settings from the last successful fetch, sorted by profit; it is handed to the
     * adapter, and refreshSymbolLogo later writes logos into these same items.
     */
    private var list: List<TradeSetBean>? = null

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // The !! calls require the fragment's view to exist, so this must only run once the layout
        // is inflated.
        view?.findViewById<RecyclerView>(R.id.recycler_view)!!.layoutManager = LinearLayoutManager(requireContext())
        adapter = BillSymbolAdapter(requireContext())
        view?.findViewById<RecyclerView>(R.id.recycler_view)!!.adapter = adapter
        initProfitPop()
        view?.findViewById<LinearLayout>(R.id.layout_exchange)!!.setOnClickListener {
            profitPopupWindow?.showAsDropDown(it, 0, 0, 0)
        }
        // The first load uses the default exchange value, so Binance data is requested before the
        // user picks anything.
        refreshExchange()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_bill_symbol
    }

    /**
     * Key of the selected exchange, sent as-is to both API calls. A value outside the five
     * constants shows the Binance label and logo, but the request still sends that raw value.
     */
    var exchange = "binance"

    /**
     * Each call re-renders the header and starts a new trade-set request, so callers that change
     * exchange must call this for the list to follow.
     */
    fun refreshExchange() {
        when (exchange) {
            EXCHANGE_BINANCE -> {
                view?.findViewById<TextView>(R.id.tv_exchange)!!.text = AppUtil.getExchangeStr(requireContext(), EXCHANGE_BINANCE)
                view?.findViewById<ImageView>(R.id.iv_exchange_logo)!!.setImageResource(R.drawable.ic_binance_large_white)
            }
            EXCHANGE_HUOBI -> {
                view?.findViewById<TextView>(R.id.tv_exchange)!!.text = AppUtil.getExchangeStr(requireContext(), EXCHANGE_HUOBI)
                view?.findViewById<ImageView>(R.id.iv_exchange_logo)!!.setImageResource(R.drawable.ic_huobi_large_white)
            }
            EXCHANGE_COINBASEPRO -> {
                view?.findViewById<TextView>(R.id.tv_exchange)!!.text = AppUtil.getExchangeStr(requireContext(), EXCHANGE_COINBASEPRO)
                view?.findViewById<ImageView>(R.id.iv_exchange_logo)!!.setImageResource(R.drawable.ic_coinbase_large_white)
            }
            EXCHANGE_INDODAX -> {
                view?.findViewById<TextView>(R.id.tv_exchange)!!.text = AppUtil.getExchangeStr(requireContext(), EXCHANGE_INDODAX)
                view?.findViewById<ImageView>(R.id.iv_exchange_logo)!!.setImageResource(R.drawable.ic_indodax_large_white)
            }
            EXCHANGE_KRAKEN -> {
                view?.findViewById<TextView>(R.id.tv_exchange)!!.text = AppUtil.getExchangeStr(requireContext(), EXCHANGE_KRAKEN)
                view?.findViewById<ImageView>(R.id.iv_exchange_logo)!!.setImageResource(R.drawable.ic_kraken_large_white)
            }
            else -> {
                // Fallback so an unknown key still shows a valid label and logo instead of leaving
                // stale ones.
                view?.findViewById<TextView>(R.id.tv_exchange)!!.text = AppUtil.getExchangeStr(requireContext(), EXCHANGE_BINANCE)
                view?.findViewById<ImageView>(R.id.iv_exchange_logo)!!.setImageResource(R.drawable.ic_binance_large_white)
            }
        }
        getTradeSet()
    }

    /**
     * keyList and nameList are built in the same order so a popup position maps back to its key by
     * index. For example, server entries of huobi, an unrecognised key, then kraken give keys
     * [huobi, kraken]; picking position 1 selects kraken.
     */
    private fun initProfitPop() {
        val keyList = mutableListOf<String>()
        val nameList = arrayListOf<String>()
        // With no server list, only Binance is offered.
        if (SystemCenter.instance.exchangeList.isNullOrEmpty()) {
            keyList.add(EXCHANGE_BINANCE)
        } else {
            SystemCenter.instance.exchangeList?.forEach {
                if (it.exchange == EXCHANGE_BINANCE ||
                    it.exchange == EXCHANGE_HUOBI ||
                    it.exchange == EXCHANGE_COINBASEPRO ||
                    it.exchange == EXCHANGE_INDODAX ||
                    it.exchange == EXCHANGE_KRAKEN
                ) {
                    keyList.add(it.exchange)
                }
            }
        }
        // Every key in keyList matches one of these branches, so nameList ends with the same
        // length and order as keyList.
        keyList.forEach {
            when (it) {
                EXCHANGE_BINANCE -> {
                    nameList.add(AppUtil.getExchangeStr(requireContext(), it))
                }
                EXCHANGE_HUOBI -> {
                    nameList.add(AppUtil.getExchangeStr(requireContext(), it))
                }
                EXCHANGE_COINBASEPRO -> {
                    nameList.add(AppUtil.getExchangeStr(requireContext(), it))
                }
                EXCHANGE_INDODAX -> {
                    nameList.add(AppUtil.getExchangeStr(requireContext(), it))
                }
                EXCHANGE_KRAKEN -> {
                    nameList.add(AppUtil.getExchangeStr(requireContext(), it))
                }
            }
        }
        // An out-of-range position falls back to Binance. Picking the already-selected exchange
        // does nothing, so no request is repeated.
        profitPopupWindow = ListPopupWindow(requireContext(), nameList) { position: Int ->
            val selector = if (position < keyList.size) keyList[position] else EXCHANGE_BINANCE
            if (exchange != selector) {
                exchange = selector
                refreshExchange()
            }
        }
    }

    /**
     * The loading dialog is dismissed in doFinally, which runs on success, error or disposal.
     * bindToLifecycle ends the subscription with the fragment's lifecycle.
     */
    private fun getTradeSet() {
        showLoadingDialog()
        HttpManager.apiService.getTradeSet(exchange, null, UserInfo.instance.userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<TradeSetBean>>() {
                override fun onSuccess(t: List<TradeSetBean>?) {
                    // A null total profit gives a null key, and null compares lowest, so those
                    // rows go last. A null response leaves the field null and gives the adapter
                    // null.
                    this@BillSymbolFragment.list = t?.sortedByDescending {
                        return@sortedByDescending it.totalProfit?.toDouble()
                    }
                    adapter?.setData(list)
                    // This local shadows the field and holds the cached support symbols. It is not
                    // the trade-set list.
                    val list = getSupportSymbolList(exchange)
                    if (list.isNullOrEmpty()) {
                        getSupportSymbols()
                    } else {
                        refreshSymbolLogo()
                    }
                }
            })
    }

    /**
     * An unrecognised exchange returns null, which makes getTradeSet treat the cache as empty and
     * fetch support symbols.
     */
    private fun getSupportSymbolList(exchange: String): List<SupportSymbolBean>? {
        return when (exchange) {
            EXCHANGE_BINANCE -> {
                SystemCenter.instance.binanceSupportSymbolList
            }
            EXCHANGE_HUOBI -> {
                SystemCenter.instance.huobiSupportSymbolList
            }
            EXCHANGE_COINBASEPRO -> {
                SystemCenter.instance.coinbaseSupportSymbolList
            }
            EXCHANGE_INDODAX -> {
                SystemCenter.instance.indodaxSupportSymbolList
            }
            EXCHANGE_KRAKEN -> {
                SystemCenter.instance.krakenSupportSymbolList
            }
            else -> null
        }
    }

    private fun getSupportSymbols() {
        showLoadingDialog()
        // Captured so the response is cached under the exchange that was requested, even if the
        // user switches before it returns; the logo refresh still reads the current exchange.
        val requestExchange = exchange
        HttpManager.apiService.getSupportSymbols(requestExchange)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<SupportSymbolBean>() {
                override fun onSuccess(t: List<SupportSymbolBean>?, total: Int) {
                    // 币对排序
                    val list = if (t.isNullOrEmpty()) null else ArrayList(t)
                    // Sorting by symbol first and then stably by sort descending orders by sort,
                    // with ties kept alphabetical. For example, ETH(2), BTC(2), XRP(5) becomes
                    // XRP, BTC, ETH.
                    if (list != null && list.size > 1) {
                        list.sortBy { it.symbol }
                    }
                    if (list != null && list.size > 1) {
                        list.sortByDescending { it.sort.toInt() }
                    }
                    // An empty response is stored as null, so the next trade-set load for this
                    // exchange requests the symbols again.
                    SystemCenter.instance.setSupportSymbolBeanList(requestExchange, list)
                    // 刷新币对Logo
                    refreshSymbolLogo()
                }
            })
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun refreshSymbolLogo() {
        // For each trade-setting item, the first support entry with the same exchange and a
        // case-insensitive symbol match supplies the logo. Items with no match keep whatever logo
        // they had.
        val supportList = getSupportSymbolList(exchange)
        list?.forEach { bean ->
            if (supportList == null) return@forEach
            for (data in supportList) {
                if (bean.exchange == data.exchange && bean.symbol.equals(data.symbol, true)) {
                    bean.logo = data.logo
                    break
                }
            }
        }
        // Runs even when nothing matched or the support list was null, so the adapter always
        // redraws after a load.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Exchange keys sent to the API and compared against the entries in SystemCenter's exchange
     * list.
     */
    companion object {
        private const val EXCHANGE_BINANCE = "binance"
        private const val EXCHANGE_HUOBI = "huobi"
        private const val EXCHANGE_COINBASEPRO = "coinbasepro"
        private const val EXCHANGE_INDODAX = "indodax"
        private const val EXCHANGE_KRAKEN = "kraken"
    }

}
