/*
 * Pages through a session's image and video messages. The query starts from an empty anchor
 * message of the same session and asks for at most 500 older messages of those two types. When it
 * answers, the list is reversed, the tapped message is added if absent, and the pager is built and
 * moved to that message. Until then the pager has no adapter.
 */
package com.netease.nim.uikit.business.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.netease.nim.uikit.R
import com.netease.nim.uikit.business.search.adapter.ImageGalleryPageAdapter
import com.netease.nim.uikit.common.activity.UI
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum

/**
 * The images and videos of a session, oldest first, paged full screen from the one tapped.
 */
class ImageGalleryActivity : UI() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nim_activity_image_gallery)
        // Comes from start; without this extra the cast fails.
        val message = intent.getSerializableExtra(EXTRA_MESSAGE) as IMMessage
        val pager = findViewById<HackyViewPager>(R.id.view_pager)
        NIMClient.getService(MsgService::class.java).queryMessageListByTypes(
            listOf(MsgTypeEnum.image, MsgTypeEnum.video),
            MessageBuilder.createEmptyMessage(message.sessionId, message.sessionType, 0),
            0, QueryDirectionEnum.QUERY_OLD, LOAD_COUNT, false
        ).setCallback(object : RequestCallbackWrapper<List<IMMessage>>() {
            override fun onResult(code: Int, result: List<IMMessage>?, exception: Throwable?) {
                // newest first from the query; shown oldest first, the tapped one put first if it did not come
                val messages = result.orEmpty().reversed().let { loaded ->
                    if (loaded.any { it.uuid == message.uuid }) loaded else listOf(message) + loaded
                }
                pager.adapter = ImageGalleryPageAdapter(this@ImageGalleryActivity, messages)
                // indexOfFirst gives -1 only when nothing matches, which the step above rules out;
                // coercing keeps the page at 0 or more in any case.
                pager.currentItem = messages.indexOfFirst { it.uuid == message.uuid }.coerceAtLeast(0)
            }
        })
    }

    companion object {
        private const val EXTRA_MESSAGE = "message"
        private const val LOAD_COUNT = 500

        @JvmStatic
        fun start(context: Context, message: IMMessage) {
            context.startActivity(Intent(context, ImageGalleryActivity::class.java).putExtra(EXTRA_MESSAGE, message))
        }
    }
}
