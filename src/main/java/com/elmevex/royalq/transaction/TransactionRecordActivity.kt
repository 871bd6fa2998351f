/*
 * Shows a paged list of the user's finished orders for an exchange and an optional symbol, with a
 * slide-down filter panel for side, symbol and a date range. init reads the launch extras, wires
 * the list's refresh and load-more listeners, builds both date pickers and the filter adapter,
 * then requests the symbol list and the first page. Filter choices stay inside the filter adapter
 * until confirm copies them into side, symbol and date, resets offset and reloads. offset is
 * shared state: listeners move it before calling orders, the response handler reads it to choose
 * between clearing and appending, and a failure rolls it back.
 */
package com.elmevex.royalq.transaction

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.view.TimePickerView
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.module.OrderBean
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.transaction.adapter.RecordFilterAdapter
import com.elmevex.royalq.transaction.adapter.TransactionRecordAdapter
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.showToast
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_transaction_record.*
import java.util.Calendar
import java.util.Date

/**
 * 交易记录页
 */
class TransactionRecordActivity : BaseSwipeActivity() {

    companion object {
        const val EXTRA_EXCHANGE = "extra_exchange"
        const val EXTRA_SYMBOL = "extra_symbol"

        /**
         * A null symbol is stored as a null extra, so the first query carries no symbol filter.
         */
        fun start(context: Context, exchange: String, symbol: String?) {
            val intent = Intent(context, TransactionRecordActivity::class.java)
            intent.putExtra(EXTRA_EXCHANGE, exchange)
            intent.putExtra(EXTRA_SYMBOL, symbol)
            context.startActivity(intent)
        }
    }

    private var adapter: TransactionRecordAdapter? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var mList: MutableList<OrderBean>? = null

    private var filterAdapter: RecordFilterAdapter? = null

    private var defaultExchange: String? = null
    private var defaultSymbol: String? = null
    private var exchange: String? = null
    private var side: String? = null
    private var symbol: String? = null
    private var date: String? = null

    private var startTimerPicker: TimePickerView? = null
    private var endTimerPicker: TimePickerView? = null

    /**
     * Number of rows to skip on the next request; it moves in steps of limit, so the third page is
     * requested with offset 40.
     */
    private var offset = 0
    private var limit = 20

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        defaultExchange = intent?.getStringExtra(EXTRA_EXCHANGE)
        defaultSymbol = intent?.getStringExtra(EXTRA_SYMBOL)
        exchange = defaultExchange
        symbol = defaultSymbol

        // The right title icon toggles the filter panel open and closed.
        title_bar.setOnRightIconClickListener(object : TitleBar.OnRightIconClickListener {
            override fun onRightIconClick() {
                if (ll_filter.visibility == View.GONE) {
                    ll_filter.visibility = View.VISIBLE
                } else {
                    ll_filter.visibility = View.GONE
                }
            }
        })
        // Tapping the panel's backdrop closes it without applying anything.
        ll_filter.setOnClickListener {
            ll_filter.visibility = View.GONE
        }
        // consume clicks on the filter content so they don't close the filter panel
        ll_filter_content.setOnClickListener {  }

        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = TransactionRecordAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.adapter = mLRecyclerViewAdapter
        // Pull-to-refresh restarts at offset 0 so the response replaces the list, and passes false
        // so no loading dialog covers the gesture.
        recycler_view.setOnRefreshListener {
            offset = 0
            orders(false)
        }
        recycler_view.setOnLoadMoreListener {
            // Load-more advances by one page, e.g. from 20 to 40, before the request is sent.
            offset += limit
            orders(false)
        }

        initDatePicker()
        initFilterView()

        symbols()

        offset = 0
        orders(true)
    }

    private fun initDatePicker() {
        val startDateCal = Calendar.getInstance()
        // Calendar months are zero-based; the pickers can choose from this fixed start day up to
        // the current moment.
        startDateCal.set(2021,0,1)
        val endDateCal = Calendar.getInstance()
        endDateCal.time = Date()
        startTimerPicker = TimePickerBuilder(this) { date, view ->
            val endTime = filterAdapter?.endTime
            // A start day after the chosen end is refused with a toast, and the previous start
            // stays in the adapter.
            if (endTime != null && date.time > endTime) {
                this.showToast(resources.getString(R.string.start_after_end_date))
                return@TimePickerBuilder
            }
            val cal = Calendar.getInstance()
            cal.timeInMillis = date.time
            // The chosen day is moved to 00:00:00 so the range begins at the start of that day.
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            filterAdapter?.setStartTime(cal.timeInMillis)
        }.let {
            // The chain continues on what setPicketStyle returns, so it has to hand back the
            // builder for setRangDate and build to apply.
            AppUtil.setPicketStyle(this, it)
        }.setRangDate(startDateCal, endDateCal).setLabel("", "", "", "", "", "").build()
        endTimerPicker = TimePickerBuilder(this) { date, view ->
            val startTime = filterAdapter?.startTime
            // An end day before the chosen start is refused with a toast, and the previous end is
            // kept.
            if (startTime != null && date.time < startTime) {
                this.showToast(resources.getString(R.string.end_before_start_date))
                return@TimePickerBuilder
            }
            val cal = Calendar.getInstance()
            cal.timeInMillis = date.time
            // Moving the end to 23:59:59 makes the range include the whole last day.
            cal.set(Calendar.HOUR_OF_DAY, 23)
            cal.set(Calendar.MINUTE, 59)
            cal.set(Calendar.SECOND, 59)
            filterAdapter?.setEndTime(cal.timeInMillis)
        }.let {
            AppUtil.setPicketStyle(this, it)
        }.setRangDate(startDateCal, endDateCal).setLabel("", "", "", "", "", "").build()
    }

    private fun initFilterView() {
        recycler_filter.layoutManager = LinearLayoutManager(this)
        // The filter adapter starts with the symbol the page was launched with.
        filterAdapter = RecordFilterAdapter(this, symbol)
        recycler_filter.adapter = filterAdapter
        filterAdapter!!.setOnItemClickListener(object : RecordFilterAdapter.OnItemClickListener {
            override fun onStartTimeClick() {
                startTimerPicker?.show()
            }

            override fun onEndTimeClick() {
                endTimerPicker?.show()
            }
        })
        tv_reset.setOnClickListener {
            // Reset only clears the choices in the panel; the filters already applied stay until
            // confirm is tapped.
            filterAdapter?.reset()
        }
        tv_confirm.setOnClickListener {
            ll_filter.visibility = View.GONE
            side = filterAdapter?.side
            symbol = filterAdapter?.symbol
            val startTime = filterAdapter?.startTime
            val endTime = filterAdapter?.endTime
            // Builds the date range sent to the server: start 1000 and end 2000 give "1000-2000",
            // only start gives "1000-", only end gives "$-2000" (the escaped dollar is a literal
            // character), and neither gives null, so no date filter is sent.
            date = if (startTime != null) {
                if (endTime != null) "$startTime-$endTime" else "$startTime-"
            } else {
                if (endTime != null) "\$-$endTime" else null
            }
            // A new filter always reloads from the first page with the loading dialog shown.
            offset = 0
            orders(true)
        }
    }

    private fun symbols() {
        this.showLoadingDialog()
        HttpManager.getApiService().symbols(null, null, "all", true, "all")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally {
                this.dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<SymbolsBean>() {
                override fun onSuccess(t: List<SymbolsBean>?, total: Int) {
                    // An empty or null response leaves ret null, and that null is passed to the
                    // filter adapter.
                    var ret:MutableList<SymbolsBean>? = null
                    if (!t.isNullOrEmpty()) {
                        ret = mutableListOf()
                        ret.addAll(t)
                    }
                    if (ret != null && ret.size > 1) {
                        // The alphabetical sort runs first; because sortByDescending is stable,
                        // symbols with the same sort value keep alphabetical order, e.g. sort
                        // values 5, 5, 1 give the two 5s in name order and then the 1.
                        ret.sortBy { it.symbol }
                    }
                    if (ret != null && ret.size > 1) {
                        ret.sortByDescending { it.sort.toInt() }
                    }
                    filterAdapter?.setSymbolList(ret)
                }
            })
    }

    private fun orders(showLoading: Boolean) {
        if(showLoading) {
            this.showLoadingDialog()
        }
        HttpManager.getApiService()
            .orders(exchange, symbol, side, "FILLED,EXPIRED,CANCELED",  null, limit, offset, date, null, "1")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally {
                this.dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<OrderBean>() {
                override fun onSuccess(t: List<OrderBean>?, total: Int) {
                    if (mList == null) {
                        mList = arrayListOf()
                    }
                    // Offset 0 means a refresh or a new filter, so old rows are dropped and
                    // load-more is enabled again.
                    if (offset == 0) {
                        mList!!.clear()
                        recycler_view.setNoMore(false)
                    }
                    if (!t.isNullOrEmpty()) {
                        mList!!.addAll(t)
                    }
                    adapter?.setData(mList)
                    // A short page marks the end of the data: with limit 20, a response of 7 rows
                    // stops further load-more.
                    if ((t?.size ?: 0) < limit) {
                        recycler_view.setNoMore(true)
                    }
                    // Hands the paging position and the server total to the list so it leaves its
                    // refreshing or loading state.
                    recycler_view.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // When no rows remain, the empty view replaces the list and the footer is
                    // hidden.
                    if (mList.isNullOrEmpty()) {
                        empty_view.visibility = View.VISIBLE
                        recycler_view.setFooterVisibility(View.GONE)
                    } else {
                        empty_view.visibility = View.GONE
                        recycler_view.setFooterVisibility(View.VISIBLE)
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Undoes the load-more step, so a failed request at 40 falls back to 20 and
                    // the next attempt asks for the same page again; offset 0 is left as it is.
                    if (offset >= limit) {
                        offset -= limit
                    }
                    // Ends the refresh or load-more indicator so the list can be pulled again.
                    recycler_view.refreshComplete(0)
                }
            })
    }

    /**
     * Supplies the layout whose views the synthetic properties above refer to.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_transaction_record
    }
}
