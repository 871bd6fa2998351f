/*
 * Lists a chat session's local message history grouped by month, keeping one message per day, in a
 * ListView. init reads the session from the intent, binds the adapter and starts a query for 100
 * messages at a time. Each page goes to the callback, which merges it into messageTimeList. It
 * moves the anchor to the page's last message and queries again while pages come back full. The
 * adapter gets the groups once a short page, a failure or an exception ends the chain.
 */
package com.netease.nim.uikit.business.search

import android.os.Bundle
import android.view.View
import android.widget.ListView
import com.netease.nim.uikit.R
import com.netease.nim.uikit.business.search.adapter.SelectDateAdapter
import com.netease.nim.uikit.common.util.sys.TimeUtil
import com.netease.nim.uikit.widget.NimEmptyView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import io.dcloud.component.common.BaseSwipeActivity
import java.util.Date

class SelectDateActivity : BaseSwipeActivity() {
    /**
     * Set in initView before the first query, so callbacks only reach a null adapter if they
     * arrive before that.
     */
    private var mSelectDateAdapter: SelectDateAdapter? = null

    // 本地消息记录加载
    private var anchor: IMMessage? = null

    // 数据
    private val messageTimeList: MutableList<MutableList<IMMessage>> = ArrayList()

    // 聊天对象 ID
    private var sessionId: String? = null

    // 聊天对象类型
    private var sessionType: SessionTypeEnum? = null

    // 每次加载的消息条数
    private val loadMsgCount = 100
    private var callback: RequestCallback<List<IMMessage>?> = object : RequestCallback<List<IMMessage>?> {
        override fun onSuccess(param: List<IMMessage>?) {
            dismissLoadingDialog()
            param?.let {
                getMonthShowList(it)
                if (it.isNotEmpty()) {
                    // The next query starts from this message, so each page continues where the
                    // last one ended.
                    anchor = it[it.size - 1]
                }
                // A full page means more may remain. If the total is an exact multiple of 100, one
                // extra query returns an empty page, which ends the chain.
                if (it.size == loadMsgCount) {
                    // 继续加载
                    getLocalHistory()
                } else {
                    mSelectDateAdapter?.setData(messageTimeList)
                }
            } ?: mSelectDateAdapter?.setData(messageTimeList)

            // This runs after every page, including the pages that only lead to another query.
            if (messageTimeList.isEmpty()) {
                findViewById<NimEmptyView>(R.id.empty_view).visibility = View.VISIBLE
                findViewById<ListView>(R.id.lv_select_date).visibility = View.GONE
            } else {
                findViewById<NimEmptyView>(R.id.empty_view).visibility = View.GONE
                findViewById<ListView>(R.id.lv_select_date).visibility = View.VISIBLE
            }
        }

        // The dialog is closed, and groups collected so far are passed to the adapter.
        override fun onFailed(code: Int) {
            dismissLoadingDialog()
            mSelectDateAdapter?.setData(messageTimeList)
        }

        // Same as onFailed: partial groups are still shown.
        override fun onException(exception: Throwable?) {
            dismissLoadingDialog()
            mSelectDateAdapter?.setData(messageTimeList)
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.nim_activity_select_date
    }

    override fun init(savedInstanceState: Bundle?) {
        parseIntent()
        initView()
        //加载聊天历史数据
        getLocalHistory()
    }

    private fun parseIntent() {
        this.sessionId = intent?.getStringExtra("account")
        // This reads the "type" extra. The nullable cast yields null when the extra is missing.
        this.sessionType = intent?.getSerializableExtra("type") as SessionTypeEnum?
    }

    private fun initView() {
        mSelectDateAdapter = SelectDateAdapter(this)
        findViewById<ListView>(R.id.lv_select_date).adapter = mSelectDateAdapter
    }

    /**
     * 获取本地历史记录
     */
    private fun getLocalHistory() {
        // The anchor is null only before the first page. Later calls reuse the anchor the callback
        // stored.
        if (anchor == null) {
            anchor = MessageBuilder.createEmptyMessage(sessionId, sessionType, 0)
        }
        // Each page opens the dialog again, and every callback branch closes it.
        showLoadingDialog("")
        NIMClient.getService(MsgService::class.java)
            .queryMessageListEx(anchor, QueryDirectionEnum.QUERY_OLD, loadMsgCount, false)
            .setCallback(callback)
    }


    /**
     * Each message is compared only with the first message of group 0. For messages processed as A
     * (Mar 5), B (Mar 5), C (Mar 3), D (Feb 20), the result is [[A]], then [[B]], then [[C,B]],
     * then [[D],[C,B]].
     */
    private fun getMonthShowList(searchList: List<IMMessage>) {
        var list = mutableListOf<IMMessage>()
        for (message in searchList) {
            if (messageTimeList.size == 0) {
                list.add(message)
                messageTimeList.add(list)
                continue
            }
            val first = messageTimeList[0]
            val firstMessage = first[0]
            if (!TimeUtils.isSameYearAndMonth(Date(message.time), Date(firstMessage.time))) {
                list = mutableListOf()
                list.add(message)
                messageTimeList.add(0, list)
            } else {
                //如果是同一天就不添加
                if (!TimeUtil.isSameDay(
                        Date(message.time),
                        Date(firstMessage.time)
                    )
                ) {
                    first.add(0, message)
                } else first[0] = message
            }
        }
    }

}
