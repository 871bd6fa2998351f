package com.elmevex.royalq.home

import android.os.Bundle
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.SymbolsBean
import io.dcloud.component.common.mvp.BaseContract
import io.dcloud.component.common.mvp.MvpFragment
import java.math.BigDecimal
import java.math.RoundingMode

// Symbol list fragment: its companion factory and the sorting helpers that
// order the symbol list by price, change, profit and rate.
class SymbolFragment : MvpFragment<BaseContract.View, BaseContract.Presenter>(),
    BaseContract.View {

    var exchange = "binance"
    private var showList: MutableList<SymbolsBean> = mutableListOf()

    companion object {
        // The exchange name goes into the arguments under "extra_exchange". The exchange field
        // itself starts as "binance".
        fun newInstance(exchange: String): SymbolFragment {
            return SymbolFragment().apply {
                arguments = Bundle().apply {
                    this.putString("extra_exchange", exchange)
                }
            }
        }
    }

    /**
     * 0 sorts from largest to smallest; any other value sorts from smallest to largest. Each sort
     * below picks its comparator from this flag.
     */
    private var desc = 0

    /* 排序：根据价格排序 */
    private fun sortSymbolPrice(): List<SymbolsBean> {
        // For descending order the comparator passes o1 before o, which reverses compareValues.
        // sortedWith returns a new list and leaves showList unchanged. The sort is stable, so
        // symbols with equal prices keep their showList order.
        return if (desc == 0) {
            //从大到小排序
            showList.sortedWith { o, o1 ->
                val lastPrice =
                    ExchangeInfo.getInstance().getMarketBean(exchange, o1.symbol)?.lastPrice
                val nextLastPrice =
                    ExchangeInfo.getInstance().getMarketBean(exchange, o.symbol)?.lastPrice
                compareValues(
                    if (lastPrice.isNullOrEmpty()) 0.0 else lastPrice.toDouble(),
                    if (nextLastPrice.isNullOrEmpty()) 0.0 else nextLastPrice.toDouble()
                )
            }

        } else {
            //从小到大
            showList.sortedWith { o, o1 ->
                val lastPrice =
                    ExchangeInfo.getInstance().getMarketBean(exchange, o.symbol)?.lastPrice
                val nextLastPrice =
                    ExchangeInfo.getInstance().getMarketBean(exchange, o1.symbol)?.lastPrice
                compareValues(
                    if (lastPrice.isNullOrEmpty()) 0.0 else lastPrice.toDouble(),
                    if (nextLastPrice.isNullOrEmpty()) 0.0 else nextLastPrice.toDouble()
                )
            }
        }
    }

    /* 排序：根据涨跌幅排序 */
    private fun sortSymbolChg(): List<SymbolsBean> {
        // Same rules as the price sort, applied to dayZdf. A missing or empty value counts as 0.0.
        return if (desc == 0) {
            //从大到小排序
            showList.sortedWith { o, o1 ->
                val dayZdf = ExchangeInfo.getInstance().getMarketBean(exchange, o1.symbol)?.dayZdf
                val nextDayZdf =
                    ExchangeInfo.getInstance().getMarketBean(exchange, o.symbol)?.dayZdf
                compareValues(
                    if (dayZdf.isNullOrEmpty()) 0.0 else dayZdf.toDouble(),
                    if (nextDayZdf.isNullOrEmpty()) 0.0 else nextDayZdf.toDouble()
                )
            }

        } else {
            //从小到大
            showList.sortedWith { o, o1 ->
                val dayZdf = ExchangeInfo.getInstance().getMarketBean(exchange, o.symbol)?.dayZdf
                val nextDayZdf =
                    ExchangeInfo.getInstance().getMarketBean(exchange, o1.symbol)?.dayZdf
                compareValues(
                    if (dayZdf.isNullOrEmpty()) 0.0 else dayZdf.toDouble(),
                    if (nextDayZdf.isNullOrEmpty()) 0.0 else nextDayZdf.toDouble()
                )
            }
        }
    }

    /**
     * Only beans with setStatus "start" are sorted. All other beans are appended after them in
     * their showList order, whichever direction is chosen.
     */
    private fun sortSymbolProfit(): List<SymbolsBean> {
        val start: MutableList<SymbolsBean> = mutableListOf()
        val stop: MutableList<SymbolsBean> = mutableListOf()
        showList.forEach {
            if (it.setStatus == "start") {
                start.add(it)
            } else {
                stop.add(it)
            }
        }

        if (desc == 0) {
            //从大到小排序
            start.apply {
                if (this.size > 1) {
                    // This sorts the local start list in place, so showList keeps its order.
                    this.sortWith { o, o1 ->
                        val bean = o1
                        val nextBean = o
                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val str1 = if (bean.avgPrice.isNullOrEmpty()) "0" else bean.avgPrice
                        val str2 = ExchangeInfo.getInstance().getMarketBean(
                            exchange, bean.symbol
                        )?.lastPrice ?: "0"
                        val str3 = if (bean.tradeQty.isNullOrEmpty()) "0" else bean.tradeQty

                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val str4 = if (nextBean.avgPrice.isNullOrEmpty()) "0" else nextBean.avgPrice
                        val markBean1 = ExchangeInfo.getInstance().getMarketBean(
                            exchange, nextBean.symbol
                        )
                        val str5 = if (nextBean.tradeQty.isNullOrEmpty()) "0" else nextBean.tradeQty
                        // Profit = (lastPrice - avgPrice) * tradeQty. For example, last 12,
                        // average 10 and quantity 3 give 6. A zero or missing lastPrice, or a zero
                        // quantity, gives 0.0, so that bean is not treated as a full loss of
                        // avgPrice * tradeQty.
                        compareValues(
                            if (str2.toDouble() == 0.0 || str3.toDouble() == 0.0) 0.0
                            else BigDecimal(str2).subtract(BigDecimal(str1)).multiply(BigDecimal(str3))
                                .toDouble(),
                            if ((markBean1?.lastPrice ?: "0").toDouble() == 0.0 || str5.toDouble() == 0.0) 0.0
                            else BigDecimal((markBean1?.lastPrice
                                ?: "0")).subtract(BigDecimal(str4)).multiply(BigDecimal(str5))
                                .toDouble()
                        )
                    }
                }
            }
        } else {
            //从小到大
            start.apply {
                if (this.size > 1) {
                    this.sortWith { o, o1 ->
                        val bean = o
                        val nextBean = o1
                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val str1 = if (bean.avgPrice.isNullOrEmpty()) "0" else bean.avgPrice
                        val str2 = ExchangeInfo.getInstance().getMarketBean(
                            exchange, bean.symbol
                        )?.lastPrice ?: "0"
                        val str3 = if (bean.tradeQty.isNullOrEmpty()) "0" else bean.tradeQty

                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val str4 = if (nextBean.avgPrice.isNullOrEmpty()) "0" else nextBean.avgPrice
                        val markBean1 = ExchangeInfo.getInstance().getMarketBean(
                            exchange, nextBean.symbol
                        )
                        val str5 = if (nextBean.tradeQty.isNullOrEmpty()) "0" else nextBean.tradeQty
                        compareValues(
                            if (str2.toDouble() == 0.0 || str3.toDouble() == 0.0) 0.0
                            else BigDecimal(str2).subtract(BigDecimal(str1)).multiply(BigDecimal(str3))
                                .toDouble(),
                            if ((markBean1?.lastPrice ?: "0").toDouble() == 0.0 || str5.toDouble() == 0.0) 0.0
                            else BigDecimal((markBean1?.lastPrice
                                ?: "0")).subtract(BigDecimal(str4)).multiply(BigDecimal(str5))
                                .toDouble()
                        )

                    }
                }
            }
        }

        // Started beans come first in sorted order, followed by the rest.
        return mutableListOf<SymbolsBean>().apply {
            addAll(start)
            addAll(stop)
        }
    }

    /**
     * Same split and ordering as sortSymbolProfit, but this ranks by return rate instead of
     * absolute profit.
     */
    private fun sortSymbolRate(): List<SymbolsBean> {
        val start: MutableList<SymbolsBean> = mutableListOf()
        val stop: MutableList<SymbolsBean> = mutableListOf()
        showList.forEach {
            if (it.setStatus == "start") {
                start.add(it)
            } else {
                stop.add(it)
            }
        }
        if (desc == 0) {
            //从大到小排序
            start.apply {
                if (this.size > 1) {
                    this.sortWith { o, o1 ->
                        val bean = o1
                        val nextBean = o
                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val str1 = if (bean.avgPrice.isNullOrEmpty()) "0" else bean.avgPrice
                        val str2 = if (bean.tradeQty.isNullOrEmpty()) "0" else bean.tradeQty
                        val str3 = ExchangeInfo.getInstance().getMarketBean(
                            exchange, bean.symbol
                        )?.lastPrice ?: "0"
                        // Cost = avgPrice * tradeQty. This is the divisor for the rate.
                        val str4 = BigDecimal(str1).multiply(BigDecimal(str2))
                        // With no market price, the profit is zero rather than -cost.
                        val str5 =
                            if (str3.toDouble() == 0.0) BigDecimal("0") else BigDecimal(str3).subtract(
                                BigDecimal(str1)
                            ).multiply(BigDecimal(str2))
                        // Rate = profit / cost, cut to 4 decimals with RoundingMode.DOWN. For
                        // example, last 12, average 10 and quantity 3 give 6 / 30 = 0.2. A last
                        // price of 10.00005 with average 10 gives 0.000005, which truncates to
                        // 0.0. A zero cost gives 0.0 because BigDecimal.divide by zero would throw
                        // ArithmeticException.
                        val str6 =
                            if (str4.toDouble() == 0.0) "0.0".toDouble() else str5.divide(
                                str4,
                                4,
                                RoundingMode.DOWN
                            ).toDouble()

                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val str7 = if (nextBean.avgPrice.isNullOrEmpty()) "0" else nextBean.avgPrice
                        val str8 = if (nextBean.tradeQty.isNullOrEmpty()) "0" else nextBean.tradeQty
                        val markBean1 = ExchangeInfo.getInstance().getMarketBean(
                            exchange, nextBean.symbol
                        )?.lastPrice ?: "0"
                        val str9 = BigDecimal(str7).multiply(BigDecimal(str8))
                        val str10 = if (markBean1.toDouble() == 0.0) BigDecimal("0") else BigDecimal(
                            markBean1
                        ).subtract(BigDecimal(str7)).multiply(BigDecimal(str8))
                        // The market lookups run again on every comparison, so prices that change
                        // during the sort can give an inconsistent order.
                        compareValues(
                            str6, if (str9.toDouble() == 0.0) "0.0".toDouble() else str10.divide(
                                str9, 4, RoundingMode.DOWN
                            ).toDouble()
                        )
                    }
                }
            }


        } else {
            //从小到大
            start.apply {
                if (this.size > 1) {
                    this.sortWith { o, o1 ->
                        val bean = o
                        val nextBean = o1
                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val str1 = if (bean.avgPrice.isNullOrEmpty()) "0" else bean.avgPrice
                        val str2 = if (bean.tradeQty.isNullOrEmpty()) "0" else bean.tradeQty
                        val str3 = ExchangeInfo.getInstance().getMarketBean(
                            exchange, bean.symbol
                        )?.lastPrice ?: "0"
                        val str4 = BigDecimal(str1).multiply(BigDecimal(str2))
                        val str5 =
                            if (str3.toDouble() == 0.0) BigDecimal("0") else BigDecimal(str3).subtract(
                                BigDecimal(str1)
                            ).multiply(BigDecimal(str2))
                        val str6 =
                            if (str4.toDouble() == 0.0) "0.0".toDouble() else str5.divide(
                                str4,
                                4,
                                RoundingMode.DOWN
                            ).toDouble()

                        // 计算 *当前-均价*价差
                        //数量 * 价差
                        val str7 = if (nextBean.avgPrice.isNullOrEmpty()) "0" else nextBean.avgPrice
                        val str8 = if (nextBean.tradeQty.isNullOrEmpty()) "0" else nextBean.tradeQty
                        val markBean1 = ExchangeInfo.getInstance().getMarketBean(
                            exchange, nextBean.symbol
                        )?.lastPrice ?: "0"
                        val str9 = BigDecimal(str7).multiply(BigDecimal(str8))
                        val str10 = if (markBean1.toDouble() == 0.0) BigDecimal("0") else BigDecimal(
                            markBean1
                        ).subtract(BigDecimal(str7)).multiply(BigDecimal(str8))
                        compareValues(
                            str6, if (str9.toDouble() == 0.0) "0.0".toDouble() else str10.divide(
                                str9, 4, RoundingMode.DOWN
                            ).toDouble()
                        )
                    }
                }
            }
        }

        return mutableListOf<SymbolsBean>().apply {
            addAll(start)
            addAll(stop)
        }
    }
}
