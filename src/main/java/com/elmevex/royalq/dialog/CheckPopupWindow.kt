/*
 * Shows a full-width popup that lists the given strings in a RecyclerView through CheckPopAdapter,
 * which also receives checkPos. Tapping a row passes its position and text to onItemCheck and then
 * closes the popup.
 */
package com.elmevex.royalq.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.adapter.CheckPopAdapter

import java.util.ArrayList

class CheckPopupWindow(val context: Context, private val checkPos: Int, val list: ArrayList<String>, val onItemCheck : (Int, String) -> Unit) : PopupWindow() {
    init {
        val inflater = LayoutInflater.from(context)
        val mInflater = inflater.inflate(R.layout.pop_match_check, null)
        contentView = mInflater
        width = LinearLayout.LayoutParams.MATCH_PARENT
        height = LinearLayout.LayoutParams.WRAP_CONTENT
        // The popup is focusable and has a transparent background drawable, so touches outside it
        // and the back key dismiss it.
        isOutsideTouchable = true
        isFocusable = true
        isTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val mRecyclerView = mInflater.findViewById<RecyclerView>(com.royalq.royalq.R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        val mAdapter = CheckPopAdapter(context, checkPos, list)
        mAdapter.setOnItemClickListener(object : CheckPopAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, item: String) {
                // The selection is delivered while the popup is still open; dismiss follows right
                // after.
                onItemCheck.invoke(position, item)
                dismiss()
            }
        })
        mRecyclerView.adapter = mAdapter
    }
}
