/*
 * Asks the user to confirm a withdrawal before it is sent to verification. start() packs symbol,
 * chain, amount, arrival amount and address into an intent and opens the screen for a result.
 * init() reads them back, shows them, and enables the confirm button only while the agreement box
 * is ticked. Confirming opens VerifyActivity with a WITHDRAW scene and a WithDrawRequest, then
 * closes this screen.
 */
package com.elmevex.royalq.coin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.CompoundButton
import com.elmevex.royalq.R
import com.elmevex.royalq.member.VerifyActivity
import com.elmevex.royalq.module.VerifyScene
import com.elmevex.royalq.module.WithDrawRequest
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import kotlinx.android.synthetic.main.activity_coin_out_confirm.*

class CoinOutConfirmActivity : BaseSwipeActivity() {

    companion object {
        const val EXTRA_SYMBOL = "extra_symbol"
        const val EXTRA_CHAIN = "extra_chain"
        const val EXTRA_AMOUNT = "extra_amount"
        const val EXTRA_ARRIVAL_AMOUNT = "extra_arrival_amount"
        const val EXTRA_ADDRESS = "extra_address"//地址
        /**
         * Opened with startActivityForResult, so the caller's onActivityResult receives
         * requestCode.
         */
        fun start(activity: Activity, coin_symbol: String, coin_chain: String, amount: String, arrival_amount: String, address: String, requestCode: Int) {
            Intent(
                activity,
                CoinOutConfirmActivity::class.java
            ).apply {
                putExtra(EXTRA_SYMBOL, coin_symbol)
                putExtra(EXTRA_CHAIN, coin_chain)
                putExtra(EXTRA_AMOUNT, amount)
                putExtra(EXTRA_ARRIVAL_AMOUNT, arrival_amount)
                putExtra(EXTRA_ADDRESS, address)
            }.run {
                activity.startActivityForResult(this, requestCode)
            }
        }
    }

    private var mHandler:Handler?=null

    override fun init(savedInstanceState: Bundle?) {
        mHandler= Handler()
        val symbol:String? = intent?.getStringExtra(EXTRA_SYMBOL)
        var chain:String? = intent?.getStringExtra(EXTRA_CHAIN)
        val amount:String? = intent?.getStringExtra(EXTRA_AMOUNT)
        val arrivalAmount:String? = intent?.getStringExtra(EXTRA_ARRIVAL_AMOUNT)
        val address:String? = intent?.getStringExtra(EXTRA_ADDRESS)
        // A missing chain falls back to "tron", the same default the deposit screen uses.
        if(chain.isNullOrEmpty()){
            chain = "tron"
        }
        tv_asset.text = symbol
        tv_address.text = address
        // Only the arrival amount is displayed; the raw amount is what goes into WithDrawRequest.
        tv_arrival_amount.text = OtherUtils.numberFormatLocal(arrivalAmount)
        tv_coin_out_tip3.text = String.format(getString(R.string.coin_out_tip3), getString(R.string.app_name), getString(R.string.app_name))
        // The confirm button follows the checkbox, so it is enabled only while the agreement is
        // ticked.
        cb_agreement.setOnCheckedChangeListener{
                compoundButton: CompoundButton, b:Boolean ->
            tv_confirm.isEnabled = b
        }
        tv_confirm.setOnClickListener {
            if(OtherUtils.isFastClick()){
                return@setOnClickListener
            }
            // Disabled at once so a second tap cannot start another verification before finish()
            // takes effect.
            tv_confirm.isEnabled = false
            //启动验证页面
            VerifyActivity.start(this, VerifyScene.WITHDRAW, WithDrawRequest(amount,address,chain))
            // This screen closes once VerifyActivity has been started.
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Unticking fires the checkbox listener if the box was ticked, which disables confirm, so
        // the user must agree again each time the screen resumes.
        cb_agreement?.isChecked = false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_coin_out_confirm
    }
}
