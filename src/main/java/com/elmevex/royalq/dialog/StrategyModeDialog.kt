/*
 * Lets the user pick one of three strategy modes, 0, 1 or 2, shown as three rows with a check mark
 * each. The visibility of the check marks is the only selection state: row clicks move the mark
 * through setStrategyModeView, and confirm reads it back. The callback fires only when the
 * confirmed mode differs from the one passed in. A fast-click guard drops rapid repeated taps on
 * confirm.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.elmevex.royalq.R

import io.dcloud.baselib.util.OtherUtils

import kotlinx.android.synthetic.main.dialog_strategy_mode.*

class StrategyModeDialog(val mContext: Context, val strategyMode: Int, val callback: Callback) : Dialog(mContext, R.style.Dialog) {

    init {
        addContentView(LayoutInflater.from(context).inflate(R.layout.dialog_strategy_mode, null), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        setCancelable(true)
        // The third row's label joins the sub mode and real strings with a hyphen.
        tv_sub_real.text = "${mContext.getString(R.string.sub_mode)}-${mContext.getString(R.string.sub_mode_real)}"
        setStrategyModeView(strategyMode)
        ll_full_mode.setOnClickListener {
            setStrategyModeView(0)
        }
        ll_sub_mode.setOnClickListener {
            setStrategyModeView(1)
        }
        ll_sub_mode_real.setOnClickListener {
            setStrategyModeView(2)
        }
        tv_cancel.setOnClickListener {
            dismiss()
        }
        tv_confirm.setOnClickListener {
            // When OtherUtils.isFastClick reports true, the tap is ignored and the dialog stays
            // open.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            dismiss()
            // The second mark is checked first, then the third. If neither is visible, the result
            // is 0.
            val newMode = when {
                iv_check2.visibility == View.VISIBLE -> {
                    1
                }
                iv_check3.visibility == View.VISIBLE -> {
                    2
                }
                else -> {
                    0
                }
            }
            // Confirming the starting mode closes the dialog without a callback. For example,
            // opened with 1, picking 1 sends nothing and picking 2 sends 2.
            if (newMode != strategyMode) callback.callback(newMode)
        }
    }

    // Makes exactly one check mark visible for modes 0 to 2. Any other value leaves all marks as
    // they were.
    private fun setStrategyModeView(mode: Int) {
        when (mode) {
            0 -> {
                iv_check1.visibility = View.VISIBLE
                iv_check2.visibility = View.INVISIBLE
                iv_check3.visibility = View.INVISIBLE
            }
            1 -> {
                iv_check1.visibility = View.INVISIBLE
                iv_check2.visibility = View.VISIBLE
                iv_check3.visibility = View.INVISIBLE
            }
            2 -> {
                iv_check1.visibility = View.INVISIBLE
                iv_check2.visibility = View.INVISIBLE
                iv_check3.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = window?.attributes
        params?.width = LinearLayout.LayoutParams.MATCH_PARENT
        params?.height = LinearLayout.LayoutParams.WRAP_CONTENT
        window?.attributes = params
    }

    interface Callback {
        /**
         * @param newMode 0: Full mode；1：Sub mode；2：Sub mode（Real）
         */
        fun callback(newMode: Int)
    }
}
