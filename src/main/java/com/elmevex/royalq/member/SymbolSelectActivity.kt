/*
 * Lets the user pick trading symbols from one exchange's supported list and send them in a
 * collection request, then returns RESULT_OK to the caller. init reads the exchange and the
 * already-collected symbols from the intent. It wires up the adapter, the search box, the exchange
 * popup and the title-bar action, then calls refreshData, which uses the list cached in
 * SystemCenter or fetches one through getSupportSymbols. refreshRecycler rebuilds showList, the
 * shared list that item clicks, search filtering and submission all read. An RxBus subscription
 * redraws rows while the activity lives and is unregistered in onDestroy.
 */
package com.elmevex.royalq.member

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.dialog.ListPopupWindow
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.member.adpater.SymbolSelectAdapter
import com.elmevex.royalq.module.CollSymbolsRequest
import com.elmevex.royalq.module.SupportSymbolBean
import com.elmevex.royalq.module.SymbolSelectBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern

class SymbolSelectActivity : BaseSwipeActivity() {

	private var adapter: SymbolSelectAdapter? = null
	private var observable: Observable<RxBusBean>? = null
	/**
	 * Symbols already collected, passed in by start; any entry whose exchange and symbol match the
	 * current exchange is left out of showList.
	 */
	private var collectList: ArrayList<SupportSymbolBean>? = null
	private var exchangePopupWindow: ListPopupWindow? = null

	/**
	 * Market events refresh prices only when their id matches the exchange chosen at event time,
	 * so BUS_HUOBI_MARKET is ignored while exchange is "binance". Switching exchange changes which
	 * events count without resubscribing, and BUS_UPDATE_MARKET redraws every row whatever the
	 * exchange.
	 */
	private fun initObservable() {
		observable = RxBus.getInstance().register(RxBusBean::class.java)
		observable!!.subscribe { bean ->
				if (
					(bean.id == BusConstants.BUS_BIAN_MARKET && exchange == "binance")
					|| (bean.id == BusConstants.BUS_HUOBI_MARKET && exchange == "huobi")
					|| (bean.id == BusConstants.BUS_COINBASE_MARKET && exchange == "coinbasepro")
					|| (bean.id == BusConstants.BUS_INDODAX_MARKET && exchange == "indodax")
					|| (bean.id == BusConstants.BUS_KRAKEN_MARKET && exchange == "kraken")
				) {
					adapter?.updateLastPrice(findViewById<RecyclerView>(R.id.recycler_view), findViewById<RecyclerView>(R.id.recycler_view).layoutManager as LinearLayoutManager)
				} else if (bean.id == BusConstants.BUS_UPDATE_MARKET) {
					adapter?.notifyDataSetChanged()
				}
			}
	}

	/**
	 * Defaults to "binance", which is also the fallback for unknown codes in refreshData and in
	 * the response handler.
	 */
	var exchange = "binance"

	override fun init(savedInstanceState: Bundle?) {
		setStatusBarTranslucent(null)
		setStatusBarMode(this, true)
		initObservable()

		exchange = intent?.getStringExtra(EXTRA_EXCHANGE) ?: "binance"
		// Null when the extra is absent; refreshRecycler then excludes nothing.
		collectList = intent?.getSerializableExtra(EXTRA_COLLECTED) as ArrayList<SupportSymbolBean>?

		findViewById<TextView>(R.id.tv_exchange).text = AppUtil.getExchangeStr(this, exchange)
		findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
		adapter = SymbolSelectAdapter(this)
		adapter!!.setOnItemClickListener(object : SymbolSelectAdapter.OnItemClickListener {
			// Copies the clicked item's selected flag onto the entry in showList with the same
			// exchange and symbol, stopping at the first match, because submission reads only
			// showList.
			override fun onItemClick(item: SymbolSelectBean) {
				showList?.forEach { bean ->
					if (bean.exchange == item.exchange && bean.symbol == item.symbol) {
						bean.selected = item.selected
						return
					}
				}
			}
		})
		findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

		initFilterPop()
		findViewById<TitleBar>(R.id.title_bar).setOnRightClickListener(object : TitleBar.OnRightTextClickListener {
			override fun onRightTextClick() {
				// Collects selected entries from the whole showList, not the filtered view, so
				// selections hidden by the current search are still submitted. With none selected
				// the screen closes without setting a result.
				val selectedList = ArrayList<SymbolSelectBean>()
				showList?.forEach { bean ->
					if (bean.selected)
						selectedList.add(bean)
				}
				if (selectedList.isEmpty()) {
					finish()
				} else {
					collSymbols(selectedList)
				}
			}
		})
		findViewById<TextView>(R.id.tv_exchange).setOnClickListener {
			exchangePopupWindow?.showAsDropDown(it, 0, 0, 0)
		}
		findViewById<AppCompatEditText>(R.id.edt_search).addTextChangedListener(object : TextWatcher {

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
			}

			// Strips "+" and uses the text as a case-insensitive regex; a bean matches when its
			// base asset, quote asset or raw symbol contains a match, so "btc" keeps "BTCUSDT".
			// Empty text, or an empty showList, restores the full showList.
			override fun afterTextChanged(s: Editable?) {
				val symbol = s?.toString()?.replace("+", "")
				if (!symbol.isNullOrEmpty()) {
					if (!showList.isNullOrEmpty()) {
						val resultList = ArrayList<SymbolSelectBean>()
						showList?.forEach { bean ->
							val exchangeSymbol = ExchangeInfo.getInstance().getExchangeSymbol(exchange, bean.symbol)
							// The pattern is compiled inside the per-bean try, so an invalid
							// pattern such as "(" fails for every bean and the adapter gets an
							// empty result.
							try {
								val pattern = Pattern.compile(symbol, Pattern.CASE_INSENSITIVE)
								val baseAsset = ExchangeInfo.getInstance().getSymbolBaseAsset(exchangeSymbol, bean.symbol)
								val quoteAsset = ExchangeInfo.getInstance().getSymbolQuoteAsset(exchangeSymbol, bean.symbol)

								if (((!baseAsset.isEmpty() && pattern.matcher(baseAsset).find()) || (!quoteAsset.isEmpty() && pattern.matcher(quoteAsset).find())) || (!bean.symbol.isNullOrEmpty() && pattern.matcher(bean.symbol).find()))
									resultList.add(bean)
							} catch (e: Exception) {
								e.printStackTrace()
							}
						}
						// Returning here skips the reset to the full list below.
						adapter?.setData(resultList)
						return
					}
				}
				adapter?.setData(showList)
			}
		})
		refreshData()
	}

	override fun onDestroy() {
		observable?.let {
			RxBus.getInstance().unregister(RxBusBean::class.java, it)
		}
		super.onDestroy()
	}

	/**
	 * Keeps only the five supported codes whose priceBtn is "open", or just "binance" when
	 * SystemCenter has no list. Because every kept code is one of those five, exchangeNameList
	 * lines up index by index with exchangeList, and the popup callback maps a position back to
	 * its code.
	 */
	private fun initFilterPop() {
		val exchangeList = ArrayList<String>()
		if (SystemCenter.getInstance().exchangeList.isNullOrEmpty()) {
			exchangeList.add("binance")
		} else {
			SystemCenter.getInstance().exchangeList!!.forEach { bean ->
				if ((bean.exchange == "binance"
					|| bean.exchange == "huobi"
					|| bean.exchange == "coinbasepro"
					|| bean.exchange == "indodax"
					|| bean.exchange == "kraken")
					&& bean.priceBtn == "open") {
					exchangeList.add(bean.exchange)
				}
			}
		}
		val exchangeNameList = ArrayList<String>()
		exchangeList.forEach { exchange ->
			when (exchange) {
				"binance", "huobi", "coinbasepro", "indodax", "kraken" ->
					exchangeNameList.add(AppUtil.getExchangeStr(this, exchange))
				else -> Unit
			}
		}
		exchangePopupWindow = ListPopupWindow(this, exchangeNameList) { position ->
			val newExchange = if (position < exchangeList.size) {
				exchangeList[position]
			} else {
				"binance"
			}
			if (exchange != newExchange) {
				exchange = newExchange
				findViewById<TextView>(R.id.tv_exchange)?.text = exchangeNameList[position]
				// Clearing the search text fires afterTextChanged, which hands the adapter the
				// now-empty showList before refreshData rebuilds it.
				showList?.clear()
				findViewById<AppCompatEditText>(R.id.edt_search).setText("")
				refreshData()
			}
		}
	}

	/**
	 * Uses the cached list for the current exchange, with binance's list for unknown codes; a null
	 * or empty cache starts a network fetch instead.
	 */
	fun refreshData() {
		val supportSymbolList = when (exchange) {
			"binance" -> SystemCenter.getInstance().binanceSupportSymbolList
			"huobi" -> SystemCenter.getInstance().huobiSupportSymbolList
			"coinbasepro" -> SystemCenter.getInstance().coinbaseSupportSymbolList
			"indodax" -> SystemCenter.getInstance().indodaxSupportSymbolList
			"kraken" -> SystemCenter.getInstance().krakenSupportSymbolList
			else -> SystemCenter.getInstance().binanceSupportSymbolList
		}
		if (supportSymbolList.isNullOrEmpty()) {
			getSupportSymbols()
		} else {
			refreshRecycler(supportSymbolList)
		}
	}

	/**
	 * Every selectable symbol for the current exchange; it is cleared and refilled in place rather
	 * than replaced.
	 */
	var showList: ArrayList<SymbolSelectBean>? = null

	/**
	 * Each rebuild creates fresh unselected beans, so any earlier selections are dropped. The
	 * empty view is shown instead of the list when nothing remains.
	 */
	private fun refreshRecycler(supportSymbolList: MutableList<SupportSymbolBean>?) {
		if (showList == null) {
			showList = ArrayList()
		} else {
			showList?.clear()
		}
		supportSymbolList?.forEach { bean ->
			val selected = collectList?.any { it.exchange == exchange && it.symbol == bean.symbol }
			if (selected != true) {
				showList?.add(SymbolSelectBean(bean.id, bean.exchange, bean.symbol, false))
			}
		}
		adapter?.setData(showList)
		if (showList.isNullOrEmpty()) {
			findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
			findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
		} else {
			findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
			findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
		}
	}

	private fun getSupportSymbols() {
		showLoadingDialog()
		// Captured so the response is cached under the exchange it was requested for, even if the
		// user switches while the request is in flight.
		val requestExchange = exchange
		HttpManager.getApiService()
			.getSupportSymbols(requestExchange)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.compose(bindToLifecycle())
			.doFinally {
				dismissLoadingDialog()
			}
			.subscribe(object : ResponseListObserver2<SupportSymbolBean>() {
				// A null or empty response leaves supportSymbolList null; that null is passed to
				// the cache, and the list shown ends up empty. Otherwise the list is sorted by
				// symbol, then by sort descending. Kotlin's sorts are stable, so entries with
				// equal sort values stay alphabetical: sort 2 "ETH", 2 "BTC" and 5 "XRP" become
				// XRP, BTC, ETH.
				override fun onSuccess(t: List<SupportSymbolBean>?, total: Int) {
					var supportSymbolList: ArrayList<SupportSymbolBean>? = null
					if (!t.isNullOrEmpty()) {
						supportSymbolList = ArrayList()
					}
					if (!t.isNullOrEmpty() && supportSymbolList != null) {
						supportSymbolList?.addAll(t)
					}
					if (supportSymbolList != null && supportSymbolList.size > 1) {
						supportSymbolList.sortBy { it.symbol }
					}
					if (supportSymbolList != null && supportSymbolList.size > 1) {
						// 按sort降序
						supportSymbolList.sortByDescending { it.sort.toInt() }
					}
					SystemCenter.getInstance().setSupportSymbolBeanList(requestExchange, supportSymbolList)
					// Chooses by the current exchange, not requestExchange, re-reading the list
					// from SystemCenter.
					when (exchange) {
						"binance" -> refreshRecycler(SystemCenter.getInstance().binanceSupportSymbolList)
						"huobi" -> refreshRecycler(SystemCenter.getInstance().huobiSupportSymbolList)
						"coinbasepro" -> refreshRecycler(SystemCenter.getInstance().coinbaseSupportSymbolList)
						"indodax" -> refreshRecycler(SystemCenter.getInstance().indodaxSupportSymbolList)
						"kraken" -> refreshRecycler(SystemCenter.getInstance().krakenSupportSymbolList)
						else -> refreshRecycler(SystemCenter.getInstance().binanceSupportSymbolList)
					}
				}
			})
	}

	/**
	 * Sends the ids of the selected beans; only the success path sets RESULT_OK and closes the
	 * screen.
	 */
	private fun collSymbols(selectedList: List<SymbolSelectBean>) {
		val list = ArrayList<Long>()
		selectedList.forEach {
			list.add(it.id)
		}
		showLoadingDialog()
		HttpManager.getApiService()
			.collSymbols(CollSymbolsRequest(list))
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.compose(bindToLifecycle())
			.doFinally {
				dismissLoadingDialog()
			}
			.subscribe(object : DefaultObserver<JsonObject>() {
				override fun onSuccess(t: JsonObject) {
					setResult(Activity.RESULT_OK)
					finish()
				}
			})
	}

	override fun getLayoutId(): Int {
		return R.layout.activity_symbol_select
	}

	companion object {
		const val EXTRA_EXCHANGE = "extra_exchange"
		const val EXTRA_COLLECTED = "extra_collected"
		/**
		 * Starts the screen for a result; a null exchange makes init fall back to "binance", and a
		 * null collectList excludes nothing.
		 */
		fun start(activity: Activity, exchange: String?, collectList: ArrayList<SupportSymbolBean>?, requestCode: Int) {
			val intent = Intent(activity, SymbolSelectActivity::class.java)
			intent.putExtra(EXTRA_EXCHANGE, exchange)
			intent.putExtra(EXTRA_COLLECTED, collectList)
			activity.startActivityForResult(intent, requestCode)
		}
	}
}
