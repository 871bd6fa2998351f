/*
 * Lets the user send USDT from their account to a chain address or to another member's email.
 * `init` sets up the amount field, the horizontal chain picker and the address-book dialog, and
 * `onResume` refreshes the USDT balance and the saved addresses each time the screen becomes
 * visible. Choosing a chain runs `setAsset`, which stores that chain's fee, minimum and whitelist
 * limit in fields that the confirm click later checks. A valid transfer is passed to
 * `VerifyActivity` as a `WithDrawRequest`, after a member lookup and a confirm dialog when the
 * address is email-shaped.
 */
package com.elmevex.royalq.coin

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.adapter.ChainAdapter
import com.elmevex.royalq.coin.module.AssetBean
import com.elmevex.royalq.coin.util.ChainUtil
import com.elmevex.royalq.dialog.AddressBookDialog
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.VerifyActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.AddressBean
import com.elmevex.royalq.module.VerifyScene
import com.elmevex.royalq.module.WithDrawRequest
import com.elmevex.royalq.scan.QrScanActivity
import com.elmevex.royalq.util.DecimalValueFilter
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.showToast
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.math.RoundingMode
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_transfer.*

class TransferActivity : BaseSwipeActivity(), View.OnClickListener {

    // Internal transfer fee of the selected chain, set by `setAsset`; the confirm click accepts
    // only amounts strictly greater than this value.
    private var fee: Double = 0.0
    // Starts at 10.0, but `setAsset` overwrites it and uses 0.0 when the asset has no
    // `withdrawMin`.
    private var minWithdraw: Double = 10.0
    private var available_balance: String = "0.0"
    private var mHandler: Handler? = null
    // Amount above which the destination must be a whitelisted address; null, empty or a value
    // equal to zero turns the check off.
    private var whiteLimit: String? = null
    // Stays null until the first address-list response, and is cleared and refilled on every later
    // response.
    private var addressBookList: MutableList<AddressBean>? = null
    private var addressDialog: AddressBookDialog? = null

    // Request codes that `onActivityResult` uses to tell the scanner's result apart from the
    // confirm result.
    companion object {
        private const val REQUEST_CODE_SCAN = 100
        private const val REQUEST_CODE_CONFIRM = 101
    }

    private var chainAdapter: ChainAdapter? = null
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        mHandler = Handler()

        findViewById<TitleBar>(R.id.title_bar)
            .setTitle(getString(R.string.transfer) + " USDT")

        // Opens a numeric keyboard with a decimal point, and `DecimalValueFilter` is configured
        // with 6 digits, the same scale used when the amount is capped.
        edt_quantity.inputType =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        edt_quantity.filters =
            arrayOf<InputFilter>(DecimalValueFilter().setDigits(6))

        // Shows the chains side by side in a horizontal row.
        recycler_chain.layoutManager = LinearLayoutManager(
            this@TransferActivity,
            RecyclerView.HORIZONTAL,
            false
        )

        chainAdapter = ChainAdapter(this@TransferActivity)
        recycler_chain.adapter = chainAdapter

        // Tapping a chain loads its fee, minimum and whitelist limit through `setAsset`.
        chainAdapter?.setOnItemClickListener(object : ChainAdapter.OnItemClickListener {
            override fun onItemClick(item: AssetBean) {
                setAsset(item)
            }

        })

        // Picking an entry in the address book copies it into the address field.
        addressDialog = AddressBookDialog(this@TransferActivity, object : AddressBookDialog.Callback {
            override fun callback(address: String) {
                edt_address.setText(address)
            }
        })

        // Only a stored value that equals Boolean `true` counts, so a missing flag or a string
        // value hides the address-book row.
        val white = UserInfo.getInstance().userBean?.props?.info?.get("white") == true
        if (white) {
            view_address_book.visibility = View.VISIBLE
        } else {
            view_address_book.visibility = View.GONE
        }

        edt_quantity.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty() && s.toString() != "." && s.toString().toDouble() > available_balance.toDouble()) {
                    edt_quantity.setText(
                        available_balance.toBigDecimal().setScale(6, RoundingMode.DOWN)
                            .toPlainString()
                    )
                    // Moves the cursor to the end, because `setText` would otherwise leave it at
                    // the start.
                    edt_quantity.setSelection(edt_quantity.text.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Uses the chain list cached in `SystemCenter` when it has entries; otherwise `assets`
        // fetches the list and fills the cache.
        val chainList = SystemCenter.getInstance().getChainList()
        if (chainList.isNullOrEmpty()) {
            assets()
        } else {
            chainAdapter?.setData(chainList!!)
            // Applies whichever asset the adapter holds as selected after `setData`, so the fee
            // and minimum labels are filled without a tap.
            chainAdapter?.assetBean?.let {
                setAsset(it)
            }
        }

        iv_scan.setOnClickListener(this)
        iv_address_book.setOnClickListener(this)
        view_address_book.setOnClickListener(this)
        tv_confirm.setOnClickListener(this)
    }

    // Re-enables the confirm button that is disabled just before `VerifyActivity` is opened, then
    // reloads the balance and the address book.
    override fun onResume() {
        super.onResume()
        tv_confirm?.isEnabled = true
        account()
        getAddressList()
    }

    // Asks for the current user's accounts and keeps the balance of the USDT entry; if several
    // entries are USDT, the last one wins. If none is, the previous balance is kept.
    private fun account() {
        showLoadingDialog()
        HttpManager.getApiService()
            .account(UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean?>?>() {
                override fun onSuccess(t: List<AccountBean?>?) {
                    if(!t.isNullOrEmpty()) {
                        for (i in t) {
                            if(i?.asset == "USDT") {
                                available_balance = i.balance
                            }
                        }
                    }

                    // A zero balance is shown as the fixed text "0.00 USDT"; any other balance is
                    // passed to `numberFormatLocal` with 8.
                    if (available_balance.toDouble() == 0.0) {
                        tv_available.text = "0.00 USDT"
                    } else {
                        tv_available.text = OtherUtils.numberFormatLocal(available_balance, 8) + " USDT"
                    }
                }

            })
    }

    // Only `RESULT_OK` returns that carry data are handled: the scanner's text under
    // "extra_result" fills the address field, and a confirm result closes this screen.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                    REQUEST_CODE_SCAN -> {
                            val result: String? = data.getStringExtra("extra_result")
                            edt_address.setText(result)
                    }
                REQUEST_CODE_CONFIRM -> {
                    finish()
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_scan -> {
                // Opens the QR scanner only after the camera permission is granted; a refusal does
                // nothing.
                PermissionUtil.requestPermission(
                    this,
                    { granted, _, _ -> // 这里的granted为true，说明用户已经同意该权限
                        if(granted) {
                            val intent = Intent(this, QrScanActivity::class.java)
                            intent.putExtra("extra_result", true)
                            startActivityForResult(intent, REQUEST_CODE_SCAN)
                        }
                    },
                    android.Manifest.permission.CAMERA)
            }
            R.id.iv_address_book,
            R.id.view_address_book -> {
                // A whitelist user with no whitelisted addresses is offered the add-address screen
                // instead of an empty picker. A list that is still null because no response has
                // arrived counts as empty.
                var white = UserInfo.getInstance().userBean?.props?.info?.get("white") == true
                if (white && addressBookList.isNullOrEmpty()) {
                    AlertDialog.Builder(this@TransferActivity)
                        .setTitle(getString(R.string.tips))
                        .setMessage(getString(R.string.whitelist_null_tips))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .setPositiveButton(
                            getString(R.string.goto_add)
                        ) { dialog, which ->
                            dialog?.dismiss()
                            startActivity(
                                    Intent(
                                        this@TransferActivity,
                                        AddWithdrawalAddressActivity::class.java
                                    )
                                )

                        }
                        .show()
                } else {
                    addressDialog?.show()
                }
            }
            // The checks run in this order and each failure returns early: fast double tap, empty
            // address, own email, empty or "." amount, fee, minimum, whitelist limit, address
            // format.
            R.id.tv_confirm -> {
                if (OtherUtils.isFastClick()) {
                    return
                }

                val address: String = edt_address.text.toString().trim()
                if (address.isEmpty()) {
                    showToast(this, getString(R.string.plz_receive_account))
                    return
                }

                val myEmail = UserInfo.getInstance().userBean?.email
                if (address == myEmail) {
                    showToast(
                        this@TransferActivity,
                        resources.getString(R.string.transfer_self_error)
                    )
                    return
                }

                val quantity: String = edt_quantity.text.toString().trim()
                if (quantity.isEmpty() || quantity == ".") {
                    showToast(this, getString(R.string.plz_transfer_qty))
                    return
                }

                // The amount must exceed the fee, so with a fee of 1 an amount of exactly 1 is
                // rejected.
                if (quantity.toDouble() <= fee) {
                    showToast(this, getString(R.string.coin_out_fee_tips))
                    return
                }

                // With a minimum of 10, an amount of 9.5 is rejected and the message shows the
                // formatted minimum.
                if (quantity.toDouble() < minWithdraw) {
                    showToast(
                        this@TransferActivity,
                        String.format(
                            resources.getString(R.string.transfer_min_tip),
                            OtherUtils.numberFormatLocal(minWithdraw.toString())
                        )
                    )
                    return
                }

                //白名单逻辑
                if (!whiteLimit.isNullOrEmpty() && whiteLimit!!.toDouble() != 0.0) {
                    // Above a nonzero limit, the address must match a saved entry that is flagged
                    // `white`. For example, with a limit of 1000, sending 1500 to an address that
                    // is not whitelisted opens the address-management prompt. An amount equal to
                    // the limit passes.
                    if (quantity.toDouble() > whiteLimit!!.toDouble()) {
                        if (addressBookList?.any { it.address == address && it.white } != true) {
                            AlertDialog.Builder(this@TransferActivity)
                                .setMessage(getString(R.string.withdraw_whitelist_limit))
                                .setNegativeButton(getString(R.string.cancel), null)
                                .setPositiveButton(
                                    getString(R.string.go_setting)
                                ) { dialog, which ->
                                    dialog?.dismiss()
                                    startActivity(
                                        Intent(
                                            this@TransferActivity,
                                            AddressManageActivity::class.java
                                        )
                                    )
                                }
                                .show()
                            return
                        }
                    }
                }
                // Uses the adapter's chain name in lower case, and falls back to "tron" when the
                // name is null or empty.
                val chain = (chainAdapter?.getChain()?.lowercase()).let {
                    if(it.isNullOrEmpty()) {
                        "tron"
                    } else {
                        it
                    }
                }
                // An address is accepted if it is email-shaped or if `ChainUtil.checkAddress`
                // accepts it for the chosen chain; it is rejected only when both checks fail.
                if(!Pattern.matches(
                        "^[a-zA-Z0-9]+([._\\-]*[a-zA-Z0-9])*@([a-zA-Z0-9]+[-a-zA-Z0-9]*[a-zA-Z0-9]+\\.){1,63}[a-zA-Z0-9]+$",
                        address
                    ) && !ChainUtil.checkAddress(address, chain)) {
                    showToast(this@TransferActivity, getString(R.string.plz_right_address))
                    return
                }
                // An email-shaped address is treated as a member account. The transfer goes ahead
                // only if the member search returns at least one match and the user then confirms
                // the dialog.
                if(Pattern.matches(
                    "^[a-zA-Z0-9]+([._\\-]*[a-zA-Z0-9])*@([a-zA-Z0-9]+[-a-zA-Z0-9]*[a-zA-Z0-9]+\\.){1,63}[a-zA-Z0-9]+\$",
                    address
                )) {
                    // 是否存在于member，不存在的不允许提币
                    userSearch(address) {
                        if(it) {
                            // need confirm
                            val msg = String.format(resources.getString(R.string.transfer_confrim), address)
                            showAlertDialog(msg) { dialog, _ ->
                                dialog?.dismiss()
                                //添加密码逻辑
                                tv_confirm?.isEnabled = false
                                // The button stays disabled until `onResume` runs again, which
                                // blocks repeated submissions while verification is open.
                                VerifyActivity.start(
                                    this@TransferActivity,
                                    VerifyScene.WITHDRAW,
                                    WithDrawRequest(quantity, address, chain)
                                )
                            }
                        } else {
                            showToast(this@TransferActivity, resources.getString(R.string.account_error))
                        }

                    }
                } else {
                    //添加密码逻辑
                    tv_confirm?.isEnabled = false
                    // A chain address skips the member lookup and the confirm dialog and goes
                    // straight to verification with the same request.
                    VerifyActivity.start(
                        this@TransferActivity,
                        VerifyScene.WITHDRAW,
                        WithDrawRequest(quantity, address, chain)
                    )
                }
            }
        }
    }

    // Cancel just closes the dialog; only the positive button runs the given listener.
    private fun showAlertDialog(msg: String, physical: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setNegativeButton(
                resources.getString(R.string.cancel), null
            )
            .setPositiveButton(
                resources.getString(R.string.confirm), physical
            )
            .show()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_transfer
    }

    // Rebuilds the address book in place. A whitelist user gets only the entries flagged `white`,
    // and everyone else gets every entry. The result is pushed to the dialog and is also what the
    // whitelist-limit check and the empty-book prompt read.
    private fun getAddressList() {
        showLoadingDialog()
        HttpManager.getApiService().getAddressList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver3<AddressBean>() {
                override fun onSuccess(t: List<AddressBean>?, total: Int) {
                    // Creates the list only the first time and clears it on later calls, so
                    // entries from earlier responses never pile up.
                    addressBookList = addressBookList ?: mutableListOf()
                    addressBookList?.clear()

                    val white = UserInfo.getInstance().userBean?.props?.info?.get("white") == true
                    if (white) {
                        if (!t.isNullOrEmpty()) {
                            for (i in t) {
                                if (i.white) {
                                    addressBookList?.add(i)
                                }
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

    // Searches members for the given term sent as {"term": keyWord}. The callback gets true when
    // the returned array has at least one element. `addBlock` is called only from `onSuccess`.
    private fun userSearch(keyWord: String, addBlock: (Boolean)->Unit) {
        showLoadingDialog()
        val jsonObject = JsonObject().apply {
            addProperty("term", keyWord)
        }
        MemberHttpManager.getApiService()
            .userSearch(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<JsonArray?>() {
                override fun onSuccess(t: JsonArray?) {
                    addBlock((t?.size() ?: 0) > 0)
                }
            })
    }

    // Keeps only assets whose status is "open" in any letter case, shows them, and stores them in
    // `SystemCenter` so the next `init` can skip this request. Then it applies the adapter's
    // selected asset.
    private fun assets() {
        HttpManager.getApiService()
            .assets()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<AssetBean>() {
                override fun onSuccess(t: List<AssetBean>?, total: Int) {
                    var list = mutableListOf<AssetBean>()
                    if(!t.isNullOrEmpty()) {
                        for (i in t) {
                            if(i.status?.lowercase() == "open") {
                                list.add(i)
                            }
                        }
                    }
                    chainAdapter?.setData(list)
                    SystemCenter.getInstance().setChainList(list)
                    chainAdapter?.assetBean?.let {
                        setAsset(it)
                    }
                }
            })
    }

    // A null `withdrawInnerFee` gives a fee of 0.0, and a null `withdrawMin` gives a minimum of
    // 0.0. `whiteLimit` is copied as is and parsed only at confirm time.
    private fun setAsset(asset: AssetBean) {
        fee = asset.withdrawInnerFee?.toDouble() ?: 0.0
        minWithdraw = asset.withdrawMin?.toDouble() ?: 0.0
        whiteLimit = asset.withdrawWLimit

        // The hint and the fee label show the raw strings, with "0" when a value is missing. The
        // tip line uses `withdrawFee`, a different field from the `withdrawInnerFee` that the
        // checks use.
        edt_quantity.hint = "${getString(R.string.transfer_min)} ${asset.withdrawMin ?: "0"} USDT"
        tv_fee.text = "${asset.withdrawInnerFee ?: "0"} USDT"
        tv_transfer_tip.text = String.format(getString(R.string.transfer_tips), asset.withdrawFee ?: "0")
    }
}
