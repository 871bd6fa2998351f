/*
 * Shows a list of security log entries, with a date header row at the start of each calendar day.
 * The caller passes the entries to setData. getItemViewType then compares each entry's createAt
 * with the entry before it to pick a header or plain row. onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills the shared title, time and unread views, plus the date on
 * header rows. Tapping a row marks the bean read in place, redraws it and opens the detail screen
 * for that bean.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.member.SecurityLogDetailActivity
import com.elmevex.royalq.module.SecurityLogBean
import com.elmevex.royalq.util.TimeUtil

import io.dcloud.baselib.util.OtherUtils

import java.text.SimpleDateFormat
import java.util.Locale

class SecurityLogAdapter(
    val mContext: Context
) : RecyclerView.Adapter<SecurityLogAdapter.BaseViewHolder>() {
    private val mInflater = LayoutInflater.from(mContext)
    /**
     * Both formats read createAt as epoch milliseconds in the device's default time zone. The
     * header row shows only the day, for example 2024-03-05, and every row shows the full
     * timestamp.
     */
    private val dateSdf = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    private val timeSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
    /**
     * Holds the caller's list as passed, not a copy. The methods below use list!! and expect it to
     * be set whenever the item count is above zero.
     */
    private var list: List<SecurityLogBean>? = null

    fun setData(list: List<SecurityLogBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    companion object {
        const val TYPE_TOP = 0
        const val TYPE_NORMAL = 1
    }

    override fun getItemViewType(position: Int): Int {
        var type = TYPE_NORMAL
        // A date header starts the list and every new day
        if (position == 0 || (list!![position].createAt != 0L &&
            !TimeUtil.isSameDate(list!![position - 1].createAt, list!![position].createAt))
        ) {
            type = TYPE_TOP
        }
        return type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val viewHolder = if (viewType == TYPE_TOP) {
            val view = mInflater.inflate(R.layout.item_security_log_title, parent, false)
            TopViewHolder(view)
        } else {
            val view = mInflater.inflate(R.layout.item_security_log, parent, false)
            ViewHolder(view)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val bean = list!![position]
        holder.tv_title.text = when (bean.type) {
            "login" -> {
                when {
                    // Only an explicit false in props counts. A missing key, a null value or a
                    // null props map falls through to the next check, so a device change takes
                    // priority over an IP change.
                    bean.props?.get("isDeviceId") as Boolean? == false ->
                        mContext.getString(R.string.login_device_change)
                    bean.props?.get("isGeoIp") as Boolean? == false ->
                        mContext.getString(R.string.login_ip_change)
                    else -> mContext.getString(R.string.login_success)
                }
            }
            "withdraw" -> mContext.getString(R.string.withdraw_success)
            "googleBind" -> mContext.getString(R.string.google_bind)
            "googleCancel" -> mContext.getString(R.string.google_unbind)
            "setMobile" -> mContext.getString(R.string.open_sms_verification)
            "changeMobile" -> mContext.getString(R.string.change_sms_verification)
            "changeEmail" -> mContext.getString(R.string.email_reset)
            "changePwd" -> mContext.getString(R.string.login_pwd_reset)
            "changeFundPwd" -> mContext.getString(R.string.fund_pwd_reset)
            "setVerifyAnswer" -> mContext.getString(R.string.turn_on_question)
            "openAddrWhite" -> mContext.getString(R.string.turn_on_white)
            "closeAddrWhite" -> mContext.getString(R.string.turn_off_white)
            else -> bean.type
        }
        // SimpleDateFormat.format accepts a Long and reads it as milliseconds since the epoch.
        holder.tv_time.text = timeSdf.format(bean.createAt)
        if (bean.is_read) {
            holder.iv_unread.visibility = View.GONE
        } else {
            holder.iv_unread.visibility = View.VISIBLE
        }
        // Only header rows have a date view, so plain rows skip this step.
        if (holder is TopViewHolder) {
            holder.tv_date.text = dateSdf.format(bean.createAt)
        }

        // Rapid repeated taps are ignored. The read flag is set on the shared bean before the row
        // is redrawn, so rebinding hides the unread dot.
        holder.ll_content.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            bean.is_read = true
            notifyItemChanged(position)
            SecurityLogDetailActivity.start(mContext, bean)
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    /**
     * Both item layouts must contain these four ids, because each holder looks them up once when
     * it is created and reuses them across binds.
     */
    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_title: TextView = itemView.findViewById(net.gardavex.nim.R.id.tv_title)
        val tv_time: TextView = itemView.findViewById(net.gardavex.nim.R.id.tv_time)
        val iv_unread: ImageView = itemView.findViewById(com.royalq.royalq.R.id.iv_unread)
        val ll_content: LinearLayout = itemView.findViewById(com.royalq.royalq.R.id.ll_content)
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView)

    inner class TopViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val tv_date: TextView = itemView.findViewById(com.royalq.royalq.R.id.tv_date)
    }
}
