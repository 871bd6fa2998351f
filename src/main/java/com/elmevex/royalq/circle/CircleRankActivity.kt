/*
 * Shows three ranking lists as swipeable pages under a tab bar. init builds one CircleRankFragment
 * per ranking and keeps them in mFragments, and the ViewPager2 adapter hands out those same
 * instances. The tab titles list is filled in the same order, so position n in the pager matches
 * title n in the tabs.
 */
package com.elmevex.royalq.circle

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.elmevex.royalq.R
import io.dcloud.component.common.BaseSwipeActivity

class CircleRankActivity : BaseSwipeActivity() {

    private lateinit var mProfitFragment: CircleRankFragment
    private lateinit var mHotFragment: CircleRankFragment
    private lateinit var mSyncFragment: CircleRankFragment

    private lateinit var mFragments: ArrayList<Fragment>

    override fun getLayoutId(): Int {
        return R.layout.activity_circle_rank
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        mFragments = ArrayList()
        // The three fragments differ only in the string passed to newInstance, and their order
        // here sets their page positions.
        mProfitFragment = CircleRankFragment.newInstance("1")
        mHotFragment = CircleRankFragment.newInstance("2")
        mSyncFragment = CircleRankFragment.newInstance("3")
        mFragments.add(mProfitFragment)
        mFragments.add(mHotFragment)
        mFragments.add(mSyncFragment)
        val titles: MutableList<String> = ArrayList()
        titles.add(getString(R.string.profit_rank))
        titles.add(getString(R.string.hot_rank))
        titles.add(getString(R.string.sync_rank))
        // createFragment returns the prebuilt instance from mFragments rather than making a new
        // one, so each page is always the fragment created above.
        findViewById<ViewPager2>(R.id.vp_circle_rank).adapter = object : FragmentStateAdapter(supportFragmentManager, lifecycle) {
            override fun getItemCount(): Int {
                return mFragments.size
            }
            override fun createFragment(position: Int): Fragment {
                return mFragments[position]
            }
        }
        // With three pages this sets the limit to 2, so every page stays created while the user
        // swipes between them.
        findViewById<ViewPager2>(R.id.vp_circle_rank).offscreenPageLimit=mFragments.size-1
        // attach() links the tabs to the pager and labels each tab from titles by the same
        // position index.
        TabLayoutMediator(
            findViewById<View>(R.id.tab_layout_rank) as TabLayout, findViewById<ViewPager2>(R.id.vp_circle_rank)
        ) { tab: TabLayout.Tab, position: Int -> tab.text = titles[position] }.attach()
    }
}
