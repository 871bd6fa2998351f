package com.netease.nim.uikit.business.search.bean

import com.netease.nimlib.sdk.msg.model.IMMessage

/**
 * One day cell of the message calendar: the day number, the day's time, and the day's first
 * message (null when none). The no-argument form is a blank cell before day 1.
 */
class MessageDayBean(val dayStr: String? = null, val time: Long = 0, val anchor: IMMessage? = null)
