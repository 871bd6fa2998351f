/*
 * Lists likes the user received, one row per LikeMeBean, showing the liker's avatar, nickname, the
 * date and the first picture of the liked item when it has any. setData replaces the list and
 * redraws every row. Tapping a row opens ArticleDetailActivity for the liked article, unless
 * OtherUtils flags the tap as too fast or the article id is empty or zero.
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
import com.elmevex.royalq.circle.ArticleDetailActivity
import com.elmevex.royalq.module.LikeMeBean
import com.elmevex.royalq.util.AppUtil
import de.hdodenhof.circleimageview.CircleImageView
import io.dcloud.baselib.util.OtherUtils
import java.text.SimpleDateFormat

class ZanMeAdapter(val mContext: Context): RecyclerView.Adapter<ZanMeAdapter.ViewHolder>() {

    private var list: MutableList<LikeMeBean>? = null
    private val mInflater: LayoutInflater
    /**
     * Date only, with no time of day; createdAt is read as epoch milliseconds.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    fun setData(list: MutableList<LikeMeBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.item_zan_me, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean: LikeMeBean = list!![position]
        AppUtil.loadHeadImage(mContext, bean.userId, holder.itemView.findViewById<CircleImageView>(R.id.civ_head))
        holder.itemView.findViewById<TextView>(R.id.tv_nickname).text = bean.nickname
        holder.itemView.findViewById<TextView>(R.id.tv_time).text = sdf.format(bean.createdAt)
        // Only the first picture is loaded; when there are none, the icon is hidden so that a
        // recycled row does not keep an old image.
        if (!bean.pictures.isNullOrEmpty()) {
            holder.itemView.findViewById<ImageView>(R.id.iv_icon).visibility = View.VISIBLE
            Glide.with(mContext).load("https://api.sample-host.example/sso/image/" + bean.pictures?.get(0)).into(holder.itemView.findViewById<ImageView>(R.id.iv_icon))
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_icon).visibility = View.GONE
        }
        // The listener is set again on each bind and captures this row's bean, replacing the one
        // left from the row's earlier use.
        holder.itemView.setOnClickListener {
            if (!OtherUtils.isFastClick()) {
                // Only open the article when a valid article id is present
                if (bean.aid.isNotEmpty() && bean.aid.toLong() != 0L) {
                    ArticleDetailActivity.start(mContext, bean.aid, false, false, null, null)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return if (null == list) 0 else list!!.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
