/*
 * Shows a list of message strings in a vertical RecyclerView inside a full-width dialog, with an
 * optional title and a close icon. The constructor inflates the layout and wires the views, and
 * onCreate later stretches the window to full width. A caller may register a CancelCallback, which
 * fires only from the close icon.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager

import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.adapter.ReminderListAdapter

import kotlinx.android.synthetic.main.dialog_reminder_list.*

class ReminderListDialog(val mContext: Context, messages: List<String>, val close: Boolean? = true, val title: String? = null) : Dialog(mContext, R.style.Dialog) {
    private var cancelCallback: CancelCallback? = null

    init {
        addContentView(LayoutInflater.from(context).inflate(R.layout.dialog_reminder_list, null), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // Only an explicit false hides the close icon and lets an outside touch cancel the dialog.
        // True and null both keep the icon and block outside-touch cancelling.
        if (close == false) {
            iv_close.visibility = View.INVISIBLE
            setCanceledOnTouchOutside(true)
        } else {
            iv_close.visibility = View.VISIBLE
            setCanceledOnTouchOutside(false)
        }
        // A null or empty title leaves whatever title text the layout already holds.
        if (!title.isNullOrEmpty()) {
            tv_title.text = title
        }
        recycler_view.layoutManager = LinearLayoutManager(mContext)
        recycler_view.adapter = ReminderListAdapter(mContext, messages)
        // The callback runs after dismiss and only from this icon; the confirm button and an
        // outside-touch cancel never reach it.
        iv_close.setOnClickListener {
            dismiss()
            cancelCallback?.callback()
        }
        tv_confirm.setOnClickListener {
            dismiss()
        }
    }

    fun setCancelCallback(callback: CancelCallback) {
        this.cancelCallback = callback
    }

    interface CancelCallback {
        fun callback()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = window?.attributes
        params?.width = LinearLayout.LayoutParams.MATCH_PARENT
        params?.height = LinearLayout.LayoutParams.WRAP_CONTENT
        window?.attributes = params
    }
}
