/*
 * Asks the user to confirm a join request for the activity's current group, showing the group's
 * name, and on confirm has the activity join that group's chat.
 */
package com.elmevex.royalq.circle

import androidx.appcompat.app.AlertDialog
import com.elmevex.royalq.R

internal class ApplyJoinGroupAction(private val activity: CircleHomeActivity) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.apply_join))
            .setMessage(activity.groupBean!!.name)
            .setNegativeButton(activity.resources.getString(R.string.cancel), null)
            .setPositiveButton(activity.resources.getString(R.string.confirm)) { dialog, _ ->
                dialog.dismiss()
                // Both groupBean and its chatId must be non-null by the time the user confirms,
                // because the !! asserts throw otherwise.
                activity.joinGroup(activity.groupBean!!.chatId!!)
            }.show()
    }
}
