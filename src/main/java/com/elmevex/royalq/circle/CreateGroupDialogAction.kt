/*
 * Asks the user to confirm creating a group for the circle and, only after confirmation, calls the
 * activity's createGroup.
 */
package com.elmevex.royalq.circle

import androidx.appcompat.app.AlertDialog
import com.elmevex.royalq.R

internal class CreateGroupDialogAction(private val activity: CircleHomeActivity) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(activity)
            .setMessage(activity.resources.getString(R.string.create_circle_group))
            .setNegativeButton(activity.resources.getString(R.string.cancel), null)
            .setPositiveButton(activity.resources.getString(R.string.confirm)) { dialog, _ ->
                dialog.dismiss()
                // The dialog is dismissed before createGroup runs.
                activity.createGroup()
            }.show()
    }
}
