/*
 * Shows an account's trading statistics in two charts: a stacked bar chart of daily income per
 * exchange over the last 7 or 30 days, and a pie chart of how profit splits across traded symbols
 * for one chosen exchange. init keeps only the five supported exchanges in exchangeList, and that
 * order then fixes the stack order, bar colors, stack labels and popup rows. countDay fetches 30
 * days of income for all exchanges in one request, and setBarChartData cuts the chosen window from
 * it, so once any list is cached, switching between 7 and 30 days redraws without a new request.
 * getTradeSet fetches one exchange's per-symbol results into a per-exchange cache, and
 * setPieChartData draws from that cache. init configures both charts before either request starts.
 */
package com.elmevex.royalq.transaction

import android.os.Bundle
import android.view.Gravity
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.dialog.ListPopupWindow
import com.elmevex.royalq.module.DayIncomeBean
import com.elmevex.royalq.module.DayIncomeExchangeBean
import com.elmevex.royalq.module.SymbolProfitBean
import com.elmevex.royalq.module.TradeSetBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TimeUtil
import com.elmevex.royalq.widget.ChartMarkerView
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.ONE_DAY_IN_MILLIS
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * Holds the two charts and the per-exchange caches between requests; the chart methods look up
 * views through requireView, so they need the fragment's view to exist.
 */
class BillAnalyzeFragment : BaseFragment() {

    /**
     * Built once in initProfitPop from the exchanges known at that point, and shown under the
     * profit filter label.
     */
    private var profitPopupWindow: ListPopupWindow? = null
    /**
     * Exchange whose symbol profits the pie chart shows; it starts as binance even when binance is
     * not in exchangeList, and changes only through a popup selection.
     */
    private var profitExchange = "binance"
    /**
     * Supported exchange names in the order SystemCenter lists them; holds just binance when that
     * list is null or empty, and stays empty if none of its entries match.
     */
    private val exchangeList = ArrayList<String>()

    //每日收益
    private var binanceIncomeList: List<DayIncomeBean>? = null
    /**
     * These five income lists, binance's included, are null until countDay succeeds, and any one
     * is null when the response has no entry for that exchange.
     */
    private var huobiIncomeList: List<DayIncomeBean>? = null
    private var coinbaseIncomeList: List<DayIncomeBean>? = null
    private var indodaxIncomeList: List<DayIncomeBean>? = null
    private var krakenIncomeList: List<DayIncomeBean>? = null

    //成交币种收益
    private var binanceProfitList: List<TradeSetBean>? = null
    /**
     * Per-exchange caches of getTradeSet results, binance's included; null means not fetched yet,
     * which makes a popup selection request the data instead of drawing.
     */
    private var huobiProfitList: List<TradeSetBean>? = null
    private var coinbaseProfitList: List<TradeSetBean>? = null
    private var indodaxProfitList: List<TradeSetBean>? = null
    private var krakenProfitList: List<TradeSetBean>? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_bill_analyze
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)

        val list = SystemCenter.getInstance().exchangeList
        if (list.isNullOrEmpty()) {
            exchangeList.add("binance")
        } else {
            list.forEach {
                // Only these five names have colors, labels and caches below, so any other
                // exchange is dropped here.
                if (it.exchange == "binance" || it.exchange == "huobi" || it.exchange == "coinbasepro" || it.exchange == "indodax" || it.exchange == "kraken") {
                    exchangeList.add(it.exchange)
                }
            }
        }

        initBarChart()
        initPieChart()
        initProfitPop()
        // Both requests start together, and each chart fills in on its own when its response
        // arrives.
        countDay()
        getTradeSet()

        (requireView().findViewById(R.id.rg_statistics) as RadioGroup).setOnCheckedChangeListener { _, _ ->
            if (binanceIncomeList == null && huobiIncomeList == null && coinbaseIncomeList == null && indodaxIncomeList == null && krakenIncomeList == null) {
                // No exchange has income cached, as when the first request failed or returned
                // nothing, so fetch again; otherwise the cached 30-day lists already cover either
                // window.
                countDay()
            } else {
                setBarChartData()
            }
        }
        (requireView().findViewById(R.id.tv_profit_filter) as TextView).setOnClickListener {
            // Opens the exchange list below the filter label, aligned to its start.
            profitPopupWindow?.showAsDropDown(it, 0, 0, Gravity.START)
        }
    }

    private fun initProfitPop() {
        // Labels are added in exchangeList order, one per entry, so a popup index points at the
        // same position in exchangeList.
        val list = ArrayList<String>()
        exchangeList.forEach {
            when (it) {
                "binance" -> list.add(AppUtil.getExchangeStr(requireContext(), "binance"))
                "huobi" -> list.add(AppUtil.getExchangeStr(requireContext(), "huobi"))
                "coinbasepro" -> list.add(AppUtil.getExchangeStr(requireContext(), "coinbasepro"))
                "indodax" -> list.add(AppUtil.getExchangeStr(requireContext(), "indodax"))
                "kraken" -> list.add(AppUtil.getExchangeStr(requireContext(), "kraken"))
            }
        }
        profitPopupWindow = ListPopupWindow(requireContext(), list) { index ->
            val exchange = if (index < exchangeList.size) exchangeList[index] else "binance"
            // Picking the exchange already shown does nothing.
            if (profitExchange != exchange) {
                profitExchange = exchange
                view?.findViewById<TextView>(R.id.tv_profit_filter)?.text = list[index]
                val profitList = when (profitExchange) {
                    "binance" -> binanceProfitList
                    "huobi" -> huobiProfitList
                    "coinbasepro" -> coinbaseProfitList
                    "indodax" -> indodaxProfitList
                    "kraken" -> krakenProfitList
                    else -> null
                }
                // Null means this exchange's symbol profits were never loaded, so fetch them;
                // getTradeSet reads profitExchange, which was already updated above.
                if (profitList == null) {
                    getTradeSet()
                } else {
                    setPieChartData()
                }
            }
        }
    }

    private fun initBarChart() {
        // Sets the bar chart's look once: no zoom or scaling, a marker bound to this chart for
        // highlighted bars, the legend drawn inside the top right, and only the left axis shown.
        val barChart = requireView().findViewById<BarChart>(R.id.chart_statistics)
        barChart.description.isEnabled = false
        barChart.setPinchZoom(false)
        barChart.setDrawBarShadow(false)
        barChart.setDrawGridBackground(false)
        barChart.setScaleEnabled(false)
        barChart.marker = ChartMarkerView(requireContext(), R.layout.view_chart_marker).apply {
            chartView = barChart
        }
        //图例布局
        barChart.legend.apply {
            verticalAlignment = Legend.LegendVerticalAlignment.TOP
            horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
            orientation = Legend.LegendOrientation.VERTICAL
            setDrawInside(true)
            yOffset = 0f
            xOffset = 10f
            yEntrySpace = 0f
            textSize = 8f
            textColor = ContextCompat.getColor(requireContext(), R.color.text_2)
        }
        //X轴布局
        barChart.xAxis.apply {
            position = XAxis.XAxisPosition.BOTTOM
            granularity = 1f
            // Used only by the label formatter below, and it formats in the device zone, the same
            // zone the entry day times are built in.
            val sdf = SimpleDateFormat("MM/dd").apply {
                timeZone = TimeZone.getDefault()
            }
            // Each entry carries its day start in millis as data, and the label is that day
            // formatted in the device zone. X values outside 0 until entryCount get the default label.
            valueFormatter = object : ValueFormatter() {
                override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                    // The chart is looked up again on each call, so labels always follow whatever
                    // entries data set 0 holds at that moment.
                    val barData = requireView().findViewById<BarChart>(R.id.chart_statistics).barData
                    val dataSet = barData.getDataSetByIndex(0) as BarDataSet
                    if (value.toInt() < dataSet.entryCount && value.toInt() >= 0) {
                        val time = dataSet.getEntryForIndex(value.toInt()).data as Long
                        return sdf.format(time)
                    }
                    return super.getAxisLabel(value, axis)
                }
            }
            textColor = ContextCompat.getColor(requireContext(), R.color.text_2)
        }
        //左侧Y轴布局
        barChart.axisLeft.apply {
            valueFormatter = object : ValueFormatter() {
                override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                    // Rounds to two places half up through the float's string form, then drops
                    // trailing zeros: 12.0 becomes "12", 2.50 becomes "2.5" and 1.005 becomes
                    // "1.01".
                    return BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
                }
            }
            setDrawGridLines(false)
            // Leaves 20 percent of the axis range free above the tallest stack, and bars start
            // from zero.
            spaceTop = 20f
            axisMinimum = 0f
            textColor = ContextCompat.getColor(requireContext(), R.color.text_2)
        }
        //右侧Y轴布局
        barChart.axisRight.apply {
            isEnabled = false
        }
    }

    private fun initPieChart() {
        val pieChart = requireView().findViewById<PieChart>(R.id.chart_distribution)
        // With percent values on, the chart turns the raw profits given in setPieChartData into
        // shares of their sum.
        pieChart.setUsePercentValues(true)
        pieChart.description.isEnabled = false
        // The extra 50 on the right leaves space for the legend, which is drawn outside the chart
        // at the top right.
        pieChart.setExtraOffsets(5f, 10f, 50f, 10f)
        pieChart.dragDecelerationFrictionCoef = 0.95f
        pieChart.isDrawHoleEnabled = true
        pieChart.setHoleColor(ContextCompat.getColor(requireContext(), R.color.bg_1))
        pieChart.setTransparentCircleColor(ContextCompat.getColor(requireContext(), R.color.bg_1))
        pieChart.setTransparentCircleAlpha(110)
        // Both radii are percentages of the pie radius, so the translucent ring shows as a 3
        // percent band around the hole.
        pieChart.holeRadius = 58f
        pieChart.transparentCircleRadius = 61f
        pieChart.setDrawCenterText(false)
        pieChart.isRotationEnabled = false
        // Taps don't highlight slices and slices carry no labels, so the legend is the only place
        // symbol names and shares appear.
        pieChart.isHighlightPerTapEnabled = false
        pieChart.setDrawEntryLabels(false)
        pieChart.legend.apply {
            verticalAlignment = Legend.LegendVerticalAlignment.TOP
            horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
            orientation = Legend.LegendOrientation.VERTICAL
            setDrawInside(false)
            xEntrySpace = 7f
            yEntrySpace = 0f
            yOffset = 0f
            textColor = ContextCompat.getColor(requireContext(), R.color.text_2)
        }
    }

    private fun countDay() {
        showLoadingDialog()
        // Always asks for 30 days, the longer window, so the 7-day view can reuse the same lists;
        // the subscription is bound to the fragment lifecycle and the loading dialog is hidden
        // however the request ends.
        HttpManager.getApiService().countExchangeDay(30)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<DayIncomeExchangeBean>() {
                override fun onSuccess(response: DayIncomeExchangeBean?) {
                    // Every list is replaced, so an exchange missing from this response loses its
                    // earlier data.
                    binanceIncomeList = response?.binance?.list
                    huobiIncomeList = response?.huobi?.list
                    coinbaseIncomeList = response?.coinbasepro?.list
                    indodaxIncomeList = response?.indodax?.list
                    krakenIncomeList = response?.kraken?.list
                    setBarChartData()
                }
            })
    }

    private fun setBarChartData() {
        // The 1-month button selects 30 days; any other state of the group, including none
        // checked, gives 7.
        val day = if (requireView().findViewById<RadioButton>(R.id.rb_1_month).isChecked) 30 else 7

        val entries1 = ArrayList<BarEntry>()
        var list = ArrayList<Float>()
        var todayStart = System.currentTimeMillis()
        val sdf = SimpleDateFormat("yyyy/MM/dd").apply {
            timeZone = TimeZone.getTimeZone("GMT+08:00")
        }
        // Today is taken as the calendar day in GMT+08:00 and parsed back in the device zone,
        // giving local midnight of that date: with the device on UTC at 20:00, GMT+08:00 is
        // already on the next day, so todayStart is the next UTC midnight.
        val dayStr = sdf.format(todayStart)
        todayStart = SimpleDateFormat("yyyy/MM/dd").parse(dayStr)?.time ?: todayStart
        // Entry i holds todayStart minus (day - 1 - i) days, so index 0 is the oldest day and the
        // last index is today; with day 7, index 0 is six days back.
        for (i in 0 until day) {
            val time = todayStart - ONE_DAY_IN_MILLIS * (day - 1 - i)
            list = ArrayList()
            // The three zeros only fill the stack until setVals below replaces it with one value
            // per exchange.
            list.add(0f)
            list.add(0f)
            list.add(0f)
            entries1.add(BarEntry(i.toFloat(), list.toFloatArray(), time))
        }

        // Each list has one profit per entry, in entry order, with 0 where that exchange has no
        // record for the day.
        val binanceList = getExchangeProfitList("binance", sdf, entries1)
        val huobiList = getExchangeProfitList("huobi", sdf, entries1)
        val coinbaseList = getExchangeProfitList("coinbasepro", sdf, entries1)
        val indodaxList = getExchangeProfitList("indodax", sdf, entries1)
        val krakenList = getExchangeProfitList("kraken", sdf, entries1)

        val dayCount = entries1.size
        for (i in 0 until dayCount) {
            list = ArrayList()
            // Stack values follow exchangeList order, the same order used below for colors and
            // stack labels, so each segment keeps its exchange's color.
            exchangeList.forEach {
                when (it) {
                    "binance" -> list.add(binanceList[i])
                    "huobi" -> list.add(huobiList[i])
                    "coinbasepro" -> list.add(coinbaseList[i])
                    "indodax" -> list.add(indodaxList[i])
                    "kraken" -> list.add(krakenList[i])
                }
            }
            entries1[i].setVals(list.toFloatArray())
        }

        val barChart = requireView().findViewById<BarChart>(R.id.chart_statistics)
        // When a data set already exists, only its entries are swapped; the colors and stack
        // labels set at creation stay, and they still match because exchangeList does not change
        // after init.
        if (barChart.data != null && barChart.data.dataSetCount > 0) {
            val set = barChart.data.getDataSetByIndex(0) as BarDataSet
            set.values = entries1

            // Both the data and the chart are notified so the axis range and stack totals are
            // recomputed before drawing.
            barChart.data.notifyDataChanged()
            barChart.notifyDataSetChanged()
        } else {
            val barSet = BarDataSet(entries1, "")
            barSet.setDrawValues(false)
            val list = ArrayList<Int>()
            exchangeList.forEach {
                when (it) {
                    "binance" -> list.add(ContextCompat.getColor(requireContext(), R.color.color_FBDDA0))
                    "huobi" -> list.add(ContextCompat.getColor(requireContext(), R.color.color_9FC2F3))
                    "coinbasepro" -> list.add(ContextCompat.getColor(requireContext(), R.color.color_A5E0C0))
                    "indodax" -> list.add(ContextCompat.getColor(requireContext(), R.color.color_0084B5))
                    "kraken" -> list.add(ContextCompat.getColor(requireContext(), R.color.color_4525CF))
                }
            }
            barSet.colors = list
            val exchangeStrList = ArrayList<String>()
            exchangeList.forEach {
                when (it) {
                    "binance", "huobi", "coinbasepro", "indodax", "kraken" -> exchangeStrList.add(AppUtil.getExchangeStr(requireContext(), it))
                }
            }
            // Stack labels give each exchange its own legend entry within the single stacked set.
            barSet.stackLabels = exchangeStrList.toTypedArray()

            val dataSets = ArrayList<IBarDataSet>()
            dataSets.add(barSet)

            val data = BarData(dataSets)

            barChart.data = data
        }

        // Pads the x range by half a bar at both ends so the first and last bars are not cut off.
        barChart.setFitBars(true)
        barChart.invalidate()
    }

    private fun getExchangeProfitList(
        exchange: String,
        sdf: SimpleDateFormat,
        entries: ArrayList<BarEntry>
    ): List<Float> {
        // Picks the cached income for the exchange; an unknown name or an exchange with nothing
        // cached gives all zeros.
        val getList = when (exchange) {
            "binance" -> binanceIncomeList
            "huobi" -> huobiIncomeList
            "coinbasepro" -> coinbaseIncomeList
            "indodax" -> indodaxIncomeList
            "kraken" -> krakenIncomeList
            else -> null
        }
        val list = ArrayList<Float>()
        entries.forEach {
            var profit = 0f
            // Takes the first record on the same date. A record with no time is treated as time 0,
            // which never falls on a day in the window. The record's date is parsed in the device zone, as the bars' days are.
            getList?.firstOrNull { dayIncomeBean ->
                val time = if (!dayIncomeBean.time.isNullOrEmpty()) SimpleDateFormat("yyyy/MM/dd").parse(dayIncomeBean.time!!)?.time ?: 0L else 0L
                TimeUtil.isSameDate(it.data as Long, time)
            }?.apply {
                // A matched record with no total adds 0 for that day.
                profit = if (!total.isNullOrEmpty()) total!!.toFloat() else 0f
            }
            list.add(profit)
        }
        // The result always has exactly entries.size values, which setBarChartData indexes by day.
        return list
    }

    /**
     * Returns the first three colors of the MATERIAL_COLORS palette as a list.
     */
    private fun getColors(): List<Int> {
        val coloredCount = 3
        val colors = IntArray(coloredCount)

        System.arraycopy(ColorTemplate.MATERIAL_COLORS, 0, colors, 0, coloredCount)

        return ColorTemplate.createColors(colors)
    }

    /**
     * Draws binance and huobi income as two grouped bar sets, side by side for each day, instead
     * of one stacked set; other exchanges are not shown.
     */
    private fun setBarChartData1() {
        val day = if (requireView().findViewById<RadioButton>(R.id.rb_1_month).isChecked) 30 else 7

        val entries1 = ArrayList<BarEntry>()
        val entries2 = ArrayList<BarEntry>()
        var todayStart = System.currentTimeMillis()
        val sdf = SimpleDateFormat("yyyy/MM/dd").apply {
            timeZone = TimeZone.getTimeZone("GMT+08:00")
        }
        val dayStr = sdf.format(todayStart)
        todayStart = SimpleDateFormat("yyyy/MM/dd").parse(dayStr)?.time ?: todayStart
        for (i in 0 until day) {
            val time = todayStart - ONE_DAY_IN_MILLIS * (day - 1 - i)
            entries1.add(BarEntry(i.toFloat(), 0f, time))
            entries2.add(BarEntry(i.toFloat(), 0f, time))
        }

        if (!binanceIncomeList.isNullOrEmpty()) {
            entries1.forEach { entry ->
                for (bean in binanceIncomeList!!) {
                    // Unlike setBarChartData, record dates here are parsed in GMT+08:00 rather
                    // than the device zone.
                    val time = if (!bean.time.isNullOrEmpty()) sdf.parse(bean.time!!)?.time ?: 0L else 0L
                    if (TimeUtil.isSameDate(entry.data as Long, time)) {
                        if (!bean.total.isNullOrEmpty()) {
                            entry.y = bean.total!!.toFloat()
                        }
                        // The first record on the entry's day ends the search, even when an empty
                        // total leaves the bar at 0.
                        break
                    }
                }
            }
        }
        if (!huobiIncomeList.isNullOrEmpty()) {
            entries2.forEach { entry ->
                for (bean in huobiIncomeList!!) {
                    val time = if (!bean.time.isNullOrEmpty()) sdf.parse(bean.time!!)?.time ?: 0L else 0L
                    if (TimeUtil.isSameDate(entry.data as Long, time)) {
                        if (!bean.total.isNullOrEmpty()) {
                            entry.y = bean.total!!.toFloat()
                        }
                        break
                    }
                }
            }
        }

        val barChart = requireView().findViewById<BarChart>(R.id.chart_statistics)
        // The reuse path expects the existing data to hold two sets, as the else branch below
        // creates them.
        if (barChart.data != null && barChart.data.dataSetCount > 0) {
            val set = barChart.data.getDataSetByIndex(0) as BarDataSet
            val set2 = barChart.data.getDataSetByIndex(1) as BarDataSet
            set.values = entries1
            set2.values = entries2
            barChart.data.notifyDataChanged()
            barChart.notifyDataSetChanged()
        } else {
            val barSet = BarDataSet(entries1, getString(R.string.binance))
            barSet.color = ContextCompat.getColor(requireContext(), R.color.color_F7C154_55)
            val barSet2 = BarDataSet(entries2, getString(R.string.huobi))
            barSet2.color = ContextCompat.getColor(requireContext(), R.color.color_005FDE_38)

            val data = BarData(barSet, barSet2)
            data.setDrawValues(false)

            barChart.data = data
        }

        // Each group is two bars of 0.4 plus 0.2 group space, a width of 1.0, so with day 7 the x
        // axis spans 0 to 7 and group i starts at x = i.
        barChart.barData.setBarWidth(0.4f)
        barChart.xAxis.axisMinimum = 0f
        val groupSpace = 0.2f
        val barSpace = 0f
        val groupCount = day
        barChart.xAxis.axisMaximum = 0f + barChart.barData.getGroupWidth(groupSpace, barSpace) * groupCount
        barChart.groupBars(0f, groupSpace, barSpace)
        barChart.invalidate()
    }

    private fun getTradeSet() {
        showLoadingDialog()
        // Requests per-symbol results for the current profitExchange and the signed-in user's id,
        // with null as the second argument.
        HttpManager.getApiService().getTradeSet(profitExchange, null, UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<TradeSetBean>?>() {
                override fun onSuccess(response: List<TradeSetBean>?) {
                    // The response is stored under the exchange profitExchange names when it
                    // arrives, then drawn.
                    when (profitExchange) {
                        "binance" -> binanceProfitList = response
                        "huobi" -> huobiProfitList = response
                        "coinbasepro" -> coinbaseProfitList = response
                        "indodax" -> indodaxProfitList = response
                        "kraken" -> krakenProfitList = response
                    }
                    setPieChartData()
                }
            })
    }

    //饼状图数据设置
    private fun setPieChartData() {
        // Any other exchange name falls back to binance's list.
        val profitList = when (profitExchange) {
            "binance" -> binanceProfitList
            "huobi" -> huobiProfitList
            "coinbasepro" -> coinbaseProfitList
            "indodax" -> indodaxProfitList
            "kraken" -> krakenProfitList
            else -> binanceProfitList
        }
        // Nothing is loaded for this exchange yet, so the chart keeps what it last showed.
        if (profitList == null) {
            return
        }
        //排序
        val sortedList = profitList.sortedByDescending { it.totalProfit?.toDouble() ?: 0.0 }

        val billList = ArrayList<SymbolProfitBean>()
        // The sum covers every symbol, losses included, so shares are of net profit: totals 50 and
        // -10 give a net of 40, and the first symbol's share is 1.25.
        var totalProfit = BigDecimal("0")
        sortedList.forEach {
            totalProfit = totalProfit.add(BigDecimal(it.totalProfit ?: "0"))
        }
        var totalPercent = BigDecimal("0")

        for (i in 0 until sortedList.size) {
            val profit = sortedList[i].totalProfit ?: "0"
            var percent = BigDecimal("0")
            if (totalProfit.toDouble() != 0.0) {
                // Shares keep four decimals, rounded down; with a net of 0 every share stays 0, so
                // no slice is drawn even if some symbols gained.
                percent = BigDecimal(profit).divide(totalProfit, 4, RoundingMode.DOWN)
            }
            when {
                // Slices come only from gains among the first ten symbols after sorting, each with
                // a share above 0.001, so a share of 0.0005 or exactly 0.0010 is dropped.
                profit.toDouble() > 0 -> {
                    if (percent.toDouble() > 0.001 && i < 10) {
                        totalPercent = totalPercent.add(percent)
                        // The label carries the symbol and its share, while the value kept is the
                        // raw profit string.
                        billList.add(SymbolProfitBean("${sortedList[i].symbol} ${OtherUtils.percentNumberFormatLocal(percent.toPlainString())}", profit))
                    }
                }
            }
        }
        //表盘填充
        val entries = ArrayList<PieEntry>()
        billList.forEach {
            // Slice size comes from raw profit, and the chart scales it against the sum of the
            // drawn slices only, so the slice's share can differ from the net-based share in its
            // label.
            entries.add(PieEntry(it.value.toFloat(), it.label))
        }

        val dataSet = PieDataSet(entries, "")
        dataSet.setDrawIcons(false)
        dataSet.setDrawValues(false)
        dataSet.sliceSpace = 0f
        // add a lot of colors
        val colors = ArrayList<Int>()
        // Palettes are appended in this order, and slices take colors by position.
        for (c in ColorTemplate.VORDIPLOM_COLORS) colors.add(c)
        for (c in ColorTemplate.JOYFUL_COLORS) colors.add(c)
        for (c in ColorTemplate.COLORFUL_COLORS) colors.add(c)
        for (c in ColorTemplate.LIBERTY_COLORS) colors.add(c)
        for (c in ColorTemplate.PASTEL_COLORS) colors.add(c)
        colors.add(ColorTemplate.getHoloBlue())
        dataSet.colors = colors

        val data = PieData(dataSet)
        //添加数据
        val pieChart = requireView().findViewById<PieChart>(R.id.chart_distribution)
        // A new PieData replaces the previous one on every call.
        pieChart.data = data
        // undo all highlights
        pieChart.highlightValues(null)
        pieChart.invalidate()
    }
}
