/*
 * Runs a USDT withdrawal form: the user picks a chain, enters an address (typed, scanned or taken
 * from the address book) and an amount, and the screen checks them before opening the confirmation
 * screen. init wires the views and either reuses a chain list cached in SystemCenter or fetches
 * one with assets(). Choosing a chain goes through setAsset, which stores the fee, minimum and
 * whitelist limit that the amount watcher and the confirm click later read. onResume reloads the
 * USDT balance and the address book, so the amount cap and the whitelist check use the values from
 * the latest resume.
 */
package com.elmevex.royalq.coin

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.permissionx.guolindev.callback.RequestCallback
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.adapter.ChainAdapter
import com.elmevex.royalq.coin.module.AssetBean
import com.elmevex.royalq.coin.util.ChainUtil
import com.elmevex.royalq.dialog.AddressBookDialog
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.AddressBean
import com.elmevex.royalq.scan.QrScanActivity
import com.elmevex.royalq.util.DecimalValueFilter
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_coin_out.*
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

class CoinOutActivity : BaseSwipeActivity(), View.OnClickListener {
    private var chainAdapter: ChainAdapter? = null
    /**
     * Withdrawal fee of the selected chain, set by setAsset; it stays 0.0 until a chain is applied
     * and is subtracted from the typed amount.
     */
    private var fee: Double = 0.0
    /**
     * Amount threshold above which the target address must be whitelisted; null, empty or zero
     * turns the check off.
     */
    private var whiteLimit: String? = null
    private var withdrawMin: String? = null
    /**
     * startTime and endTime hold the withdrawal window read by widthLimitDate; they stay null if
     * that request fails.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * Kept as a string so it can feed BigDecimal when clamping; it stays "0.0" until account()
     * finds a USDT entry.
     */
    private var available_balance: String = "0.0"
    /**
     * Typed amount minus fee, floored at 0; the confirm click passes the value left by the last
     * watcher run.
     */
    private var arrival_amount = 0.0
    private var addressDialog: AddressBookDialog? = null
    /**
     * The same list instance is cleared and refilled on each refresh; with the whitelist flag on
     * it holds only whitelisted entries.
     */
    private var addressBookList: MutableList<AddressBean>? = null

    companion object {
        private const val REQUEST_CODE_SCAN = 100
        private const val REQUEST_CODE_CONFIRM = 101
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_coin_out
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        title_bar.setTitle(getString(R.string.withdraw) + " USDT")
        edt_quantity.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // The six-digit setting matches the scale of 6 used when an amount over the balance is
        // clamped.
        edt_quantity.filters = arrayOf(DecimalValueFilter().setDigits(6))

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recycler_chain.layoutManager = linearLayoutManager
        chainAdapter = ChainAdapter(this)
        recycler_chain.adapter = chainAdapter
        chainAdapter?.setOnItemClickListener(object : ChainAdapter.OnItemClickListener {
            override fun onItemClick(item: AssetBean) {
                setAsset(item)
            }
        })


        addressDialog = AddressBookDialog(this, object : AddressBookDialog.Callback {
            override fun callback(address: String) {
                edt_address.setText(address)
            }
        })
        //白名单
        val whitelistOn = UserInfo.instance.userBean?.props?.info?.get("white") == true
        // The flag counts as on only when info maps "white" to Boolean true; a missing user, props
        // or key hides the address-book row.
        if (whitelistOn) {
            view_address_book.visibility = View.VISIBLE
        } else {
            view_address_book.visibility = View.GONE
        }

        edt_quantity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Empty text or a lone dot shows 0 but leaves arrival_amount at its
                // last computed value.
                if (s.isNullOrEmpty() || s.toString() == ".") {
                    tv_arrival_quantity.setText("0")
                    return
                }

                // An amount above the balance is replaced by the balance cut to 6 decimals, e.g.
                // 12.3456789 becomes 12.345678; setText fires this watcher again, and that second
                // pass computes the arrival amount.
                if (s.toString().toDouble() > available_balance.toDouble()) {
                    edt_quantity.setText(BigDecimal(available_balance).setScale(6, RoundingMode.DOWN).toPlainString())
                    edt_quantity.setSelection(edt_quantity.text!!.length)
                    return
                }

                // Converting fee through its string keeps decimal arithmetic exact: 10.3 minus 1.1
                // gives 9.2 here, where double subtraction would give 9.200000000000001.
                arrival_amount = BigDecimal(s.toString()).subtract(BigDecimal(fee.toString())).toDouble()
                // An amount below the fee, e.g. 0.5 with a fee of 1, shows 0 rather than a
                // negative arrival.
                if (arrival_amount < 0) {
                    arrival_amount = 0.0
                }
                tv_arrival_quantity.setText(OtherUtils.numberFormatLocal(arrival_amount.toString()) + " USDT")
            }
        })

        //判断一下是否需要拉取网络列表
        val assetBeanList = SystemCenter.instance.getChainList()
        // The chain list is fetched only when the cache is empty; otherwise the adapter's current
        // asset is applied at once, without a request.
        if (assetBeanList.isNullOrEmpty()) {
            assets()
        } else {
            chainAdapter?.setData(assetBeanList)
            val assetBean = chainAdapter?.getAssetBean()
            if (assetBean != null) {
                setAsset(assetBean)
            }
        }

        // Loads the withdrawal time window that fills the tip text.
        widthLimitDate()

        iv_scan.setOnClickListener(this)
        iv_address_book.setOnClickListener(this)
        view_address_book.setOnClickListener(this)
        tv_confirm.setOnClickListener(this)
    }

    /**
     * Both lists are reloaded whenever the screen comes back, including after the add-address or
     * address-manage screens opened from onClick.
     */
    override fun onResume() {
        super.onResume()
        account()
        getAddressList()
    }

    /**
     * 账号
     */
    private fun account() {
        showLoadingDialog()
        HttpManager.apiService.account(UserInfo.instance.userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<MutableList<AccountBean>>() {
                // If several USDT entries arrive, the last one wins; if none arrive, the previous
                // balance is kept.
                override fun onSuccess(t: MutableList<AccountBean>?) {
                    if (!t.isNullOrEmpty()) {
                        for (x in t) {
                            if (x.asset == "USDT") {
                                available_balance = x.balance
                            }
                        }
                    }
                    // A zero balance is shown as a fixed "0.00 USDT"; any other balance goes
                    // through numberFormatLocal with 8 as its second argument.
                    if (available_balance.toDouble() == 0.0) {
                        tv_available.setText("0.00 USDT")
                    } else {
                        tv_available.setText(OtherUtils.numberFormatLocal(available_balance, 8) + " USDT")
                    }
                }
            })
    }

    /**
     * 地址簿列表
     */
    private fun getAddressList() {
        showLoadingDialog()
        HttpManager.apiService.getAddressList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<AddressBean>() {
                // With the whitelist flag on, only entries marked white are kept, so an empty list
                // here makes the address-book click prompt the user to add an address.
                override fun onSuccess(t: MutableList<AddressBean>?, totalCount: Int) {
                    if (addressBookList == null) {
                        addressBookList = ArrayList()
                    } else {
                        addressBookList!!.clear()
                    }
                    //白名单
                    val whitelistOn = UserInfo.instance.userBean?.props?.info?.get("white") == true
                    if (whitelistOn) {
                        if (!t.isNullOrEmpty()) {
                            for (x in t) {
                                if (x.white) addressBookList?.add(x)
                            }
                        }
                    } else {
                        if (!t.isNullOrEmpty()) {
                            addressBookList?.addAll(t)
                        }
                    }
                    addressDialog?.setData(addressBookList)
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results and results without data are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK || null == data) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_SCAN -> {
                val address = data.getStringExtra("extra_result")
                edt_address.setText(address)
            }
            REQUEST_CODE_CONFIRM -> {
                // A successful confirmation also closes this form.
                finish()
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.royalq.royalq.R.id.iv_scan -> {
                // The scanner opens only when camera permission is granted; a denial does nothing.
                // The same "extra_result" key is sent as a boolean here and read back as the
                // scanned string in onActivityResult.
                PermissionUtil.requestPermission(this@CoinOutActivity, RequestCallback { granted, acquired, denied ->
                    if (granted) {
                        val intent = Intent(this@CoinOutActivity, QrScanActivity::class.java)
                        intent.putExtra("extra_result", true)
                        startActivityForResult(intent, REQUEST_CODE_SCAN)
                    }
                }, Manifest.permission.CAMERA)
            }

            com.royalq.royalq.R.id.iv_address_book, com.royalq.royalq.R.id.view_address_book -> {
                //白名单
                val whitelistOn = UserInfo.instance.userBean?.props?.info?.get("white") == true
                if (whitelistOn) {
                    // Instead of opening an empty picker, the user is asked to add a whitelisted
                    // address first.
                    if (addressBookList.isNullOrEmpty()) {
                        AlertDialog.Builder(this@CoinOutActivity)
                            .setTitle(getString(R.string.tips))
                            .setMessage(getString(R.string.whitelist_null_tips))
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.goto_add)) { dialog: DialogInterface, which: Int ->
                                dialog.dismiss()
                                startActivity(Intent(this, AddWithdrawalAddressActivity::class.java))
                            }
                            .show()
                        return
                    }
                }

                addressDialog?.show()
            }

            com.royalq.royalq.R.id.tv_confirm -> {

                // Checks run in order: address present, address format for the chain, amount above
                // fee, then the whitelist limit; the first failure shows a message and stops.
                val address = edt_address.text.toString().trim()
                if (address.isNullOrEmpty()) {
                    showToast(this, getString(R.string.plz_address))
                    return
                }
                var chainType = chainAdapter?.getChain()?.toLowerCase()
                // With no chain selected, addresses are checked as "tron" addresses, and "tron" is
                // also the chain passed to the confirmation screen.
                if (chainType.isNullOrEmpty()) chainType = "tron"
                if (!ChainUtil.checkAddress(address, chainType)) {
                    showToast(this, getString(R.string.plz_right_address))
                    return
                }


                var quantity = edt_quantity.text.toString()
                var quantityNum: Double = 0.0
                if (!quantity.isNullOrEmpty() && quantity != ".") {
                    quantityNum = quantity.toDouble()
                }

                // The amount must be strictly greater than the fee, so with a fee of 1 an amount
                // of 1 is refused.
                if (quantityNum <= fee) {
                    showToast(this, getString(R.string.coin_out_fee_tips))
                    return
                }

                // Example: with a limit of "1000", sending 1500 to an address that is not a
                // whitelisted book entry opens the settings prompt, while a whitelisted address
                // falls through the empty branch and goes on to confirmation.
                if (!whiteLimit.isNullOrEmpty() && whiteLimit!!.toDouble() != 0.0 && quantityNum > whiteLimit!!.toDouble()) {
                    if (!addressBookList.isNullOrEmpty() && addressBookList!!.any { address == it.address && it.white }) {

                    } else {
                        AlertDialog.Builder(this@CoinOutActivity)
                            .setMessage(getString(R.string.withdraw_whitelist_limit))
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.go_setting)) { dialog: DialogInterface, which: Int ->
                                dialog.dismiss()
                                startActivity(Intent(this, AddressManageActivity::class.java))
                            }
                            .show()
                        return
                    }
                }

                // chainType cannot be null here because an empty value was replaced with "tron"
                // above.
                CoinOutConfirmActivity.start(this, "USDT", chainType!!, quantityNum.toString(), arrival_amount.toString(),
                    address, REQUEST_CODE_CONFIRM)
            }
        }
    }

    /**
     * 获取链类型列表
     */
    private fun assets() {
        // This request shows no loading dialog of its own; it dismisses one in doFinally.
        HttpManager.apiService.assets()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<AssetBean>() {
                override fun onSuccess(t: List<AssetBean>?, totalCount: Int) {
                    var assetList: MutableList<AssetBean> = ArrayList()
                    if (!t.isNullOrEmpty()) {
                        for (x in t) {

                            val status: String? = x.status?.toLowerCase()
                            // Only chains whose status is "open", in any letter case, are offered.
                            if (status == "open") {
                                assetList.add(x)
                            }
                        }
                    }
                    chainAdapter?.setData(assetList)
                    // The filtered list is cached for later visits; an empty list leaves the cache
                    // empty, so the next init fetches again.
                    SystemCenter.instance.setChainList(assetList)
                    val assetBean = chainAdapter?.getAssetBean()
                    if (assetBean != null) {
                        setAsset(assetBean)
                    }
                }
            })
    }

    /**
     * 设置当前链的提币参数
     */
    private fun setAsset(assetBean: AssetBean) {

        // A missing withdrawFee counts as zero.
        this.fee = assetBean.withdrawFee?.toDouble() ?: 0.0
        val quantityText = edt_quantity.text.toString()
        // Setting the same text again re-runs the amount watcher, so the arrival amount is
        // recomputed with the new chain's fee.
        edt_quantity.setText(quantityText)
        edt_quantity.setSelection(edt_quantity.text!!.length)
        this.whiteLimit = assetBean.withdrawWLimit
        this.withdrawMin = assetBean.withdrawMin
        edt_quantity.hint = "${getString(R.string.withdraw_min)} ${assetBean.withdrawMin ?: "0"} USDT"
        tv_fee.text = (assetBean.withdrawFee ?: "0") + " USDT"
        // The format arguments are the minimum, the end time, then the start time; "10", "21:00"
        // and "09:00" are used until those values load.
        tv_coin_out_tip.text = String.format(getString(R.string.coin_out_tip),
            assetBean.withdrawMin ?: "10", endTime ?: "21:00", startTime ?: "09:00")
    }

    private fun widthLimitDate() {
        showLoadingDialog()
        // The config's "data" field is a JSON string that is parsed a second time; the
        // "widthLimitDate" object inside it supplies startTime and endTime.
        HttpManager.apiService.sysConfig("customConfig")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    val data = t.get("data").asString
                    if (!data.isNullOrEmpty()) {
                        try {
                            val jsonObject = JSONObject(data);

                            val widthLimitDate = jsonObject.optJSONObject("widthLimitDate")

                            startTime = widthLimitDate?.optString("startTime")
                            endTime = widthLimitDate?.optString("endTime")
                        } catch (e: Exception) {
                            // Parse failures are only logged; the defaults below still apply.
                            e.printStackTrace()
                        }
                    }
                    // optString returns an empty string for a missing key, so absent times also
                    // fall back to 09:00 and 21:00.
                    if (startTime.isNullOrEmpty()) startTime = "09:00"
                    if (endTime.isNullOrEmpty()) endTime = "21:00"

                    tv_coin_out_tip?.let {
                        // withdrawMin may still be null if no chain has been applied yet, in which
                        // case "10" is shown.
                        it.text = String.format(getString(R.string.coin_out_tip)!!,
                            withdrawMin ?: "10", endTime, startTime)
                    }
                }

                // On failure the tip uses the fixed window but leaves startTime and endTime null,
                // so later setAsset calls fall back to the same defaults.
                override fun onError(e: Throwable) {
                    tv_coin_out_tip?.let {
                        it.text = String.format(getString(R.string.coin_out_tip)!!,
                            withdrawMin ?: "10", "21:00", "09:00")
                    }
                }
            })
    }

}
