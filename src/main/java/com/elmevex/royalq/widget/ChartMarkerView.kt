/*
 * A chart marker that writes the highlighted entry's value into tv_content and is drawn centred
 * above the touched point.
 */
package com.elmevex.royalq.widget

import android.annotation.SuppressLint
import android.content.Context
import android.widget.TextView

import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

import io.dcloud.baselib.util.OtherUtils

import java.math.RoundingMode

import net.gardavex.nim.R

@SuppressLint("ViewConstructor")
class ChartMarkerView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {
    private val tvContent: TextView? = findViewById(R.id.tv_content)

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // Entries must be BarEntry or null. For a stacked bar, yVals holds one value per segment
        // and stackIndex picks the touched one; otherwise y is used.
        val entry = e as BarEntry?
        val value = if (entry?.yVals != null) {
            entry.yVals[highlight?.stackIndex ?: 0 ]
        } else {
            entry?.y
        }
        tvContent?.text = OtherUtils.numberFormatLocalMax(value?.toString() ?: "0",5,RoundingMode.DOWN)
        super.refreshContent(e, highlight)
    }

    override fun getOffset(): MPPointF {
        // This puts the marker's bottom centre on the point: a 100x40 marker is drawn at (-50,
        // -40).
        return MPPointF(-(width / 2).toFloat(), -height.toFloat())
    }
}
