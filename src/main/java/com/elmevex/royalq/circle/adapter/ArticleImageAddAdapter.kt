/*
 * Shows the pictures chosen for an article followed by a trailing add tile, with no more than nine
 * cells. setData replaces the list and asks the adapter view to redraw. getView reuses a tagged
 * ViewHolder and chooses for each position whether to draw the add drawable or a picture.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.ImageUploadBean
import com.elmevex.royalq.util.AppUtil

import io.dcloud.baselib.util.SizeUtils

class ArticleImageAddAdapter(val mContext: Context) : BaseAdapter() {

    /**
     * Stays null until setData is called; getCount and getView treat null as an empty list, while
     * getItem does not.
     */
    private var list: MutableList<ImageUploadBean>? = null
    private val mInflater: LayoutInflater

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    fun setData(list: MutableList<ImageUploadBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Any {
        return list!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        if (list.isNullOrEmpty()) return 1
        // For example, 3 pictures give 4 cells with the add tile last, while 9 or more pictures
        // give 9 cells and no add tile.
        return if (list?.size!! >= 9 ) 9 else (list?.size!! + 1)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val viewHolder: ViewHolder
        var currentView = convertView
        if (currentView == null) {
            currentView = mInflater.inflate(R.layout.item_article_image, parent, false)
            viewHolder = ViewHolder()
            //id初始化
            viewHolder.iv_image = currentView.findViewById(com.royalq.royalq.R.id.iv_image)
            //缓存ViewHolder
            currentView.tag = viewHolder
        } else {
            val currentTag = currentView.tag ?: throw NullPointerException("null cannot be cast to non-null type com.elmevex.royalq.circle.adapter.ArticleImageAddAdapter.ViewHolder")
            viewHolder = currentTag as ViewHolder
        }

        // Any position at or past the list size is the add tile, so with a null list position 0
        // draws it.
        if (position >= (list?.size ?: 0)) {
            AppUtil.loadCornerImage(mContext, R.drawable.ic_img_add, SizeUtils.dp2px(7f), viewHolder.iv_image!!)
        } else {
            // A local filePath is used when present; otherwise the server name in pictrue is
            // appended to the image endpoint prefix.
            val fileUrl = if (list!![position].filePath != null) list!![position].filePath else "https://api.app.example/sso/image/" + list!![position].pictrue
            AppUtil.loadCornerImage(mContext, fileUrl!!, SizeUtils.dp2px(7f), viewHolder.iv_image!!)
        }
        return currentView!!
    }

    inner class ViewHolder {
        var iv_image: ImageView? = null
    }

}
