/*
 * Shows a dropdown popup that lists filterList vertically and reports the tapped row's index
 * through callback, closing itself first. It is sized to its content, takes focus and is dismissed
 * by taps outside it.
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
import com.elmevex.royalq.dialog.adapter.PopListAdapter
import java.util.ArrayList

/**
 * 列表选中弹出框
 */
class ListPopupWindow(val mContext: Context, val filterList: ArrayList<String>, val callback: (Int) -> Unit) : PopupWindow() {
    init {
        val view = View.inflate(mContext, R.layout.pop_list, null)
        contentView = view
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Outside-touch dismissal relies on a background drawable, which the transparent
        // ColorDrawable below supplies without drawing anything.
        isOutsideTouchable = true
        // Being focusable lets the popup take key input such as back.
        isFocusable = true
        isTouchable = true
        //设置背景
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val rvList = view.findViewById<RecyclerView>(com.royalq.royalq.R.id.recycler_view)
        rvList.layoutManager = LinearLayoutManager(mContext)
        val adapter = PopListAdapter(mContext, filterList)
        rvList.adapter = adapter
        adapter.setOnItemClickListener(object : PopListAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // The index is the adapter position, so tapping the second string calls
                // callback(1).
                dismiss()
                callback(position)
            }
        })

    }
}
