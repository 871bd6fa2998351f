/*
 * Shows last month's reward leaderboard: a prize pool total spread over nine single-digit views, a
 * podium header for the top three entries and a list for the rest. init builds the list with the
 * podium header, loads one of two rankings based on the radio group, and loads the pool amount for
 * the previous month in GMT+08. The ranking callbacks and the radio listener share
 * currentRankChecked, so only the reply for the latest selected ranking reaches refreshRecycler.
 * refreshRecycler fills the podium through setPodiumRank and hands the remaining entries to
 * leaderBoardAdapter.
 */
package com.elmevex.royalq.circle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.JsonObject
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.R
import com.elmevex.royalq.circle.adapter.LeaderboardRewardAdapter
import com.elmevex.royalq.home.AnnounceDetailActivity
import com.elmevex.royalq.module.RewardRankBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.widget.EmptyView
import de.hdodenhof.circleimageview.CircleImageView
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.TimeZone

class LastMonthLeaderBoardFragment : BaseFragment() {

    /**
     * Assigned in init. The header getters below read it, so using them earlier throws on lateinit
     * access.
     */
    private lateinit var headView: View

    /**
     * Holds the ranking type of the newest request, so replies for a type the user has already
     * left are dropped.
     */
    private var currentRankChecked = false

    /**
     * Created lazily, so requireContext runs on first use in init, while the fragment is attached.
     */
    private val leaderBoardAdapter: LeaderboardRewardAdapter by lazy {
        LeaderboardRewardAdapter(requireContext())
    }

    /**
     * Looks the nine views up again on every read. Index 0 is tv_number_1, which gets the leftmost
     * digit in setRewardPoolAmount.
     */
    private val digitsViews get() = run {
        listOf<AppCompatTextView>(
            requireView().findViewById(R.id.tv_number_1),
            requireView().findViewById(R.id.tv_number_2),
            requireView().findViewById(R.id.tv_number_3),
            requireView().findViewById(R.id.tv_number_4),
            requireView().findViewById(R.id.tv_number_5),
            requireView().findViewById(R.id.tv_number_6),
            requireView().findViewById(R.id.tv_number_7),
            requireView().findViewById(R.id.tv_number_8),
            requireView().findViewById(R.id.tv_number_9)
        )
    }

    /**
     * Index i of this list and of avatars, names, profits and prizes is podium place i+1.
     * refreshRecycler indexes all five lists together, so they must keep the same order and a
     * length of three.
     */
    private val layouts get() = run {
        listOf<LinearLayout>(
            headView.findViewById(R.id.ll_rank_1),
            headView.findViewById(R.id.ll_rank_2),
            headView.findViewById(R.id.ll_rank_3)
        )
    }

    private val avatars get() = run {
        listOf<CircleImageView>(
            headView.findViewById(R.id.civ_rank_1),
            headView.findViewById(R.id.civ_rank_2),
            headView.findViewById(R.id.civ_rank_3)
        )
    }

    private val names get() = run {
        listOf<TextView>(
            headView.findViewById(R.id.tv_name_1),
            headView.findViewById(R.id.tv_name_2),
            headView.findViewById(R.id.tv_name_3)
        )
    }

    private val profits get() = run {
        listOf<TextView>(
            headView.findViewById(R.id.tv_profit_1),
            headView.findViewById(R.id.tv_profit_2),
            headView.findViewById(R.id.tv_profit_3)
        )
    }

    private val prizes get() = run {
        listOf<TextView>(
            headView.findViewById(R.id.tv_reward_1),
            headView.findViewById(R.id.tv_reward_2),
            headView.findViewById(R.id.tv_reward_3)
        )
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_last_month_leader_board
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)


        val inflater = LayoutInflater.from(requireContext())

        // Inflated with no parent. The view is then attached as the list header through
        // addHeaderView.
        headView = inflater.inflate(R.layout.header_leader_board2, null)

        val recyclerView = requireView().findViewById<LxRecyclerView>(R.id.recycler_view)
        recyclerView.setLayoutManager(LinearLayoutManager(requireContext()))
        // The wrapper places headView above the rows. leaderBoardAdapter only receives entries
        // from fourth place on.
        recyclerView.adapter = LRecyclerViewAdapter(leaderBoardAdapter)
        (recyclerView.adapter as LRecyclerViewAdapter).addHeaderView(headView)
        // Paging and pull refresh are off, because one response carries the whole ranking.
        recyclerView.setPullRefreshEnabled(false)
        recyclerView.setLoadMoreEnabled(false)

        val rgRank = requireView().findViewById<RadioGroup>(R.id.rg_rank)
        // Both listener arguments are ignored. The ranking is picked by reading rb_circle_leader
        // directly, so any check change reloads.
        rgRank.setOnCheckedChangeListener { _, _ ->
            val checked = requireView().findViewById<RadioButton>(R.id.rb_circle_leader).isChecked
            buildLeaderBoardByType(checked)
        }

        // Loads the ranking that matches the initial radio state, because the listener only fires
        // on later changes.
        buildLeaderBoardByType(requireView().findViewById<RadioButton>(R.id.rb_circle_leader).isChecked)

        getRankRewardPool()

        requireView().findViewById<LinearLayout>(R.id.ll_pool).setOnClickListener {
            if (!OtherUtils.isFastClick()) {
                // Opens the announcement detail with the fixed id 3826. isFastClick drops rapid
                // repeat taps.
                AnnounceDetailActivity.start(requireContext(), 3826)
            }
        }

        requireView().findViewById<ImageView>(R.id.ib_switch_last_board).setOnClickListener {
            findNavController().navigate(R.id.action_lastMonthLeaderBoardFragment_to_currentMonthLeaderBoardFragment)
        }
    }


    /**
     * checked=true requests syncRewardAmountRankLastMonth and false requests
     * profitRewardAmountLastMonth. Both replies go to refreshRecycler on the main thread, so view
     * updates happen there.
     */
    private fun buildLeaderBoardByType(checked: Boolean) {
        currentRankChecked = checked
        showLoadingDialog()
        if (checked) {
            HttpManager.getApiService().syncRewardAmountRankLastMonth()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    // doFinally runs on success, error or disposal, so the dialog is closed
                    // whichever way the request ends.
                    dismissLoadingDialog()
                }
                .subscribe(object : ResponseListObserver2<RewardRankBean>() {
                    override fun onSuccess(t: MutableList<RewardRankBean>?, total: Int) {
                        // Example: the user picks the circle ranking (true) and then the other one
                        // (false). If the first reply arrives late, true no longer equals
                        // currentRankChecked, so it is ignored.
                        if (checked == currentRankChecked) refreshRecycler(t)
                    }
                })
        } else {
            HttpManager.getApiService().profitRewardAmountLastMonth()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    dismissLoadingDialog()
                }
                .subscribe(object : ResponseListObserver2<RewardRankBean>() {
                    override fun onSuccess(t: MutableList<RewardRankBean>?, total: Int) {
                        if (checked == currentRankChecked) refreshRecycler(t)
                    }
                })
        }
    }

    private fun getRankRewardPool() {
        // Both separator views show the default locale's grouping character, for example ',' for
        // US English and '.' for German.
        val separator = DecimalFormatSymbols.getInstance().groupingSeparator
        (requireView().findViewById<AppCompatTextView>(R.id.tv_format_1)).text = separator.toString()
        (requireView().findViewById<AppCompatTextView>(R.id.tv_format_2)).text = separator.toString()

        showLoadingDialog()
        //查询奖池
        val calendar = Calendar.getInstance()
        // Changing the zone keeps the current instant and recomputes the fields in GMT+08, so the
        // month boundary follows that zone rather than the device's.
        calendar.timeZone = TimeZone.getTimeZone("GMT+08")
        // Rolling back one month carries into the year. From January this gives December of the
        // previous year.
        calendar.add(Calendar.MONTH,-1)
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so December's 11 is sent as 12.
        val month = calendar.get(Calendar.MONTH).plus(1)
        HttpManager.getApiService().getTradeRewardPool(year.toString(), month.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject?) {
                    // A null body or a missing amount field shows as zero.
                    val amount = t?.get("amount")?.asString ?: "0"
                    setRewardPoolAmount(amount)
                }
            })
    }

    private fun setRewardPoolAmount(amount: String) {
        // The fraction is cut off, so "1234.99" becomes 1234.
        val roundedAmount = BigDecimal(amount).setScale(0, RoundingMode.DOWN).toLong()
        if (roundedAmount == 0L) {
            digitsViews.forEach {
                it.text = "0"
            }
        } else if (roundedAmount in 0..999999999L) {
            val str = DecimalFormat("000000000").format(roundedAmount)
            str.forEachIndexed { index, char ->
                digitsViews[index].text = char.toString()
            }
        } else {
            // Any value outside the range above shows as nine 9s.
            val max = "999999999"
            max.forEachIndexed { index, char ->
                digitsViews[index].text = char.toString()
            }
        }
    }

    /**
     * The first three entries fill the podium and the rest go to the list. Null or empty input
     * hides the podium and shows the empty view.
     */
    private fun refreshRecycler(t: MutableList<RewardRankBean>?) {
        if (!t.isNullOrEmpty()) {
            headView.findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE

            headView.findViewById<RelativeLayout>(R.id.rl_rank_podium).visibility = View.VISIBLE
            t.forEachIndexed { index, rank ->
                if (index == 0 || index == 1 || index == 2) {
                    setPodiumRank(rank, layouts[index], avatars[index], names[index], profits[index], prizes[index])
                }
            }

            // Example: with two entries, places one and two are filled and ll_rank_3 is hidden.
            // INVISIBLE keeps its space, so the podium layout does not shift. setPodiumRank makes
            // a slot visible again on a later, longer reply.
            when (t.size) {
                1 -> {
                    headView.findViewById<LinearLayout>(R.id.ll_rank_2).visibility = View.INVISIBLE
                    headView.findViewById<LinearLayout>(R.id.ll_rank_3).visibility = View.INVISIBLE
                }
                2 -> {
                    headView.findViewById<LinearLayout>(R.id.ll_rank_3).visibility = View.INVISIBLE
                }
            }
            if (t.size > 3) {
                // Example: five entries give the adapter places four and five. subList is a view
                // backed by t, not a copy.
                leaderBoardAdapter.setData(t.subList(3, t.size))
            } else{
                // With three or fewer entries, everything sits on the podium and the list is
                // cleared.
                leaderBoardAdapter.setData(null)
            }
        } else {
            leaderBoardAdapter.setData(null)
            headView.findViewById<RelativeLayout>(R.id.rl_rank_podium).visibility = View.GONE
            headView.findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
        }
    }

    private fun setPodiumRank(
        rank: RewardRankBean,
        layout: LinearLayout,
        avatar: CircleImageView,
        name: TextView,
        profit: TextView,
        prize: TextView
    ) {
        layout.visibility = View.VISIBLE

        // The avatar is looked up by userId, not taken from a URL on the entry.
        AppUtil.loadHeadImage(requireContext(), rank.userId, avatar)

            name.text = rank.nickname
            // Amount and prize are both shown without decimals, rounded down, with a " USDT"
            // suffix.
            profit.text =
                "${
                    OtherUtils.numberFormatLocal(
                        rank.amount,
                        0,
                        RoundingMode.DOWN
                    )
                } USDT"
            prize.text =
                "${
                    OtherUtils.numberFormatLocal(
                        rank.prize,
                        0,
                        RoundingMode.DOWN
                    )
                } USDT"

        // The listener is replaced on each refresh, so it always uses the latest entry for this
        // slot. A gid that is null, empty or "0" makes the tap do nothing.
        layout.setOnClickListener {
            if (rank.gid.isNullOrEmpty() || rank.gid == "0") {
                return@setOnClickListener
            }
            // Status "join" opens the circle's home screen. Any other status, including null,
            // opens the join screen.
            if (rank.status == "join") {
                CircleHomeActivity.start(requireContext(), rank.gid)
            } else {
                CircleJoinActivity.start(requireContext(), rank.gid)
            }
        }
    }
}
