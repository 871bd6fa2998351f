/*
 * Supplies a RecyclerView with three fixed welcome pages, each an image, a title and a description
 * from one item layout. The view holder keeps no view references, so each bind looks the three
 * views up by id and fills them by position. The first two descriptions embed the active fee read
 * from SystemCenter at bind time, with "120" as the fallback.
 */
package com.elmevex.royalq.login.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.util.SystemCenter

class WelcomePageAdapter(val mContext: Context) : RecyclerView.Adapter<WelcomePageAdapter.ViewHolder>(){

    /**
     * Created on first use, which is the first onCreateViewHolder call, from the context given to
     * the constructor.
     */
    private val mInflater by lazy {
        LayoutInflater.from(mContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the item itself, while parent is
        // still passed so the root's layout parameters are applied.
        val view = mInflater.inflate(R.layout.item_page_welcome, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Fixed at three, so positions 0 to 2 are the only ones bound, matching the three when
        // branches below.
        return 3
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Read on every bind, so a changed fee appears once a page is rebound; a null or empty
        // activeFee, e.g. "", makes both fee pages format with 120.
        val fee = if (SystemCenter.instance.activeFee.isNullOrEmpty()){
            "120"
        }else{
            SystemCenter.instance.activeFee
        }
        when(position) {
            0 -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_page_image).setBackgroundResource(R.drawable.bg_welcome1)
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_page_title).text = mContext.getString(R.string.welcome_charged)
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_page_content).text = String.format(mContext.getString(R.string.welcome_charged_desc),fee)
            }
            1 -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_page_image).setBackgroundResource(R.drawable.bg_welcome2)
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_page_title).text = mContext.getString(R.string.welcome_activated)
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_page_content).text = String.format(mContext.getString(R.string.welcome_activated_desc),fee)
            }
            2 -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_page_image).setBackgroundResource(R.drawable.bg_welcome3)
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_page_title).text = mContext.getString(R.string.welcome_connected)
                // The third page's description takes no fee argument.
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_page_content).text = mContext.getString(R.string.welcome_connected_desc)
            }
        }
    }

    open class ViewHolder: RecyclerView.ViewHolder {

        constructor(view: View) : super(view)
    }

}
