/*
 * Lists ActionBean entries as icon-and-name rows and reports taps to one optional listener. The
 * listener receives the entry's type string rather than its position. The list is fixed at
 * construction and never changes, so item count and binding always read the same entries.
 */
package com.elmevex.royalq.dialog.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.ActionBean

class ArticleActionAdapter(val mContext: Context, val list: List<ActionBean>) : RecyclerView.Adapter<ArticleActionAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_article_action, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list[position]
        holder.itemView.findViewById<ImageView>(R.id.iv_icon).setImageResource(bean.resId)
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = bean.name
        // If no listener has been set, the tap does nothing. Setting a listener again replaces the
        // previous one.
        holder.itemView.setOnClickListener {
            onItemClickListener?.onItemClick(bean.type)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Receives the type field of the tapped ActionBean.
     */
    interface OnItemClickListener {
        fun onItemClick(type: String)
    }
}
