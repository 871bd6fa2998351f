/*
 * Shows the deposit screen and opens a DepositVerifyDialog when the deposit button is tapped. The
 * screen's mode comes from launch extras read once in init. The dialog reports a chain switch,
 * which relabels the network text, and a completion, which may forward to ActivateActivity and
 * always closes this screen. Users whose membership is not valid see an activation fee: it is
 * taken from the SystemCenter cache, or fetched from the server, cached and pushed into the
 * dialog.
 */
package com.elmevex.royalq.coin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.dialog.DepositVerifyDialog
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.member.ActivateActivity
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DepositActivity : BaseActivity(){
    /**
     * Holds VERIFY_START, VERIFY_ACTIVATE or null; only VERIFY_ACTIVATE makes the completion
     * callback open ActivateActivity.
     */
    private var verifyType: String? = null
    private var teamContactId: String? = null
    /**
     * Intent passed through unchanged to ActivateActivity after a successful activation deposit.
     */
    private var activateToIntent: Intent? = null
    private var depositVerifyDialog: DepositVerifyDialog? = null
    /**
     * Starts as "tron" and is replaced only through the dialog's switchChain callback.
     */
    private var chain = "tron"


    override fun getLayoutId(): Int = R.layout.activity_deposit

    /**
     * The extras must be read before the dialog is built, because the dialog takes verifyType at
     * construction.
     */
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        verifyType = intent?.getStringExtra(EXTRA_VERIFY_TYPE)
        activateToIntent = intent?.getParcelableExtra(EXTRA_CLS)
        teamContactId = intent?.getStringExtra(EXTRA_TEAM_ID)

        depositVerifyDialog = DepositVerifyDialog(this, null, chain, verifyType,
            object : DepositVerifyDialog.Callback{
                override fun switchChain(chainVal: String) {
                    this@DepositActivity.chain  = chainVal
                    refreshChain()
                }

                override fun callback() {
                    // Any other verifyType, including null, just closes the screen.
                    if (verifyType == VERIFY_ACTIVATE){
                        ActivateActivity.start(this@DepositActivity, activateToIntent, teamContactId)
                    }
                    finish()
                }

                override fun refreshBalance(balance: String) {
                }
            }
        )

        val userBean = UserInfo.getInstance().userBean
        // The comparison with false is true only when userBean exists and reports an invalid
        // membership; a null userBean shows the plain deposit tips.
        if (userBean?.isMembershipValid() == false){
            val fee = SystemCenter.getInstance().getActiveFee()
            if (!fee.isNullOrEmpty()){
                findViewById<AppCompatTextView>(R.id.tv_deposit_desc).text = String.format(getString(R.string.deposit_activate_tips), SystemCenter.getInstance().getActiveFee())
            }else{
                // No cached fee: the description is filled in later by getActiveFee's success
                // handler.
                getActiveFee()
            }
        }else{
            findViewById<AppCompatTextView>(R.id.tv_deposit_desc).text = getString(R.string.deposit_tips)
        }

        findViewById<TextView>(R.id.tv_coin_in_tips1).text = String.format(getString(R.string.coin_in_tips1),"USDT")

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.iv_doubt).setOnClickListener {
            startActivity(Intent(mContext, WebActivity::class.java).apply {
                putExtra("extra_url", "https://news.app.example/#/articles/4864")
            })
        }

        findViewById<TextView>(R.id.tv_deposit).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            depositVerifyDialog?.show()
        }
    }

    private fun refreshChain() {
        // The match ignores case, so "eth" or "ETH" gives ERC20 and any other value, such as the
        // initial "tron", gives TRC20; until the first switch, both labels keep their layout
        // values.
        val chainOut = if (chain.uppercase() == "ETH") "ERC20" else "TRC20"
        findViewById<TextView>(R.id.tv_chain).text = chainOut
        findViewById<TextView>(R.id.tv_chain_desc).text = String.format(getString(R.string.chain_only_desc),chainOut)
    }


    private fun getActiveFee(){
        HttpManager.getApiService().sysConfig("activate_cost")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>(){
                override fun onSuccess(t: JsonObject) {
                    // A missing or JSON-null "data" field gives null, and the fallback on the next
                    // line then applies.
                    val activeCost = t.get("data")?.takeIf { !it.isJsonNull }?.asString
                    // Falls back to the default fee when the server returns none
                    SystemCenter.getInstance().setActiveFee(if (activeCost.isNullOrEmpty()) "120" else activeCost)
                    findViewById<AppCompatTextView>(R.id.tv_deposit_desc).text = String.format(getString(R.string.deposit_activate_tips), SystemCenter.getInstance().getActiveFee())
                    // Lets the already built dialog pick up the fee that has just been cached.
                    depositVerifyDialog?.refreshActivateFee()
                }
            })
    }


    companion object{
        private const val EXTRA_VERIFY_TYPE = "EXTRA_VERIFY_TYPE"
        private const val EXTRA_CLS = "EXTRA_CLS"
        private const val EXTRA_TEAM_ID = "EXTRA_TEAM_ID"

        /**
         * Every argument is optional; a null cls or teamContactId is forwarded as-is to
         * ActivateActivity.
         */
        fun start(context: Context, verifyType: String? = null, cls: Intent? = null, teamContactId: String? = null){
            context.startActivity(Intent(context, DepositActivity::class.java).apply {
                putExtra(EXTRA_VERIFY_TYPE, verifyType)
                putExtra(EXTRA_CLS, cls)
                putExtra(EXTRA_TEAM_ID, teamContactId)
            })
        }

        const val VERIFY_START = "VERIFY_START"
        const val VERIFY_ACTIVATE = "VERIFY_ACTIVATE"
    }

}
