/*
 * Shows exactly two rows, the first listing the services in use and the second those not in use,
 * and each row draws its own four-column grid through a nested ServiceAdapter. setData fills
 * usedList, skipping "leaderboard", and builds noUsedList as allServiceList minus usedList. In
 * edit mode, a tap inside a grid moves that service between the two lists and rebinds both rows.
 * Outside edit mode the tap goes to the registered listener. Both rows read the same two lists, so
 * a change made in one row shows in the other after notifyDataSetChanged.
 */
package com.elmevex.royalq.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.util.AppUtil

class MoreServiceAdapter(val mContext: Context) : RecyclerView.Adapter<MoreServiceAdapter.ViewHolder>() {
    private var onItemClickListener: OnItemClickListener? = null
    private val mInflater = LayoutInflater.from(mContext)
    /**
     * JvmName renames the generated getter so it does not clash on the JVM with the explicit
     * getUsedList() below.
     */
    @get:JvmName("usedList") val usedList = mutableListOf<String>()
    private val noUsedList = mutableListOf<String>()
    /**
     * Read once at construction, and noUsedList is rebuilt from this same list every time.
     */
    private val allServiceList = AppUtil.getAllServiceList()
    private var isEdit = false

    interface OnItemClickListener {
        fun onItemClick(type: String)
    }

    fun setData(list: List<String>?) {
        usedList.clear()
        if (list != null) {
            for (type in list) {
                if ("leaderboard" == type) {
                    continue
                }
                usedList.add(type)
            }
        }
        noUsedList.clear()
        noUsedList.addAll(allServiceList)
        if (usedList.isNotEmpty()) {
            // Example: all = [a, b, c] and used = [b] gives noUsed = [a, c], which keeps the order
            // of allServiceList.
            noUsedList.removeAll(usedList)
        }
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        onItemClickListener = itemClickListener
    }

    var edit: Boolean
        set(edit) {
            isEdit = edit
            notifyDataSetChanged()
        }
        get() {
            return isEdit
        }

    fun getUsedList(): List<String> {
        return usedList
    }

    /**
     * The row count is fixed whatever the data: position 0 is the used row and 1 is the more row.
     */
    override fun getItemCount(): Int {
        return 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_more_service, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_title).text = if (position == 0) {
            mContext.getString(R.string.commonly_used)
        } else {
            mContext.getString(R.string.more)
        }

        val gridLayoutManager = GridLayoutManager(mContext, 4)
        holder.itemView.findViewById<RecyclerView>(R.id.recycler_item).layoutManager = gridLayoutManager
        // A fresh nested adapter is made on each bind, taking the row position as its group and
        // the current edit flag.
        val adapter = ServiceAdapter(mContext, position, isEdit)
        adapter.setOnItemClickListener(object : ServiceAdapter.OnItemClickListener {
            override fun onItemClick(groupPosition: Int,
                                     type: String) {
                if (!isEdit) {
                    onItemClickListener?.onItemClick(type)
                } else {
                    // A tap in the used row removes the service. A tap in the other row adds it
                    // only while fewer than seven are in use, but setData puts no cap on the list.
                    if (groupPosition == 0) {
                        usedList.remove(type)
                    } else {
                        if (usedList.size < 7) {
                            usedList.add(type)
                        }
                    }
                    // Rebuilding here keeps the not-used row the exact complement of usedList
                    // after the change.
                    noUsedList.clear()
                    noUsedList.addAll(allServiceList)
                    if (usedList.isNotEmpty()) {
                        noUsedList.removeAll(usedList)
                    }
                    // Rebinds both rows, so each gets a new nested adapter with the updated list.
                    notifyDataSetChanged()
                }
            }
        })
        holder.itemView.findViewById<RecyclerView>(R.id.recycler_item).adapter = adapter
        if (position == 0) {
            // The nested adapter receives these shared lists directly.
            adapter.setData(usedList)
        } else {
            adapter.setData(noUsedList)
        }
    }
}
