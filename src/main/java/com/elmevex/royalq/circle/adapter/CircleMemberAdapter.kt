/*
 * Shows a circle's members in a RecyclerView and puts a role header over the first row and over
 * the first non-admin row that follows an admin. The caller passes rows through setData and the
 * viewer's admin right through setAdmin, and each call rebinds every row. isOwner is fixed when
 * the adapter is built. Together with isAdmin it decides whether a row's action area is shown and
 * whether a tap goes to the listener, and the viewer's own row is always left out. Header rows use
 * TopViewHolder, which adds the role label, so onBindViewHolder checks the holder's type before
 * filling it.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.module.CircleMemberBean
import com.elmevex.royalq.util.AppUtil
import de.hdodenhof.circleimageview.CircleImageView
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.utils.UserInfo

class CircleMemberAdapter(val mContext: Context, val isOwner: Boolean) :
    RecyclerView.Adapter<CircleMemberAdapter.BaseViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * A null list gives zero items. The position-based methods read it with !!, because
     * RecyclerView only asks for positions below getItemCount.
     */
    private var list: List<CircleMemberBean>? = null
    private var isAdmin = false

    companion object {
        const val TYPE_TOP = 0
        const val TYPE_NORMAL = 1
    }

    fun setData(list: List<CircleMemberBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setAdmin(admin: Boolean) {
        isAdmin = admin
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    // A role header is shown on the first item and where the admins end and the members begin
    override fun getItemViewType(position: Int): Int {
        // For roles [admin, admin, member, member] this returns TOP, NORMAL, TOP, NORMAL. Position
        // 0 short-circuits, so index -1 is never read. Only an admin-to-non-admin step adds a
        // header, so a member followed by an admin gets none.
        var type = TYPE_NORMAL
        if (position == 0 || (list!![position - 1].role == "admin" && list!![position].role != "admin")) {
            type = TYPE_TOP
        }
        return type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder: BaseViewHolder
        if (viewType == TYPE_TOP) {
            val view = mInflater.inflate(R.layout.item_circle_member_top, parent, false)
            holder = TopViewHolder(view)
        } else {
            val view = mInflater.inflate(R.layout.item_circle_member, parent, false)
            holder = BaseViewHolder(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        val count = if (list == null) 0 else list!!.size
        return count
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position1: Int) {
        val position = position1
        val bean = list!![position]

        if (holder is TopViewHolder) {
            holder.tv_role.text = if (bean.role == "admin") mContext.getString(R.string.administrator) else mContext.getString(R.string.member)
        }

        AppUtil.loadHeadImage(mContext, bean.userId, holder.civ_head)
        holder.tv_name.text = bean.nickname

        // Viewers who are the owner or an admin see the action area on every row but their own,
        // and the mute label inside it shows only when bean.mute is set. The own-row test compares
        // against the current user's id through a safe call, so with no user bean held it compares
        // against null.
        if (isOwner || isAdmin) {
            if (bean.userId != UserInfo.getInstance().userBean?.id) {
                holder.ll_action.visibility = View.VISIBLE
                if (bean.mute) {
                    holder.tv_mute.visibility = View.VISIBLE
                } else {
                    holder.tv_mute.visibility = View.GONE
                }
            } else {
                holder.ll_action.visibility = View.GONE
            }
        } else {
            holder.ll_action.visibility = View.GONE
        }

        // The listener is replaced on every bind and keeps the position and bean from that bind.
        // Taps that isFastClick rejects are dropped. A tap reaches onItemClick only under the same
        // owner/admin and not-self conditions that show the action area, and the action view is
        // passed along with it.
        holder.itemView.setOnClickListener { v ->
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }

            if (isOwner || isAdmin) {
                if (bean.userId != UserInfo.getInstance().userBean?.id) {
                    if (onItemClickListener != null) {
                        onItemClickListener!!.onItemClick(position, bean, holder.ll_action)
                    }
                }
            }
        }

        // Only the last row shows its divider. With 4 items, positions 0 to 2 hide it and position
        // 3 shows it.
        if (position < list!!.size - 1) {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }
    }

    /**
     * It is open so that TopViewHolder can extend it. Both row layouts must hold all five ids,
     * because each field is non-null and is filled when the holder is created.
     */
    open inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val civ_head: CircleImageView = itemView.findViewById(R.id.civ_head)
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        val ll_action: LinearLayout = itemView.findViewById(R.id.ll_action)
        val tv_mute: TextView = itemView.findViewById(R.id.tv_mute)
        val divider: View = itemView.findViewById(R.id.divider)
    }

    /**
     * Used only for TYPE_TOP rows. Its layout must also have tv_role.
     */
    inner class TopViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val tv_role: TextView = itemView.findViewById(R.id.tv_role)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, item: CircleMemberBean, ll_action: View)
    }
}
