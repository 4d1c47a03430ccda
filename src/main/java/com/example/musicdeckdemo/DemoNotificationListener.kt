/*
 * Declares a notification listener service that overrides none of its callbacks.
 */
package com.example.musicdeckdemo

import android.service.notification.NotificationListenerService

class DemoNotificationListener : NotificationListenerService()
