package com.zendelix.showcase

import android.app.Application
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import app.fragments.AnalyticsEvents
import app.fragments.AnalyticsHooks
import app.fragments.AppInitializer
import app.fragments.CrashlyticsAccess
import app.fragments.MapSnapshotBitmapLoader
import app.support.ProcessUtils
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory
import com.zendelix.showcase.settings.AppSettings
import com.zendelix.thueringerwald.R
import features.FeatureFlags

/**
 * The app. Its side processes (sync, lost-device) set nothing up.
 */
class OAApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        if (ProcessUtils.isSyncProcess(this) || ProcessUtils.isLostProcess(this)) {
            return
        }
        AppInitializer.init(this)
        CrashlyticsAccess.init(this)
        AnalyticsHooks.init(this)
        AnalyticsEvents.initAnalytics(this)
        PluggableBitmapCreatorFactory.addLoader(this, MapSnapshotBitmapLoader(this))
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(getString(R.string.notification_channel_offline_downloads_id), NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.notification_channel_offline_downloads_name))
                .build()
        )
    }

    companion object {
        /** The app's developer settings. */
        @JvmStatic
        fun settings(context: Context): AppSettings = AppSettings(context.applicationContext ?: context)

        /** The developer settings while the developer mode is on; null otherwise. */
        @JvmStatic
        fun developerSettings(context: Context): AppSettings? =
            settings(context).takeIf { it.isDeveloperModeActive() }

        /** The features being tried out while their developer switch is on; null otherwise. */
        @JvmStatic
        fun getFeatureFlags(context: Context): FeatureFlags? = FeatureFlags.takeIf { it.isEnabled(context) }

        /** Starts the user's session: every repository syncs with the server. */
        @JvmStatic
        fun initSession(context: Context) {
            RepositoryManager.instance(context).requestSync(Repository.Type.values().toList())
        }
    }
}
