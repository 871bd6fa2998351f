/*
 * Opens the team chat session for the current group's chatId, passing it even when null.
 */
package com.elmevex.royalq.circle

import net.gardavex.nim.session.SessionHelper

internal class OpenTeamChatAction(private val activity: CircleHomeActivity) : () -> Unit {
    override fun invoke() {
        SessionHelper.startTeamSession(activity, activity.groupBean?.chatId)
    }
}
