/*
 * Builds a horizontal row of actions for an article, chosen from the caller's role flags, and
 * reports the picked action's type string through Callback after closing. The constructor fixes
 * the list once from isOwner, isAdmin, isAuthor and highlight. It hands the list to
 * ArticleActionAdapter and wires both the adapter's item clicks and the cancel text. onCreate then
 * anchors the window to the bottom at full width. The flags are stored but not read again after
 * construction.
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
import com.elmevex.royalq.dialog.adapter.ArticleActionAdapter
import com.elmevex.royalq.module.ActionBean

/**
 * @Description: 文章弹窗
 */

class ArticleActionDialog : Dialog {

    /**
     * Owner and admin are treated alike at every branch that builds the list.
     */
    val isOwner: Boolean
    val isAdmin: Boolean
    val isAuthor: Boolean
    val highlight: Boolean

    /**
     * Receives the type key of the tapped action, as passed by the adapter listener below, not its
     * label.
     */
    interface Callback {
        fun onItemClick(type: String)
    }

    // The form the circle feed calls, naming fromImgDetail where the others pass isAdmin; the flag is
    // not read, and the caller's admin rights count as none unless given.
    constructor(mContext: Context, isOwner: Boolean, fromImgDetail: Boolean, isAuthor: Boolean, highlight: Boolean, callback: Callback, isAdmin: Boolean = false) : this(mContext, isOwner, isAdmin, isAuthor, highlight, callback)

    constructor(
        mContext: Context,
        isOwner: Boolean,
        isAdmin: Boolean,
        isAuthor: Boolean,
        highlight: Boolean,
        callback: Callback
    ) : super(mContext, R.style.BottomDialog) {

        this.isOwner = isOwner
        this.isAdmin = isAdmin
        this.isAuthor = isAuthor
        this.highlight = highlight
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_article_action, null)
        addContentView(view, FrameLayout.LayoutParams(-1, -2))
        // The order of the adds is the display order. An author who is neither owner nor admin
        // gets edit, share, delete. A reader with no role gets share, blacklist, complaint. An
        // owner who is also the author gets essence, edit, share, delete.
        val list = arrayListOf<ActionBean>()
        if (this.isOwner || this.isAdmin) {
            // The label flips with highlight, but the type stays "essence", so the callback has to
            // know the current state to choose between setting and unsetting.
            val essence =
                if (this.highlight) mContext.getString(R.string.essence_unset) else mContext.getString(
                    R.string.essence_set
                )
            list.add(ActionBean("essence", R.drawable.ic_article_essence, essence))
        }
        if (this.isAuthor) {
            val edit = mContext.getString(R.string.modify)
            list.add(ActionBean("edit", R.drawable.ic_article_edit, edit))
        }
        val share = mContext.getString(R.string.share)
        list.add(ActionBean("share", R.drawable.ic_article_share, share))
        // Any of the three roles yields delete; having none yields blacklist and complaint
        // instead, never both groups.
        if (this.isOwner || this.isAdmin || this.isAuthor) {
            val delete = mContext.getString(R.string.delete)
            list.add(ActionBean("delete", R.drawable.ic_article_del, delete))
        } else {
            val blacklist = mContext.getString(R.string.blacklist)
            list.add(ActionBean("blacklist", R.drawable.ic_article_del, blacklist))
            val complaint = mContext.getString(R.string.complaint)
            list.add(ActionBean("complaint", R.drawable.ic_article_complaint, complaint))
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        val layoutManager = LinearLayoutManager(mContext)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.layoutManager = layoutManager
        val adapter = ArticleActionAdapter(mContext, list)
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener(object : ArticleActionAdapter.OnItemClickListener {
            override fun onItemClick(type: String) {
                // The dialog is dismissed before the callback runs.
                dismiss()
                callback.onItemClick(type)
            }
        })
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { v -> dismiss() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val attributes = window?.attributes
        attributes?.gravity = Gravity.BOTTOM
        attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Only gravity and width change here; the height keeps the window's default.
        window?.attributes = attributes
    }
}
