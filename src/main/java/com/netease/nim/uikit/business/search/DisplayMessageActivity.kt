/*
 * Shows one message followed by up to 100 later messages of the same session from the NIM message
 * service. start puts the anchor message in the intent. init reads it, sets the title from its
 * session, shows the anchor at once and appends the queried messages when the callback returns.
 */
package com.netease.nim.uikit.business.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.netease.nim.uikit.R
import com.netease.nim.uikit.business.uinfo.UserInfoHelper
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import io.dcloud.component.common.BaseSwipeActivity

/**
 * Chat history from one message on: the message and those after it in its session, shown as in
 * the chat window.
 */
class DisplayMessageActivity : BaseSwipeActivity() {
    /**
     * The adapter uses this list directly. The anchor is added first, so the query results always
     * come after it.
     */
    private val items = ArrayList<IMMessage>()

    override fun getLayoutId(): Int = R.layout.nim_activity_display_message

    override fun init(savedInstanceState: Bundle?) {
        // The screen expects to be opened through start, which always puts this extra; without it
        // this cast fails.
        val anchor = intent.getSerializableExtra(EXTRA_ANCHOR) as IMMessage
        mTitleBar?.setTitle(UserInfoHelper.getUserTitleName(anchor.sessionId, anchor.sessionType))
        val adapter = BaseMultiItemFetchLoadAdapter(items)
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        items.add(anchor)
        NIMClient.getService(MsgService::class.java)
            .queryMessageListEx(anchor, QueryDirectionEnum.QUERY_NEW, LOAD_COUNT, true)
            .setCallback(object : RequestCallbackWrapper<List<IMMessage>>() {
                override fun onResult(code: Int, result: List<IMMessage>?, exception: Throwable?) {
                    // A null result leaves only the anchor on screen; the result code is not
                    // looked at.
                    result ?: return
                    items.addAll(result)
                    adapter.notifyDataSetChanged()
                }
            })
    }

    companion object {
        private const val EXTRA_ANCHOR = "anchor"
        private const val LOAD_COUNT = 100

        @JvmStatic
        fun start(context: Context, anchor: IMMessage) {
            context.startActivity(Intent(context, DisplayMessageActivity::class.java).putExtra(EXTRA_ANCHOR, anchor))
        }
    }
}
