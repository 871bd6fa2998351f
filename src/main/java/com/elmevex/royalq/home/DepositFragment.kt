/*
 * Shows the deposit step of a multi-step flow hosted by RequiredActivity, switching between a
 * "deposit complete" and a "deposit needed" layout by comparing the balance with an activation
 * fee. A DepositVerifyDialog is created once in init. Its callbacks push chain and balance changes
 * back into this fragment and forward balance updates and step advances to the host activity. The
 * host can also push a new balance in through refreshBalance, which redraws the status layout.
 */
package com.elmevex.royalq.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.DepositVerifyDialog
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

class DepositFragment : BaseFragment() {

    companion object {
        private const val EXTRA_BALANCE = "EXTRA_BALANCE"
        /**
         * The balance travels in the fragment arguments so init can read it back. A null balance
         * is stored as null and skips the first status refresh.
         */
        fun newInstance(balance: String?): DepositFragment {
            val fragment = DepositFragment()
            val args = Bundle()
            args.putString(EXTRA_BALANCE, balance)
            fragment.arguments = args
            return fragment
        }
    }

    private var balance: String? = null
    /**
     * The chain key is handed to the dialog and mapped to a display name in refreshChain. Only
     * "eth", in any case, maps to ERC20; every other value maps to TRC20.
     */
    private var chain: String = "tron"
    private var depositVerifyDialog: DepositVerifyDialog? = null

    /**
     * getView() must already be non-null here, because the !! lookups below throw if any of these
     * views is absent.
     */
    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        balance = arguments?.getString(EXTRA_BALANCE)
        // With no balance, the completed and deposit layouts keep their layout-file visibility
        // until a balance arrives.
        if (!balance.isNullOrEmpty()) {
            refreshDepositStatus()
        }


        // The dialog gets the balance and chain as they stand when init runs.
        depositVerifyDialog = DepositVerifyDialog(requireContext(), balance, chain,
            "VERIFY_ACTIVATE",object : DepositVerifyDialog.Callback {
                override fun switchChain(chain: String) {
                    this@DepositFragment.chain = chain
                    refreshChain()
                }

                // Keeps three things in step after the dialog reports a new balance: this
                // fragment's balance, the host activity's display and the status layout.
                override fun refreshBalance(balance: String) {
                    this@DepositFragment.balance = balance

                    // The nullable cast turns the call into a no-op when the fragment is detached.
                    // A host of another type would throw ClassCastException.
                    val activity = activity as RequiredActivity?
                    activity?.refreshBalance(balance)
                    refreshDepositStatus()
                }

                override fun callback() {
                    val activity = activity as RequiredActivity?
                    activity?.refreshCurrentStep()
                }
            })

        getView()?.findViewById<TextView>(R.id.tv_coin_in_tips1)!!.let {
            val content = getString(R.string.coin_in_tips1)
            it.text = String.format(content, "USDT")
        }
        getView()?.findViewById<TextView>(R.id.tv_balance_title)!!.let {
            it.text = getString(R.string.account_balance) + ":"
        }

        getView()?.findViewById<TextView>(R.id.tv_next)!!.let {
            it.setOnClickListener {
                val activity = activity as RequiredActivity?
                activity?.nextStep()
            }
        }

        getView()?.findViewById<ImageView>(R.id.iv_doubt)!!.let {
            it.setOnClickListener {
                val intent = Intent(mContext, WebActivity::class.java)
                intent.putExtra("extra_url", "https://news.app.example/#/articles/4864")
                startActivity(intent)
            }
        }


        getView()?.findViewById<TextView>(R.id.tv_deposit)!!.let {
            it.setOnClickListener {
                // Taps flagged by isFastClick are ignored, so quick repeats don't reopen the
                // dialog.
                if (OtherUtils.isFastClick()) return@setOnClickListener
                depositVerifyDialog?.show()
            }
        }
    }

    /**
     * This is the entry point for the host to push a new balance. It redraws the status layout but
     * does not touch the dialog.
     */
    fun refreshBalance(balance: String) {
        this.balance = balance
        refreshDepositStatus()
    }

    private fun refreshChain() {
        // "eth" or "Eth" gives "ERC20", while the default "tron" gives "TRC20".
        val chainName = if (chain!!.uppercase(Locale.getDefault()) == "ETH") "ERC20" else "TRC20"
        getView()?.findViewById<TextView>(R.id.tv_chain)?.let {
            it.text = chainName
        }
        getView()?.findViewById<TextView>(R.id.tv_chain_desc)?.let {
            val content = getString(R.string.chain_only_desc)
            it.text = String.format(content, chainName)
        }
    }


    private fun refreshDepositStatus() {
        val isActive = UserInfo.getInstance().userBean?.isMembershipValid == true
        // A null or empty fee from SystemCenter falls back to "120".
        val activeFee = SystemCenter.getInstance().activeFee.let { if (it.isNullOrEmpty()) "120" else it }

        // A result of compareTo > -1 means balance >= fee. With a fee of 120, balances of "120" or
        // "120.5" count as deposited but "119.99" does not. A null balance counts as 0, and a
        // non-numeric string makes BigDecimal throw NumberFormatException.
        val isDeposit = BigDecimal(balance ?: "0").compareTo(BigDecimal(activeFee)) > -1

        // A valid membership shows the completed state whatever the balance is.
        if (isActive || isDeposit) {
            //入金完成
            getView()?.findViewById<RelativeLayout>(R.id.layout_completed)?.visibility = View.VISIBLE
            getView()?.findViewById<RelativeLayout>(R.id.layout_deposit)?.visibility = View.GONE

            getView()?.findViewById<AppCompatTextView>(R.id.tv_deposit_title)?.let {
                it.text = getString(R.string.deposit_complete)
            }
            getView()?.findViewById<AppCompatTextView>(R.id.tv_deposit_desc)?.let {
                it.text = getString(R.string.deposit_complete_desc)
            }
            getView()?.findViewById<ImageView>(R.id.iv_deposit_icon)?.let {
                it.setImageResource(R.drawable.ic_deposit_complete)
            }

            getView()?.findViewById<TextView>(R.id.tv_current_balance)?.let {
                // The balance is shown with at most 8 decimals, truncated toward zero rather than
                // rounded up.
                it.text =
                    OtherUtils.numberFormatLocalMax(balance ?: "0", 8, RoundingMode.DOWN, false)
            }

        } else {
            //未入金
            getView()?.findViewById<RelativeLayout>(R.id.layout_completed)?.visibility = View.GONE
            getView()?.findViewById<RelativeLayout>(R.id.layout_deposit)?.visibility = View.VISIBLE

            getView()?.findViewById<AppCompatTextView>(R.id.tv_deposit_title)?.let {
                it.text = getString(R.string.deposit_only)
            }
            getView()?.findViewById<AppCompatTextView>(R.id.tv_deposit_desc)?.let {
                // The fee string goes into the tip unchanged, for example "120" when SystemCenter
                // supplies none.
                val activeFeeText = activeFee
                val content = getString(R.string.deposit_activate_tips)
                it.text = String.format(content, activeFeeText)
            }

            getView()?.findViewById<ImageView>(R.id.iv_deposit_icon)?.let {
                it.setImageResource(R.drawable.ic_deposit_only)
            }

        }

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_deposit
    }


}
