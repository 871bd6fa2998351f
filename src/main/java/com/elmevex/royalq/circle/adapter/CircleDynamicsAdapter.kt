/*
 * Displays a list of circle articles in a RecyclerView, using one of three row layouts chosen by
 * how many pictures an article has. setData stores the list and redraws. getItemViewType turns the
 * picture count into a view type, and onCreateViewHolder inflates the matching holder.
 * onBindViewHolder fills the header, text and counters shared by every row, then adds the single
 * image or the picture grid. Clicks are passed to an optional OnItemClickListener. The like toggle
 * changes the bound bean in place and redraws only its own counter.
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
import com.elmevex.royalq.circle.ArticleShareActivity
import com.elmevex.royalq.circle.CircleHomeActivity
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

class CircleDynamicsAdapter(val mContext:Context) : RecyclerView.Adapter<CircleDynamicsAdapter.BaseViewHolder>(){

    private val mInflater: LayoutInflater
    private var list: List<CircleArticleBean>?= null
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * The pattern is date only, so every article created on the same day shows the same text in
     * tv_time.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    /**
     * The list is kept by reference, not copied. A null list gives zero rows, and
     * notifyDataSetChanged rebinds every visible row.
     */
    fun setData(list: List<CircleArticleBean>?){
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener){
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // viewType comes from getItemViewType. 1 and 2 pick the image and grid layouts, and any
        // other value, including 0, falls back to the text layout.
        val holder = when (viewType) {
            1 -> {
                val view = mInflater.inflate(R.layout.item_circle_dynamics_image, parent, false)
                ImageViewHolder(view)
            }
            2 -> {
                val view = mInflater.inflate(R.layout.item_circle_dynamics_grid, parent, false)
                GridViewHolder(view)
            }
            else -> {
                val view = mInflater.inflate(R.layout.item_circle_dynamics_text, parent, false)
                TextViewHolder(view)
            }
        }

        return holder
    }

    /**
     * Returning 0 for a null list means RecyclerView never asks for a position, which the !! in
     * getItemViewType and onBindViewHolder depend on.
     */
    override fun getItemCount() = list?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        // For example, null or no pictures gives 0, one picture gives 1, and three pictures give
        // 2. These match TYPE_TEXT, TYPE_IMAGE and TYPE_GRID.
        val pictures = list!![position].pictures
        return when {
            pictures.isNullOrEmpty() -> {
                0
            }
            pictures.size > 1 -> {
                2
            }
            else -> {
                1
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val bean = list!![position]
        AppUtil.loadHeadImage(mContext, bean.userId, holder.civ_head)
        holder.tv_name.text = bean.nickname
        holder.tv_time.text = sdf.format(bean.createdAt)

        val highlight = bean.highlight
        if (highlight) {
            holder.tv_essence.visibility = View.VISIBLE
        } else {
            holder.tv_essence.visibility = View.GONE
        }

        // This is reset on every bind because a recycled holder may still show the label from an
        // earlier item. The posted check below turns it back on only when needed.
        holder.tv_more.visibility = View.GONE

        val content = bean.content
        if (!content.isNullOrEmpty()) {
            holder.tv_content.visibility = View.VISIBLE
            holder.tv_content.text = bean.content
            // Show the "more" label once layout reveals the text was ellipsized
            holder.tv_content.post {
                var ellipsisCount = 0
                // The layout can be null before the view has been laid out, and a lineCount of 0
                // gives index -1. Either exception is caught, the count stays 0 and the label
                // stays hidden.
                try {
                    ellipsisCount = holder.tv_content.layout.getEllipsisCount(holder.tv_content.lineCount-1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (ellipsisCount > 0) {
                    holder.tv_more.visibility = View.VISIBLE
                }
            }
        } else {
            holder.tv_content.visibility = View.GONE
        }

        // commentNum is a nullable string, and both null and empty become "0". The toLong calls
        // below expect it to hold only an integer.
        val commentNum = bean.commentNum?.let {
            if (it.isNullOrEmpty()) {
                "0"
            } else {
                it
            }
        } ?: "0"
        // Values above 1000 are divided by 1000, cut down to two decimals and stripped of trailing
        // zeros. For example, "1500" becomes 1.50, then "1.5", and "K" is added after
        // numberFormatLocal. Exactly 1000 is shown as "1000", and 0 or less is shown as empty.
        holder.tv_comment.text = if (commentNum!!.toLong() > 1000) {
            OtherUtils.numberFormatLocal(BigDecimal(commentNum).divide(BigDecimal("1000"),2, RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString()) + "K"
        } else if (commentNum.toLong() > 0) {
            commentNum
        } else {
            ""
        }


        // Likes follow the same rule as comments. For example, 12345 gives 12.345, which is cut to
        // 12.34 and shown with "K".
        holder.tv_zan.text = if (bean.likeNum > 1000) {
            OtherUtils.numberFormatLocal(BigDecimal(bean.likeNum.toString()).divide(BigDecimal("1000"),2, RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString()) + "K"
        } else if (bean.likeNum > 0) {
            bean!!.likeNum.toString()
        } else {
            ""
        }

        holder.tv_zan.isSelected = bean.liked


        if (holder is GridViewHolder) {
            if(!bean.pictures.isNullOrEmpty()) {
                // A new adapter is made on every bind, so a recycled grid never shows the pictures
                // of an earlier item.
                holder.gv_picture.adapter = ArticleImageAdapter(mContext, bean.pictures)

                // URLs are built in the same order as bean.pictures, so the grid position that was
                // clicked is also the image the browser opens on.
                val list = ArrayList<String>()
                for (pic in bean.pictures) {
                    list.add("https://api.circle-app.example/sso/image/$pic")
                }
                holder.gv_picture.setOnItemClickListener { parent, view, position, id ->
                    onItemClickListener?.onImageGalleryClick()
                    MNImageBrowser.with(mContext)
                        .setCurrentPosition(position)
                        .setImageEngine(GlideImageEngine())
                        .setImageList(list)
                        .setFullScreenMode(true)
                        .show()
                }
            }
        } else if(holder is ImageViewHolder) {
            if(!bean.pictures.isNullOrEmpty()) {
                val picture = "https://api.circle-app.example/sso/image/${bean.pictures[0]}"
                // The tag records which picture this view should now show. A recycled holder whose
                // earlier load finishes late fails the check in onResourceReady and is skipped.
                holder.iv_image.setTag(R.id.iv_image, picture)


                Glide.with(mContext)
                    .load(picture)
                    .into(object : SimpleTarget<Drawable>() {
                        // The first load only reads the image's natural size. The second load,
                        // below, draws it into iv_image at the computed size.
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            if (holder.iv_image.getTag(R.id.iv_image) != picture) {
                                return
                            }
                            val width = resource.intrinsicWidth
                            val height = resource.intrinsicHeight

                            val maxWidth = SizeUtils.dp2px(284f)
                            var maxHeight = SizeUtils.dp2px(180f)

                            // Scale down to fit the bounds while keeping the aspect ratio
                            var reqWidth = width
                            var reqHeight = height
                            // Height is limited first and width second, using integer division.
                            // For example, with bounds of 284x180 px, a 1000x600 image becomes
                            // 300x180 and then 284x170.
                            if (reqHeight > maxHeight) {
                                reqWidth = reqWidth * maxHeight / reqHeight
                                reqHeight = maxHeight
                            }
                            if (reqWidth > maxWidth) {
                                reqHeight = reqHeight * maxWidth / reqWidth
                                reqWidth = maxWidth
                            }

                            Glide.with(mContext)
                                .load(picture)
                                .override(reqWidth, reqHeight)
                                .into(holder.iv_image)
                        }
                    })

                // A single-item list lets the browser open at index 0 on this picture.
                val list = ArrayList<String>()
                list.add(picture)

                holder.iv_image.setOnClickListener {
                    onItemClickListener?.onImageGalleryClick()
                    MNImageBrowser.with(mContext)
                        .setCurrentPosition(0)
                        .setImageEngine(GlideImageEngine())
                        .setImageList(list)
                        .setFullScreenMode(true)
                        .show()
                }
            }
        }

        // Taps are dropped while OtherUtils.isFastClick() returns true. The position passed on is
        // the one captured when this row was bound.
        holder.iv_circle_action.setOnClickListener{
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            onItemClickListener?.onActionClick(position, bean)
        }

        holder.tv_share.setOnClickListener{
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            ArticleShareActivity.start(mContext, bean.id)
        }

        // The bean is changed in place so the new state holds when the row is rebound. The like
        // count never goes below 0, and the text is rebuilt with the same rule as during binding.
        holder.tv_zan.setOnClickListener{
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (bean.liked) {
                bean.liked = false
                bean.likeNum = if (bean!!.likeNum - 1 < 0) 0 else bean!!.likeNum - 1
            } else {
                bean.liked = true
                bean.likeNum = bean!!.likeNum + 1
            }

            holder.tv_zan.isSelected = bean.liked

            holder.tv_zan.text = if (bean.likeNum > 1000) {
                OtherUtils.numberFormatLocal(BigDecimal(bean.likeNum.toString()).divide(BigDecimal("1000"),2, RoundingMode.DOWN)
                    .stripTrailingZeros().toPlainString()) + "K"
            } else if (bean.likeNum > 0) {
                bean!!.likeNum.toString()
            } else {
                ""
            }
            // The listener is told after the local change and receives the new liked state.
            onItemClickListener?.onZanClick(bean.id.toLong(), bean.id.toLong(), bean.liked)
        }

        holder.tv_comment.setOnClickListener{
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            onItemClickListener?.onCommentClick(bean)
        }

        // Unlike the other buttons, this has no fast-click check, and it opens the circle's home
        // page using bean.gid.
        holder.civ_head.setOnClickListener{
            CircleHomeActivity.start(mContext, bean.gid)
        }

        holder.itemView.setOnClickListener {
            onItemClickListener?.onItemClick(bean)
        }
    }


    /**
     * Holds the views shared by all three layouts. Each layout must contain these ids, because a
     * missing view cannot be stored in these non-null fields and building the holder fails.
     */
    open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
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

    inner class TextViewHolder (view: View) : BaseViewHolder(view)

    inner class ImageViewHolder(view: View) : BaseViewHolder(view) {
        val iv_image: ImageView = itemView.findViewById(R.id.iv_image)
    }

    inner class GridViewHolder(view: View) : BaseViewHolder(view) {
        val gv_picture: NoScrollGridView = itemView.findViewById(R.id.gv_picture)
    }

    /**
     * Every call goes through a safe call, so with no listener set, taps only do their local work,
     * such as the like toggle or opening the browser.
     */
    interface OnItemClickListener{
        fun onItemClick(bean: CircleArticleBean)
        fun onActionClick(position: Int, bean:CircleArticleBean)
        fun onCommentClick(bean: CircleArticleBean)
        fun onZanClick(aid:Long, id:Long, liked:Boolean)
        fun onImageGalleryClick()
    }

    /**
     * These match the literal values used in getItemViewType and onCreateViewHolder. Those methods
     * use the numbers directly, so the two places must be changed together.
     */
    companion object {
        const val TYPE_TEXT = 0
        const val TYPE_IMAGE = 1
        const val TYPE_GRID = 2
    }
}
