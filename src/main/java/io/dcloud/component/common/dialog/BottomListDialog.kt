/*
 * Builds a dialog anchored to the bottom of the screen that shows strings in a RecyclerView with
 * dividers. It closes on a row tap, a cancel tap or a tap on its content background, and passes
 * the tapped row's index to an optional callback. The content view is assembled in the
 * constructor. Window gravity and width are applied later, when the dialog is created.
 */
package io.dcloud.component.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import io.dcloud.component.R
import io.dcloud.component.common.adapter.BottomListAdapter
import io.dcloud.component.common.widget.DefaultItemDecoration
import io.dcloud.component.common.widget.MHRecyclerView

class BottomListDialog(mContext: Context,
                       list: MutableList<String>,
                       callback: Callback?,
                       hasCancelBtn: Boolean = true) : Dialog(mContext, R.style.BottomDialog) {

    init {
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_bottom_list,null)
        addContentView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))
        val recyclerView: MHRecyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        val lineColor = ContextCompat.getColor(mContext, R.color.line_1)
        recyclerView.addItemDecoration(DefaultItemDecoration(lineColor))
        recyclerView.adapter = BottomListAdapter(mContext,list, object : BottomListAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // The dialog is dismissed before the callback runs, so anything the callback does
                // happens after this dialog has started closing.
                dismiss()
                callback?.onItemClick(position)
            }
        })
        val tvCancel: TextView = view.findViewById(R.id.tv_cancel)
        // With hasCancelBtn false the button is only hidden; its click listener is still set.
        if (!hasCancelBtn) {
            tvCancel.visibility = View.GONE
        }
        tvCancel.setOnClickListener { dismiss() }
        // Taps on the root view that land outside its clickable children close the dialog.
        view.setOnClickListener { dismiss() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        val params = window?.attributes
        // The window attributes are read, changed and written back after super.onCreate, which
        // places the dialog at the bottom at full width.
        params?.gravity = Gravity.BOTTOM
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        window?.attributes = params
    }

    interface Callback {
        fun onItemClick(position: Int)
    }
}
