/*
 * Lets the user pick quote currencies for one exchange and returns the picks to the caller.
 * Callers launch it through start, which puts the exchange, a multi-select flag and any
 * preselected list into the intent. init reads these back and builds the adapter. It fills the
 * adapter from SystemCenter's per-exchange cache or, when that is empty, from the quotes request,
 * which also stores its result in that cache. Tapping the title bar's right text returns the
 * adapter's selection as RESULT_OK under EXTRA_SELECTED and closes the screen.
 */
package com.elmevex.royalq.transaction

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.module.QuoteBean
import com.elmevex.royalq.transaction.adapter.QuoteSelectAdapter
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class QuoteSelectActivity : BaseActivity() {
    /**
     * "binance" is used when the intent carries no exchange; this value keys both the cache and
     * the request.
     */
    private var exchange = "binance"
    private var adapter: QuoteSelectAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_quote_select
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        exchange = intent?.getStringExtra(EXTRA_EXCHANGE) ?: "binance"

        val selectedList = intent?.getStringArrayListExtra(EXTRA_SELECTED)
        // Nullable only because intent may be null; it is handed to the adapter unchanged.
        val multi = intent?.getBooleanExtra(EXTRA_MULTI, false)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        adapter = QuoteSelectAdapter(this, selectedList, multi)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        val quoteList = SystemCenter.getInstance().getQuoteList(exchange)
        // A null cache and an empty one both trigger the network fetch.
        if (quoteList.isNullOrEmpty()) {
            quotes()
        } else {
            adapter!!.setData(quoteList)
        }
        findViewById<TitleBar>(R.id.title_bar).setOnRightClickListener(object : TitleBar.OnRightTextClickListener {
            override fun onRightTextClick() {
                val selectedList = adapter?.getSelectedList()
                val data = Intent().apply {
                    putStringArrayListExtra(EXTRA_SELECTED, selectedList)
                }
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        })
    }

    /**获取该交易所的计价货币*/
    private fun quotes() {
        showLoadingDialog()
        // Runs on the io scheduler and is observed on the main thread; doFinally closes the
        // loading dialog once the stream ends or is disposed.
        HttpManager.getApiService().quotes(exchange)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<QuoteBean>() {
                override fun onSuccess(t: List<QuoteBean>, total: Int) {
                    SystemCenter.getInstance().setQuoteList(exchange, t)
                    // The adapter is always created in init before quotes runs, so the !! cannot
                    // fail here.
                    adapter!!.setData(t)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // The screen closes without calling setResult, so the caller receives a
                    // canceled result.
                    finish()
                }
            })
    }

    companion object {
        const val EXTRA_EXCHANGE = "EXTRA_EXCHANGE"
        const val EXTRA_SELECTED = "EXTRA_SELECTED"
        const val EXTRA_MULTI = "EXTRA_MULTI"

        fun start(
            activity: Activity,
            exchange: String,
            requestCode: Int,
            list: ArrayList<String>? = null,
            multi: Boolean? = false
        ) {
            val intent = Intent(activity, QuoteSelectActivity::class.java)
            intent.putExtra(EXTRA_EXCHANGE, exchange)
            intent.putExtra(EXTRA_MULTI, multi)
            intent.putStringArrayListExtra(EXTRA_SELECTED, list)
            // The selection comes back to the caller's onActivityResult under requestCode.
            activity.startActivityForResult(intent, requestCode)
        }
    }

}
