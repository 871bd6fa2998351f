/*
 * Shows a preview of up to five circle articles, picking one of three row layouts per article from
 * how many pictures it has. setData replaces the whole list and refreshes it. getItemViewType and
 * onCreateViewHolder must agree on the type numbers. onBindViewHolder fills the shared header,
 * text and divider views through BaseViewHolder, then adds the picture part for the image or grid
 * row.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.elmevex.royalq.R
import com.elmevex.royalq.module.CircleArticleBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.widget.NoScrollGridView

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat

class ArticlePreviewAdapter(val mContext: Context) : RecyclerView.Adapter<ArticlePreviewAdapter.BaseViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    /**
     * Null until setData is called; getItemCount then reports zero, so no row is bound while the
     * list is null.
     */
    private var list: List<CircleArticleBean>? = null

    /**
     * Formats createdAt as year-month-day in the device's default locale.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")

    fun setData(list: List<CircleArticleBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder: BaseViewHolder
        // The literals 1 and 2 are TYPE_IMAGE and TYPE_GRID; every other value, including
        // TYPE_TEXT, gets the text-only layout.
        when (viewType) {
            1 -> {
                val view = mInflater.inflate(R.layout.item_article_preview_image, parent, false)
                holder = ImageViewHolder(view)
            }
            2 -> {
                val view = mInflater.inflate(R.layout.item_article_preview_grid, parent, false)
                holder = GridViewHolder(view)
            }
            else -> {
                val view = mInflater.inflate(R.layout.item_article_preview_text, parent, false)
                holder = TextViewHolder(view)
            }
        }
        return holder
    }

    /**
     * Caps the preview at five rows: eight articles show five, three show three, and a null or
     * empty list shows none.
     */
    override fun getItemCount(): Int {
        var count = 0
        list?.let {
            if (it.isNotEmpty()) {
                count = when {
                    it.size > 5 -> 5
                    else -> it.size
                }
            }
        }
        return count
    }

    /**
     * More than one picture picks the grid row, exactly one picks the single image row, and a null
     * or empty picture list picks the text row; for example three pictures give TYPE_GRID (2).
     */
    override fun getItemViewType(position: Int): Int {
        val bean = list!![position]
        return when {
            bean.pictures?.isNotEmpty() == true && bean.pictures!!.size > 1 -> TYPE_GRID
            bean.pictures?.isNotEmpty() == true -> TYPE_IMAGE
            else -> TYPE_TEXT
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val bean = list!![position]
        AppUtil.loadHeadImage(mContext, bean.userId, holder.civ_head)
        holder.tv_name.text = bean.nickname
        holder.tv_time.text = sdf.format(bean.createdAt)
        if (bean.highlight) {
            holder.tv_essence.visibility = View.VISIBLE
        } else {
            holder.tv_essence.visibility = View.GONE
        }
        // Reset first because a recycled holder may still show the label from an earlier article.
        holder.tv_more.visibility = View.GONE
        if (!bean.content.isNullOrEmpty()) {
            holder.tv_content.visibility = View.VISIBLE
            holder.tv_content.text = bean.content
            // Show the "more" label when the last visible line is ellipsized
            holder.tv_content.post {
                // post waits until the TextView has been laid out so its line count and ellipsis
                // data exist; if the layout is still missing or there are no lines, the exception
                // is caught, lineOffset stays zero and the label stays hidden.
                var lineOffset = 0
                try {
                    lineOffset = holder.tv_content.layout.getEllipsisCount(holder.tv_content.lineCount - 1)
                    holder.tv_content.layout.getEllipsisCount(holder.tv_content.lineCount - 1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (lineOffset > 0) {
                    holder.tv_more.visibility = View.VISIBLE
                }
            }

        } else {
            holder.tv_content.visibility = View.GONE
        }
        when (holder) {
            is GridViewHolder -> {
                if (bean.pictures?.isNotEmpty() == true) {
                    // A new image adapter is built on every bind, so the grid always shows this
                    // article's pictures.
                    holder.gv_picture.adapter = ArticleImageAdapter(mContext, bean.pictures!!)
                }
            }
            is ImageViewHolder -> {
                if (bean.pictures?.isNotEmpty() == true) {
                    // Only the first picture id is loaded, appended to a fixed image path.
                    val url = "https://api.circle.example/sso/image/${bean.pictures!![0]}"
                    Glide.with(mContext).load(url).into(holder.iv_image)
                }
            }
        }
        if (position < list!!.size - 1) {
            holder.divider.visibility = View.VISIBLE
        } else {
            holder.divider.visibility = View.GONE
        }
    }

    /**
     * Holds the views that every row layout shares, so each of the three layouts must contain all
     * of these ids; a missing one makes the non-null property fail when the holder is created.
     */
    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val civ_head: CircleImageView = itemView.findViewById(R.id.civ_head)
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val tv_essence: TextView = itemView.findViewById(R.id.tv_essence)
        val tv_time: TextView = itemView.findViewById(R.id.tv_time)
        val tv_content: TextView = itemView.findViewById(R.id.tv_content)
        val tv_more: TextView = itemView.findViewById(R.id.tv_more)
        val divider: View = itemView.findViewById(R.id.divider)
    }

    inner class TextViewHolder(itemView: View) : BaseViewHolder(itemView)

    inner class ImageViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val iv_image: ImageView = itemView.findViewById(R.id.iv_image)
    }

    inner class GridViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val gv_picture: NoScrollGridView = itemView.findViewById(R.id.gv_picture)
    }

    companion object {
        const val TYPE_TEXT = 0
        const val TYPE_IMAGE = 1
        const val TYPE_GRID = 2
    }
}
