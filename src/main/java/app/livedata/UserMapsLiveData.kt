/*
 * Combines the user profile and the project map configuration into one UserMaps value, with one
 * instance per Application obtained through the companion. Each user emission goes to
 * UserCallback, which compares the pro level and lastModifiedAt with the values kept in UserCache
 * and, when they differ, loads the map configuration again without cache. Each configuration
 * emission goes to ConfigCallback, which publishes UserMaps, stores lastModifiedAt, and has
 * offline maps updated; when a load returns nothing it schedules a retry on the main thread. No
 * configuration may be loaded or handled before UserCallback sets userLoaded, and check() calls
 * enforce this by throwing IllegalStateException.
 */
package app.livedata

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.maps.OfflineMaps
import app.maps.UserMaps
import app.support.Logger
import app.utils.SingletonHolder
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.offline.OfflineMapsHelper

/**
 * LiveData for getting user and the project map configuration.
 */
class UserMapsLiveData private constructor(application: Application) : CompositeLiveData<UserMaps?>(application) {
    private val userLiveData: UserProfileLiveData = UserProfileLiveData[application]
    /**
     * An inner class, so its loads can check the outer userLoaded and use api().
     */
    private val mapConfigLiveData: MapConfigLiveData = MapConfigLiveData()
    /**
     * Kept in SharedPreferences, so the level and timestamp compared in UserCallback persist
     * between launches.
     */
    private val userCache: UserCache = UserCache(application)

    // Schedules delayed reloads after a failed configuration load
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set only by UserCallback, always before it starts a load, and never reset in this class.
     */
    private var userLoaded = false
    /**
     * Counts the short-delay retries over the object's lifetime; at most 10 are made.
     */
    private var retryCount = 0

    init {
        // UserCallback must run before any configuration arrives, because ConfigCallback checks
        // userLoaded.
        addSource(userLiveData, UserCallback())
        addSource(mapConfigLiveData, ConfigCallback())
    }

    fun clearCache() = userCache.clear()

    /**
     * Publishes the user maps once a configuration is available, otherwise schedules a reload.
     */
    private inner class ConfigCallback : (MapConfiguration?) -> Unit {

        override operator fun invoke(configuration: MapConfiguration?) {
            check(userLoaded) { "loadConfiguration was called although user was not loaded" }
            Logger.log(TAG, "Configuration callback")
            if (configuration != null) {
                // Cancel pending reloads
                handler.removeCallbacksAndMessages(null)
                Logger.log(TAG, "Configuration callback: userLoaded and configuration!=nil")
                // userLiveData.value may be null here, so UserMaps can carry a null user.
                val maps = UserMaps(userLiveData.value, configuration)
                value = maps
                val currentLastModifiedAt = userLiveData.value?.meta?.timestamp?.lastModifiedAt
                // lastModifiedAt is stored only after a configuration arrives, so if a load fails
                // the next user emission still sees a difference and reloads.
                userCache.setLastModifiedAt(currentLastModifiedAt)
                val lastKnownUserLevel = userCache.getProLevel()
                // -1 stands for no user or no membership level, which is distinct from the
                // Int.MIN_VALUE that UserCache returns when nothing is stored.
                val currentUserLevel = userLiveData.value?.membership?.level ?: -1
                // Update offline maps for the current user level.
                OfflineMapsHelper.updateMaps(application, maps, lastKnownUserLevel, currentUserLevel) { result: Void? ->
                    if (lastKnownUserLevel != currentUserLevel) {
                        // The level is saved only inside this callback, so until it runs each user
                        // emission still sees a changed level and triggers another reload.
                        userCache.setProLevel(currentUserLevel)
                        OfflineMaps.get(application).clear()
                        // The same maps object is set again after the offline maps are cleared, so
                        // observers are notified a second time.
                        value = maps
                        Logger.log("MapConfigurationLiveData", "async-callback: userLevelChanged: currentUserLevel:" + currentUserLevel + ", lastKnownUserLevel=" + lastKnownUserLevel)
                    }
                }
            } else {
                Logger.warn(TAG, "Configuration callback: failed to load mapConfiguration: nil")
                // request again if it is a server error or connectivity error
                var delayMillis: Long = 15000
                // With a network connection, the first 10 failures retry after 5000 ms and later
                // ones after 15000 ms; offline, every retry waits 15000 ms and retryCount is left
                // unchanged.
                val isServerRelatedError = ConnectivityUtils.isNetworkAvailable(application) && retryCount < 10
                if (isServerRelatedError) {
                    retryCount += 1
                    delayMillis = 5000
                }
                // Replaces any retry already pending, so at most one is queued.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({ reloadAfterDelay() }, delayMillis)
            }
        }

        /**
         * Loads the map configuration again after a failed attempt.
         */
        private fun reloadAfterDelay() {
            // Uses the user's level at the moment the retry fires, not the level at the time of
            // failure.
            mapConfigLiveData.reload(userLiveData.value?.membership?.level ?: -1)
        }
    }

    /**
     * Reloads the map configuration when the user's pro level or last modification differs from the cached one.
     */
    private inner class UserCallback : (User?) -> Unit {

        /**
         * The branches are tried in order: level change, lastModifiedAt change, developer forced
         * reload, then the first emission. If none applies after loading, nothing happens.
         * Example: on a fresh install the stored level is Int.MIN_VALUE, so even a user at -1
         * takes the first branch.
         */
        override operator fun invoke(user: User?) {
            val lastKnownUserLevel = userCache.getProLevel()
            val lastKnownLastModifiedAt = userCache.getLastModifiedAt()
            val proLevel = user?.membership?.level ?: -1
            val lastModifiedAt = user?.meta?.timestamp?.lastModifiedAt
            Logger.log(TAG, "UserLiveData callback: proLevel:$proLevel, lastModifiedAt:$lastModifiedAt")
            // User membership level has changed
            if (lastKnownUserLevel != proLevel) {
                Logger.log(TAG, "UserLiveData callback: user proLevel changed: current:$proLevel, lastKnownl=$lastKnownUserLevel")
                userLoaded = true
                mapConfigLiveData.reload(proLevel)
            } else if (lastKnownLastModifiedAt != lastModifiedAt) {
                Logger.log(TAG, "UserLiveData callback: user lastModifiedAt changed: current:$lastModifiedAt, lastKnown=$lastKnownLastModifiedAt")
                userLoaded = true
                mapConfigLiveData.reload(proLevel)
            } else if (OAApplication.developerSettings(application)?.forceReload() == true) {
                Logger.log(TAG, "UserLiveData callback: Force reload via developer settings with user level:$proLevel")
                userLoaded = true
                mapConfigLiveData.reload(proLevel)
            } else if (!userLoaded) {
                Logger.log(TAG, "UserLiveData callback: !userLoaded")
                userLoaded = true
                // Only the first load may use cached data; every other branch uses reload, which
                // bypasses the cache.
                mapConfigLiveData.load(userProLevel = proLevel)
            }
        }
    }

    /**
     * LiveData for tracking the current project configuration.
     */
    inner class MapConfigLiveData : MutableLiveData<MapConfiguration?>() {
        /**
         * By default stale data up to 86400 (24 * 3600) is accepted, with a background update.
         */
        fun load(
            cachingOptions: CachingOptions = CachingOptions.builder().maxStale(24 * 3600).policy(CachingOptions.Policy.UPDATE_BACKGROUND).build(),
            userProLevel: Int
        ) {
            check(userLoaded) { "loadConfiguration was called although user was not loaded" }
            Logger.log("MapConfigurationLiveData", "loadConfiguration: userProLevel?$userProLevel")
            // Cancel earlier requests
            api().cancel()
            api().projectX().mapConfiguration(cachingOptions).async { configuration ->
                Logger.log("MapConfigurationLiveData", "loadConfiguration async-callback: userProLevel?$userProLevel, config!=null?${configuration != null}")
                // A null response keeps the previous configuration but still sets the value, so
                // ConfigCallback receives null only while no configuration has been loaded yet.
                value = configuration ?: value
            }
        }

        fun reload(userProLevel: Int) {
            check(userLoaded) { "loadConfiguration was called although user was not loaded" }
            Logger.log("MapConfigurationLiveData", "reloadConfiguration: userProLevel $userProLevel")
            // maxStale of -1 with policy UPDATE asks for a fresh configuration instead of a cached
            // one.
            load(CachingOptions.builder().maxStale(-1).policy(CachingOptions.Policy.UPDATE).build(), userProLevel)
        }
    }

    /**
     * Persists the last known user pro level and last modification timestamp.
     */
    class UserCache(context: Context) {
        private val preferences: SharedPreferences = context.getSharedPreferences(USER_CACHE_SETTINGS, Context.MODE_PRIVATE)
        /**
         * Clearing both keys makes the next user emission see Int.MIN_VALUE as the level and
         * reload.
         */
        fun clear() = preferences.edit().clear().apply()

        /**
         * Returns generic cache last modified at.
         *
         * @return optional lastmodified, null if not available.
         */
        fun getLastModifiedAt(): String? {
            // When the stored value is null, a user whose lastModifiedAt is also null counts as
            // unchanged.
            return preferences.getString(KEY_LAST_MODIFIED_AT, null)
        }

        fun getProLevel(): Int {
            return preferences.getInt(KEY_USER_PRO_LEVEL, Int.MIN_VALUE)
        }

        fun setLastModifiedAt(lastModifiedAt: String?) {
            // On Android, putting a null string removes the key, so the getter returns null again
            // afterward.
            preferences.edit().putString(KEY_LAST_MODIFIED_AT, lastModifiedAt).apply()
        }

        fun setProLevel(level: Int) {
            preferences.edit().putInt(KEY_USER_PRO_LEVEL, level).apply()
        }

        companion object {
            private const val USER_CACHE_SETTINGS = "user_cache_settings"
            private const val KEY_LAST_MODIFIED_AT = "user_last_modified_at"
            private const val KEY_USER_PRO_LEVEL = "user_pro_level"
        }
    }

    /**
     * The private constructor is passed to SingletonHolder, so instances are only created through
     * the companion.
     */
    companion object : SingletonHolder<UserMapsLiveData, Application>(::UserMapsLiveData) {
        private const val TAG = "UserMapsLiveData"
    }
}
