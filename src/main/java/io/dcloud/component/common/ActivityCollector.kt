package io.dcloud.component.common

import android.app.Activity

/**
 * The app's open screens, oldest first; each base activity adds itself in onCreate and leaves in
 * onDestroy.
 */
object ActivityCollector {
    private val activities = mutableListOf<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    /**
     * The newest open screen of exactly this class, or null.
     */
    fun getActivity(clazz: Class<*>): Activity? = activities.lastOrNull { it.javaClass == clazz }

    fun getTopActivity(): Activity? = activities.lastOrNull()

    /**
     * Finishes every open screen except those of the class kept.
     */
    fun finishAll(keep: Class<*>? = null) {
        activities.filter { it.javaClass != keep && !it.isFinishing }.forEach { it.finish() }
    }
}
