/*
 * Reports whether DemoNotificationListener holds notification access by matching it against the
 * enabled-listeners secure setting.
 */
package com.example.musicdeckdemo

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

object NotificationAccess {
    /** True when DemoNotificationListener is among the enabled notification listeners. */
    fun isEnabled(context: Context): Boolean {
        val component = ComponentName(context, DemoNotificationListener::class.java)
        // The setting holds colon-separated flattened component names; when it is absent, orEmpty
        // yields one blank entry that unflattens to null and matches nothing.
        return Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            .orEmpty()
            .split(':')
            .any { ComponentName.unflattenFromString(it) == component }
    }
}
