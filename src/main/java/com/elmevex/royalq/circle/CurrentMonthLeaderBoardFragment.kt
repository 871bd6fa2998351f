/*
 * Shows the current month's leaderboard, plus a reward pool amount spread across nine single-digit
 * views. A radio group chooses between two rankings, each loaded from its own endpoint. The first
 * three entries fill a podium inside a header view, and the rest go to the list adapter. The flag
 * currentRankIsCircle holds the last requested ranking so that a stale response is dropped. The
 * podium view lists read headView lazily, so they work only after init has inflated it.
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
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.adapter.LeaderboardAdapter
import com.elmevex.royalq.home.AnnounceDetailActivity
import com.elmevex.royalq.module.RankBean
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

class CurrentMonthLeaderBoardFragment : BaseFragment() {

    /**
     * Inflated in init and attached as the recycler's header; the podium lists below look up their
     * views inside it.
     */
    private lateinit var headView: View

    /**
     * Set before each rank request; a response whose type no longer matches is ignored, so fast
     * toggling can't show one ranking under the other's button.
     */
    private var currentRankIsCircle = false

    private val leaderBoardAdapter by lazy { LeaderboardAdapter(requireContext()) }

    override fun init(bundle: Bundle?) {
        super.init(bundle)

        val layoutInflater = LayoutInflater.from(requireContext())
        headView = layoutInflater.inflate(R.layout.header_leader_board, null)

        requireView().findViewById<LxRecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = LRecyclerViewAdapter(leaderBoardAdapter)
            (this.adapter as LRecyclerViewAdapter).apply {
                addHeaderView(headView)
            }

            // Each ranking arrives whole from one request, so paging and pull refresh are off.
            setPullRefreshEnabled(false)
            setLoadMoreEnabled(false)
        }

        // The checked id is ignored; any button other than rb_circle_leader counts as the order
        // ranking.
        requireView().findViewById<RadioGroup>(R.id.rg_rank).setOnCheckedChangeListener { _, _ ->
            val isCircleType = requireView().findViewById<RadioButton>(R.id.rb_circle_leader).isChecked
            buildLeaderBoardByType(isCircleType)
        }

        // The first load follows whichever button the layout leaves checked.
        val isCircleType = requireView().findViewById<RadioButton>(R.id.rb_circle_leader).isChecked
        buildLeaderBoardByType(isCircleType)

        // Runs alongside the rank request, and each request shows and then dismisses the loading
        // dialog on its own.
        getRankRewardPool()

        requireView().findViewById<LinearLayout>(R.id.ll_pool).setOnClickListener {
            // When OtherUtils.isFastClick reports a repeated tap, the tap is dropped.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            AnnounceDetailActivity.start(requireContext(), 3826)
        }

        requireView().findViewById<ImageView>(R.id.ib_switch_current_board).setOnClickListener {
            findNavController().navigate(R.id.action_currentMonthLeaderBoardFragment_to_lastMonthLeaderBoardFragment)
        }
    }

    /**
     * The isCircle value captured by each observer is compared with currentRankIsCircle when data
     * arrives. For example, tap circle then order: the late circle reply carries true while the
     * field holds false, so it is discarded. doFinally dismisses the dialog on success, error or
     * disposal, and bindToLifecycle ends delivery with the fragment's lifecycle.
     */
    private fun buildLeaderBoardByType(isCircle: Boolean) {
        currentRankIsCircle = isCircle
        showLoadingDialog()
        if (isCircle) {
            HttpManager.apiService.syncProfitRank()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    dismissLoadingDialog()
                }
                .subscribe(object :ResponseListObserver2<RankBean>(){
                    override fun onSuccess(t: List<RankBean>?, total: Int) {
                        if (isCircle == currentRankIsCircle) refreshRecycler(t)
                    }
                })
        } else {
            HttpManager.apiService.orderProfitRank()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    dismissLoadingDialog()
                }
                .subscribe(object :ResponseListObserver2<RankBean>(){
                    override fun onSuccess(t: List<RankBean>?, total: Int) {
                        if (isCircle == currentRankIsCircle) refreshRecycler(t)
                    }
                })
        }
    }

    private fun getRankRewardPool() {

        // The default locale's grouping separator is shown between the digit groups, for example
        // ',' under US English and '.' under German.
        val separator = DecimalFormatSymbols.getInstance().groupingSeparator
        requireView().findViewById<AppCompatTextView>(R.id.tv_format_1).text = separator.toString()
        requireView().findViewById<AppCompatTextView>(R.id.tv_format_2).text = separator.toString()

        showLoadingDialog()
        HttpManager.apiService.getRankRewardPool()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object :ResponseObserver<JsonObject>(){
                override fun onSuccess(t: JsonObject?) {
                    // A null body or a missing "amount" field falls back to "0", which shows all
                    // zeros.
                    val amount = t?.get("amount")?.asString ?: "0"
                    setRewardPoolAmount(amount)
                }
            })
    }

    private fun setRewardPoolAmount(amount: String) {

        // Truncates toward zero, so "1234.99" becomes 1234.
        val amountLong = BigDecimal(amount).setScale(0, RoundingMode.DOWN).toLong()
        if (amountLong == 0L) {
            digitsViews.forEach { it.text = "0" }
        } else if (amountLong in 0..999999999) {
            DecimalFormat("000000000").format(amountLong).forEachIndexed { index, char ->
                digitsViews[index].text = char.toString()
            }
        } else {
            "999999999".forEachIndexed { index, char ->
                digitsViews[index].text = char.toString()
            }
        }
    }


    /**
     * The podium takes ranks one to three and the adapter takes the rest. Slots are hidden with
     * INVISIBLE, which keeps their space. setPodiumRank makes a filled slot VISIBLE again, so a
     * slot hidden after a short list reappears when a longer one arrives.
     */
    private fun refreshRecycler(rankings: List<RankBean>?) {

        if (!rankings.isNullOrEmpty()) {

            headView.findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
            headView.findViewById<RelativeLayout>(R.id.rl_rank_podium).visibility = View.VISIBLE

            rankings.forEachIndexed { index, rank ->
                if (index != 0 && index != 1 && index != 2) return@forEachIndexed
                val layoutRank = layouts[index]
                val civRank = avatars[index]
                val nameRank = names[index]
                val profitAmountRank =  profits[index]
                setPodiumRank(rank, layoutRank, civRank, nameRank, profitAmountRank)
            }

            // With one entry, slots two and three are hidden; with two entries, only slot three is
            // hidden.
            when(rankings.size) {
                1 -> {
                    headView.findViewById<LinearLayout>(R.id.ll_rank_2).visibility = View.INVISIBLE
                    headView.findViewById<LinearLayout>(R.id.ll_rank_3).visibility = View.INVISIBLE
                }

                2 -> headView.findViewById<LinearLayout>(R.id.ll_rank_3).visibility = View.INVISIBLE

                else -> {}
            }

            // Five entries give subList(3, 5), so ranks four and five go to the adapter.
            if (rankings.size > 3) {
                leaderBoardAdapter.setData(rankings.subList(3, rankings.size))
            } else {
                leaderBoardAdapter.setData(null)
            }

        } else {
            // A null or empty list clears the adapter, hides the podium and shows the empty view.
            leaderBoardAdapter.setData(null)
            headView.findViewById<RelativeLayout>(R.id.rl_rank_podium).visibility = View.GONE
            headView.findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
        }
    }

    private fun setPodiumRank(
        rank: RankBean,
        layoutRank: LinearLayout,
        civRank: CircleImageView,
        nameRank: TextView,
        profitAmountRank: TextView
    ) {
        layoutRank.visibility = View.VISIBLE
        // The avatar is looked up by rank.userId.
        AppUtil.loadHeadImage(requireContext(), rank.userId, civRank)
        nameRank.text = rank.nickname
        // Shows the amount with zero decimals, rounded down, followed by " USDT".
        profitAmountRank.text =
            OtherUtils.numberFormatLocal(
                rank.amount,
                0,
                RoundingMode.DOWN
            ) + " USDT"

        layoutRank.setOnClickListener {
            // A slot whose gid is missing, empty or "0" does nothing when tapped.
            if (rank.gid.isNullOrEmpty() || rank.gid == "0") return@setOnClickListener
            // status = join 跳转到我的圈详情
            if (rank.status == "join") {
                CircleHomeActivity.start(requireContext(), rank.gid)
            } else {
                CircleJoinActivity.start(requireContext(), rank.gid)
            }
        }
    }

    /**
     * Ordered by podium position, with index 0 for first place; avatars, names and profits below
     * use the same order.
     */
    private val layouts by lazy {
        listOf(
            headView.findViewById<LinearLayout>(R.id.ll_rank_1),
            headView.findViewById<LinearLayout>(R.id.ll_rank_2),
            headView.findViewById<LinearLayout>(R.id.ll_rank_3)
        )
    }

    private val avatars by lazy {
        listOf(
            headView.findViewById<CircleImageView>(R.id.civ_rank_1),
            headView.findViewById<CircleImageView>(R.id.civ_rank_2),
            headView.findViewById<CircleImageView>(R.id.civ_rank_3)
        )
    }

    private val names by lazy {
        listOf(
            headView.findViewById<TextView>(R.id.tv_name_1),
            headView.findViewById<TextView>(R.id.tv_name_2),
            headView.findViewById<TextView>(R.id.tv_name_3)
        )
    }

    private val profits by lazy {
        listOf(
            headView.findViewById<TextView>(R.id.tv_profit_1),
            headView.findViewById<TextView>(R.id.tv_profit_2),
            headView.findViewById<TextView>(R.id.tv_profit_3)
        )
    }

    /**
     * Nine views, most significant digit first, matching the nine characters written by
     * setRewardPoolAmount. They are looked up through requireView, so this is valid only once the
     * fragment's view exists.
     */
    private val digitsViews by lazy {
        listOf(
            requireView().findViewById<AppCompatTextView>(R.id.tv_number_1),
            requireView().findViewById<AppCompatTextView>(R.id.tv_number_2),
            requireView().findViewById<AppCompatTextView>(R.id.tv_number_3),
            requireView().findViewById<AppCompatTextView>(R.id.tv_number_4),
            requireView().findViewById<AppCompatTextView>(R.id.tv_number_5),
            requireView().findViewById<AppCompatTextView>(R.id.tv_number_6),
            requireView().findViewById<AppCompatTextView>(R.id.tv_number_7),
            requireView().findViewById<AppCompatTextView>(R.id.tv_number_8),
            requireView().findViewById<AppCompatTextView>(R.id.tv_number_9)
        )
    }

    /**
     * The layout must contain every id that init and the lazy lists look up outside the header.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_current_month_leader_board
    }

}
