/*
 * Shows the user's saved symbols for price alerts, one exchange at a time, and lets the user open,
 * reorder and delete them. getCollSymbols loads every entry into list, and refreshData then
 * filters it into showList for the selected exchange, which the adapter displays. In edit mode
 * rows can be dragged, checked and deleted. Tapping finish compares showList with list and posts a
 * sort only when the order differs. A delete removes the entries from list and from the floating
 * market list. Picking an exchange in the popup, or returning from symbol selection with
 * RESULT_OK, rebuilds or reloads the data.
 */
package com.elmevex.royalq.member

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.dialog.ListPopupWindow
import com.elmevex.royalq.exchange.module.ExchangeMarket
import com.elmevex.royalq.member.adpater.PriceNoticeAdapter
import com.elmevex.royalq.module.DelCollSymbolsRequest
import com.elmevex.royalq.module.SortCollSymbolsRequest
import com.elmevex.royalq.module.SupportSymbolBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.widget.EmptyView
import com.elmevex.royalq.widget.OnStartDragListener
import com.elmevex.royalq.widget.SimpleItemTouchHelperCallback
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Implements OnStartDragListener, so onStartDrag hands a row to the ItemTouchHelper that init
 * attaches to the recycler.
 */
class PriceNoticeActivity : BaseSwipeActivity(), OnStartDragListener {

    /**
     * Every loaded entry whose cid is non-zero, across all exchanges. It stays null until the
     * first successful load. After a successful sort, this exchange's slots take the saved order.
     */
    private var list: ArrayList<SupportSymbolBean>? = null
    /**
     * Exchange keys offered in the popup. Its order matches the popup labels index for index,
     * because every key added here is one of the five that initFilterPop labels.
     */
    private val exchangeList = ArrayList<String>()
    /**
     * Key of the exchange being shown. It stays null until refreshData picks the first non-empty
     * group or the user picks one in the popup.
     */
    private var exchange: String? = null
    /**
     * The entries of list for the current exchange. refreshData builds it as a new list on each
     * call and hands it to the adapter through setData. It is null when no exchange is chosen.
     */
    private var showList: ArrayList<SupportSymbolBean>? = null

    private var adapter: PriceNoticeAdapter? = null
    private var mItemTouchHelper: ItemTouchHelper? = null
    private var exchangePopupWindow: ListPopupWindow? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_price_notice
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = PriceNoticeAdapter(this, this)
        adapter!!.setOnItemListener(object : PriceNoticeAdapter.OnItemListener {
            override fun onItemClick(exchange: String, symbol: String) {
                PriceNoticeSetActivity.start(this@PriceNoticeActivity, exchange, symbol)
            }

            override fun onCheckChange() {
                val checkList = adapter?.getCheckList()
                val ivCheckAll = findViewById<ImageView>(R.id.iv_check_all)
                // Check-all is lit only when at least one row is checked and every shown row is.
                // For example, 3 checked of 3 shown lights it, while 0 of 0 does not.
                ivCheckAll.isSelected = !checkList.isNullOrEmpty() && checkList.size == showList?.size

                val tvDelete = findViewById<TextView>(R.id.tv_delete)
                tvDelete.isEnabled = (adapter?.getCheckList()?.size ?: 0) > 0
            }

        })
        recyclerView.adapter = adapter

        // Drag and move events are passed to the adapter through this callback.
        val callback: ItemTouchHelper.Callback = SimpleItemTouchHelperCallback(adapter!!)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper!!.attachToRecyclerView(findViewById<RecyclerView>(R.id.recycler_view))

        // refreshData keeps only entries whose exchange is in exchangeList, so that list has to be
        // filled before the loaded data is sorted into groups.
        initFilterPop()

        getCollSymbols()

        findViewById<ImageView>(R.id.iv_return).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_optional_add).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Passes the current exchange and its shown entries. The request code makes
            // onActivityResult reload when the picker returns RESULT_OK.
            SymbolSelectActivity.start(this@PriceNoticeActivity, exchange, showList, REQUEST_COLLECT_SYMBOL)
        }

        findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            SymbolSelectActivity.start(this@PriceNoticeActivity, exchange, showList, REQUEST_COLLECT_SYMBOL)
        }

        // 点击编辑按钮
        findViewById<ImageView>(R.id.iv_edit).setOnClickListener {
            // Edit mode hides the edit and filter icons and shows the finish button and the edit
            // bar. While finish is visible, the exchange selector ignores taps.
            findViewById<ImageView>(R.id.iv_edit).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_exchange_filter).visibility = View.GONE
            findViewById<TextView>(R.id.tv_finish).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.layout_edit).visibility = View.VISIBLE
            adapter?.setEditEnable(true)
        }

        // 点击编辑完成按钮
        findViewById<TextView>(R.id.tv_finish).setOnClickListener {
            findViewById<ImageView>(R.id.iv_edit).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_exchange_filter).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_finish).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.layout_edit).visibility = View.GONE
            adapter?.setEditEnable(false)
            // Only the check-all icon is reset here; the delete button keeps its enabled state.
            findViewById<ImageView>(R.id.iv_check_all).isSelected = false

            // 判断排序是否改变
            val list = ArrayList<SupportSymbolBean>()
            // Collects this exchange's entries in the order last loaded or last sorted.
            this.list?.forEach {
                if (it.exchange == exchange) {
                    list.add(it)
                }
            }
            // The order counts as changed when the sizes differ or any index holds a different
            // cid. This is checked against this exchange's entries in list, which keep the order
            // last loaded, or the order of the last successful sort.
            if (!showList.isNullOrEmpty() && (showList!!.size != list.size || !list.indices.all { list[it].cid == showList!![it].cid })) {
                // For example, if list holds cids 5, 7, 9 for this exchange and showList now holds
                // 7, 5, 9, index 0 differs and the new order is posted.
                sortCollSymbols(showList!!)
            }
        }

        findViewById<LinearLayout>(R.id.layout_exchange).setOnClickListener {
            // Blocks switching exchange during edit mode, because the drag order of the current
            // exchange has not been compared yet.
            if (findViewById<TextView>(R.id.tv_finish).visibility == View.VISIBLE) {
                return@setOnClickListener
            }
            exchangePopupWindow?.showAsDropDown(it, 0, 0, 0)
        }

        // 点击删除
        findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            val checkList = adapter?.getCheckList()
            // With nothing checked, no request is sent.
            if (checkList.isNullOrEmpty()) {
                return@setOnClickListener
            }
            delCollSymbols(checkList)
        }

        // 全选
        findViewById<LinearLayout>(R.id.layout_check_all).setOnClickListener {
            val ivCheckAll = findViewById<ImageView>(R.id.iv_check_all)
            val isSelected = ivCheckAll.isSelected
            ivCheckAll.isSelected = !isSelected
            // The adapter checks or unchecks every row to match the new state of the icon. The
            // delete button then follows the resulting count.
            adapter?.checkAll(ivCheckAll.isSelected)

            val tvDelete = findViewById<TextView>(R.id.tv_delete)
            tvDelete.isEnabled = (adapter?.getCheckList()?.size ?: 0) > 0
        }

    }

    private fun initFilterPop() {
        // With no exchange configuration available, only binance is offered.
        if (SystemCenter.getInstance().exchangeList.isNullOrEmpty()) {
            exchangeList.add("binance")
        } else {
            SystemCenter.getInstance().exchangeList!!.forEach {
                // An exchange is offered only if it is one of the five supported keys and its
                // priceBtn flag is "open".
                if ((it.exchange == "binance" || it.exchange == "huobi" || it.exchange == "coinbasepro" || it.exchange == "indodax" || it.exchange == "kraken") && it.priceBtn == "open") {
                    exchangeList.add(it.exchange)
                }
            }
        }
        val list = ArrayList<String>()
        exchangeList.forEach {
            when (it) {
                "binance", "huobi", "coinbasepro", "indodax", "kraken" -> {
                    list.add(AppUtil.getExchangeStr(this, it))
                }
            }
        }
        exchangePopupWindow = ListPopupWindow(this, list) {
            // Maps the tapped label index back to its key; an index past exchangeList falls back
            // to binance.
            val newExchange = if (it < exchangeList.size) {
                exchangeList[it]
            } else {
                "binance"
            }
            // Picking the exchange already shown does nothing.
            if (exchange == newExchange) {
                return@ListPopupWindow
            }
            exchange = newExchange
            findViewById<TextView>(R.id.tv_exchange)?.text = list[it]
            // Empties the previous showList before refreshData replaces it with this exchange's
            // entries.
            showList?.clear()

            refreshData()
        }
    }

    private fun getCollSymbols() {
        showLoadingDialog()
        // Only onSuccess updates list here. doFinally closes the loading dialog on success and on
        // error, and bindToLifecycle ties the subscription to this activity's lifecycle.
        HttpManager.getApiService().getSupportSymbols(null, 1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<SupportSymbolBean>() {
                override fun onSuccess(list: List<SupportSymbolBean>?, total: Int) {
                    if (this@PriceNoticeActivity.list == null) {
                        this@PriceNoticeActivity.list = ArrayList()
                    }
                    this@PriceNoticeActivity.list!!.clear()
                    list?.forEach {
                        // Entries with a cid of 0 are dropped. For example, cids 0, 12 and 15
                        // leave 12 and 15.
                        if (it.cid != 0L) {
                            this@PriceNoticeActivity.list!!.add(it)
                        }
                    }

                    refreshData()
                }
            })
    }

    private fun refreshData() {
        val binanceList = ArrayList<SupportSymbolBean>()
        val huobiList = ArrayList<SupportSymbolBean>()
        val coinbaseproList = ArrayList<SupportSymbolBean>()
        val indodaxList = ArrayList<SupportSymbolBean>()
        val krakenList = ArrayList<SupportSymbolBean>()
        // Groups the entries by exchange, skipping any whose exchange is not offered in the popup.
        list?.forEach {
            if (exchangeList.contains(it.exchange)) {
                when (it.exchange) {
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
        }

        // The first time through, the exchange is the first non-empty group in the order binance,
        // huobi, coinbasepro, indodax, kraken. For example, data only on kraken selects kraken and
        // sets its label. If every group is empty, exchange stays null.
        if (exchange == null) {
            if (binanceList.isNotEmpty()) {
                exchange = "binance"
                findViewById<TextView>(R.id.tv_exchange)?.text = AppUtil.getExchangeStr(this, exchange)
            } else if (huobiList.isNotEmpty()) {
                exchange = "huobi"
                findViewById<TextView>(R.id.tv_exchange)?.text = AppUtil.getExchangeStr(this, exchange)
            } else if (coinbaseproList.isNotEmpty()) {
                exchange = "coinbasepro"
                findViewById<TextView>(R.id.tv_exchange)?.text = AppUtil.getExchangeStr(this, exchange)
            } else if (indodaxList.isNotEmpty()) {
                exchange = "indodax"
                findViewById<TextView>(R.id.tv_exchange)?.text = AppUtil.getExchangeStr(this, exchange)
            } else if (krakenList.isNotEmpty()) {
                exchange = "kraken"
                findViewById<TextView>(R.id.tv_exchange)?.text = AppUtil.getExchangeStr(this, exchange)
            }
        }

        // showList becomes the group of the current exchange. An exchange that is null or not one
        // of the five gives null, which refreshRecycler treats as empty.
        showList = when (exchange) {
            "binance" -> {
                binanceList
            }

            "huobi" -> {
                huobiList
            }

            "coinbasepro" -> {
                coinbaseproList
            }

            "indodax" -> {
                indodaxList
            }

            "kraken" -> {
                krakenList
            }

            else -> {
                null
            }
        }

        refreshRecycler()
    }

    private fun refreshRecycler() {
        adapter?.setData(showList)
        if (showList.isNullOrEmpty()) {
            // 区分展示交易所无数据，还是从没有收藏过
            if (list.isNullOrEmpty()) {
                findViewById<LinearLayout>(R.id.layout_empty).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.layout_data).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.layout_empty).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_data).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.layout_recycler).visibility = View.GONE
                findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
            }
            // With no rows to edit, edit mode is left and the adapter's editing is turned off.
            findViewById<ImageView>(R.id.iv_edit).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_exchange_filter).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_finish).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.layout_edit).visibility = View.GONE
            adapter?.setEditEnable(false)
        } else {
            findViewById<LinearLayout>(R.id.layout_empty).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_data).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_recycler).visibility = View.VISIBLE
            findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
            // The edit icon comes back only outside edit mode, so a refresh during editing keeps
            // the finish button in place.
            if (findViewById<TextView>(R.id.tv_finish).visibility == View.GONE) {
                findViewById<ImageView>(R.id.iv_edit).visibility = View.VISIBLE
            }
        }
    }

    private fun delCollSymbols(checkList: List<SupportSymbolBean>) {
        val list = ArrayList<DelCollSymbolsRequest.CollSymbols>()
        checkList.forEach {
            // Each entry is sent with its cid, exchange and symbol.
            list.add(DelCollSymbolsRequest.CollSymbols(it.cid, it.exchange, it.symbol))
        }

        showLoadingDialog()
        HttpManager.getApiService().delCollSymbols(DelCollSymbolsRequest(list))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    this@PriceNoticeActivity.showToast(getString(R.string.delete_success))
                    findViewById<ImageView>(R.id.iv_check_all).isSelected = false
                    findViewById<TextView>(R.id.tv_delete).isEnabled = false
                    // removeAll matches checked entries by equals. refreshData then regroups what
                    // is left, and may switch to empty views if this exchange has no entries left.
                    this@PriceNoticeActivity.list?.removeAll(checkList)
                    refreshData()

                    val checkMarketList = ArrayList<ExchangeMarket>()
                    checkList.forEach {
                        // Each deleted entry matches at most one floating market: the first with
                        // the same exchange and a symbol equal ignoring case. If the floating
                        // market list is null, nothing is matched.
                        val floatMarketList = SystemCenter.getInstance().floatMarketList ?: return@forEach
                        for (market in floatMarketList) {
                            if (it.exchange == market.exchange && it.symbol.equals(market.symbol, true)) {
                                checkMarketList.add(market)
                                break
                            }
                        }
                    }
                    if (!checkMarketList.isNullOrEmpty()) {
                        SystemCenter.getInstance().floatMarketList?.removeAll(checkMarketList)
                        // The reduced floating list is stored as JSON under the current user's id,
                        // or under an empty id when no user is set. The service is then told to
                        // update.
                        SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                            .put("sp_float_market_list", Gson().toJson(SystemCenter.getInstance().floatMarketList))
                        val intent = Intent(this@PriceNoticeActivity, FloatMarketWindowService::class.java)
                        intent.action = "action_float_update"
                        startService(intent)
                    }
                }
            })
    }

    // 排序
    private fun sortCollSymbols(list: List<SupportSymbolBean>) {
        val collSymbols = ArrayList<SortCollSymbolsRequest.CollSymbols>()
        // A copy taken before the request, so the order written back on success is the order that
        // was posted.
        val sorted = ArrayList(list)
        for (i in 0..list.size - 1) {
            // Weights count down from the list size, so the first row gets the highest weight. For
            // example, cids 7, 5, 9 get weights 3, 2, 1.
            collSymbols.add(SortCollSymbolsRequest.CollSymbols(list[i].cid, list.size - i))
        }
        showLoadingDialog()
        HttpManager.getApiService().sortCollSymbols(SortCollSymbolsRequest(collSymbols))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // The loaded list takes the saved order for this exchange's entries.
                    val all = this@PriceNoticeActivity.list ?: return
                    var j = 0
                    for (k in all.indices) {
                        // Fills the slots of this exchange in list with the posted order and
                        // leaves other exchanges in place. For example, b1, h1, b2, b3 sorted as
                        // b3, b1, b2 gives b3, h1, b1, b2. When sorted is empty, the j check fails
                        // first, so sorted[0] is never read.
                        if (j < sorted.size && all[k].exchange == sorted[0].exchange) {
                            all[k] = sorted[j++]
                        }
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list is reloaded only when symbol selection returns RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_COLLECT_SYMBOL) {
                getCollSymbols()
            }
        }
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        mItemTouchHelper?.startDrag(viewHolder)
    }

    companion object {
        /**
         * Request code sent to SymbolSelectActivity and matched in onActivityResult.
         */
        const val REQUEST_COLLECT_SYMBOL = 100
    }

}
