package com.elmevex.royalq.home

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.home.adapter.MartinStrategyAdapter
import com.elmevex.royalq.home.adapter.PairSearchAdapter
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.transaction.StrategyDetailsActivity
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpFragment
import io.dcloud.component.common.utils.UserInfo
import java.util.regex.Pattern

/**
 * Lists the trading pairs for one exchange, split into an ordinary tab and, where allowed, a
 * professional tab. Supports search, filter, sort, multi-select and binding a strategy to the
 * checked pairs.
 */
class SymbolFragment : MvpFragment<BaseContract.View, BaseContract.Presenter>(),
    BaseContract.View {

    companion object {
        /**
         * The exchange is passed through the arguments so that init can read it back under the
         * same "extra_exchange" key.
         */
        fun newInstance(exchange: String): SymbolFragment {
            val args = Bundle()
            args.putString("extra_exchange", exchange)
            val fragment = SymbolFragment()
            fragment.arguments = args
            return fragment
        }
    }

    var exchange = "binance"
    private var adapter: MartinStrategyAdapter? = null
    private var pairSearchAdapter: PairSearchAdapter? = null
    private val showSymbolList = ArrayList<String>()
    private var isFragmentVisible = false

    override fun init(savedInstanceState: Bundle?) {

        super.init(savedInstanceState)
        initObservable()

        // Missing arguments fall back to "binance", the same value as the field's initial one.
        exchange = arguments?.getString("extra_exchange") ?: "binance"
        // Only the binance instance starts out visible. Tab switches start the websocket only
        // while this flag is true.
        isFragmentVisible = exchange == "binance"

        val tabLayout = requireView().findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.addTab(tabLayout.newTab().setText(resources.getString(R.string.ordinary)))

        // The professional tab is never offered for coinbasepro, indodax or kraken, and only when
        // the user has pro enabled.
        if (exchange != "coinbasepro"
            && exchange != "indodax"
            && exchange != "kraken"
            && UserInfo.instance.isProOpen
        ) {
            tabLayout.addTab(tabLayout.newTab().setText(resources.getString(R.string.professional)))
        }
        // The listener is attached after the tabs are added, so selecting the first tab during
        // addTab does not trigger it.
        requireView().findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Checks are cleared on every tab switch, so pairs checked in one tab cannot
                    // be bound from another.
                    adapter?.clearCheck()

                    view?.findViewById<TextView>(R.id.tv_check_all)
                        ?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_unselected),
                            null, null, null
                        )

                    val showList = getTabShowList()
                    // The subscription list is rebuilt from the new tab before the websocket is
                    // restarted with it.
                    showSymbolList.clear()
                    showList.forEach { item ->
                        showSymbolList.add(item.symbol)
                    }
                    if (isFragmentVisible) {
                        startWebSocket(showSymbolList)
                    }
                    sortSymbols(showList)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

            }
        )

        initFilterPop()
        initSearchView()
        initQuoteView()
        refreshExpireStatus()

        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(requireContext())
            // Inside apply, a bare adapter means RecyclerView.adapter, so the field is named
            // explicitly. The non-null assertions below rely on this assignment.
            this@SymbolFragment.adapter = MartinStrategyAdapter(requireContext())
            adapter = this@SymbolFragment.adapter
        }

        this.adapter!!.setOnCheckClickListener(object :
            MartinStrategyAdapter.OnCheckClickListener {
            override fun onCheck(all: Boolean) {
                if (all) {
                    requireView().findViewById<TextView>(R.id.tv_check_all)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_selected),
                            null, null, null
                        )
                } else {
                    requireView().findViewById<TextView>(R.id.tv_check_all)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_unselected),
                            null, null, null
                        )
                }
            }

        })
        this.adapter!!.setOnItemClickListener(object : MartinStrategyAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, item: SymbolsBean) {
                StrategyDetailsActivity.start(requireContext(), item.exchange, item)
            }

        })
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).apply {
            setOnRefreshListener {
                symbols(false)
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_expand).apply {
            // This stays disabled until the search box holds text. afterTextChanged turns it on
            // and off.
            isEnabled = false
            setOnClickListener {
                requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isSelected =
                    !requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isSelected
                if (requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isSelected) {
                    requireView().findViewById<LinearLayout>(R.id.layout_search).visibility =
                        View.VISIBLE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_expand)
                        .setImageResource(R.drawable.selector_search_triangle_down)
                } else {
                    requireView().findViewById<LinearLayout>(R.id.layout_search).visibility =
                        View.GONE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_expand)
                        .setImageResource(R.drawable.selector_search_triangle_right)
                }
            }
        }

        requireView().findViewById<AppCompatEditText>(R.id.edt_search)
            .setOnFocusChangeListener { v, hasFocus ->
                //焦点变化
                if (hasFocus) {
                    requireView().findViewById<AppCompatImageView>(R.id.iv_expand).visibility =
                        View.VISIBLE
                } else {
                    // Losing focus hides the toggle only while the search panel is collapsed.
                    if (!requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isSelected) {
                        requireView().findViewById<AppCompatImageView>(R.id.iv_expand).visibility =
                            View.GONE
                    }
                }
            }

        requireView().findViewById<AppCompatEditText>(R.id.edt_search)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Every "+" is stripped because the text is compiled as a regular expression,
                    // where a leading "+" is invalid syntax.
                    val searchText = s?.toString()?.replace("+", "")

                    if (!searchText.isNullOrEmpty()) {

                        val showList = getTabShowList().toMutableList()

                        val searchResult = mutableListOf<SymbolsBean>()
                        showList.forEach { item ->
                            val symbolE = ExchangeInfo.instance.getExchangeSymbol(
                                exchange, item.symbol
                            )
                            // An invalid pattern throws here and the item is skipped. The same
                            // text is compiled for every item, so invalid input yields an empty
                            // result.
                            try {
                                val pattern = Pattern.compile(searchText, Pattern.CASE_INSENSITIVE)
                                val baseCurrency = ExchangeInfo.instance.getSymbolBaseAsset(
                                    symbolE, item.symbol
                                )
                                val quoteCurrency = ExchangeInfo.instance.getSymbolQuoteAsset(
                                    symbolE, item.symbol
                                )

                                // A pair matches on its base asset, quote asset or full symbol,
                                // case-insensitively. For example, "btc" matches a pair whose base
                                // asset is "BTC". Empty values are never matched.
                                if ((baseCurrency.isNotEmpty() && pattern.matcher(baseCurrency)
                                        .find())
                                    || (quoteCurrency.isNotEmpty() && pattern.matcher(quoteCurrency)
                                        .find())
                                    || (!item.symbol.isNullOrEmpty() && pattern.matcher(item.symbol)
                                        .find())
                                ) {
                                    searchResult.add(item)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }


                        requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isEnabled =
                            true

                        // The result goes to the search panel, which is revealed only if the user
                        // has expanded it.
                        pairSearchAdapter?.setData(searchResult)
                        if (searchResult.isNotEmpty()) {
                            if (requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isSelected) {
                                requireView().findViewById<LinearLayout>(R.id.layout_search).visibility =
                                    View.VISIBLE
                            }
                        }

                        // The main list is narrowed to the same matches.
                        sortSymbols(searchResult)
                    } else {
                        requireView().findViewById<AppCompatImageView>(R.id.iv_expand).isEnabled =
                            false
                        if (requireView().findViewById<LinearLayout>(R.id.layout_search).visibility == View.VISIBLE) {
                            requireView().findViewById<LinearLayout>(R.id.layout_search).visibility =
                                View.GONE
                        }
                        // Clearing the search empties the panel and restores the full tab list.
                        pairSearchAdapter?.setData(null)
                        sortSymbols(getTabShowList())
                    }
                }

            })


        requireView().findViewById<AppCompatTextView>(R.id.tv_more).setOnClickListener {
            // A click has an effect only when the membership has expired, and then it shows the
            // expiry dialog.
            if (UserInfo.instance.userBean!!.isMembershipExpired) {
                ExpiredDialog(requireContext()) {}.show()
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_expire_close)
            .setOnClickListener {
                view?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility = View.GONE
                // The dismissal time is stored in preferences keyed by the current user's id, so
                // each account keeps its own value.
                SPUtils.getInstance(UserInfo.instance.userBean?.id ?: "")
                    .put("sp_expire_close_time", System.currentTimeMillis())
                RxBus.getInstance().post(RxBusBean(122))
            }

        // The first load passes false. The refresh buttons below pass true and are debounced by
        // isFastClick.
        exchangeBalance(false)

        requireView().findViewById<ImageView>(R.id.iv_balance_refresh).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            exchangeBalance(true)
        }

        requireView().findViewById<ImageView>(R.id.iv_api_refresh).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            exchangeBalance(true)
        }

        requireView().findViewById<ImageView>(R.id.iv_eyes).apply {
            // Any stored value other than "close", including a missing one, counts as open.
            isSelected = UserInfo.instance.userBean?.props?.info?.get("exchangeEyes") != "close"
            setOnClickListener {
                isSelected = !isSelected
                // The choice is written back to the user props, and both adapters are updated so
                // the list and the search panel stay in step.
                UserInfo.instance.userBean?.props?.info?.put(
                    "exchangeEyes", if (isSelected) "open" else "close"
                )
                adapter?.setIsOpen(isSelected)
                pairSearchAdapter?.setIsOpen(isSelected)
            }
        }


        requireView().findViewById<TextView>(R.id.tv_type_filter).setOnClickListener {
            // The arrow points up while the filter dialog is open and is set back to the drop icon
            // once an item is chosen.
            requireView().findViewById<TextView>(R.id.tv_type_filter)
                .autoCompoundDrawables(rightId = R.drawable.ic_boom_filter_up)
            // 数据过滤
            FilterSymbolDialog(requireContext(), { item ->
                requireView().findViewById<TextView>(R.id.tv_type_filter)
                    .autoCompoundDrawables(rightId = R.drawable.ic_boom_filter_drop)
                filterSymbols(item, getTabShowList())

            }, { item ->
                ToastHelper.showCenter(item.msg)
            }).show()
        }

        requireView().findViewById<TextView>(R.id.tv_sort_def).setOnClickListener {
            sortSymbols(getTabShowList())
        }
        requireView().findViewById<TextView>(R.id.tv_sort_vol).setOnClickListener {
            // These sort buttons act only when the list has rows. The default sort button always
            // re-sorts.
            if (adapter?.dataList?.isNotEmpty()!!) {
                sortSymbols(getTabShowList())
            }
        }
        requireView().findViewById<TextView>(R.id.tv_sort_price).setOnClickListener {
            if (adapter?.dataList?.isNotEmpty()!!) {
                sortSymbols(getTabShowList())
            }
        }
        requireView().findViewById<TextView>(R.id.tv_sort_chg).setOnClickListener {
            if (adapter?.dataList?.isNotEmpty()!!) {
                sortSymbols(getTabShowList())
            }
        }
        requireView().findViewById<TextView>(R.id.tv_sort_profit).setOnClickListener {
            if (adapter?.dataList?.isNotEmpty()!!) {
                sortSymbols(getTabShowList())
            }
        }
        requireView().findViewById<TextView>(R.id.tv_sort_rate).setOnClickListener {
            if (adapter?.dataList?.isNotEmpty()!!) {
                sortSymbols(getTabShowList())
            }
        }

        requireView().findViewById<TextView>(R.id.tv_bind).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Binding needs at least one checked pair. Otherwise a toast is shown and no dialog
            // opens.
            val strategySymbols = adapter?.getCheckedPairs().orEmpty()
            if (strategySymbols.isEmpty()) {
                ToastHelper.showCenter(resources.getString(R.string.str_please_select_symbol))
                return@setOnClickListener
            }
            BindStrategyDialog(
                requireContext(),
                exchange,
                strategySymbols,
                presenter
            ) {
                // Once the dialog reports back, the selection and the check-all icon are reset.
                adapter?.clearCheck()
                requireView().findViewById<TextView>(R.id.tv_check_all)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_unselected),
                        null, null, null
                    )
            }.show()
        }
        initBatchView()
    }

}
