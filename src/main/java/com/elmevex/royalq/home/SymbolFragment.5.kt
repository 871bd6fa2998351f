package com.elmevex.royalq.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.home.adapter.MartinStrategyAdapter
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpFragment
import io.reactivex.Observable

class SymbolFragment : MvpFragment<BaseContract.View, BaseContract.Presenter>(), BaseContract.View {


    private var observable: Observable<RxBusBean>? = null
    private var sort = 0 //排序 0:默认，1:量，2:价格，3:涨幅，4:盈利，5:盈利率
    private var desc = 0 // 0:DESC 1:ASC
    private var adapter: MartinStrategyAdapter? = null
    private var type = 0 // 筛选 0:全部，1:loop == 0，2:loop == 1，3:coverStatus == stop
    var exchange = "binance" //用于区分交易所
    private var openSymbolList: List<SymbolsBean> = mutableListOf()


    companion object {
        fun newInstance(exchange: String): SymbolFragment {
            val fragment = SymbolFragment()
            val args = Bundle()
            // The exchange goes into the arguments under "extra_exchange"; the field itself stays
            // "binance" until assigned.
            args.putString("extra_exchange", exchange)
            fragment.arguments = args
            return fragment
        }
    }

    fun resume() {
        if (isFragmentVisible) {
            symbols(true)
        }
    }

    private fun toggleBatchView(view: View) {
        // 分批操作
        adapter?.setCheck()
        // setCheck runs first, so check is the state after toggling; entering batch mode clears
        // earlier selections and resets the check-all icon.
        val check = adapter != null && adapter!!.getCheck()
        if (check) { //已经是选择分批
            adapter?.clearCheck()
            this.view?.findViewById<TextView>(R.id.tv_check_all)?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_unselected),
                null,
                null,
                null
            )
            this.view?.findViewById<LinearLayout>(R.id.ll_batch)!!.visibility = View.VISIBLE
        } else {
            this.view?.findViewById<LinearLayout>(R.id.ll_batch)!!.visibility = View.GONE
        }
    }

    private fun toggleCheckAll(view: View) {
        //全选
        adapter?.checkAll()
        // The icon mirrors the adapter's check-all state after checkAll has run.
        if (adapter != null && adapter!!.getCheckAll()) {
            this.view?.findViewById<TextView>(R.id.tv_check_all)!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_selected),
                null,
                null,
                null
            )
        } else {
            this.view?.findViewById<TextView>(R.id.tv_check_all)!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_unselected),
                null,
                null,
                null
            )
        }
    }


    internal fun showAlertDialog(msg: String, listener: DialogInterface.OnClickListener?) {
        // The cancel button has no listener and only dismisses the dialog.
        AlertDialog.Builder(requireContext())
            .setMessage(msg)
            .setNegativeButton(resources.getString(R.string.cancel), null)
            .setPositiveButton(resources.getString(R.string.confirm), listener)
            .show()
    }


    private var isFragmentVisible = false
    /**
     * The flag is stored even before the view exists, so a later resume call still knows whether
     * to reload.
     */
    fun setVisible(visible: Boolean) {
        isFragmentVisible = visible
        if (isViewCreated()) {

            if (isFragmentVisible) {
                symbols(true)
                val balance = view?.findViewById<LinearLayout>(R.id.ll_balance)
                // 余额区域隐藏时，且已配置 API，才请求余额
                if (balance?.visibility == View.GONE) {
                    val exchangeApi = ExchangeInfo.getInstance().getExchangeApi(exchange)
                    if (exchangeApi?.apiKey != null) {
                        exchangeBalance(false)
                    }
                }
            } else {
                // Hiding the page stops the socket, the same as onStop does.
                stopWebSocket()
            }
        }
    }

    override fun onStop() {
        stopWebSocket()
        super.onStop()
    }

    override fun onDestroy() {
        // Unregisters the RxBus subscription so events stop reaching a destroyed fragment.
        observable?.let {
            RxBus.getInstance().unregister(RxBusBean::class.java, it)
        }
        super.onDestroy()
    }

    /** 获取当前页面用于显示的列表 */
    internal fun getTabShowList(): List<SymbolsBean> {
        val tabLayout = view?.findViewById<TabLayout>(R.id.tab_layout)
        //当前选中tab
        val index = tabLayout?.selectedTabPosition
        // 0:非 senior，1:senior
        val list = mutableListOf<SymbolsBean>()
        // An empty source list returns an empty list without reading the filter.
        if (openSymbolList.isNotEmpty()) {
            // 默认不做额外筛选
            var filterStatus: ((SymbolsBean) -> Boolean) = {
                true
            }
            // Type 0 or any unknown value leaves the filter accepting every item.
            when (type) {
                1 -> {
                    filterStatus = { item -> item.loop == 0 }
                }
                2 -> {
                    filterStatus = { item -> item.loop == 1 }
                }
                3 -> {
                    filterStatus = { item -> item.coverStatus == "stop" }
                }
            }
            for (item in openSymbolList) {
                // 从启用的币对中筛选
                if (item.status == "open" && item.exchange == exchange && filterStatus.invoke(item) && !list.contains(
                        item
                    )
                ) {
                    if (index == 1 && item.type == "senior") {
                        list.add(item)
                    } else if (index == 0 && item.type != "senior") {
                        list.add(item)
                    }
                }
            }

        }
        return list
    }

    // 清空已选中排序
    private fun clearSortSelected() { // 0:默认，1:量，2:价，3:涨幅，4:盈利，5:盈利率
        view?.findViewById<TextView>(R.id.tv_sort_def)!!
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_ACACAC))
        view?.findViewById<TextView>(R.id.tv_sort_vol)!!
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_ACACAC))
        view?.findViewById<TextView>(R.id.tv_sort_price)!!
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_ACACAC))
        view?.findViewById<TextView>(R.id.tv_sort_chg)!!
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_ACACAC))
        view?.findViewById<TextView>(R.id.tv_sort_profit)!!
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_ACACAC))
        view?.findViewById<TextView>(R.id.tv_sort_rate)!!
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.color_ACACAC))
        // setCompoundDrawables draws nothing unless bounds are set, so they are set from the
        // minimum size first.
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_normal)
        drawable?.setBounds(
            0,
            0,
            drawable.minimumWidth,
            drawable.minimumHeight
        )
        view?.findViewById<TextView>(R.id.tv_sort_price)!!
            .setCompoundDrawables(null, null, drawable, null)
        view?.findViewById<TextView>(R.id.tv_sort_chg)!!
            .setCompoundDrawables(null, null, drawable, null)
        view?.findViewById<TextView>(R.id.tv_sort_profit)!!
            .setCompoundDrawables(null, null, drawable, null)
        view?.findViewById<TextView>(R.id.tv_sort_rate)!!
            .setCompoundDrawables(null, null, drawable, null)
    }

    private var showList: List<SymbolsBean> = mutableListOf()
    internal fun sortSymbols(showList: List<SymbolsBean>) {
        // The sort helpers read the field, so it must be set before the dispatch below.
        this.showList = showList
        val list: List<SymbolsBean> = when (sort) {
            1 -> {
                sortSymbolVol()
            }
            2 -> {
                sortSymbolPrice()
            }
            3 -> {
                sortSymbolChg()
            }
            4 -> {
                sortSymbolProfit()
            }
            5 -> {
                sortSymbolRate()
            }
            else -> {
                sortSymbolDef()
            }
        }
        adapter?.setData(list)
        // The empty view follows the emptiness of the input list, which the sort helpers never
        // change.
        if (showList.isEmpty()) {
            view?.findViewById<EmptyView>(R.id.empty_view)?.visibility = View.VISIBLE
            view?.findViewById<RecyclerView>(R.id.recycler_view)?.visibility = View.GONE
        } else {
            view?.findViewById<EmptyView>(R.id.empty_view)?.visibility = View.GONE
            view?.findViewById<RecyclerView>(R.id.recycler_view)?.visibility = View.VISIBLE
        }
    }

    private fun sortSymbolDef(): List<SymbolsBean> {
        val list1 = mutableListOf<SymbolsBean>()
        val list2 = mutableListOf<SymbolsBean>()
        val list3 = mutableListOf<SymbolsBean>()
        val list4 = mutableListOf<SymbolsBean>()
        // Buckets in output order: started with holdings, started without, stopped with holdings,
        // stopped without; items keep their input order inside each bucket.
        for (item in showList) {
            val boolean = item.setStatus == "start"
            // 有持仓
            val hasHold = !item.tradeQty.isNullOrEmpty() && item.tradeQty.toDouble() > 0
            if (boolean) {
                if (hasHold) {
                    list1.add(item)
                } else {
                    list2.add(item)
                }
            } else {
                if (hasHold) {
                    list3.add(item)
                } else {
                    list4.add(item)
                }
            }
        }
        val list = mutableListOf<SymbolsBean>()
        list.addAll(list1)
        list.addAll(list2)
        list.addAll(list3)
        list.addAll(list4)
        return list
    }

    private fun sortSymbolVol(): List<SymbolsBean> {
        val all = mutableListOf<SymbolsBean>()
        val list = mutableListOf<SymbolsBean>()
        for (item in showList) {
            val contains = item.setStatus == "start"
            if (contains) {
                all.add(item)
            } else {
                list.add(item)
            }
        }

        // Volume is lastPrice times tradeQty, e.g. "2.5" and "4" give 10.0; a missing price or
        // quantity gives 0.0, so such pairs sort as the smallest.
        fun getVolume(item: SymbolsBean): Double {
            val marketBean = ExchangeInfo.getInstance().getMarketBean(exchange, item.symbol)
            val lastPrice = marketBean?.lastPrice
            val tradeQty = item.tradeQty
            var vol = 0.0
            if (!lastPrice.isNullOrEmpty() && !tradeQty.isNullOrEmpty()) {
                // BigDecimal does the multiplication, and the result becomes a Double only for the
                // comparison.
                vol = lastPrice.toBigDecimal().multiply(tradeQty.toBigDecimal()).toDouble()
            }
            return vol
        }

        // Only started pairs are sorted; desc 0 means largest first. Stopped pairs are appended
        // afterwards in their input order.
        if (desc == 0) {
            if (all.size > 1) {
                all.sortByDescending {
                    getVolume(it)
                }
            }
        } else {
            if (all.size > 1) {
                all.sortBy {
                    getVolume(it)
                }
            }
        }
        all.addAll(list)
        return all
    }

}
