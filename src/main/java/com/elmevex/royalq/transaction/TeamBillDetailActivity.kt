/*
 * Opens a screen of team bill records for one or more bill types, with one swipeable tab per type.
 * `start` packs the type string, an optional timestamp and two profit strings into the Intent.
 * `init` reads the type and time back, puts the date in the title bar when a time is present, and
 * builds one TeamBillFragment plus one tab label per comma-separated type. The fragment list and
 * title list are filled in the same loop, so index i in each refers to the same bill type.
 */
package com.elmevex.royalq.transaction

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.elmevex.royalq.R
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.widget.TitleBar
import java.text.SimpleDateFormat
import java.util.Locale

class TeamBillDetailActivity : BaseSwipeActivity() {

    companion object {
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_TIME = "extra_time"
        const val EXTRA_TODAY_PROFIT = "extra_today_profit"
        const val EXTRA_TOTAL_PROFIT = "extra_total_profit"

        /**
         * A null timestamp leaves no usable time, so `init` reads it as -1L and keeps the layout's
         * own title.
         */
        fun start(context: Context, type: String, timestamp: Long?, todayProfit: String?, totalProfit: String?) {
            val intent = Intent(context, TeamBillDetailActivity::class.java)
            intent.putExtra(EXTRA_TYPE, type)
            intent.putExtra(EXTRA_TIME, timestamp)
            intent.putExtra(EXTRA_TODAY_PROFIT, todayProfit)
            intent.putExtra(EXTRA_TOTAL_PROFIT, totalProfit)
            context.startActivity(intent)
        }
    }

    /**
     * Formats the timestamp as year-month-day in the device's default time zone for the title bar.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")

    override fun getLayoutId(): Int = R.layout.activity_team_bill_detail

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        val type = intent?.getStringExtra(EXTRA_TYPE)
        // getLongExtra returns the -1L default when the extra is absent, and the whole result is
        // null only when there is no Intent.
        val timestamp = intent?.getLongExtra(EXTRA_TIME, -1L)
        if (timestamp != null && timestamp != -1L) {
            findViewById<TitleBar>(R.id.title_bar).setTitle(sdf.format(timestamp))
        }
        // The type extra may hold several comma-separated bill types, one tab each
        val split = type?.split(",")
        Log.d("log_test", "type: $type --> ${split?.size}")

        mFragments = ArrayList()
        val titles = ArrayList<String>()
        split?.forEach {
            var title = it
            // The fragment gets the raw type string for its query, and only the tab label is
            // localized below. Matching is case-insensitive, so "TEAM" also gets the team label,
            // and an unknown type keeps its raw text as the title.
            mFragments!!.add(TeamBillFragment.newInstance(title, timestamp))
            when (title.lowercase(Locale.getDefault())) {
                "invite_pj" -> title = mContext.getString(R.string.invite_pj)
                "global" -> title = mContext.getString(R.string.global)
                "invite" -> title = mContext.getString(R.string.invite)
                "pj" -> title = mContext.getString(R.string.pj)
                "team" -> title = mContext.getString(R.string.team)
                "activate_global" -> title = mContext.getString(R.string.activate_global)
                "team_invite" -> title = mContext.getString(R.string.team_invite_reward)
                else -> {}
            }
            titles.add(title)
        }
        findViewById<ViewPager2>(R.id.view_pager).adapter = object : FragmentStateAdapter(supportFragmentManager, lifecycle) {
            override fun createFragment(position: Int): Fragment {
                // Hands back the instance built in init for that position instead of creating a
                // new one.
                return mFragments!![position]
            }

            override fun getItemCount(): Int {
                return mFragments!!.size
            }
        }
        if (mFragments!!.size > 1) {
            findViewById<ViewPager2>(R.id.view_pager).apply {
                // Keeps every page alive so each fragment loads its list only once; with 3 types
                // the limit is 2. With a single tab the value would be 0, which ViewPager2 does
                // not accept, hence the size check.
                offscreenPageLimit = mFragments!!.size - 1
            }
        }
        // Tab i is labelled titles[i], matching fragment i. attach() has to run after the pager's
        // adapter is set, or the mediator throws.
        TabLayoutMediator(findViewById<TabLayout>(com.royalq.royalq.R.id.tab_layout), findViewById<ViewPager2>(R.id.view_pager)) { tab, position ->
            tab.text = titles[position]
        }.attach()
    }

    /**
     * Built in init in tab order and read by the pager adapter.
     */
    private var mFragments: ArrayList<Fragment>? = null
}
