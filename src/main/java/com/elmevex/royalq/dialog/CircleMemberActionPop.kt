/*
 * Shows a popup of member actions whose labels and visibility follow the flags passed in. A tap
 * closes the popup first, then reports 0 for tv_mute, 1 for tv_set_admin and 2 for tv_kick_out to
 * callback.
 */
package com.elmevex.royalq.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import com.elmevex.royalq.R

class CircleMemberActionPop(
    val mContext: Context,
    val isOwner: Boolean,
    val mute: Boolean,
    val isAdmin: Boolean,
    val callback: (Int) -> Unit
) : PopupWindow() {

    init {
        contentView = View.inflate(mContext, R.layout.pop_member_action, null)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isOutsideTouchable = true
        isFocusable = true
        isTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val tvMute = contentView.findViewById<TextView>(R.id.tv_mute)
        val tvSetAdmin = contentView.findViewById<TextView>(R.id.tv_set_admin)
        val tvKickOut = contentView.findViewById<TextView>(R.id.tv_kick_out)

        // The admin toggle is offered only when isOwner is true.
        if (isOwner) tvSetAdmin.visibility = View.VISIBLE
        else tvSetAdmin.visibility = View.GONE
        // The flags change only the labels, and the callback code stays the same either way. The
        // caller must use its own mute and isAdmin values to tell an undo from a set.
        if (mute) tvMute.text = mContext.getString(R.string.cancel_mute)
        if (isAdmin) tvSetAdmin.text = mContext.getString(R.string.cancel_administrator)

        tvMute.setOnClickListener { dismiss(); callback.invoke(0) }
        tvSetAdmin.setOnClickListener { dismiss(); callback.invoke(1) }
        tvKickOut.setOnClickListener { dismiss(); callback.invoke(2) }
    }
}
