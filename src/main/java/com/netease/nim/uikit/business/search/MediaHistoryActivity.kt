/*
 * Lists the image and video messages of one session, grouped into buckets for display. init reads
 * the session id and type, attaches the adapter, and starts the first query. Each query asks the
 * message service for up to loadMsgCount older messages before anchor. The shared callback folds
 * the results into messageList, moves anchor to the last message returned, and queries again while
 * full pages come back. Only a short or null page hands messageList to the adapter.
 */
package com.netease.nim.uikit.business.search

import android.os.Bundle
import android.view.View

import com.netease.nim.uikit.R
import com.netease.nim.uikit.business.search.adapter.MediaHistoryListAdapter
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum

import io.dcloud.component.common.BaseSwipeActivity

import kotlinx.android.synthetic.main.nim_activity_message_history_media.*

import java.util.Date

class MediaHistoryActivity : BaseSwipeActivity() {

    private var sessionId: String? = null
    private var mMediaHistoryAdapter: MediaHistoryListAdapter? = null
    /**
     * These are the buckets of messages. New buckets and new members go in at index 0, so both end
     * up in the reverse of arrival order.
     */
    private val messageList = ArrayList<MutableList<IMMessage>>()
    /**
     * Page size; a page of exactly this many messages triggers another query.
     */
    private val loadMsgCount = 50
    private var sessionType: SessionTypeEnum? = null
    /**
     * Start point of the next query; it is null until the first page returns.
     */
    private var anchor: IMMessage? = null

    private var callback = object : RequestCallback<List<IMMessage>> {
        override fun onSuccess(result: List<IMMessage>?) {
            dismissLoadingDialog()
            if (result != null) {
                getMediaHistoryShowList(result)
                if (result.isNotEmpty()) {
                    anchor = result[result.size - 1];
                }
                // For example, 120 messages arrive as pages of 50, 50 and 20, which takes three
                // queries, and the adapter is set only after the third. With exactly 100, a third
                // query comes back empty and sets it.
                if (result.size == loadMsgCount) {
                    getLocalMediaHistory()
                } else {
                    mMediaHistoryAdapter?.setData(messageList)
                }
            } else {
                mMediaHistoryAdapter?.setData(messageList)
            }
            // This also runs after a full page, while the adapter has not yet been given the new
            // data.
            if (messageList.isEmpty()) {
                empty_view.visibility = View.VISIBLE
                lv_media.visibility = View.GONE
            } else {
                empty_view.visibility = View.GONE
                lv_media.visibility = View.VISIBLE
            }
        }

        // Only the dialog is dismissed; pages already gathered are not passed to the adapter.
        override fun onFailed(code: Int) {
            dismissLoadingDialog()
        }

        override fun onException(exception: Throwable?) {
            dismissLoadingDialog()
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.nim_activity_message_history_media
    }

    override fun init(savedInstanceState: Bundle?) {
        parseIntent()
        initView()
        getLocalMediaHistory()
    }

    private fun parseIntent() {
        val intent = intent;
        sessionId = intent?.getStringExtra("account")
        // The safe cast gives null when the extra is absent.
        sessionType = intent?.getSerializableExtra("type") as SessionTypeEnum?
    }

    private fun initView() {
        mMediaHistoryAdapter = MediaHistoryListAdapter(this)
        lv_media.adapter = mMediaHistoryAdapter
    }

    private fun getLocalMediaHistory() {
        var types = mutableListOf<MsgTypeEnum>()
        types.add(MsgTypeEnum.image)
        types.add(MsgTypeEnum.video)
        if (anchor == null) {
            // With no anchor yet, an empty message for this session with time 0 is built as the
            // query's starting point.
            anchor = MessageBuilder.
                createEmptyMessage(sessionId, sessionType, 0);
        }
        // Every query shows a dialog, and each callback path dismisses it.
        showLoadingDialog("")
        NIMClient.getService(MsgService::class.java)
            .queryMessageListByTypes(types, anchor, 0, QueryDirectionEnum.QUERY_OLD, loadMsgCount, false).setCallback(
                callback)
    }

    /**
     * 排序获取展示的集合
     */
    private fun getMediaHistoryShowList(searchList: List<IMMessage>) {
        var sublist = mutableListOf<IMMessage>()
        for (item in searchList) {
            // 如果是空集合，放入数据后处理下一条
            if (messageList.size == 0) {
                sublist.add(item)
                messageList.add(sublist)
                continue
            }
            // 不是空，判断列表第一个的时间：如果是同月，放本月列表
            val dateList = messageList[0]
            // Only the message at index 0 of the newest bucket is compared, which is the last one
            // added.
            val first = dateList[0]
            // If that message is from this week, the item joins the bucket only if it is from this
            // week too; otherwise it opens a new bucket at the front.
            if (TimeUtils.isThisWeek(first.time)) {
                if (TimeUtils.isThisWeek(item.time)) {
                    dateList.add(0, item)
                } else {
                    sublist = mutableListOf<IMMessage>()
                    sublist.add(item)
                    messageList.add(0, sublist)
                }
            } else if (!TimeUtils.isSameYearAndMonth(Date(item.time), Date(first.time))) {
                sublist = mutableListOf<IMMessage>()
                sublist.add(item)
                messageList.add(0, sublist)
            } else {
                dateList.add(0, item)
            }

        }
    }
}
