/*
 * Shows a bottom-anchored sheet that lists banner images in a horizontal RecyclerView and reports
 * user actions through the Callback interface. Item taps pass the tapped BannerBean straight
 * through, while share and save pass whatever the adapter reports as selected, and cancel only
 * dismisses. Banners are supplied after construction via setBannerList, and onCreate pins the
 * window to the bottom at full width.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.adapter.InviteImageAdapter
import com.elmevex.royalq.login.api.module.BannerBean

/**
 * @Description: InviteDialog
 */
class InviteDialog(mContext: Context, callback: Callback) : Dialog(mContext, R.style.BottomDialog) {

    /**
     * Assigned in init, so it is non-null for the rest of the dialog's life despite its nullable
     * type.
     */
    private var adapter: InviteImageAdapter? = null

    init {
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_invite, null)
        addContentView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        val recyclerView = view.findViewById<RecyclerView>(com.royalq.royalq.R.id.recycler_view)
        val manager = LinearLayoutManager(mContext)
        manager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.layoutManager = manager
        adapter = InviteImageAdapter(mContext)
        recyclerView.adapter = adapter
        // The dialog keeps no selection of its own; it relays taps to the caller.
        adapter!!.setOnItemClickListener(object : InviteImageAdapter.OnItemClickListener {
            override fun onItemClick(bean: BannerBean?) {
                callback.onItemClick(bean)
            }
        })
        val cancel = view.findViewById<TextView>(net.gardavex.nim.R.id.tv_cancel)
        val share = view.findViewById<TextView>(com.royalq.royalq.R.id.tv_share)
        val save = view.findViewById<TextView>(com.royalq.royalq.R.id.tv_save)
        cancel.setOnClickListener { dismiss() }
        // Callbacks receive BannerBean?, so they must handle a null selection.
        share.setOnClickListener { callback.onShareClick(adapter?.getSelected()) }
        save.setOnClickListener { callback.onSaveClick(adapter?.getSelected()) }
    }

    /**
     * Hands the list to the adapter; a null list is passed to setData as is.
     */
    fun setBannerList(list: MutableList<BannerBean>?) {
        adapter?.setData(list)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = window?.attributes
        // Bottom gravity plus full width makes the sheet sit along the lower edge; the height is
        // left to the style and content.
        params?.gravity = Gravity.BOTTOM
        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes = params
    }

    /**
     * Implemented by the caller; each method receives a BannerBean that may be null.
     */
    interface Callback {
        fun onItemClick(bean: BannerBean?)
        fun onShareClick(bean: BannerBean?)
        fun onSaveClick(bean: BannerBean?)
    }

}
