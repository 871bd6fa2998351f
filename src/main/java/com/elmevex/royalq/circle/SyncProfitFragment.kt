/*
 * Shows one exchange's finished "sync_star" transfers in a paged list with pull-to-refresh and
 * load-more, optionally narrowed to a single day chosen from a picker. init sets the header icon,
 * wires the list, picker and click handlers, then calls getMineSyncSet, whose doFinally starts
 * fanCount, so those two header requests run one after the other. transfer serves refresh,
 * load-more, loadData and the picker alike, reading offset, limit, min and max, which each caller
 * sets before calling it. mList stays null until the first successful page arrives.
 */
package com.elmevex.royalq.circle

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.adapter.SyncProfitAdapter
import com.elmevex.royalq.module.FanCountBean
import com.elmevex.royalq.module.SyncSetBean
import com.elmevex.royalq.module.TransferBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar

class SyncProfitFragment : BaseFragment() {

    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var exchange = "binance"
    /**
     * Start index of the page asked for next: reset to 0 for a refresh or new day, raised by limit
     * on load-more, and lowered again when a load-more fails.
     */
    private var offset = 0
    private var limit = 20
    private var adapter: SyncProfitAdapter? = null
    /**
     * Stays null until a page succeeds; loadData treats null as "nothing loaded yet", so a failed
     * first load can be retried.
     */
    private var mList: MutableList<TransferBean>? = null
    private var datePicker: OptionsPickerView<String>? = null
    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Bounds of the day filter, as epoch milliseconds in text form; they start as "0" and null and
     * are replaced by the picker with the start and end of the chosen day.
     */
    private var min = "0"
    private var max: String? = null


    override fun getLayoutId(): Int {
        return R.layout.fragment_sync_profit
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // A missing argument falls back to "binance", the same as the field's default.
        exchange = arguments?.getString(EXTRA_EXCHANGE) ?: "binance"
        // Only these five names set an icon; any other exchange keeps whatever the layout shows.
        when (exchange) {
            "kraken" -> {
                requireView().findViewById<ImageView>(R.id.iv_icon)
                    .setImageResource(R.drawable.ic_kraken_large)
            }
            "coinbasepro" -> {
                requireView().findViewById<ImageView>(R.id.iv_icon)
                    .setImageResource(R.drawable.ic_coinbase_large)
            }
            "binance" -> {
                requireView().findViewById<ImageView>(R.id.iv_icon)
                    .setImageResource(R.drawable.ic_binance_large)
            }
            "huobi" -> {
                requireView().findViewById<ImageView>(R.id.iv_icon)
                    .setImageResource(R.drawable.ic_huobi_large)
            }
            "indodax" -> {
                requireView().findViewById<ImageView>(R.id.iv_icon)
                    .setImageResource(R.drawable.ic_indodax_large)
            }
            else -> {}
        }
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(requireContext())
        adapter = SyncProfitAdapter(requireContext())
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).adapter =
            mLRecyclerViewAdapter
        initDatePicker()

        // Refresh restarts from the first page without the loading dialog.
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setOnRefreshListener {
            offset = 0
            transfer(false)
        }
        // Load-more moves one page on: with limit 20, offset 0 becomes 20 and the next request
        // asks for items 20 to 39.
        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).setOnLoadMoreListener {
            offset += limit
            transfer(false)
        }

        requireView().findViewById<LinearLayout>(R.id.ll_sync_member).setOnClickListener {
            // Repeated taps in quick succession are ignored, so the screen is not opened twice.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            SyncMemberActivity.start(requireContext(), exchange)
        }

        requireView().findViewById<TextView>(R.id.tv_date_filter).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            datePicker?.show()
        }
        // Starts the header requests; fanCount follows from this call's doFinally.
        getMineSyncSet()
    }

    /**
     * Loads the first page with a dialog only while nothing has loaded; after that, later calls
     * leave the list and its position untouched.
     */
    fun loadData() {
        if(mList != null){
            return
        }
        offset = 0
        transfer(true)
    }

    // Picker offers today and the six days before it
    private fun initDatePicker() {
        val list = arrayListOf<String>()
        // Today's midnight is the base for both the picker labels and the chosen bounds, so index
        // i always means the same date in both places.
        val todayCalendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }
        for (i in 0..6) {
            // Steps back i whole days: i = 2 gives midnight two days ago; at most 6 × 86,400,000 =
            // 518,400,000 ms, which stays within Int.
            val itemCalendar = todayCalendar.timeInMillis - 24 * 60 * 60 * 1000 * i
            list.add(sdf.format(itemCalendar))
        }

        val builder =
            OptionsPickerBuilder(requireContext()) { i1, _, _, _ ->
                val currentMillis = todayCalendar.timeInMillis - 24 * 60 * 60 * 1000 * i1
                requireView().findViewById<TextView>(R.id.tv_date_filter)
                    .setText(sdf.format(currentMillis))
                // min becomes 00:00:00 and max 23:59:59 of the chosen day, so the request covers
                // that whole day.
                min = Calendar.getInstance().apply {
                    timeInMillis = currentMillis
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                }.timeInMillis.toString()
                max = Calendar.getInstance().apply {
                    timeInMillis = currentMillis
                    set(Calendar.HOUR_OF_DAY, 23)
                    set(Calendar.MINUTE, 59)
                    set(Calendar.SECOND, 59)
                }.timeInMillis.toString()
                // A new day restarts from the first page and shows the dialog.
                offset = 0
                transfer(true)
            }
        // The builder is styled by AppUtil.setPicketStyle before it is built; the list of dates is
        // attached afterwards.
        datePicker = AppUtil.setPicketStyle(requireContext(), builder).build()
        datePicker!!.setPicker(list)
    }

    private fun transfer(showLoading: Boolean) {
        if (showLoading) {
            showLoadingDialog()
        }
        // Sends the current page window and day bounds along with the user id and exchange; the
        // user id is null when no user is stored.
        HttpManager.apiService.transfer(offset, limit, UserInfo.getInstance().userBean?.id, "sync_star", "finish", null, exchange, min, max, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                // Runs after success or error, so the dialog never stays open, even when this call
                // did not show it.
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<TransferBean>() {
                override fun onSuccess(t: MutableList<TransferBean>?, total: Int) {
                    if (mList == null) {
                        mList = arrayListOf()
                    }
                    // Offset 0 means a first page: earlier rows are dropped and loading more is
                    // allowed again.
                    if (offset == 0) {
                        mList!!.clear()
                        view?.findViewById<LxRecyclerView>(R.id.recycler_view)
                            ?.setNoMore(false)
                    }
                    if (!t.isNullOrEmpty()) {
                        mList!!.addAll(t)
                    }
                    adapter?.setData(mList)
                    // A short page ends paging: with limit 20, a reply of 7 rows (or null, counted
                    // as 0) turns load-more off.
                    if ((t?.size ?: 0) < limit) {
                        view?.findViewById<LxRecyclerView>(R.id.recycler_view)
                            ?.setNoMore(true)
                    }
                    view?.findViewById<LxRecyclerView>(R.id.recycler_view)
                        ?.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()

                    // When the list is empty, the empty view replaces the list; otherwise the list
                    // is shown again.
                    if (mList.isNullOrEmpty()) {
                        view?.findViewById<EmptyView>(R.id.empty_view)?.visibility =
                            View.VISIBLE
                        view?.findViewById<LxRecyclerView>(R.id.recycler_view)
                            ?.visibility = View.GONE
                    } else {
                        view?.findViewById<EmptyView>(R.id.empty_view)?.visibility =
                            View.GONE
                        view?.findViewById<LxRecyclerView>(R.id.recycler_view)
                            ?.visibility = View.VISIBLE
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // A failed load-more steps the offset back so the same block is asked for again.
                    if (offset > 0) {
                        offset -= limit
                    }
                    // Ends the refresh or load-more indicator so the user can try again.
                    view?.findViewById<LxRecyclerView>(R.id.recycler_view)
                        ?.refreshComplete(0)
                }
            })
    }

    /**
     * Shows the sync-member entry only when this user's record for this exchange has role "star"
     * and status "open"; if the request fails, the entry keeps the visibility it already had.
     */
    private fun getMineSyncSet() {
        showLoadingDialog()
        HttpManager.apiService.getSyncSet(UserInfo.getInstance().userBean?.id, exchange)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                // fanCount runs whether this request succeeded or failed, so the counts are always
                // requested.
                fanCount()
            }
            .subscribe(object : ResponseListObserver2<SyncSetBean>() {
                override fun onSuccess(t: MutableList<SyncSetBean>?, total: Int) {
                    val syncSetBean = if (t.isNullOrEmpty()) {
                        null
                    } else {
                        // If several records share this exchange, the first one decides.
                        t.firstOrNull { it.exchange == exchange }
                    }
                    if (syncSetBean != null && syncSetBean.role == "star" && syncSetBean.status == "open") {
                        view?.findViewById<LinearLayout>(R.id.ll_sync_member)
                            ?.visibility = View.VISIBLE
                    } else {
                        view?.findViewById<LinearLayout>(R.id.ll_sync_member)
                            ?.visibility = View.GONE
                    }
                }
            })
    }

    /**
     * Fills in the total profit on the host activity and today's and overall sync counts for this
     * exchange.
     */
    private fun fanCount() {
        showLoadingDialog()
        HttpManager.apiService.fanCount(UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<FanCountBean>() {
                override fun onSuccess(t: FanCountBean?) {
                    // A null or empty amount shows as "0"; the call is skipped when the fragment
                    // has no activity.
                    val text = if (t?.amount.isNullOrEmpty()) "0" else t?.amount
                    (activity as SyncProfitActivity?)?.setTotalProfit(text)
                    val syncCount = t?.fans_count?.firstOrNull {
                        it.exchange == exchange
                    }
                    // Both counts fall back to "0" when the reply has no entry for this exchange.
                    val today = syncCount?.today ?: "0"
                    val total = syncCount?.total ?: "0"

                    view?.findViewById<TextView>(R.id.tv_count_today)?.let {
                        // The string resource supplies the sentence, and the count is placed into
                        // it with String.format.
                        val text = resources.getString(R.string.today_sync)
                        it.text = String.format(text, today)
                    }

                    view?.findViewById<TextView>(R.id.tv_count_current)?.let {
                        val text = resources.getString(R.string.current_sync)
                        it.text = String.format(text, total)
                    }
                }
            })
    }


    companion object {
        const val EXTRA_EXCHANGE = "extra_exchange"

        /**
         * The exchange travels in the arguments Bundle, so init can read it back through
         * EXTRA_EXCHANGE.
         */
        fun newInstance(exchange: String): SyncProfitFragment {
            val fragment = SyncProfitFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_EXCHANGE, exchange)
            fragment.arguments = bundle
            return fragment
        }
    }
}
