package io.dcloud.baselib.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object JumpUtils {
    /**
     * Opens the url in whichever app handles it, usually the browser.
     */
    fun gotoOtherApp(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
