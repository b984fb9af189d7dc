/*
 * Runs a one-shot maintenance job as a foreground service: it clears the map SDK's ambient cache
 * and, only if that succeeds, packs the offline database. Progress goes out as local broadcasts:
 * one when work begins and one when it ends, carrying the error message or null. Every callback
 * outcome leads to the same teardown, which removes the notification and stops the service. The
 * started flag drops repeated start commands while a job is in flight, and the companion flag lets
 * other code ask whether an instance exists.
 */
package com.zendelix.showcase.offline

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.zendelix.navigation.R
import com.zendelix.showcase.AppIntents
import app.support.Logger

class PackDatabaseService :
    Service() {

    /**
     * Set when a job begins and cleared on finish or destroy; while true, further start commands
     * are ignored.
     */
    private var started = false

    private lateinit var offlineManager: OfflineManager

    private lateinit var broadcastManager: LocalBroadcastManager

    private lateinit var notificationBuilder: NotificationCompat.Builder

    /**
     * Shared by all three callback outcomes: a null error means both steps succeeded, otherwise it
     * is the message from whichever step failed, and the service is torn down right after sending.
     */
    private fun broadcastFinished(error: String?) {
        broadcastManager.sendBroadcast(
            Intent("com.zendelix.offline.PACK_DATABASE_FINISHED").putExtra(
                "pack_database_error", error
            )
        )
        finishWork()
    }

    private fun finishWork() {
        started = false
        // Passing true also removes the indeterminate notification posted in onStartCommand.
        stopForeground(true)
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Set on creation rather than on start, so isRunning reports true from the moment the
        // instance exists until onDestroy.
        serviceRunning = true
        offlineManager = OfflineManager.getInstance(this)
        broadcastManager = LocalBroadcastManager.getInstance(this)
        started = false

        // Prepare notification
        notificationBuilder = NotificationCompat.Builder(
            this, getString(R.string.notification_channel_offline_downloads_id)
        )
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.cache_setting_title))
            .setContentInfo("")
            .setContentText(getString(R.string.cache_setting_progress))
            .setProgress(100, 0, true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 1932,
                    AppIntents.storageScreenIntent(
                        this,
                        getString(R.string.preference_key_app_storage_screen),
                        getString(R.string.my_downloads)
                    ), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
    }

    override fun onDestroy() {
        super.onDestroy()
        started = false
        serviceRunning = false
    }

    override fun onStartCommand(
        intent: Intent, flags: Int, startId: Int
    ): Int {
        if (started) return START_NOT_STICKY
        started = true
        broadcastManager.sendBroadcast(Intent("com.zendelix.offline.PACK_DATABASE_STARTED"))
        // The service becomes foreground before the asynchronous work starts, so the job shows as
        // an ongoing notification; finishWork reverses this.
        startForeground(9, notificationBuilder.build())
        // Clear the ambient cache first, then pack the database
        offlineManager.clearAmbientCache(object : OfflineManager.FileSourceCallback {
            override fun onSuccess() {
                offlineManager.packDatabase(object : OfflineManager.FileSourceCallback {
                    override fun onSuccess() {
                        broadcastFinished(null)
                    }

                    override fun onError(message: String) {
                        Logger.log(
                            PackDatabaseService::class.java.name, "Map internal error while packing database: $message"
                        )
                        broadcastFinished(message)
                    }
                })
            }

            override fun onError(message: String) {
                Logger.log(
                    PackDatabaseService::class.java.name,
                    "Map internal error while clearing ambient database cache: $message",
                )
                broadcastFinished(message)
            }
        })
        // Returned at once, before either callback fires; not sticky means a killed service is not
        // recreated to redo the job.
        return START_NOT_STICKY
    }

    companion object {
        private var serviceRunning = false

        @JvmStatic
        fun isRunning(): Boolean {
            return serviceRunning
        }
    }
}
