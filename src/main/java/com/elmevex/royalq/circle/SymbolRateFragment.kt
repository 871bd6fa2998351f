/*
 * Shows the supported trading symbols for one exchange, ranked by profit rate, along with buttons
 * to start, cancel or view a sync with another user's strategy. init reads the exchange and userId
 * from the arguments. It fills the symbol list from SystemCenter's cache or from the server, then
 * getTradeSet adds profit rates and refreshSymbolList sorts and displays the list. getSyncSet
 * fetches the viewed user's sync settings once, and getMineSyncSet fetches the logged-in user's on
 * every resume; both feed refreshSyncBtn, which acts only once both have answered. Starting a sync
 * first passes membership, connection and API-key checks, then a USDT balance check, before
 * StrategySyncActivity opens.
 */
package com.elmevex.royalq.circle

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.adapter.SymbolRateAdapter
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.home.RequiredLoadingActivity
import com.elmevex.royalq.member.ApiBindActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.SupportSymbolBean
import com.elmevex.royalq.module.SymbolRateBean
import com.elmevex.royalq.module.SyncRequest
import com.elmevex.royalq.module.SyncSetBean
import com.elmevex.royalq.module.TradeSetBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.widget.EmptyView

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.util.ArrayList

class SymbolRateFragment : BaseFragment() {

    companion object {
        const val EXTRA_EXCHANGE: String = "extra_exchange"
        const val EXTRA_USER: String = "extra_user"

        /**
         * Packs exchange and userId into the arguments Bundle, which init reads back; a null
         * userId is stored as is.
         */
        fun newInstance(
            exchange: String,
            userId: String?
        ): SymbolRateFragment {
            val fragment = SymbolRateFragment()
            val args = Bundle()
            args.putString(EXTRA_EXCHANGE, exchange)
            args.putString(EXTRA_USER, userId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Falls back to "binance" when no exchange argument is present.
     */
    private var exchange: String = "binance"
    /**
     * The user whose trade set and sync settings are shown; passed unchanged to getTradeSet,
     * getSyncSet, cancelSync and StrategySyncActivity, including when null.
     */
    private var userId: String? = null

    private var adapter: SymbolRateAdapter? = null
    /**
     * First entry from getSyncSet for userId; stays null on an empty response, which keeps
     * refreshSyncBtn from touching the buttons.
     */
    private var adminSyncBean: SyncSetBean? = null
    /**
     * First entry of the logged-in user's own sync settings; may remain null even after loading
     * finishes.
     */
    private var mineSyncBean: SyncSetBean? = null
    /**
     * Set on any successful getMineSyncSet response, even an empty one, so refreshSyncBtn can tell
     * "not loaded yet" apart from "user has no settings"; it is never reset to false.
     */
    private var mineSetLoad = false

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        exchange = arguments?.getString(EXTRA_EXCHANGE) ?: "binance"
        userId = arguments?.getString(EXTRA_USER)

        view!!.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(requireContext())
        adapter = SymbolRateAdapter(requireContext())
        view!!.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        view!!.findViewById<TextView>(R.id.tv_sync).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener

            val userBean = UserInfo.getInstance().userBean
            // The checks run in order and each one stops the click: expired membership, then
            // invalid membership, then no exchange connection, then no API key for this exchange.
            // Only when all of them pass is the balance checked.
            if (userBean != null && userBean.isMembershipExpired()) {
                ExpiredDialog(requireContext()) { startActivity(Intent(requireContext(), RequiredLoadingActivity::class.java)) }
                    .show()
                return@setOnClickListener
            }
            // With a null userBean the safe call yields null, not false, so this check lets the
            // click through.
            if (UserInfo.getInstance().userBean?.isMembershipValid() == false) {
                startActivity(Intent(requireContext(), RequiredLoadingActivity::class.java))
                return@setOnClickListener
            }
            if (!UserInfo.getInstance().isExchangeConnect()) {
                startActivity(Intent(requireContext(), RequiredLoadingActivity::class.java))
                return@setOnClickListener
            }
            val exchangeApi = ExchangeInfo.getInstance().getExchangeApi(exchange)
            // isNullOrEmpty covers both a missing API entry for this exchange and an entry with an
            // empty key.
            if (exchangeApi?.apiKey.isNullOrEmpty()) {
                val exchangeName = AppUtil.getExchangeStr(requireContext(), exchange)
                NewAlertDialog(
                    requireContext(),
                    getString(R.string.action_required),
                    String.format(getString(R.string.required_api_continue), exchangeName),
                    getString(R.string.later),
                    getString(R.string.go_connect)
                ) { startActivity(Intent(requireContext(), ApiBindActivity::class.java)) }
                    .show()
                return@setOnClickListener
            }

            // The balance check is asynchronous; navigation happens later, in
            // showContinueRequiredDialog, once the account response arrives.
            checkBalanceForStart()
        }

        view!!.findViewById<TextView>(R.id.tv_cancel_sync).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener

            AlertDialog.Builder(requireContext())
                .setMessage(requireContext().getString(R.string.cancel_sync_tips))
                .setNegativeButton(requireContext().getString(R.string.cancel), null)
                .setPositiveButton(requireContext().getString(R.string.confirm)) { dialog, _ ->
                    dialog.dismiss()
                    // Disabled before the request so a second confirm cannot send another cancel;
                    // cancelSync's doFinally turns it back on whether the request succeeds or
                    // fails.
                    view!!.findViewById<TextView>(R.id.tv_cancel_sync).isEnabled = false
                    cancelSync()
                }
                .show()
        }

        view!!.findViewById<TextView>(R.id.tv_mine_sync).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener

            startActivity(Intent(requireContext(), MineSyncActivity::class.java))
        }

        // For the five named exchanges, a non-empty cached list from SystemCenter is used
        // directly; an empty or missing cache triggers a fetch, and any other exchange value
        // always fetches. Every path ends with refreshSymbolList followed by getTradeSet.
        when(exchange) {
            "binance" -> {
                if (SystemCenter.getInstance().getBinanceSupportSymbolList().isNullOrEmpty()) {
                    getSupportSymbols()
                } else {
                    // Builds a fresh SymbolRateBean from each cached entry's exchange, logo and
                    // symbol; profit rates are filled in later by getTradeSet.
                    symbolList = ArrayList()
                    for (bean in SystemCenter.getInstance().getBinanceSupportSymbolList()!!) {
                        symbolList!!.add(SymbolRateBean(bean.exchange, bean.logo, bean.symbol))
                    }
                    // Shows the symbols right away, before profit rates arrive; getTradeSet
                    // refreshes again once they do.
                    refreshSymbolList()
                    getTradeSet()
                }
            }
            "coinbasepro" -> {
                if (SystemCenter.getInstance().getCoinbaseSupportSymbolList().isNullOrEmpty()) {
                    getSupportSymbols()
                } else {
                    symbolList = ArrayList()
                    for (bean in SystemCenter.getInstance().getCoinbaseSupportSymbolList()!!) {
                        symbolList!!.add(SymbolRateBean(bean.exchange, bean.logo, bean.symbol))
                    }
                    refreshSymbolList()
                    getTradeSet()
                }
            }
            "huobi" -> {
                if (SystemCenter.getInstance().getHuobiSupportSymbolList().isNullOrEmpty()) {
                    getSupportSymbols()
                } else {
                    symbolList = ArrayList()
                    for (bean in SystemCenter.getInstance().getHuobiSupportSymbolList()!!) {
                        symbolList!!.add(SymbolRateBean(bean.exchange, bean.logo, bean.symbol))
                    }
                    refreshSymbolList()
                    getTradeSet()
                }
            }
            "kraken" -> {
                if (SystemCenter.getInstance().getKrakenSupportSymbolList().isNullOrEmpty()) {
                    getSupportSymbols()
                } else {
                    symbolList = ArrayList()
                    for (bean in SystemCenter.getInstance().getKrakenSupportSymbolList()!!) {
                        symbolList!!.add(SymbolRateBean(bean.exchange, bean.logo, bean.symbol))
                    }
                    refreshSymbolList()
                    getTradeSet()
                }
            }
            "indodax" -> {
                if (SystemCenter.getInstance().getIndodaxSupportSymbolList().isNullOrEmpty()) {
                    getSupportSymbols()
                } else {
                    symbolList = ArrayList()
                    for (bean in SystemCenter.getInstance().getIndodaxSupportSymbolList()!!) {
                        symbolList!!.add(SymbolRateBean(bean.exchange, bean.logo, bean.symbol))
                    }
                    refreshSymbolList()
                    getTradeSet()
                }
            }
            else -> getSupportSymbols()
        }
        // Runs whichever branch was taken above; its answer and getMineSyncSet's may arrive in
        // either order.
        getSyncSet()
    }

    override fun onResume() {
        super.onResume();

        // Reloads the user's own sync settings each time the fragment resumes, for example after
        // returning from MineSyncActivity or StrategySyncActivity.
        getMineSyncSet()
    }

    private fun getSupportSymbols() {
        showLoadingDialog()
        HttpManager.getApiService().getSupportSymbols(exchange)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<SupportSymbolBean>() {
                override fun onSuccess(t: List<SupportSymbolBean>?, total: Int) {
                    // newList stays null for a null or empty response, so the cache receives null
                    // and symbolList ends up empty, which shows the empty view.
                    var newList: ArrayList<SupportSymbolBean>? = null
                    if (!t.isNullOrEmpty()) {
                        newList = ArrayList()
                    }
                    if (!t.isNullOrEmpty() && newList != null) {
                        newList.addAll(t)
                    }
                    // sortBy is stable, so the second sort, by descending sort value, keeps
                    // alphabetical order among equal sort values. Example: A(sort 1), C(sort 2),
                    // B(sort 1) becomes A,B,C, then C,A,B.
                    newList?.sortBy { it.symbol }
                    newList?.sortByDescending { it.sort.toInt() }

                    // Caches the sorted list for this exchange so the next init can skip this
                    // request.
                    SystemCenter.getInstance().setSupportSymbolBeanList(exchange, newList)

                    symbolList = ArrayList()
                    if (newList != null) {
                        for (bean in newList) {
                            symbolList!!.add(SymbolRateBean(bean.exchange, bean.logo, bean.symbol))
                        }
                    }
                    refreshSymbolList()
                    getTradeSet()
                }
            });
    }

    fun getTradeSet() {
        showLoadingDialog()
        HttpManager.getApiService().getTradeSet(exchange, null, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<TradeSetBean>>() {
                override fun onSuccess(t: List<TradeSetBean>?) {
                    // For each trade set, the first symbol with the same name receives its
                    // profitRate. Symbols without a matching trade set keep whatever rate they
                    // already had.
                    if (!t.isNullOrEmpty() && !symbolList.isNullOrEmpty()) {
                        for (bean in t) {
                            for (symbol in symbolList!!) {
                                if (bean.symbol == symbol.symbol) {
                                    symbol.profitRate = bean.profitRate
                                    break
                                }
                            }
                        }
                    }

                    // Called even when the response is empty, so the list is still sorted and the
                    // empty view is still updated.
                    refreshSymbolList()
                }
            })
    }

    /**
     * Null until the first load, then replaced wholesale by init or getSupportSymbols; getTradeSet
     * mutates its entries in place.
     */
    private var symbolList: ArrayList<SymbolRateBean>? = null;

    private fun refreshSymbolList() {
        if (!symbolList.isNullOrEmpty()) {
            // A null profitRate counts as 0.0. Example: rates 5.2, null and -1 sort as 5.2, null,
            // -1.
            symbolList?.sortByDescending { it.profitRate?.toDouble() ?: 0.0 }
        }

        // The adapter receives the same list reference that later sorts and updates act on.
        adapter?.setData(symbolList)

        // Null or empty shows the EmptyView and hides the list container; otherwise the reverse.
        if (symbolList.isNullOrEmpty()) {
            view?.findViewById<EmptyView>(R.id.empty_view)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.ll_recycler)?.visibility = View.GONE
        } else {
            view?.findViewById<EmptyView>(R.id.empty_view)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.ll_recycler)?.visibility = View.VISIBLE
        }
    }

    // Buttons are only updated once both the admin's and the user's own sync settings are known
    private fun refreshSyncBtn() {
        // Returns until both the viewed user's settings and the logged-in user's own settings have
        // arrived.
        if (adminSyncBean == null || !mineSetLoad) {
            return
        }
        // Buttons appear only when the viewed user is a star with an open sync. Own role empty:
        // Sync. Star and open: nothing. Star and closed: Sync. Fan and open: My sync. Fan and
        // closed: Sync. Any other role leaves visibility as it was. No branch here shows the
        // cancel button.
        if (adminSyncBean!!.role == "star" && adminSyncBean!!.status == "open") {
            // A null mineSyncBean makes this true, so the !! calls in the later branches run only
            // on a non-null bean.
            if (mineSyncBean?.role.isNullOrEmpty()) {
                view?.findViewById<TextView>(R.id.tv_sync)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.tv_cancel_sync)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.tv_mine_sync)?.visibility = View.GONE
            } else if (mineSyncBean!!.role == "star") {
                if (mineSyncBean!!.status == "open") {
                    view?.findViewById<TextView>(R.id.tv_sync)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.tv_cancel_sync)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.tv_mine_sync)?.visibility = View.GONE
                } else {
                    view?.findViewById<TextView>(R.id.tv_sync)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.tv_cancel_sync)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.tv_mine_sync)?.visibility = View.GONE
                }
            } else if (mineSyncBean!!.role == "fan") {
                if (mineSyncBean!!.status == "open") {
                    view?.findViewById<TextView>(R.id.tv_sync)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.tv_cancel_sync)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.tv_mine_sync)?.visibility = View.VISIBLE
                } else {
                    view?.findViewById<TextView>(R.id.tv_sync)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.tv_cancel_sync)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.tv_mine_sync)?.visibility = View.GONE
                }
            }
        } else {
            // The viewed user is not an open star, so all three buttons are hidden.
            view?.findViewById<TextView>(R.id.tv_sync)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.tv_cancel_sync)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.tv_mine_sync)?.visibility = View.GONE
        }
    }

    private fun getSyncSet() {
        showLoadingDialog()
        HttpManager.getApiService().getSyncSet(userId, exchange)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<SyncSetBean>() {
                override fun onSuccess(t: List<SyncSetBean>?, total: Int) {
                    if (!t.isNullOrEmpty()) {
                        // Only the first entry is used; any later entries are ignored.
                        adminSyncBean = t[0]
                    }
                    refreshSyncBtn()
                }
            });
    }

    private fun getMineSyncSet() {
        showLoadingDialog()
        // Queries with the logged-in user's id rather than userId; a null id is passed through.
        HttpManager.getApiService().getSyncSet(UserInfo.getInstance().userBean?.id, exchange)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<SyncSetBean>() {
                override fun onSuccess(t: List<SyncSetBean>?, total: Int) {
                    // Set before the list is checked so that an empty answer still counts as
                    // loaded.
                    mineSetLoad = true
                    if (!t.isNullOrEmpty()) {
                        mineSyncBean = t[0]
                    }
                    refreshSyncBtn()
                }
            })
    }

    private fun cancelSync() {
        showLoadingDialog()
        // Asks the server to set this user's fan role on this exchange to "close".
        val bean = SyncRequest(userId, "fan", "close", exchange)
        HttpManager.getApiService().syncSet(bean)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                // Runs on both success and failure, undoing the disable applied when the cancel
                // was confirmed.
                view!!.findViewById<TextView>(R.id.tv_cancel_sync).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // Switches the buttons directly, without reloading the sync settings.
                    view!!.findViewById<TextView>(R.id.tv_sync).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.tv_cancel_sync).visibility = View.GONE
                }
            });
    }

    private fun checkBalanceForStart() {
        showLoadingDialog()
        HttpManager.getApiService().account(UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    // Stays "0" when there are no accounts or no USDT asset, which leads to the
                    // insufficient-balance dialog. If several USDT entries exist, the last one
                    // wins.
                    var balance = "0"
                    if (t != null) {
                        for (account in t) {
                            if (account.asset == "USDT") {
                                balance = account.balance
                            }
                        }
                    }
                    // Starting a sync needs at least 2 USDT
                    val balanceValue = BigDecimal(balance).compareTo(BigDecimal("2")) > -1
                    // compareTo greater than -1 means balance is at least 2, ignoring scale:
                    // "2.00" gives 0, so true; "1.99" gives -1, so false.
                    showContinueRequiredDialog(balanceValue)
                }
            });
    }

    private fun showContinueRequiredDialog(balanceSufficient: Boolean) {
        if (balanceSufficient) {
            // Passes the viewed user's sync rate, which is null if getSyncSet returned nothing.
            StrategySyncActivity.start(requireContext(), exchange, userId, adminSyncBean?.rate)
        } else {
            NewAlertDialog(
                requireContext(),
                getString(R.string.action_required),
                getString(R.string.insufficient_balance_continue),
                getString(R.string.later),
                getString(R.string.go_deposit)
            ) { DepositActivity.start(requireContext(), "VERIFY_START") }
                .show()
        }
    }

    /**
     * The layout must contain every view id this fragment looks up, such as recycler_view,
     * tv_sync, tv_cancel_sync, tv_mine_sync, empty_view and ll_recycler.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_symbol_rate
    }

}
