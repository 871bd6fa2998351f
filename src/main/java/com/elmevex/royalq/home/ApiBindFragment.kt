/*
 * Lists the exchanges a user can connect with API keys and shows whether any connection exists.
 * The exchange ids come from the shared SystemCenter cache, or are fetched and persisted when the
 * cache is empty, then filtered to five supported ids. userApi adds any supported exchange the
 * user already has a key for, then updates the header through refreshBindStatus. Tapping an id
 * opens that exchange's key screen with request code 100, and a RESULT_OK reply finishes the host
 * activity.
 */
package com.elmevex.royalq.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.exchange.binance.BinanceApiActivity
import com.elmevex.royalq.exchange.coinbase.CoinbaseApiActivity
import com.elmevex.royalq.exchange.huobi.HuobiApiActivity
import com.elmevex.royalq.exchange.indodax.IndodaxApiActivity
import com.elmevex.royalq.exchange.kraken.KrakenApiActivity
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.member.adpater.ApiBindAdapter
import com.elmevex.royalq.module.ExchangeBean
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.NoScrollLinearManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ApiBindFragment : BaseFragment() {

    companion object {

        /**
         * Argument key for an optional Intent that is handed unchanged to every exchange key
         * screen.
         */
        private const val EXTRA_CLS = "EXTRA_CLS"

        fun newInstance(cls: Intent? = null): ApiBindFragment {
            val args = Bundle()
            args.putParcelable(EXTRA_CLS, cls)
            val fragment = ApiBindFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The adapter is given this same list, so clearing or adding here changes what it shows; each
     * change is followed by notifyDataSetChanged.
     */
    private val exchangeList = mutableListOf<String>()

    private var adapter: ApiBindAdapter? = null

    /**
     * Intent read from the arguments in init and forwarded to whichever exchange screen is opened.
     */
    private var completeIntent: Intent? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_api_bind
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        completeIntent = arguments?.getParcelable(EXTRA_CLS)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = NoScrollLinearManager(requireContext())
        adapter = ApiBindAdapter(requireContext(), exchangeList).also {
            it.setOnItemClickListener(object : ApiBindAdapter.OnItemClickListener{
                override fun onItemClick(exchange: String) {
                    // Ids other than these five do nothing; every branch uses request code 100,
                    // which is the code onActivityResult checks.
                    when(exchange) {
                        "kraken" -> {
                            KrakenApiActivity.start(this@ApiBindFragment, completeIntent, 100)
                        }
                        "coinbasepro" -> {
                            CoinbaseApiActivity.start(this@ApiBindFragment, completeIntent, 100)
                        }
                        "binance" -> {
                            BinanceApiActivity.start(this@ApiBindFragment, completeIntent, 100)
                        }
                        "huobi" -> {
                            HuobiApiActivity.start(this@ApiBindFragment, completeIntent, 100)
                        }
                        "indodax" -> {
                            IndodaxApiActivity.start(this@ApiBindFragment, completeIntent, 100)
                        }
                    }
                }
            })
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // Sets the header from the cached UserInfo state before userApi returns.
        refreshBindStatus()
        requireView().findViewById<ImageView>(R.id.iv_doubt).setOnClickListener {
            startActivity(Intent(mContext, WebActivity::class.java).apply {
                putExtra("extra_url", "https://news.example/#/articles/363")
            })
        }
    }

    /**
     * Runs on every resume, including a return from an exchange screen, so the list and the bind
     * status are reloaded each time.
     */
    override fun onResume() {
        super.onResume()
        if (SystemCenter.getInstance().exchangeList.isNullOrEmpty()) {
            // 刷新交易所列表
            getExchangeList()
        } else {
            refreshExchangeList()
        }
        userApi()
    }

    private fun getExchangeList() {
        HttpManager.getApiService().getExchangeList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseListObserver3<ExchangeBean>() {
                override fun onSuccess(t: MutableList<ExchangeBean>?, total: Int) {
                    // The result is cached even when it is null or empty, but only a non-empty
                    // list is written to preferences; an empty cache makes the next resume fetch
                    // again.
                    SystemCenter.getInstance().exchangeList = t
                    if (!t.isNullOrEmpty()) {
                        SPUtils.getInstance().put("sp_exchange_list", Gson().toJson(t))
                    }
                    // 刷新列表
                    refreshExchangeList()
                }

                override fun onError(e: Throwable) {
                    // After a failure the cache is still empty, so the list falls back to the
                    // single default id.
                    refreshExchangeList()
                }
            })
    }

    /**
     * Rebuilds the list from the cache in server order, keeping only the five supported ids;
     * repeated ids from the server stay repeated, and an empty cache yields one default entry.
     */
    private fun refreshExchangeList() {
        exchangeList.clear()
        if (SystemCenter.getInstance().exchangeList.isNullOrEmpty()) {
            exchangeList.add("binance")
        } else {
            SystemCenter.getInstance().exchangeList?.let {
                for (e in it) {
                    if (e.exchange == "binance" || e.exchange == "huobi" || e.exchange == "coinbasepro" || e.exchange == "indodax" || e.exchange == "kraken") {
                        exchangeList.add(e.exchange)
                    }
                }
            }
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Fetches the user's stored exchange APIs, refreshes UserInfo with them, and appends each
     * supported exchange that has a non-empty key and is not already listed.
     */
    private fun userApi() {
        HttpManager.getApiService().getApi()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseObserver<List<APIBean>>() {
                override fun onSuccess(t: List<APIBean>?) {
                    // UserInfo is updated first because refreshBindStatus, called at the end,
                    // reads its isExchangeConnect flag.
                    UserInfo.getInstance().refreshExchangeApi(t)
                    t?.let {
                        for (bean in it) {
                            if (!bean.apiKey.isNullOrEmpty()) {
                                if (!exchangeList.contains(bean.exchange)) {
                                    if (bean.exchange == "binance" || bean.exchange == "huobi" || bean.exchange == "coinbasepro" || bean.exchange == "indodax" || bean.exchange == "kraken") {
                                        // The exchange equals one of the five literals at this
                                        // point, so it is not null.
                                        exchangeList.add(bean.exchange!!)
                                    }
                                }
                            }
                        }
                    }
                    adapter?.notifyDataSetChanged()
                    refreshBindStatus()
                }

                override fun onError(e: Throwable) {
                    // On failure the bind status is not refreshed, so the header keeps its
                    // previous text.
                    super.onError(e)
                    adapter?.notifyDataSetChanged()
                }

            })
    }

    /**
     * Shows the connected or not-connected title, description and icon. When connected it also
     * tells the host, which is cast to RequiredActivity. The view lookups are null-safe, so the
     * texts are skipped when the fragment has no view.
     */
    private fun refreshBindStatus() {
        if (UserInfo.getInstance().isExchangeConnect) {
            (activity as RequiredActivity?)?.refreshConnect(true)
            view?.findViewById<AppCompatTextView>(R.id.tv_bind_title)?.text = getString(R.string.connect_exchange_complete)
            view?.findViewById<AppCompatTextView>(R.id.tv_bind_desc)?.text = getString(R.string.connect_exchange_complete_des)
            view?.findViewById<ImageView>(R.id.iv_api_icon)?.setImageResource(R.drawable.ic_api_bind_teal)
        } else {
            view?.findViewById<AppCompatTextView>(R.id.tv_bind_title)?.text = getString(R.string.connect_exchange)
            view?.findViewById<AppCompatTextView>(R.id.tv_bind_desc)?.text = getString(R.string.connect_exchange_desc)
            view?.findViewById<ImageView>(R.id.iv_api_icon)?.setImageResource(R.drawable.ic_api_bind_blue)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with request code 100 finishes the host activity; any other result leaves
        // this screen open.
        when(resultCode) {
            Activity.RESULT_OK -> {
                if (requestCode == 100) {
                    // 绑定交易所成功
                    requireActivity().finish()
                }
            }
        }
    }

}
