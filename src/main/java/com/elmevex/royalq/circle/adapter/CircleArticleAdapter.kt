/*
 * Shows a feed of circle articles in a RecyclerView and picks one of three row layouts for each
 * article by how many pictures it has. setData stores the list, and setOnItemClickListener stores
 * one callback receiver. onBindViewHolder fills the header, text, counter and action views that
 * all rows share, then adds either a single Glide-loaded image or a picture grid, depending on the
 * holder subclass. Tapping an image opens a full-screen browser; other taps go to the listener.
 * The like button changes the bound bean in place, so the new state stays on that object when it
 * is bound again.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.maning.imagebrowserlibrary.MNImageBrowser
import com.elmevex.royalq.R
import com.elmevex.royalq.module.CircleArticleBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.GlideImageEngine
import com.elmevex.royalq.widget.NoScrollGridView

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat

/**
 * mContext is used for inflation, for both Glide loads and for opening the image browser.
 */
class CircleArticleAdapter(val mContext: Context) : RecyclerView.Adapter<CircleArticleAdapter.BaseViewHolder>() {
    private var list: List<CircleArticleBean>? = null
    private val mInflater = LayoutInflater.from(mContext)
    private val sdf = SimpleDateFormat("yyyy-MM-dd")

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Only swaps the list reference and does not notify the adapter, so callers must trigger a
     * refresh themselves. A null list counts as zero items.
     */
    fun setData(list: List<CircleArticleBean>?) {
        this.list = list
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    /**
     * Any view type other than TYPE_IMAGE or TYPE_GRID, including TYPE_TEXT, gets the text layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        var holder: BaseViewHolder
        when (viewType) {
            TYPE_IMAGE -> {
                val view = mInflater.inflate(R.layout.item_circle_article_image, parent, false)
                holder = ImageViewHolder(view)
            }
            TYPE_GRID -> {
                val view = mInflater.inflate(R.layout.item_circle_article_grid, parent, false)
                holder = GridViewHolder(view)
            }
            else -> {
                val view = mInflater.inflate(R.layout.item_circle_article_text, parent, false)
                holder = TextViewHolder(view)
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    /**
     * RecyclerView only asks for positions below getItemCount, so the list is non-null here. For
     * example, 3 pictures give TYPE_GRID, 1 gives TYPE_IMAGE, and null or empty gives TYPE_TEXT.
     */
    override fun getItemViewType(position: Int): Int {
        val pictures = list!![position].pictures
        if (!pictures.isNullOrEmpty() && pictures.size > 1) {
            return TYPE_GRID
        } else if (!pictures.isNullOrEmpty()) {
            return TYPE_IMAGE
        } else {
            return TYPE_TEXT
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val bean = list!![position]

        //基础数据
        AppUtil.loadHeadImage(mContext, bean.userId, holder.civ_head)
        holder.tv_name.setText(bean.nickname)
        holder.tv_time.setText(sdf.format(bean.createdAt))
        val highlight = bean.highlight
        // Visibility is set in both branches because holders are reused between articles.
        if (!highlight) {
            holder.tv_essence.visibility = View.GONE
        } else {
            holder.tv_essence.visibility = View.VISIBLE
        }
        //可收起数据
        holder.tv_more.visibility = View.GONE

        //文字
        val content = bean.content
        if (!content.isNullOrEmpty()) {
            holder.tv_content.visibility = View.VISIBLE
            holder.tv_content.setText(bean.content)
            var ellipsisCount = 0
            // getEllipsisCount on the last line is above 0 when the text was cut short. Before the
            // TextView has been laid out, its layout can be null. The exception is then caught,
            // the count stays 0 and the more label stays hidden.
            try {
                ellipsisCount = holder.tv_content.layout.getEllipsisCount(holder.tv_content.lineCount - 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (ellipsisCount > 0) {
                holder.tv_more.visibility = View.VISIBLE
            }
        } else {
            holder.tv_content.visibility = View.GONE
        }

        //底部数据
        var commentNum = bean.commentNum
        // commentNum is a string. Null or empty is treated as zero, and a non-numeric value makes
        // toLong throw.
        if (commentNum.isNullOrEmpty()) {
            commentNum = "0"
        }
        holder.tv_comment.setText(
            if (commentNum.toLong() > 1000L) {
                val t = BigDecimal(commentNum).divide(BigDecimal("1000"), 2, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
                OtherUtils.numberFormatLocal(t)+"K"
            } else {
                if (commentNum.toLong() > 0) commentNum else ""
            }
        )
        val likenum = bean.likeNum
        holder.tv_zan.setText(
            if (likenum > 1000L) {
                val t = BigDecimal(likenum.toString()).divide(BigDecimal("1000"), 2, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
                OtherUtils.numberFormatLocal(t)+"K"
            } else {
                if (likenum > 0) likenum.toString() else ""
            }
        )
        // The view's selected state mirrors whether the article is liked.
        holder.tv_zan.setSelected(bean.liked)

        //图片
        if (holder is GridViewHolder) {
            val pictures = bean.pictures
            if (!pictures.isNullOrEmpty()) {
                // A new grid adapter is created on every bind, so a reused holder shows only the
                // current article's pictures.
                holder.gv_picture.setAdapter(ArticleImageAdapter(mContext, pictures))
                // Builds full image addresses in the same order as pictures, so a grid cell index
                // also indexes this list.
                val imageList = ArrayList<String>()
                for (p in pictures) {
                    val imageUrl = "https://api.circle.example/sso/image/" + p
                    imageList.add(imageUrl)
                }
                // position here is the tapped grid cell, used as the browser's starting page. The
                // listener is told before the browser opens, and the browser opens even when no
                // listener is set.
                holder.gv_picture.setOnItemClickListener { parent, view, position, id ->
                    if (onItemClickListener != null) {
                        onItemClickListener!!.onImageGalleryClick()
                    }
                    MNImageBrowser.with(mContext)
                        .setCurrentPosition(position)
                        .setImageEngine(GlideImageEngine())
                        .setImageList(imageList)
                        .setFullScreenMode(true)
                        .show()
                }
            }
        } else if (holder is ImageViewHolder) {
            val pictures = bean.pictures
            if (!pictures.isNullOrEmpty()) {
                val picture = "https://api.circle.example/sso/image/" + pictures[0]
                holder.iv_image.setTag(R.id.iv_image, picture)
                // This first load only reads the image's natural size. The displayed load below
                // requests the scaled size with override.
                Glide.with(mContext).load(picture).into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, glideAnimation: Transition<in Drawable>?) {
                        // The row may have been rebound to another article since this load began.
                        if (holder.iv_image.getTag(R.id.iv_image) != picture) return
                        val intrinsicWidth = resource.intrinsicWidth
                        val intrinsicHeight = resource.intrinsicHeight

                        val maxWidth = SizeUtils.dp2px(284f)
                        val maxHeight = SizeUtils.dp2px(180f)

                        var width = intrinsicWidth
                        var height = intrinsicHeight
                        // Height is capped first, then width, and each step keeps the aspect ratio
                        // using integer division. Taking caps of 284 by 180 pixels as an example,
                        // 600x400 becomes 270x180, and 1000x200 becomes 284x56 after truncation.
                        // Images within both caps keep their size.
                        if (height > maxHeight) {
                            width = (width * maxHeight / height)
                            height = maxHeight
                        }
                        if (width > maxWidth) {
                            height = (height * maxWidth / width)
                            width = maxWidth
                        }
                        Glide.with(mContext).load(picture).override(width, height).into(holder.iv_image)
                    }
                })
                val imageList = ArrayList<String>()
                imageList.add(picture)
                // The single image opens in the browser at index 0.
                holder.iv_image.setOnClickListener { v ->
                    if (onItemClickListener != null) {
                        onItemClickListener!!.onImageGalleryClick()
                    }
                    MNImageBrowser.with(mContext)
                        .setCurrentPosition(0)
                        .setImageEngine(GlideImageEngine())
                        .setImageList(imageList)
                        .setFullScreenMode(true)
                        .show()
                }
            }
        }

        //事件
        holder.iv_circle_action.setOnClickListener { v ->
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (onItemClickListener != null) {
                // position is the adapter position captured when this row was bound.
                onItemClickListener!!.onActionClick(position, bean)
            }
        }
        holder.tv_share.setOnClickListener { v ->
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (onItemClickListener != null) {
                onItemClickListener!!.onShareClick(bean.id)
            }
        }
        holder.tv_zan.setOnClickListener { v ->
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // The bean is toggled before the listener is told. Unliking lowers the count but never
            // below 0, and liking raises it by one. The text is then redrawn with the same K
            // formatting.
            if (bean.liked) {
                bean.liked = false
                bean.likeNum = if (bean.likeNum - 1 < 0) 0L else bean.likeNum - 1
            } else {
                bean.liked = true
                bean.likeNum = bean.likeNum + 1
            }
            holder.tv_zan.setSelected(bean.liked)
            holder.tv_zan.setText(
                if (bean.likeNum > 1000L) {
                    val t = BigDecimal(bean.likeNum.toString()).divide(BigDecimal("1000"), 2, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
                    OtherUtils.numberFormatLocal(t) + "K"
                } else {
                    if (bean.likeNum > 0) bean.likeNum.toString() else ""
                }
            )
            // bean.id must parse as a long, or toLong throws after the local toggle has already
            // happened.
            onItemClickListener?.onZanClick(bean.id.toLong(), bean.id.toLong(), bean.liked)
        }
        holder.tv_comment.setOnClickListener { v ->
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (onItemClickListener != null) {
                onItemClickListener!!.onCommentClick(bean)
            }
        }
        // A tap anywhere else on the row opens the whole article through the listener.
        holder.itemView.setOnClickListener { v ->
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (onItemClickListener != null) {
                onItemClickListener!!.onItemClick(bean)
            }
        }
    }

    /**
     * Each of the three layouts must contain every one of these IDs. A missing ID fails when the
     * holder is built, because each property is non-null.
     */
    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val civ_head: CircleImageView = itemView.findViewById(R.id.civ_head)
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val tv_essence: TextView = itemView.findViewById(R.id.tv_essence)
        val iv_circle_action: ImageView = itemView.findViewById(R.id.iv_circle_action)
        val tv_time: TextView = itemView.findViewById(R.id.tv_time)
        val tv_content: TextView = itemView.findViewById(R.id.tv_content)
        val tv_more: TextView = itemView.findViewById(R.id.tv_more)
        val tv_share: TextView = itemView.findViewById(R.id.tv_share)
        val tv_comment: TextView = itemView.findViewById(R.id.tv_comment)
        val tv_zan: TextView = itemView.findViewById(R.id.tv_zan)
    }

    /**
     * Text rows need only the shared views, so this holder adds nothing.
     */
    inner class TextViewHolder(itemView: View) : BaseViewHolder(itemView)

    inner class ImageViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val iv_image: ImageView = itemView.findViewById(R.id.iv_image)
    }

    inner class GridViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val gv_picture: NoScrollGridView = itemView.findViewById(R.id.gv_picture)
    }

    /**
     * One receiver handles every row action. Each call is null-checked, so without a listener
     * these taps do nothing except open the image browser.
     */
    interface OnItemClickListener {
        fun onActionClick(position: Int, bean: CircleArticleBean)
        fun onShareClick(id: String)
        fun onZanClick(aid: Long, id: Long, liked: Boolean)
        fun onImageGalleryClick()
        fun onCommentClick(bean: CircleArticleBean)
        fun onItemClick(bean: CircleArticleBean)
    }

    /**
     * getItemViewType returns these values, and onCreateViewHolder switches on them to pick a
     * layout.
     */
    companion object {
        const val TYPE_TEXT = 0
        const val TYPE_IMAGE = 1
        const val TYPE_GRID = 2
    }
}
