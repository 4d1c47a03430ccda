/*
 * Tracks the device's active media sessions through MediaSessionManager, using the notification
 * listener component as the access credential, and keeps a cursor into the most recently fetched
 * list. start registers a change callback only once and only when notification access is on. stop
 * removes that callback. refresh, availableSources, select and cycle all share controllers and
 * controllerIndex, so cycle steps through whichever list the last refresh or availableSources call
 * stored.
 */
package com.example.musicdeckdemo

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler

class ActiveSessionController(
    context: Context,
    private val handler: Handler,
    private val onSessionsChanged: (Boolean) -> Unit
) {
    private val appContext = context.applicationContext
    private val listenerComponent = ComponentName(
        appContext,
        DemoNotificationListener::class.java
    )
    private var sessionManager: MediaSessionManager? = null

    private var controllerIndex = 0
    private var controllers: List<MediaController> = emptyList()
    private var selectedSourcePackage: String? = null

    /**
     * The callback runs on the handler and passes true only while no source package has been
     * selected.
     */
    private val sessionsChangedListener =
        MediaSessionManager.OnActiveSessionsChangedListener { _ ->
            handler.post { onSessionsChanged(selectedSourcePackage == null) }
        }

    fun start() {
        // Both checks make repeated calls no-ops. Without notification access the callback cannot
        // be registered, and a non-null sessionManager means it already is.
        if (!NotificationAccess.isEnabled(appContext) || sessionManager != null) return
        val manager = appContext.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        // sessionManager is assigned only after registration succeeds, so a failed start can be
        // retried and stop has nothing to remove.
        runCatching {
            manager.addOnActiveSessionsChangedListener(
                sessionsChangedListener,
                listenerComponent,
                handler
            )
        }.onSuccess { sessionManager = manager }
    }

    fun stop() {
        sessionManager?.let { manager ->
            runCatching {
                manager.removeOnActiveSessionsChangedListener(sessionsChangedListener)
            }
        }
        sessionManager = null
    }

    /**
     * With preferPlaying and sessions [A paused with metadata, B playing with metadata], this
     * picks index 1. If no session is playing with metadata, it picks the first one with metadata,
     * and if none has metadata, -1 is coerced to 0. Without preferPlaying, the old index wraps by
     * modulo, so index 3 over 2 sessions gives 1.
     */
    fun refresh(preferPlaying: Boolean): MediaController? {
        controllers = queryActiveSessions()
        if (controllers.isEmpty()) {
            controllerIndex = 0
            return null
        }
        // A selected source wins; if it is gone, fall back to the usual choice
        controllerIndex = selectedSourcePackage
            ?.let { selected -> controllers.indexOfFirst { it.packageName == selected } }
            ?.takeIf { it >= 0 }
            ?: when {
                preferPlaying -> controllers
                    .indexOfFirst {
                        it.playbackState?.state == PlaybackState.STATE_PLAYING &&
                            it.metadata != null
                    }
                    .takeIf { it >= 0 }
                    ?: controllers
                        .indexOfFirst { it.metadata != null }
                        .coerceAtLeast(0)
                else -> controllerIndex % controllers.size
            }
        return controllers[controllerIndex]
    }

    fun availableSources(): List<MediaController> {
        // Only the first controller per package is kept, and this reduced list replaces
        // controllers, so cycle then steps over one entry per package.
        controllers = queryActiveSessions().distinctBy { it.packageName }
        controllerIndex = if (controllers.isEmpty()) {
            0
        } else {
            controllerIndex % controllers.size
        }
        return controllers
    }

    fun select(controller: MediaController) {
        selectedSourcePackage = controller.packageName
        // The index follows the chosen session token in the cached list and stays unchanged if
        // that token is absent. Pinning by package lets refresh find the source again after its
        // session is recreated.
        controllerIndex = controllers
            .indexOfFirst { it.sessionToken == controller.sessionToken }
            .takeIf { it >= 0 }
            ?: controllerIndex
    }

    fun cycle(): MediaController? {
        if (controllers.isEmpty()) return null
        controllerIndex = (controllerIndex + 1) % controllers.size
        return controllers[controllerIndex]
    }

    fun uniquePackageCount(): Int {
        return controllers.map { it.packageName }.distinct().size
    }

    fun getControllers(): List<MediaController> = controllers

    fun getSelectedSourcePackage(): String? = selectedSourcePackage

    /**
     * Any failure, such as missing notification access, is reported as an empty list.
     */
    private fun queryActiveSessions(): List<MediaController> {
        val manager = appContext.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        return runCatching {
            manager.getActiveSessions(listenerComponent)
        }.getOrDefault(emptyList())
    }
}
