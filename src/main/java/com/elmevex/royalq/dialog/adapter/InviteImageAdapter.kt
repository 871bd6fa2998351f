/*
 * Shows a selectable list of invite images in a RecyclerView. Each banner's image is loaded from a
 * remote path through Glide; when no banner list has been set, a single built-in image is chosen
 * by the user's language. setData replaces the list and redraws every row. A tap stores that row
 * as the selection, redraws so the check mark moves, and reports the tapped banner, or null for
 * the built-in row, to the listener. getSelected reads the same selection index, which starts at
 * row 0.
 */
package com.elmevex.royalq.dialog.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.elmevex.royalq.R
import com.elmevex.royalq.login.api.module.BannerBean

import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.utils.UserInfo

class InviteImageAdapter(mContext: Context) : RecyclerView.Adapter<InviteImageAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    val mContext: Context = mContext
    /**
     * Read once when the adapter is built, so this instance does not see a later language change.
     */
    val language = UserInfo.getInstance().userLanguage
    private var list: List<BannerBean>? = null

    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Index of the checked row. It starts at 0 and setData does not reset it.
     */
    private var selection: Int = 0

    /**
     * Returns null when the index is past the end. With no list the size counts as 0, so 0 >= 0
     * gives null. With three banners and selection 2 it returns the third banner.
     */
    fun getSelected(): BannerBean? {
        if (this.selection >= this.list?.size ?: 0) {
            return null
        }
        return this.list?.get(this.selection)
    }

    fun setData(list: List<BannerBean>?) {
        this.list = list
        this.notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }


    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_invite_image, parent, false)
        return ViewHolder(view)
    }

    /**
     * A null list reports one row for the built-in image, while an empty list reports zero rows.
     */
    override fun getItemCount(): Int {
        return list?.size ?: 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (list.isNullOrEmpty()) {
            // No banners loaded: fall back to the built-in image for the user's language
            val resId: Int = when {
                // The language is lowercased before comparing, so "ZH-CN" picks the cn image,
                // "zh-TW" the tw image, and "en" the en image.
                language!!.lowercase() == "zh-cn" -> R.drawable.ic_invite_cn
                language!!.lowercase().startsWith("zh-") -> R.drawable.ic_invite_tw
                else -> R.drawable.ic_invite_en
            }
            Glide.with(mContext)
                .load(resId)
                .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(9f)))
                .into(holder.itemView.findViewById<ImageView>(R.id.iv_icon))
        } else {
            val item = list!![position]
            Glide.with(mContext)
                .load("https://api.vendor.example/sso/images/" + item.image)
                .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(9f)))
                .into(holder.itemView.findViewById<ImageView>(R.id.iv_icon))
        }

        if (position == selection) {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility =
                View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.GONE
        }

        // Hides the divider on the last row. With three banners, rows 0 and 1 keep it and row 2
        // hides it. With no list the limit is -1, so the single built-in row hides it.
        if (position >= (this.list?.size ?: 0) - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }

        holder.itemView.setOnClickListener {
            // Uses the position captured at bind time. The full refresh rebinds every row, so only
            // the new selection shows iv_check.
            this.selection = position
            this.notifyDataSetChanged()
            if (list.isNullOrEmpty()) {
                onItemClickListener?.onItemClick(null)
            } else {
                onItemClickListener?.onItemClick(list!![position])
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(bean: BannerBean?)
    }
}
