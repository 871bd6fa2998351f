/*
 * Hosts a deposit-detail and a withdraw-detail fragment in one frame and switches between them
 * with a radio group. Each fragment is created the first time its tab is chosen and added under a
 * tag. After that it is only hidden or shown, so it keeps its state across switches. When the
 * activity is recreated, the tagged fragments are looked up again instead of being added a second
 * time. setTabSelection is the one switching path: it hides both fragments, shows or adds the
 * chosen one, syncs the radio buttons and commits.
 */
package com.elmevex.royalq.member

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.elmevex.royalq.R
import io.dcloud.component.common.BaseSwipeActivity

class AssetsDetailActivity : BaseSwipeActivity() {

    companion object {
        private const val FRAGMENT_TAG_DEPOSIT = "DepositDetailFragment"
        private const val FRAGMENT_TAG_WITHDRAW = "WithdrawDetailFragment"
    }

    private val fragmentManager: FragmentManager by lazy {
        supportFragmentManager
    }
    /**
     * 1 means withdraw; any other value means deposit.
     */
    private var currentTabIndex: Int = 0
    private var depositFragment: DepositDetailFragment? = null
    private var withdrawFragment: WithdrawDetailFragment? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_assets_detail
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent()
        initFragment(savedInstanceState)
        // Any checked id other than the withdraw button selects the deposit tab.
        findViewById<RadioGroup>(R.id.rb_type).setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == com.royalq.royalq.R.id.rb_withdraw) {
                setTabSelection(1)
            } else {
                setTabSelection(0)
            }
        }
    }

    private fun initFragment(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) { //如果activity被系统回收了，就从fragment的缓存中取出对应的fragment，获取之
            depositFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG_DEPOSIT) as DepositDetailFragment?
            withdrawFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG_WITHDRAW) as WithdrawDetailFragment?
            //重建后隐藏这些fragment
            fragmentManager.beginTransaction().let {
                hideFragment(it)
            }
        }
        // The screen opens on the deposit tab every time, including after recreation.
        setTabSelection(0)
    }

    private fun setTabSelection(index: Int) {
        val transaction = fragmentManager.beginTransaction()
        // Both fragments are hidden first, so only the chosen one is visible after the commit.
        hideFragment(transaction)
        if (index == 1) { //显示提现

            currentTabIndex = 1
            if (withdrawFragment == null) {
                withdrawFragment =
                    WithdrawDetailFragment().also {
                        transaction.add(
                            findViewById<FrameLayout>(R.id.frame_layout).id,
                            it,
                            FRAGMENT_TAG_WITHDRAW,
                        )
                    }
            } else {
                transaction.show(withdrawFragment!!)
            }
        } else {
            currentTabIndex = 0
            if (depositFragment == null) {
                depositFragment =
                    DepositDetailFragment().also {
                        transaction.add(
                            findViewById<FrameLayout>(R.id.frame_layout).id,
                            it,
                            FRAGMENT_TAG_DEPOSIT,
                        )
                    }
            } else {
                transaction.show(depositFragment!!)
            }
        }
        // During init the listener is not attached yet, so checking a button here does not call
        // back in. When called from the listener, the button is already checked, so setting it
        // again fires nothing.
        selectCurrentTab(currentTabIndex)
        // Lets the commit go through even after the state has been saved, though the change can be
        // lost if the activity is later restored.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Fragments that have not been created yet are skipped.
     */
    private fun hideFragment(transaction: FragmentTransaction) {
        if (depositFragment != null) {
            transaction.hide(depositFragment!!)
        }
        if (withdrawFragment != null) {
            transaction.hide(withdrawFragment!!)
        }
    }

    private fun selectCurrentTab(index: Int) {
        if (index == 1) {
            findViewById<RadioButton>(R.id.rb_withdraw).isChecked = true
        } else {
            findViewById<RadioButton>(R.id.rb_deposit).isChecked = true
        }
    }
}
