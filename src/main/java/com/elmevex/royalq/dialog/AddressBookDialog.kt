/*
 * Shows a bottom sheet that lists saved withdrawal addresses and returns the one the user picks.
 * setData orders the list so recently changed whitelisted entries come last, and switches between
 * the list and an empty view. The adapter holds the selection. Confirm dismisses first and then
 * passes the selected address to the optional Callback. If nothing is selected, no callback is
 * made.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmevex.royalq.R
import com.elmevex.royalq.coin.AddWithdrawalAddressActivity
import com.elmevex.royalq.dialog.adapter.AddressBookAdapter
import com.elmevex.royalq.module.AddressBean
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.component.common.widget.DefaultItemDecoration
import io.dcloud.component.common.widget.MHRecyclerView

class AddressBookDialog(mContext: Context, callback: Callback?) :
    Dialog(mContext, R.style.BottomDialog) {
    interface Callback {
        fun callback(address: String)
    }

    private var recyclerView: MHRecyclerView? = null
    private var adapter: AddressBookAdapter? = null

    private var emptyView: EmptyView? = null
    init {
        val v = LayoutInflater.from(mContext).inflate(R.layout.dialog_address_book, null)
        addContentView(v, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        recyclerView = v.findViewById(R.id.recycler_view)
        recyclerView!!.layoutManager = LinearLayoutManager(mContext)
        val color = ContextCompat.getColor(mContext, R.color.line_1)
        recyclerView!!.addItemDecoration(DefaultItemDecoration(color))
        adapter = AddressBookAdapter(mContext)
        recyclerView!!.adapter = adapter

        emptyView = v.findViewById(R.id.empty_view)

        // Nothing here reloads the list after the add screen closes, so new entries appear only
        // through another setData call.
        v.findViewById<TextView>(R.id.tv_new_address).setOnClickListener { mContext.startActivity(Intent(mContext, AddWithdrawalAddressActivity::class.java)) }

        v.findViewById<ImageView>(net.gardavex.nim.R.id.iv_close).setOnClickListener { dismiss() }
        // Dismissing before the callback means the caller can open other UI without this sheet
        // still showing.
        v.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dismiss()
            adapter?.getSelectionBean()?.let { callback?.callback(it.address) }
        }
    }

    fun setData(data: List<AddressBean>?) {
        val disable: MutableList<AddressBean> = ArrayList()
        val enable: MutableList<AddressBean> = ArrayList()
        // Whitelisted addresses changed within the last 48 hours are listed last
        data?.forEach { addressBean ->
            val updateAddr = addressBean.updateAddr
            // The window is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms. A whitelisted entry with
            // updateAddr 1,000 ms ago goes to disable. A null or 0 updateAddr always counts as
            // enabled.
            if (addressBean.white && updateAddr != null && updateAddr != 0L && System.currentTimeMillis() < updateAddr + 2 * 24 * 60 * 60 * 1000) {
                disable.add(addressBean)
            } else {
                enable.add(addressBean)
            }
        }
        // Enabled entries come first, and each group keeps its input order.
        val beans = mutableListOf<AddressBean>()
        beans.addAll(enable)
        beans.addAll(disable)
        adapter?.setData(beans)
        // Null or empty input hides the list and shows emptyView. Any non-empty input shows the
        // list, because every entry lands in one of the two groups.
        if (data.isNullOrEmpty()) {
            recyclerView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
        } else {
            recyclerView?.visibility = View.VISIBLE
            emptyView?.visibility = View.GONE
        }
    }


    /**
     * Anchors the window to the bottom at full width, and the height still wraps the content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val attributes = window?.attributes
        attributes?.gravity = Gravity.BOTTOM
        attributes?.width = LayoutParams.MATCH_PARENT
        window?.attributes = attributes
    }


}
