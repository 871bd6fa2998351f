/*
 * Grid adapter that shows one thumbnail cell per media message, from a list fixed at construction.
 * Each cell reuses its views through a holder stored in the view tag. When a local file exists the
 * cell loads it with Glide; otherwise it asks the NIM message service to download the attachment
 * and redraws the grid when that succeeds. Video messages also show their duration as mm:ss
 * through TimeUtils.convertDuration.
 */
package com.netease.nim.uikit.business.search.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.netease.nim.uikit.R
import com.netease.nim.uikit.business.search.TimeUtils
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.attachment.FileAttachment
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage

/**
 * 历史消息查询九宫格
 */
class MediaHistoryGridAdapter(val mContext: Context, val list: List<IMMessage>?) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getItem(position: Int): Any {
        return list!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list?.size ?: 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val v: View
        // Only freshly inflated cells look up their views; recycled cells take the holder from the
        // tag set here.
        if (convertView == null) {
            v = mInflater.inflate(R.layout.nim_item_message_history_media_grid, parent, false)
            holder = ViewHolder()
            holder.mIvThumb = v.findViewById(R.id.iv_thumb)
            holder.mTvLength = v.findViewById(R.id.tv_length)
            holder.mLlVideo = v.findViewById(R.id.ll_video)
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolder
        }

        val message = list!![position]
        // Every message in the list must carry a FileAttachment, or this cast throws.
        val attachment = message.attachment as FileAttachment

        if (!TextUtils.isEmpty(attachment.path)) {
            // The thumbnail path is preferred, and the full file path is used only when no
            // thumbnail path is set.
            val url = if (TextUtils.isEmpty(attachment.thumbPath)) attachment.path else attachment.thumbPath
            Glide.with(mContext).load(url).into(holder.mIvThumb!!)
        } else {
            // After a successful download the whole grid is redrawn, so getView runs again for
            // this cell. Failures and exceptions are ignored and leave the cell without an image.
            NIMClient.getService(MsgService::class.java).downloadAttachment(message, false).setCallback(object : RequestCallback<Void> {
                override fun onSuccess(param: Void?) {
                    notifyDataSetChanged()
                }

                override fun onFailed(code: Int) {

                }

                override fun onException(exception: Throwable?) {

                }
            })
        }

        // The video block is hidden again for other message types because a recycled cell may
        // still show it from an earlier video.
        if (message.msgType === MsgTypeEnum.video) {
            holder.mLlVideo?.visibility = View.VISIBLE
            val videoAttachment = message.attachment as VideoAttachment
            holder.mTvLength?.text = TimeUtils.convertDuration(videoAttachment.duration)
        } else {
            holder.mLlVideo?.visibility = View.GONE
        }

        return v
    }

    inner class ViewHolder {
        var mIvThumb: ImageView? = null
        var mTvLength: TextView? = null
        var mLlVideo: LinearLayout? = null
    }

}
