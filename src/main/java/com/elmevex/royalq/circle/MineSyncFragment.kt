/*
 * Shows the current user's strategy-sync setting for one exchange and lets them start or cancel
 * that sync. The exchange comes from the fragment arguments set by newInstance. Every onResume
 * fetches the setting list; the first entry is cached in mineSetBean, and the views are filled
 * from it or switched to an empty state. The sync and cancel buttons both read that cached bean,
 * so they do nothing until a load has returned data. Cancelling sends a "close" request and, on
 * success, switches the status views to not-synced locally.
 */
package com.elmevex.royalq.circle

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.circle.adapter.CoinGridAdapter
import com.elmevex.royalq.circle.adapter.FirstAmountAdapter
import com.elmevex.royalq.module.QuoteOptionBean
import com.elmevex.royalq.module.SyncRequest
import com.elmevex.royalq.module.SyncSetBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.widget.NoScrollGridView
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.NoScrollLinearManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat

/**
 * 我的同步设置Fragment
 */
class MineSyncFragment : BaseFragment() {

    /**
     * Factory that passes the exchange through the argument bundle, which init reads under
     * EXTRA_EXCHANGE.
     */
    companion object {
        // 参数数据
        const val EXTRA_EXCHANGE = "extra_exchange" // 交易所

        /**
         * 创建我的同步设置Fragment
         */
        fun newInstance(exchange: String): MineSyncFragment {
            // The exchange goes into the arguments rather than a field, because Android restores
            // fragment arguments when it re-creates the fragment.
            val fragment = MineSyncFragment()
            val args = Bundle()
            args.putString(EXTRA_EXCHANGE, exchange)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Default exchange, used again in init when no argument was given.
     */
    private var exchange: String = "binance" // 交易所
    private var firstAmountAdapter: FirstAmountAdapter? = null // 首单金额列表适配器
    private var coinAdapter: CoinGridAdapter? = null // 币种列表适配器
    /**
     * Last setting loaded by getMineSyncSet; it stays null until a response with at least one
     * entry arrives, and both button handlers check it first.
     */
    private var mineSetBean: SyncSetBean? = null
    /**
     * Formats epoch milliseconds in the device's default time zone, for example joinAt 0 versus a
     * real timestamp selects which field is shown.
     */
    private val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine_sync
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)

        // A missing argument or bundle falls back to "binance", so every later request always has
        // an exchange.
        exchange = arguments?.getString(EXTRA_EXCHANGE) ?: "binance"
        // The coin grid adapter receives the exchange; it later holds the blacklist symbols.
        coinAdapter = CoinGridAdapter(requireContext(), exchange)
        requireView().findViewById<NoScrollGridView>(R.id.grid_coin).adapter = coinAdapter
        firstAmountAdapter = FirstAmountAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_first_amount).layoutManager =
            NoScrollLinearManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_first_amount).adapter =
            firstAmountAdapter

        // Opens the sync screen for the loaded star; the last argument is passed as null.
        requireView().findViewById<TextView>(R.id.tv_sync).setOnClickListener {
            if (!OtherUtils.isFastClick()) {
                if (mineSetBean != null) {
                    StrategySyncActivity.start(
                        requireContext(),
                        exchange,
                        mineSetBean!!.star,
                        null
                    )
                }
            }
        }
        requireView().findViewById<TextView>(R.id.tv_cancel_sync).setOnClickListener {
            if (!OtherUtils.isFastClick()) {
                if (mineSetBean != null) { //已有数据才可以取消设置
                    AlertDialog.Builder(requireContext())
                        .setTitle(requireContext().getString(R.string.cancel_sync))
                        .setMessage(requireContext().getString(R.string.cancel_sync_desc))
                        .setNegativeButton(requireContext().getString(R.string.cancel), null)
                        .setPositiveButton(requireContext().getString(R.string.cancel_now)) { dialog, _ ->
                            dialog.dismiss()
                            // Disabled before the request so the user cannot send a second cancel;
                            // the doFinally in cancelSync re-enables it.
                            requireView().findViewById<TextView>(R.id.tv_cancel_sync).isEnabled = false
                            // Sends the first-order amount and strategy count from the cached bean
                            // back with the close request.
                            cancelSync(mineSetBean!!.firstAmount, mineSetBean!!.num)
                        }
                        .show()
                }
            }
        }
    }

    /**
     * Fetching on each resume means the screen reloads after returning from the sync activity or
     * any other screen.
     */
    override fun onResume() {
        super.onResume()
        getMineSyncSet()
    }


    /**
     * 获取同步设置信息
     */
    private fun getMineSyncSet() {
        // The loading dialog is shown here and dismissed in doFinally, which runs whether the
        // request succeeds, fails or is disposed.
        showLoadingDialog()
        HttpManager.getApiService().getSyncSet(UserInfo.instance.userBean?.id, exchange)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<SyncSetBean>() {
                override fun onSuccess(t: List<SyncSetBean>?, total: Int) {
                    // An empty or null list leaves mineSetBean unchanged, so the views below are
                    // built from whatever was loaded before, or show the empty state if nothing
                    // was.
                    if (!t.isNullOrEmpty()) {
                        mineSetBean = t[0]
                    }
                    // Data is shown only for a "fan" entry with a non-empty star; any other role
                    // or a blank star falls through to the empty layout.
                    if (mineSetBean?.role == "fan" && !mineSetBean?.star.isNullOrEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.ll_data).visibility =
                            View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility =
                            View.GONE
                        AppUtil.loadHeadImage(
                            requireContext(),
                            mineSetBean!!.star,
                            requireView().findViewById<ImageView>(R.id.civ_head)
                        )
                        requireView().findViewById<TextView>(R.id.tv_name).text =
                            mineSetBean!!.star_nickname
                        // joinAt of 0 means no join time, so updatedAt is formatted instead; both
                        // are formatted as epoch milliseconds.
                        if(mineSetBean!!.joinAt!=0L) {
                            requireView().findViewById<TextView>(R.id.tv_time).text =
                                sdf.format(mineSetBean!!.joinAt)
                        } else{
                            requireView().findViewById<TextView>(R.id.tv_time).text =
                                sdf.format(mineSetBean!!.updatedAt)
                        }

                        // Builds the first-order amount list: the top-level amount as USDT first,
                        // then each quote option, skipping empty or zero amounts.
                        val coinList: MutableList<QuoteOptionBean> = mutableListOf()
                        // Example: firstAmount "20" and quote options with amounts "0" and "15"
                        // give two rows, USDT 20 and the 15 entry.
                        if (mineSetBean!!.firstAmount.isNotEmpty()&&mineSetBean!!.firstAmount.toDouble()!=0.0) {
                            coinList.add(
                                QuoteOptionBean("USDT", mineSetBean!!.firstAmount)
                            )
                        }
                        if (mineSetBean!!.quoteOption != null) {
                            for (quote in mineSetBean!!.quoteOption!!) {
                                if (quote.firstAmount.isNotEmpty()&&quote.firstAmount.toDouble()!=0.0) {
                                    coinList.add(quote)
                                }
                            }
                        }
                        firstAmountAdapter!!.setData(coinList)

                        // The count string is shown as-is followed by a unit, for example num "5"
                        // gives "5 " plus the order_single text.
                        requireView().findViewById<TextView>(R.id.tv_strategy_count).text =
                            mineSetBean!!.num + " " + requireContext().getString(R.string.order_single)
                        requireView().findViewById<TextView>(R.id.tv_profit_rate).text =
                            OtherUtils.percentNumberFormatLocal(mineSetBean!!.rate)
                        requireView().findViewById<ImageView>(R.id.iv_sync_double).isSelected =
                            mineSetBean!!.syncOpenDouble

                        // The blacklist is a comma-separated string; "BTC,ETH" becomes the grid
                        // items BTC and ETH, and an empty or null value hides the section.
                        if (!mineSetBean!!.blacklist.isNullOrEmpty()) {
                            view?.findViewById<LinearLayout>(R.id.ll_blacklist)
                                ?.setVisibility(View.VISIBLE)
                            coinAdapter?.setData(mineSetBean!!.blacklist!!.split(","))
                        } else {
                            view?.findViewById<LinearLayout>(R.id.ll_blacklist)
                                ?.setVisibility(View.GONE)
                        }
                        // Only status "open" counts as syncing; any other value shows the sync
                        // button and the not-synced badge.
                        if (mineSetBean!!.status == "open") {
                            requireView().findViewById<TextView>(R.id.tv_sync).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.tv_cancel_sync).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_status).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_status).text =
                                requireContext().getString(R.string.synchronizing)
                            requireView().findViewById<TextView>(R.id.tv_status)
                                .setBackgroundResource(R.drawable.bg_gradient_ffc427_f0a820_shape)
                        } else {
                            requireView().findViewById<TextView>(R.id.tv_sync).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_cancel_sync).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.tv_status).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_status).text =
                                requireContext().getString(R.string.not_synced)
                            requireView().findViewById<TextView>(R.id.tv_status)
                                .setBackgroundResource(R.drawable.bg_corner_acacac_shape)
                        }
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.ll_data).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility =
                            View.VISIBLE
                    }
                }
            })
    }

    // 取消同步
    private fun cancelSync(firstAmount: String, strategyCount: String) {
        // Guards the bean read below, since the request needs the star of a loaded setting.
        if (mineSetBean == null) {
            return
        }
        showLoadingDialog()
        // Closes the sync by resending the fan role with status "close"; an amount that cannot be
        // parsed is sent as 0.0.
        HttpManager.getApiService()
            .syncSet(
                SyncRequest(
                    mineSetBean?.star,
                    "fan",
                    "close",
                    exchange,
                    firstAmount.toDoubleOrNull() ?: 0.0,
                    strategyCount.toInt()
                )
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                // Re-enables the cancel button after any outcome, undoing the disable done in the
                // dialog handler.
                requireView().findViewById<TextView>(R.id.tv_cancel_sync).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                // Switches the views to the not-synced state without reloading; mineSetBean keeps
                // its old status until the next getMineSyncSet.
                override fun onSuccess(t: JsonObject) {
                    requireView().findViewById<TextView>(R.id.tv_sync).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_cancel_sync).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tv_status).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_status).text =
                        requireContext().getString(R.string.not_synced)
                    requireView().findViewById<TextView>(R.id.tv_status)
                        .setBackgroundResource(R.drawable.bg_corner_acacac_shape)
                }
            })
    }
}
