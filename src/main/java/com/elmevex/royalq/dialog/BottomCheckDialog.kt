/*
 * Offers a vertical single-choice list of strings at the bottom of the screen and reports the
 * chosen index only when the finish button is tapped. BottomCheckAdapter starts from the given
 * selection and holds the current choice. The finish handler reads that choice back at tap time,
 * while cancel closes without calling back.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.adapter.BottomCheckAdapter

/**
 * @Description: 底部单选弹窗
 */

class BottomCheckDialog : Dialog {

    interface Callback {
        fun onItemClick(position: Int)
    }

    /**
     * callback may be null, in which case finish only closes the dialog; selection is handed to
     * the adapter as given, with no range check here.
     */
    constructor(
        mContext: Context,
        list: MutableList<String>,
        selection: Int,
        callback: Callback?
    ) : super(mContext, R.style.BottomDialog) {
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_bottom_check, null)
        addContentView(view, FrameLayout.LayoutParams(-1, -2))
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        val layoutManager = LinearLayoutManager(mContext)
        recyclerView.layoutManager = layoutManager
        val adapter = BottomCheckAdapter(mContext, list, selection)
        recyclerView.adapter = adapter
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { v -> dismiss() }
        view.findViewById<TextView>(R.id.tv_finish).setOnClickListener { v ->
            dismiss()
            // The value is read at tap time, so if the user changed nothing the original selection
            // is returned.
            callback?.onItemClick(adapter.selection)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val attributes = window?.attributes
        attributes?.gravity = Gravity.BOTTOM
        attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        window?.attributes = attributes
    }
}
