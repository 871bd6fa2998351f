/*
 * Shows article pictures as rounded images: each Long in the list is appended to the image
 * endpoint prefix and loaded with 7dp corners. getView inflates item_article_image only when no
 * recycled view is given. It keeps the ImageView in a ViewHolder stored as the view's tag and
 * reads it back on reuse.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.elmevex.royalq.R
import com.elmevex.royalq.util.AppUtil

import io.dcloud.baselib.util.SizeUtils

class ArticleImageAdapter(val mContext: Context, val list: List<Long>): BaseAdapter() {

    private val mInflater: LayoutInflater

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        // No more than nine cells are shown, so a list of 12 ids yields 9 and ids past index 8 are
        // never loaded.
        return if (list.size <= 9) list.size else 9
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val viewHolder: ViewHolder
        var currentView = convertView
        if (currentView == null) {
            currentView = mInflater.inflate(R.layout.item_article_image, parent, false)
            viewHolder = ViewHolder()
            //id初始化
            viewHolder.iv_image = currentView.findViewById<ImageView>(com.royalq.royalq.R.id.iv_image)
            //缓存ViewHolder
            currentView.tag = viewHolder
        } else {
            // A recycled view with no tag throws here instead of binding, so these views must
            // carry the holder set in the branch above.
            val currentTag = currentView.tag ?: throw NullPointerException("null cannot be cast to non-null type com.elmevex.royalq.circle.adapter.ArticleImageAdapter.ViewHolder")
            viewHolder = currentTag as ViewHolder
        }

        AppUtil.loadCornerImage(mContext, "https://api.app.example/sso/image/" + list[position], SizeUtils.dp2px(7f), viewHolder.iv_image!!)
        return currentView!!
    }

    inner class ViewHolder {
        var iv_image: ImageView? = null
    }

}
