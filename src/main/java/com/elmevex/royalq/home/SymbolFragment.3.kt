package com.elmevex.royalq.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.ListPopupWindow
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.home.adapter.MartinStrategyAdapter
import com.elmevex.royalq.home.adapter.PairSearchAdapter
import com.elmevex.royalq.home.adapter.QuoteAdapter
import com.elmevex.royalq.member.ApiBindActivity
import com.elmevex.royalq.module.QuoteBean
import com.elmevex.royalq.module.SymbolsBean
import com.elmevex.royalq.transaction.StrategyDetailsActivity
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpFragment
import io.dcloud.component.common.utils.UserInfo

/**
 * Symbol list for one exchange, with quote-asset tabs, a strategy-type filter, a search list and
 * sortable column headers.
 */
class SymbolFragment : MvpFragment<BaseContract.View, BaseContract.Presenter>(),
    BaseContract.View {

    private var adapter: MartinStrategyAdapter? = null

    private var filterPopupWindow: ListPopupWindow? = null
    private var pairSearchAdapter: PairSearchAdapter? = null

    private var quoteAdapter: QuoteAdapter? = null

    /**
     * Sort column: 0 default, 1 volume, 2 price, 3 change, 4 profit, 5 rate. Only 2 to 5 use desc,
     * where 1 goes with the up icon and 0 with the down icon.
     */
    private var sort = 0
    private var desc = 0

    var exchange: String = "binance"
    private val openSymbolList: MutableList<SymbolsBean> = mutableListOf()

    private var quoteAsset: String = "USDT"
    private var type = 0

    companion object {
        fun newInstance(exchange: String): SymbolFragment {
            val fragment = SymbolFragment()
            val arguments = Bundle()
            arguments.putString("extra_exchange", exchange)
            fragment.arguments = arguments
            return fragment
        }
    }

    private fun onEyesClick(v: View) {
        if (OtherUtils.isFastClick()) return
        val exchangeEyes = UserInfo.getInstance().userBean?.props?.info?.get("exchangeEyes")
        // Any value other than "close", including null when there is no user info, flips to
        // "close"; only a stored "close" flips to "open".
        val eyes = if (exchangeEyes == "close") {
            "open"
        } else {
            "close"
        }
        requireView().findViewById<ImageView>(R.id.iv_eyes).isSelected = eyes == "open"
        refreshBalance()
        infoSetting(eyes)
    }


    private fun onFilterClick(v: View) {
        filterPopupWindow?.showAsDropDown(v, 0, 0, 0)
    }

    private fun onSortDefaultClick(v: View) {
        if (OtherUtils.isFastClick()) return
        // Tapping the column that is already active does nothing, since default order has no
        // direction.
        if (sort == 0) return
        sort = 0
        sortSymbols(getTabShowList())
        clearSortSelected()
        requireView().findViewById<TextView>(R.id.tv_sort_def).setTextColor(ContextCompat.getColor(requireContext(), R.color.text_2))
    }

    private fun onSortVolClick(v: View) {
        if (OtherUtils.isFastClick()) return
        if (sort == 1) return
        sort = 1
        sortSymbols(getTabShowList())
        clearSortSelected()
        requireView().findViewById<TextView>(R.id.tv_sort_vol).setTextColor(ContextCompat.getColor(requireContext(), R.color.text_2))
    }

    private fun onSortPriceClick(v: View) {
        if (OtherUtils.isFastClick()) return
        //点击切换 up down
        clearSortSelected()
        // Direction flips only when price is already the active column and shows down. Coming from
        // any other column it always starts at desc 0 with the down icon, so taps go down, up,
        // down.
        if (sort == 2 && desc == 0) {
            val up = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_up_select)
            up?.setBounds(0, 0, up.minimumWidth, up.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_price).setCompoundDrawables(null, null, up, null)
            desc = 1
        } else {
            val down = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_down_select)
            down?.setBounds(0, 0, down.minimumWidth, down.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_price).setCompoundDrawables(null, null, down, null)
            desc = 0
        }
        // Set after the branch because the branch tests the previous column.
        sort = 2
        sortSymbols(getTabShowList())
        requireView().findViewById<TextView>(R.id.tv_sort_price).setTextColor(ContextCompat.getColor(requireContext(), R.color.text_2))
    }

    private fun onSortChgClick(v: View) {
        if (OtherUtils.isFastClick()) return
        //点击切换 up down
        clearSortSelected()
        // Same toggle as price: first tap on this column gives desc 0, each later tap flips it.
        if (sort == 3 && desc == 0) {
            val up = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_up_select)
            up?.setBounds(0, 0, up.minimumWidth, up.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_chg).setCompoundDrawables(null, null, up, null)
            desc = 1
        } else {
            val down = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_down_select)
            down?.setBounds(0, 0, down.minimumWidth, down.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_chg).setCompoundDrawables(null, null, down, null)
            desc = 0
        }
        sort = 3
        sortSymbols(getTabShowList())
        requireView().findViewById<TextView>(R.id.tv_sort_chg).setTextColor(ContextCompat.getColor(requireContext(), R.color.text_2))
    }

    private fun onSortProfitClick(v: View) {
        if (OtherUtils.isFastClick()) return
        //点击切换 up down
        clearSortSelected()
        // Same toggle as price: first tap on this column gives desc 0, each later tap flips it.
        if (sort == 4 && desc == 0) {
            val up = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_up_select)
            up?.setBounds(0, 0, up.minimumWidth, up.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_profit).setCompoundDrawables(null, null, up, null)
            desc = 1
        } else {
            val down = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_down_select)
            down?.setBounds(0, 0, down.minimumWidth, down.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_profit).setCompoundDrawables(null, null, down, null)
            desc = 0
        }
        sort = 4
        sortSymbols(getTabShowList())
        requireView().findViewById<TextView>(R.id.tv_sort_profit).setTextColor(ContextCompat.getColor(requireContext(), R.color.text_2))
    }

    private fun onSortRateClick(v: View) {
        if (OtherUtils.isFastClick()) return
        //点击切换 up down
        clearSortSelected()
        // Same toggle as price: first tap on this column gives desc 0, each later tap flips it.
        if (sort == 5 && desc == 0) {
            val up = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_up_select)
            up?.setBounds(0, 0, up.minimumWidth, up.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_rate).setCompoundDrawables(null, null, up, null)
            desc = 1 // up
        } else {
            val down = ContextCompat.getDrawable(requireContext(), R.drawable.ic_filter_down_select)
            down?.setBounds(0, 0, down.minimumWidth, down.minimumHeight)
            requireView().findViewById<TextView>(R.id.tv_sort_rate).setCompoundDrawables(null, null, down, null)
            desc = 0 // down
        }
        sort = 5
        sortSymbols(getTabShowList())
        requireView().findViewById<TextView>(R.id.tv_sort_rate).setTextColor(ContextCompat.getColor(requireContext(), R.color.text_2))
    }

    private fun onApiBindClick(v: View) {
        if (OtherUtils.isFastClick()) return
        startActivity(Intent(requireContext(), ApiBindActivity::class.java))
    }

    private fun initFilterPop() {
        val titleList: ArrayList<String> = ArrayList()
        titleList.add(getString(R.string.all))
        titleList.add(getString(R.string.strategy_loop))
        titleList.add(getString(R.string.strategy_one))
        titleList.add(getString(R.string.close_call))
        // pos indexes titleList: 0 all, 1 loop, 2 one, 3 close call, and is stored as type.
        // Choosing the current entry again skips the re-sort. The view lookup is null-safe because
        // the popup can call back after the view is gone.
        filterPopupWindow = ListPopupWindow(requireContext(), titleList) { pos ->
            if (pos != this@SymbolFragment.type) {
                this@SymbolFragment.type = pos
                view?.findViewById<TextView>(R.id.tv_type_filter)?.text = titleList[pos]
                sortSymbols(getTabShowList())
            }
        }
    }

    private fun initSearchView() {
        requireView().findViewById<RecyclerView>(R.id.recycler_search).layoutManager = LinearLayoutManager(requireContext())
        pairSearchAdapter = PairSearchAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_search).adapter = pairSearchAdapter
        pairSearchAdapter!!.setOnItemClickListener(object:PairSearchAdapter.OnItemClickListener{
            override fun onItemClick(position: Int, symbol: SymbolsBean) {
                //进入详情
                launchStrategyDetails(symbol)
            }
        })
        // An empty listener makes the empty-search view take taps, so they do not reach the views
        // beneath it.
        requireView().findViewById<View>(R.id.view_search_empty).setOnClickListener { }
    }

    private fun initQuoteView() {
        requireView().findViewById<RecyclerView>(R.id.recycler_quote).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        quoteAdapter = QuoteAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_quote).adapter = quoteAdapter
        quoteAdapter!!.setOnItemClickListener(object: QuoteAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, asset: String) {
                // Switching quote asset clears row checks and resets the check-all icon, so no
                // selection carries over to symbols of another quote.
                adapter?.clearCheck()
                view?.findViewById<TextView>(R.id.tv_check_all)?.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(requireContext(), R.drawable.ic_select_unselected), null, null, null)
                quoteAsset = asset
                val logo = AppUtil.getQuoteIconResId(quoteAsset)
                if (logo != null) {
                    view?.findViewById<ImageView>(R.id.ic_coin_logo)?.setImageResource(logo)
                } else {
                    view?.findViewById<ImageView>(R.id.ic_coin_logo)?.setImageDrawable(null)
                }
                // Open symbols belong to the previous quote, so they are dropped before the list
                // is re-sorted and symbols are fetched again.
                openSymbolList.clear()
                sortSymbols(getTabShowList())
                symbols(true)
                exchangeBalance(false)
            }
        })
        refreshQuotes()
    }

    private fun refreshQuotes() {
        val quotes = SystemCenter.getInstance().getQuoteList(exchange)
        val quoteBeans = mutableListOf<QuoteBean>()
        // With no quotes for this exchange a single USDT entry is used, so quoteBeans[0] below
        // always exists.
        if (quotes.isEmpty()) {
            quoteBeans.add(QuoteBean("USDT", exchange, "15"))
        } else {
            quoteBeans.addAll(quotes)
        }
        // The first quote always becomes active, replacing any asset picked earlier.
        quoteAsset = quoteBeans[0].quote
        // Needs quoteAdapter set first; initQuoteView calls this only after creating it.
        quoteAdapter!!.setData(quoteBeans)
        val logo = AppUtil.getQuoteIconResId(quoteAsset)
        if (logo != null) {
            view?.findViewById<ImageView>(R.id.ic_coin_logo)?.setImageResource(logo)
        } else {
            view?.findViewById<ImageView>(R.id.ic_coin_logo)?.setImageDrawable(null)
        }
    }

    private fun launchStrategyDetails(item: SymbolsBean) {
        // Three outcomes: no exchange connection at all opens RequiredLoadingActivity; a
        // connection without an API key for this symbol's exchange asks the user to bind one;
        // otherwise details open.
        if (!UserInfo.getInstance().isExchangeConnect) {
            startActivity(Intent(requireContext(), RequiredLoadingActivity::class.java))
        } else {
            val apiInfo = ExchangeInfo.getInstance().getExchangeApi(item.exchange)
            // A null apiInfo or null key counts as not connected, because isNullOrEmpty() is true
            // for null.
            val isConnected = !apiInfo?.apiKey.isNullOrEmpty()
            if (!isConnected) {
                val text = AppUtil.getExchangeStr(requireContext(), item.exchange)
                NewAlertDialog(
                    requireContext(),
                    getString(R.string.action_required),
                    String.format(getString(R.string.required_api_continue), text),
                    getString(R.string.later),
                    getString(R.string.go_connect),
                    {
                        startActivity(Intent(requireContext(), ApiBindActivity::class.java))
                    }
                ).show()
            } else {
                StrategyDetailsActivity.start(requireContext(), item.exchange, item)
            }
        }
    }

}
