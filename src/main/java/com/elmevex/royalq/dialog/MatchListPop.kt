/*
 * Behaves like ListPopupWindow but uses the pop_match_list layout and PopMatchListAdapter. It
 * shows filterList as a vertical list, and a tap closes the popup and passes the row index to
 * callback. The window wraps its content, takes focus and closes on outside taps.
 */
package com.elmevex.royalq.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.adapter.PopMatchListAdapter
import java.util.ArrayList

class MatchListPop(val mContext: Context, val filterList: ArrayList<String>, val callback: (Int) -> Unit) : PopupWindow() {

    init {
        val view = View.inflate(mContext, R.layout.pop_match_list, null)
        contentView = view
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Outside taps can dismiss it because a transparent background drawable is set below.
        isOutsideTouchable = true
        isFocusable = true
        isTouchable = true
        //设置背景
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val rvList = view.findViewById<RecyclerView>(com.royalq.royalq.R.id.recycler_view)
        rvList.layoutManager = LinearLayoutManager(mContext)
        // Positions reported by this adapter refer to indices in filterList.
        val adapter = PopMatchListAdapter(mContext, filterList)
        rvList.adapter = adapter
        adapter.setOnItemClickListener(object : PopMatchListAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // The popup is closing before the caller reacts; for example, tapping the third
                // row gives callback(2).
                dismiss()
                callback(position)
            }
        })

    }
}
