/*
 * Shows the deposit screen for USDT: the user picks a chain and gets that chain's deposit address
 * as text and as a QR code, with a button that copies the address. On open, init() fills the
 * horizontal chain list from the cached SystemCenter list. It then calls assets() to refresh that
 * list from the server and getCoinAddress() to load an address. Each chain tap calls
 * getCoinAddress() again, so requests can overlap. A sequence counter makes sure only the newest
 * response writes to the views. Both requests are tied to the activity lifecycle through
 * bindToLifecycle().
 */
package com.elmevex.royalq.coin

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.adapter.ChainAdapter
import com.elmevex.royalq.coin.module.AssetBean
import com.elmevex.royalq.module.CoinAddressBean
import com.elmevex.royalq.util.SystemCenter
import com.uuzuche.lib_zxing.activity.CodeUtils
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_coin_in.*

class CoinInActivity : BaseSwipeActivity() {

    // Set once in init() before any request starts; getCoinAddress() reads the chosen chain from
    // it.
    private var chainAdapter: ChainAdapter? = null

    // Rises by one for each address request; a response is used only if its captured value still
    // equals this field.
    private var addressRequestSeq = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_coin_in
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        title_bar.setTitle(getString(R.string.deposit) + " USDT")
        title_bar.setOnRightClickListener(object : TitleBar.OnRightTextClickListener{
            override fun onRightTextClick() {
                startActivity(Intent(this@CoinInActivity, RechargeDetailActivity::class.java))
            }
        })
        tv_coin_in_tips1.text = String.format(getString(R.string.coin_in_tips1), "USDT")
        tv_coin_in_tips2.text = String.format(getString(R.string.coin_in_tips2), 12, 12)
        val layoutManager = LinearLayoutManager(this)
        // Chains are shown as one horizontal strip.
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recycler_chain.layoutManager = layoutManager
        chainAdapter = ChainAdapter(this)
        recycler_chain.adapter = chainAdapter
        // The click ignores the item passed in; getCoinAddress() reads the chain from
        // chainAdapter.chain instead.
        chainAdapter!!.setOnItemClickListener(object : ChainAdapter.OnItemClickListener{
            override fun onItemClick(item: AssetBean) {
                getCoinAddress()
            }
        })
        // The cached list is shown at once so the strip is not empty while assets() runs; assets()
        // replaces it when the response arrives.
        val cacheChain = SystemCenter.instance.chainList
        chainAdapter!!.setData(cacheChain)
        assets()
        getCoinAddress()
        tv_copy.setOnClickListener {
            // Nothing is copied before an address has loaded.
            if (tv_address.text.isNullOrEmpty()) {
                return@setOnClickListener
            }
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.text = tv_address.text
            showToast(this, getString(R.string.copy_success))
        }
    }

    /**
     * 获取支持的链
     */
    @SuppressLint("CheckResult")
    private fun assets() {
        HttpManager.apiService.assets()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<AssetBean>() {
                override fun onSuccess(t: List<AssetBean>?, total: Int) {
                    // Only entries whose status is "open", in any letter case, are kept; e.g.
                    // ["OPEN", "closed", null] keeps just the first.
                    val chainList = mutableListOf<AssetBean>()
                    if (t != null && t.isNotEmpty()) {
                        for (item in t) {
                            if (item.status?.toLowerCase() == "open") {
                                chainList.add(item)
                            }
                        }
                    }
                    chainAdapter?.setData(chainList)
                    // The filtered list is cached so the next visit can show it before the network
                    // answers.
                    SystemCenter.instance.chainList = chainList
                }
            })
    }

    @SuppressLint("CheckResult")
    private fun getCoinAddress() {
        // let is called without ?., so it also runs on null; a null or empty chain becomes "tron",
        // and "TRON" becomes "tron".
        val coinChain = chainAdapter?.chain?.toLowerCase().let {
            if (it.isNullOrEmpty()) {
                "tron"
            } else {
                it
            }
        }
        // Captured before the call so a slower, older response can be told apart from the newest
        // one.
        val seq = ++addressRequestSeq
        HttpManager.apiService.coinAddress("USDT", coinChain)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                // Runs on success, error or disposal, so the dialog closes whatever the outcome.
                dismissLoadingDialog()
            }.subscribe(object : ResponseObserver<CoinAddressBean>() {
                override fun onSuccess(t: CoinAddressBean?) {
                    // Only the latest address request updates the view.
                    if (seq != addressRequestSeq) {
                        return
                    }
                    // A null bean sets the text to null, which clears the address, but the old QR
                    // image stays.
                    tv_address.text = t?.address

                    if (t != null) {
                        // The QR bitmap is a 164dp square, converted to pixels for this screen.
                        val DEFAULT_REQ_HEIGHT = SizeUtils.dp2px(164F)
                        val DEFAULT_REQ_WIDTH = DEFAULT_REQ_HEIGHT
                        val bitmap = CodeUtils.createImage(t.address, DEFAULT_REQ_WIDTH, DEFAULT_REQ_HEIGHT,null)
                        iv_qrcode.setImageBitmap(bitmap)
                    }
                }
            })
    }
}
