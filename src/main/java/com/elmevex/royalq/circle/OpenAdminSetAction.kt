/*
 * Opens the circle admin settings screen from the circle home activity.
 */
package com.elmevex.royalq.circle

import android.content.Intent

internal class OpenAdminSetAction(private val activity: CircleHomeActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, CircleAdminSetActivity::class.java))
    }
}
