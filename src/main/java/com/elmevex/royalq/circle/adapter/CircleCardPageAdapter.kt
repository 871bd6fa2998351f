/*
 * Shows a group's invite card as a fixed two-page RecyclerView, where position 0 uses the first
 * card layout and position 1 uses the second. Page one shows the group name, ID, an invite line,
 * the owner's avatar, a cover image and a QR code. Page two shows the name, the admin nickname and
 * a QR code. Both pages read the nullable groupBean when they are bound and stay unfilled while it
 * is null. The QR code encodes a community link built from the configured invite host, and it is
 * drawn only when that host is non-empty.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.uuzuche.lib_zxing.activity.CodeUtils

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.utils.UserInfo

/**
 * groupBean is read only inside onBindViewHolder, so a new value appears only on views that are
 * bound after it is assigned.
 */
class CircleCardPageAdapter(val mContext: Context, var groupBean: GroupBean?) :
    RecyclerView.Adapter<CircleCardPageAdapter.ViewHolder>() {

    companion object {
        const val TYPE_PAGE1 = 0
        const val TYPE_PAGE2 = 1
    }

    private val mInflater: LayoutInflater by lazy {
        LayoutInflater.from(mContext)
    }

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class Page1ViewHolder(itemView: View) : ViewHolder(itemView) {
        val tv_name = itemView.findViewById<TextView>(com.royalq.royalq.R.id.tv_name)
        val tv_id = itemView.findViewById<TextView>(com.royalq.royalq.R.id.tv_id)
        val iv_icon = itemView.findViewById<ImageView>(net.gardavex.nim.R.id.iv_icon)
        val civ_head = itemView.findViewById<CircleImageView>(com.royalq.royalq.R.id.civ_head)
        val iv_qrcode = itemView.findViewById<ImageView>(com.royalq.royalq.R.id.iv_qrcode)
        val tv_invite_title = itemView.findViewById<TextView>(R.id.tv_invite_title)
    }

    inner class Page2ViewHolder(itemView: View) : ViewHolder(itemView) {
        val tv_name = itemView.findViewById<TextView>(com.royalq.royalq.R.id.tv_name)
        val tv_nickname = itemView.findViewById<TextView>(net.gardavex.nim.R.id.tv_nickname)
        val iv_qrcode = itemView.findViewById<ImageView>(com.royalq.royalq.R.id.iv_qrcode)
    }

    /**
     * Only position 0 maps to the first page, and every other position maps to the second; with
     * the count fixed at two, that means position 1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_PAGE1
        } else {
            TYPE_PAGE2
        }
    }

    /**
     * onBindViewHolder chooses its branch by holder class rather than by viewType, so each layout
     * must stay paired with its matching holder subclass here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = if (viewType == TYPE_PAGE1) {
            val view = mInflater.inflate(R.layout.page_card1, parent, false)
            Page1ViewHolder(view)
        } else {
            val view = mInflater.inflate(R.layout.page_card2, parent, false)
            Page2ViewHolder(view)
        }
        return holder
    }

    /**
     * The count is two whatever groupBean holds, so both pages exist even before any group data is
     * set.
     */
    override fun getItemCount(): Int {
        return 2
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is Page1ViewHolder) {
            groupBean?.let { groupBean ->
                holder.tv_name.text = groupBean.name
                holder.tv_id.text = "ID: ${groupBean.id}"
                // The current user's nickname fills the first format argument and the group's
                // nickname fills the second.
                holder.tv_invite_title.text = mContext.getString(R.string.invite_circle)
                    .format(UserInfo.getInstance().userBean?.nickname, groupBean.nickname)
                AppUtil.loadHeadImage(
                    mContext,
                    groupBean.userId,
                    holder.civ_head
                )
                // Only the first picture ID is used, appended to a fixed image base URL; a null or
                // empty list falls back to the default head drawable with the same 8dp corner
                // arguments.
                val pictures = groupBean.pictures
                if (!pictures.isNullOrEmpty()) {
                    AppUtil.loadCornerImage(
                        mContext,
                        "https://api.circle-app.example/sso/image/" + pictures[0],
                        SizeUtils.dp2px(8f),
                        0,
                        SizeUtils.dp2px(8f),
                        0,
                        holder.iv_icon
                    )
                } else {
                    AppUtil.loadCornerImage(
                        mContext,
                        R.drawable.ic_default_head,
                        SizeUtils.dp2px(8f),
                        0,
                        SizeUtils.dp2px(8f),
                        0,
                        holder.iv_icon
                    )
                }
                // When the invite host is null or empty, the QR view is left untouched rather than
                // cleared.
                val inviteHost = SystemCenter.getInstance().getInviteHost()
                if (inviteHost.isNullOrEmpty().not()) {
                    refreshQrcode(groupBean.id, holder.iv_qrcode)
                }
            }
        } else if (holder is Page2ViewHolder) {
            groupBean?.let { groupBean ->
                holder.tv_name.text = groupBean.name
                holder.tv_nickname.text =
                    mContext.getString(R.string.circle_admin) + "：" + groupBean.nickname
                val inviteHost = SystemCenter.getInstance().getInviteHost()
                if (inviteHost.isNullOrEmpty().not()) {
                    refreshQrcode(groupBean.id, holder.iv_qrcode)
                }
            }
        }

    }

    /**
     * The QR bitmap is square, 100dp converted to pixels on each side, and encodes host +
     * "/community/" + id.
     */
    private fun refreshQrcode(id: String, imageView: ImageView) {
        val size = SizeUtils.dp2px(100f)
        val inviteHost = SystemCenter.getInstance().getInviteHost()
        var host = if (inviteHost.isNullOrEmpty().not()) {
            SystemCenter.getInstance().getInviteHost()!!
        } else {
            "https://www.circle-app.example/s"
        }
        // Drop the short-link suffix so the community path can be appended
        if (host.endsWith("/s")) {
            host = host.substring(0, host.length - 2)
        }
        imageView.setImageBitmap(
            CodeUtils.createImage(
                host + "/community/" + id,
                size,
                size,
                null
            )
        )
    }
}
