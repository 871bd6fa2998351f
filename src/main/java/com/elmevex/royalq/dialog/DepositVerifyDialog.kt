/*
 * Shows a bottom-anchored dialog with a USDT deposit address and its QR code for a chain picked
 * from a horizontal list, and in verify mode also checks the user's USDT balance against a
 * minimum. The init block fills the chain list from the cached SystemCenter list and then fires
 * three requests: open assets, the address for the current chain, and, if no balance was passed
 * in, the account balance. Each chain change reports the chain through Callback.switchChain and
 * refetches the address. The three Rx subscriptions are kept in fields so that dismiss can dispose
 * them.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.coin.adapter.ChainAdapter
import com.elmevex.royalq.coin.module.AssetBean
import com.elmevex.royalq.util.SystemCenter
import com.uuzuche.lib_zxing.activity.CodeUtils
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * verifyType selects the mode: null gives a plain address view whose button only closes the
 * dialog, and any non-null value turns on the balance check. "VERIFY_ACTIVATE" uses the activation
 * fee as the minimum, and every other value uses 2.
 */
class DepositVerifyDialog(
    val mContext: Context,
    val balance: String?,
    val chain: String,
    val verifyType: String? = null,
    val callback: Callback
) : Dialog(mContext, R.style.BottomDialog) {

    /**
     * refreshBalance gets the USDT balance after each account reply. callback runs after the
     * dialog is dismissed, either on a plain confirm or on a passed check. switchChain gets the
     * lowercased chain, or "tron" if none is selected.
     */
    interface Callback {
        fun refreshBalance(balance: String)
        fun callback()
        fun switchChain(chain: String)
    }

    /**
     * A new address request disposes the old one first, so a late reply for a previously selected
     * chain cannot overwrite the current address.
     */
    private var addressDisposable: Disposable? = null
    private var assetDisposable: Disposable? = null
    private var depositDisposable: Disposable? = null
    private var chainAdapter: ChainAdapter? = null

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_deposit_verify, null, false)
        addContentView(contentView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        // Only these two values set the reminder text. Any other non-null type keeps the layout's
        // own text.
        if (verifyType == "VERIFY_ACTIVATE") {
            refreshActivateFee()
        } else if (verifyType == "VERIFY_START") {
            findViewById<TextView>(R.id.tv_balance_remind).text = String.format(mContext.getString(R.string.least_balance_remind), "2")
        }
        findViewById<TextView>(R.id.tv_wallet_address).text = mContext.getString(R.string.wallet_address) + ":"
        findViewById<TextView>(R.id.tv_chain).text = mContext.getString(R.string.chain_name) + ":"

        val layoutManager = LinearLayoutManager(mContext)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.recycler_chain).layoutManager = layoutManager
        chainAdapter = ChainAdapter(mContext)
        findViewById<RecyclerView>(R.id.recycler_chain).adapter = chainAdapter
        // The clicked item is not used. Both calls read chainAdapter.chain instead.
        chainAdapter?.setOnItemClickListener(object : ChainAdapter.OnItemClickListener {
            override fun onItemClick(item: AssetBean) {
                refreshChain()
                getCoinAddress()
            }
        })
        // The cached list is shown at once, and assets() replaces it when its reply arrives.
        chainAdapter?.setData(SystemCenter.getInstance().chainList)
        assets()
        refreshChain()
        getCoinAddress()

        // In verify mode the reminder is INVISIBLE, not GONE, so it keeps its layout space, and
        // showing it after a failed check does not move the other views.
        if (verifyType != null) {
            findViewById<TextView>(R.id.tv_balance).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_balance_remind).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_verify).text = mContext.getString(R.string.verify_balance)
            (findViewById<FrameLayout>(R.id.layout_qrcode).layoutParams as LinearLayout.LayoutParams).apply {
                width = SizeUtils.dp2px(140f)
                height = SizeUtils.dp2px(140f)
                topMargin = SizeUtils.dp2px(28f)
            }
            (findViewById<TextView>(R.id.tv_verify).layoutParams as LinearLayout.LayoutParams).topMargin = 0
            // A passed-in balance saves a request. account(false) only refreshes the display and
            // Callback.refreshBalance and never checks the minimum.
            if (balance.isNullOrEmpty()) {
                account(false)
            } else {
                refreshBalance(balance)
            }
        } else {
            findViewById<TextView>(R.id.tv_balance).visibility = View.GONE
            findViewById<TextView>(R.id.tv_balance_remind).visibility = View.GONE
            findViewById<TextView>(R.id.tv_verify).text = mContext.getString(R.string.ok)
            (findViewById<FrameLayout>(R.id.layout_qrcode).layoutParams as LinearLayout.LayoutParams).apply {
                width = SizeUtils.dp2px(180f)
                height = SizeUtils.dp2px(180f)
                topMargin = SizeUtils.dp2px(40f)
            }
            (findViewById<TextView>(R.id.tv_verify).layoutParams as LinearLayout.LayoutParams).topMargin = SizeUtils.dp2px(45f)
        }

        findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismiss() }
        findViewById<ImageView>(R.id.iv_copy).setOnClickListener {
            // Nothing is copied while the address is still empty, for example before the reply
            // arrives or after it returned no data.
            if (!findViewById<TextView>(R.id.tv_address).text.isNullOrEmpty()) {
                val cmb = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cmb.setText(findViewById<TextView>(R.id.tv_address).text)
                showToast(mContext, mContext.getString(R.string.copy_success))
            }
        }
        findViewById<TextView>(R.id.tv_verify).setOnClickListener {
            // Returns early when OtherUtils.isFastClick() reports true, so a quick second tap does
            // not start a second check.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            if (verifyType != null) {
                account(true)
            } else {
                dismiss()
                callback.callback()
            }
        }
    }

    /**
     * It is public, so it can be called again once SystemCenter.activeFee changes. It does nothing
     * unless the type is "VERIFY_ACTIVATE".
     */
    fun refreshActivateFee() {
        if (verifyType == "VERIFY_ACTIVATE") {
            // Falls back to 120 when no activation fee is configured
            val fee = SystemCenter.getInstance().activeFee?.ifEmpty { "120" } ?: "120"
            findViewById<TextView>(R.id.tv_balance_remind).text = String.format(mContext.getString(R.string.least_balance_remind), fee)
        }
    }

    private fun refreshBalance(balance: String?) {
        // The value is formatted with a scale of 8 and RoundingMode.DOWN, so extra digits are
        // dropped and never rounded up.
        findViewById<TextView>(R.id.tv_balance).text = String.format(mContext.getString(R.string.current_balance), OtherUtils.numberFormatLocalMax(balance, 8, RoundingMode.DOWN, false))
    }

    private fun refreshChain() {
        // Example: a chain of "BSC" is reported as "bsc", and a null or empty chain becomes
        // "tron".
        callback.switchChain(chainAdapter?.chain?.lowercase(Locale.getDefault())?.ifEmpty { "tron" } ?: "tron")
    }

    private fun assets() {
        assetDisposable = HttpManager.getApiService().assets()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it ->
                val data = mutableListOf<AssetBean>()
                // A null or empty list leaves data empty, which still clears the adapter and the
                // cache. A request error changes neither.
                if (!it.data?.list.isNullOrEmpty()) {
                    it.data?.list?.forEach { item ->
                        if (item.status?.lowercase(Locale.getDefault()) == "open") {
                            data.add(item)
                        }
                    }
                }
                chainAdapter?.setData(data)
                // Later dialogs start from this filtered list.
                SystemCenter.getInstance().chainList = data
            }, { })
    }

    private fun getCoinAddress() {
        addressDisposable?.dispose()
        // The asset is always "USDT". The chain is taken the same way as in refreshChain.
        addressDisposable = HttpManager.getApiService().coinAddress("USDT", chainAdapter?.chain?.lowercase(Locale.getDefault())?.ifEmpty { "tron" } ?: "tron")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it ->
                findViewById<TextView>(R.id.tv_address).text = it.data?.address
                // The QR bitmap is redrawn only when the reply has data. Otherwise the address
                // text and the previous image are cleared.
                if (it.data != null) {
                    // The bitmap is always 164dp, whether the container is 140dp in verify mode or
                    // 180dp in plain mode.
                    val qrcodeSize = SizeUtils.dp2px(164f)
                    val bitmap = CodeUtils.createImage(it.data?.address, qrcodeSize, qrcodeSize, null)
                    val qrcodeView = findViewById<ImageView>(R.id.iv_qrcode)
                    qrcodeView.setImageBitmap(bitmap)
                } else {
                    findViewById<ImageView>(R.id.iv_qrcode).setImageDrawable(null)
                }
            }, { })
    }

    private fun account(verify: Boolean) {
        findViewById<TextView>(R.id.tv_verify).isEnabled = false
        // The button stays disabled until doFinally runs, which happens on success, on error or on
        // dispose, so checks cannot overlap.
        depositDisposable = HttpManager.getApiService().account(UserInfo.getInstance().getUserBean()?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { findViewById<TextView>(R.id.tv_verify).isEnabled = true }
            .subscribe({ it ->
                var balance = "0"
                // Stays "0" when no USDT entry exists. If there are several USDT entries, the last
                // one wins.
                it.data?.forEach { balanceBean ->
                    if (balanceBean.asset == "USDT")
                        balance = balanceBean.balance
                }
                refreshBalance(balance)
                callback.refreshBalance(balance)
                if (verify) {
                    val checkBalanceFlag: Boolean
                    if (verifyType == "VERIFY_ACTIVATE") {
                        val fee = SystemCenter.getInstance().activeFee?.ifEmpty { "120" } ?: "120"
                        // compareTo > -1 means balance >= fee. Example: "120.00" against "120"
                        // gives 0 and passes, while "119.99" gives -1 and fails.
                        checkBalanceFlag = BigDecimal(balance).compareTo(BigDecimal(fee)) > -1
                    } else {
                        checkBalanceFlag = BigDecimal(balance).compareTo(BigDecimal("2")) > -1
                    }
                    // On failure the dialog stays open, shows the reminder and marks the balance
                    // with the warning background.
                    if (!checkBalanceFlag) {
                        findViewById<TextView>(R.id.tv_balance_remind).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_balance).setBackgroundResource(R.drawable.bg_balance_remind)
                    } else {
                        dismiss()
                        callback.callback()
                    }
                }
            }, { })
    }

    /**
     * Stops pending asset, address and balance replies from writing into a closed dialog.
     */
    override fun dismiss() {
        assetDisposable?.dispose()
        addressDisposable?.dispose()
        depositDisposable?.dispose()
        super.dismiss()
    }

    /**
     * Anchors the window to the bottom and makes it full width, which the layout sizes in init
     * depend on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutParams = window?.attributes
        layoutParams?.gravity = Gravity.BOTTOM
        layoutParams?.width = LinearLayout.LayoutParams.MATCH_PARENT
        window?.attributes = layoutParams
    }
}
