/*
 * Lets the user add a new withdrawal address or edit an existing one, depending on whether an
 * AddressBean arrives through start. Setup pre-fills the fields and shows the whitelist row only
 * when the user's profile info marks them as "white". It fills a horizontal chain picker from the
 * edited address, a shared cached list, or a network fetch. Confirm checks the address against the
 * picked chain and hands an add or edit request to VerifyActivity. A QR scan result comes back
 * through onActivityResult into the address field.
 */
package com.elmevex.royalq.coin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.coin.adapter.ChainAdapter
import com.elmevex.royalq.coin.module.AssetBean
import com.elmevex.royalq.coin.util.ChainUtil
import com.elmevex.royalq.member.VerifyActivity
import com.elmevex.royalq.module.AddAddressRequest
import com.elmevex.royalq.module.AddressBean
import com.elmevex.royalq.module.EditAddressBean
import com.elmevex.royalq.module.VerifyScene
import com.elmevex.royalq.scan.QrScanActivity
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_add_withdrawal_address.*

class AddWithdrawalAddressActivity : BaseSwipeActivity() {

    // start opens the screen in edit mode; opening it without EXTRA_DATA leaves addressBean null,
    // which means add mode.
    companion object {
        const val EXTRA_DATA = "EXTRA_DATA"
        /**
         * Used as the request code for both the QR scanner and the edit verification screen, and
         * onActivityResult branches only on this value.
         */
        const val REQUEST_CODE_SCAN = 100

        fun start(context: Context, bean: AddressBean) {
            val intent = Intent(context, AddWithdrawalAddressActivity::class.java)
            intent.putExtra(EXTRA_DATA, bean)
            context.startActivity(intent)
        }
    }

    // Null means add mode and non-null means edit mode; this choice sets the chain list and the
    // verify scene used on confirm.
    private var addressBean: AddressBean? = null
    private var chainAdapter: ChainAdapter? = null

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)


        addressBean = this.intent?.getSerializableExtra(EXTRA_DATA) as AddressBean?

        val userBean = UserInfo.getInstance().userBean
        // The flag sits in an untyped map, so the safe cast falls back to false when the key is
        // missing or is not a Boolean, and the whitelist row is then hidden.
        val white = userBean?.props?.info?.get("white") as? Boolean?: false
        if (white) {
            ll_add_whitelist.visibility = View.VISIBLE
        } else {
            ll_add_whitelist.visibility = View.GONE
        }

        addressBean?.let {
            edt_address.setText(it.address)
            edt_tag.setText(it.tag)
        }

        // When editing, the toggle mirrors the stored white flag. A new address starts with the
        // toggle selected, so the hint below it is shown.
        if (addressBean != null) {
            iv_white.isSelected = addressBean!!.white
            if (iv_white.isSelected) {
                tv_confirm_pwd_error.visibility = View.VISIBLE
            } else {
                tv_confirm_pwd_error.visibility = View.INVISIBLE
            }
        } else {
            iv_white.isSelected = true
            tv_confirm_pwd_error.visibility = View.VISIBLE
        }

        // The tag hint is the length-limit string formatted with 15.
        edt_tag.hint = String.format(getString(R.string.input_length_limit), 15)

        // 设置 RecyclerView 为水平滚动
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recycler_chain.layoutManager = layoutManager
        chainAdapter = ChainAdapter(this)
        recycler_chain.adapter = chainAdapter

        // When editing, the picker holds only the saved asset and chain pair instead of the full
        // chain list.
        if (addressBean != null) {
            val chainList = mutableListOf<AssetBean>()
            chainList.add(AssetBean(addressBean!!.asset, addressBean!!.chain))
            chainAdapter?.setData(chainList)
        } else {
            // Reuses the list cached by an earlier fetch and only calls the server when nothing is
            // cached yet.
            val chainList = SystemCenter.getInstance().chainList
            if (chainList.isNullOrEmpty()) {
                assets()
            } else {
                chainAdapter?.setData(chainList)
            }
        }


        iv_scan.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // The scanner opens only if camera permission is fully granted; a denial does nothing.
            PermissionUtil.requestPermission(this@AddWithdrawalAddressActivity, { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    val intent = Intent(this@AddWithdrawalAddressActivity, QrScanActivity::class.java)
                    // The same "extra_result" key is read back as a string in onActivityResult.
                    intent.putExtra("extra_result", true)
                    startActivityForResult(intent, REQUEST_CODE_SCAN)
                }
            },
                Manifest.permission.CAMERA
            )
        }

        iv_white.setOnClickListener {
            iv_white.isSelected = !iv_white.isSelected
            if (iv_white.isSelected) {
                tv_confirm_pwd_error.visibility = View.VISIBLE
            } else {
                tv_confirm_pwd_error.visibility = View.INVISIBLE
            }
        }
        tv_confirm.apply {
            setOnClickListener {
                if (OtherUtils.isFastClick()) return@setOnClickListener
                val address = edt_address.text.toString().trim()
                val tag = edt_tag.text.toString().trim()
                // White counts only while the row is visible, so a user without the profile flag
                // never sends true, even though the toggle starts selected.
                val white = ll_add_whitelist.visibility == View.VISIBLE && iv_white.isSelected
                if (address.isEmpty()) {
                    showToast(this@AddWithdrawalAddressActivity, getString(R.string.plz_address))
                    return@setOnClickListener
                }
                // Example: a picked chain "TRC20" becomes "trc20". An empty chain, a null chain or
                // a null adapter all become "tron".
                val protocol = chainAdapter?.getChain()?.toLowerCase()?.ifEmpty { "tron" } ?: "tron"
                if (!ChainUtil.checkAddress(address, protocol)) {
                    showToast(this@AddWithdrawalAddressActivity, getString(R.string.plz_right_address))
                    return@setOnClickListener
                }
                // An add request fixes the asset to "USDT" and mark to false. An edit request
                // sends the single id in a list, keeps the existing mark and carries no chain.
                if (addressBean == null) {
                    VerifyActivity.start(
                        context = this@AddWithdrawalAddressActivity,
                        scene = VerifyScene.ADD_ADDRESS,
                        request = AddAddressRequest(
                            asset = "USDT",
                            chain = protocol,
                            address = address,
                            tag = tag,
                            white = white,
                            mark = false
                        )
                    )
                } else {
                    // Unlike the add path, this one uses the activity overload and passes a
                    // request code.
                    VerifyActivity.start(
                        activity = this@AddWithdrawalAddressActivity,
                        scene = VerifyScene.EDIT_ADDRESS,
                        request = EditAddressBean(
                            ids = mutableListOf(addressBean!!.id),
                            white = white,
                            tag = tag,
                            address = address,
                            mark = addressBean!!.mark
                        ),
                        requestCode = REQUEST_CODE_SCAN
                    )
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                REQUEST_CODE_SCAN -> {
                    val result = data.getStringExtra("extra_result")
                    edt_address.setText(result)
                }
            }
        }
    }

    // Fetches the assets only when the cache is empty. The result is filtered and both shown and
    // cached.
    private fun assets() {
        HttpManager.getApiService().assets()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<AssetBean>() {
                override fun onSuccess(t: List<AssetBean>?, total: Int) {
                    val chainList = mutableListOf<AssetBean>()
                    t?.let {
                        for (bean in it) {
                            // The match ignores case, so "OPEN" passes, while a null status is
                            // dropped.
                            if (bean.status?.toLowerCase() == "open") {
                                chainList.add(bean)
                            }
                        }
                    }
                    chainAdapter?.setData(chainList)
                    // An empty filtered list is cached too, but isNullOrEmpty treats it as
                    // missing, so the next opening fetches again.
                    SystemCenter.getInstance().chainList = chainList
                }
            })
    }

    // Supplies the layout that the base activity inflates.
    override fun getLayoutId(): Int {
        return R.layout.activity_add_withdrawal_address
    }
}
