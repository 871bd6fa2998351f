/*
 * Lists the selectable languages and puts a check mark on the chosen one. The starting choice
 * comes from the lang given to the constructor: setData marks the first entry whose code matches
 * it. A tap moves the check, redraws all rows and passes the tapped entry's code to the listener
 * set through setOnItemClickListener.
 */
package com.elmevex.royalq.member.adpater

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.LanguageBean

import io.dcloud.baselib.util.OtherUtils

@SuppressLint("NotifyDataSetChanged")
class LanguageAdapter(
    val mContext: Context,
    val lang :String
) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var onItemClickListener: OnItemClickListener? = null
    private var list: List<LanguageBean>? = null
    /**
     * Index of the checked row; -1 means no row shows a check.
     */
    private var selection = -1

    /**
     * Declared as a fun interface so callers can pass a lambda.
     */
    fun interface OnItemClickListener {
        fun onItemClick(lang : String)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    fun setData(list: List<LanguageBean>) {
        this.list = list
        for (i in list.indices) {
            // zh-TW is also matched by a zh-HK entry. For example, lang "zh-TW" with entries [en,
            // zh-HK] selects index 1. The break keeps the first match only.
            if (list[i].lang == lang || (list[i].lang == "zh-HK" &&  lang == "zh-TW") ) {
                selection = i
                break
            }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_language, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = bean.langStr
        /**
         * INVISIBLE rather than GONE keeps the icon's space, so unchecked rows keep the same
         * layout.
         */
        if (selection == position) {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.INVISIBLE
        }
        holder.itemView.setOnClickListener {
            if ( OtherUtils.isFastClick() ){
                return@setOnClickListener
            }
            // The selection is updated before the redraw so that rebinding moves the check. The
            // listener is called after the redraw is requested.
            selection = position
            notifyDataSetChanged()
            onItemClickListener?.onItemClick(bean.lang)
        }
    }

}
