package com.zendelix.sdk.api.sync

import android.content.Context
import android.content.Intent
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.Participant
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import java.util.WeakHashMap
import okhttp3.Request

/**
 * The repositories of the application and the settings they are synced with.
 */
public class RepositoryManager private constructor(context: Context) {

    private val sdk = OAX(context)

    public val contentReach: ContentReachRepository = ContentReachRepository(sdk)

    public val userProfile: UserProfileRepository = UserProfileRepository(sdk)

    /** The user's recorded tracks. */
    public val tracks: TrackRepository = TrackRepository(sdk)

    /** The user's own tours. */
    public val tours: ToursRepository = ToursRepository(sdk)

    /** The public content of any kind. */
    public val contents: ContentRepository<OoiDetailed> = ContentRepository(sdk, OoiDetailed::class.java)

    /** The images the user adds to content. */
    public val images: ImageRepository = ImageRepository(sdk)

    /** The user's offline maps (areas of a base map kept on devices). */
    public val offlineMaps: OfflineMapsRepository = OfflineMapsRepository(sdk)

    /** The user's lists of content, such as the recently viewed. */
    public val baskets: BasketsRepository = BasketsRepository(sdk)

    /** The user's own content that the server keeps, of each kind that my page counts. */
    public val pois: UserContentRepository = UserContentRepository(sdk, OoiType.POI)
    public val conditions: UserContentRepository = UserContentRepository(sdk, OoiType.CONDITION)
    public val facilities: UserContentRepository = UserContentRepository(sdk, OoiType.FACILITY)

    public val purchases: PurchasesRepository = PurchasesRepository(userProfile)

    public val buddyBeacons: BuddyBeaconRepository = BuddyBeaconRepository(sdk)

    private val utils = Utils(this)

    /** A stored sync setting; null when it is unset. */
    public fun get(setting: StringSyncSetting): String? =
        sdk.context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(setting.mRawValue, null)

    /** Sends what the repository of that type holds for the server, off the main thread. */
    public fun requestSync(type: Repository.Type) {
        when (type) {
            Repository.Type.CONTENT_REACH -> contentReach.flush()
            // The profile is read from the server on each load; nothing waits to be sent. Its
            // observers load it anew.
            Repository.Type.USER_PROFILE ->
                Repository.Broadcast.sendUpdate(sdk.context, type, UserProfileRepository.userProfileDefaultLocalId())
            Repository.Type.TRACKS -> tracks.flush()
            Repository.Type.TOURS -> tours.flush()
            Repository.Type.IMAGES -> images.flush()
            // Public content is only read.
            Repository.Type.CONTENTS -> Unit
            // Kept on the server only; its observers load it anew.
            Repository.Type.OFFLINE_MAPS -> Repository.Broadcast.sendUpdate(sdk.context, type, "*")
            Repository.Type.BUDDY_BEACON -> buddyBeacons.sync()
        }
    }

    /** Syncs every repository of the user's (community) content; [trigger] says why. */
    public fun requestCommunitySync(@Suppress("UNUSED_PARAMETER") trigger: SyncTrigger) {
        requestSync(Repository.Type.values().toList())
    }

    /**
     * Forgets the sync settings and tells the app's repository observers to load anew; the user's
     * content that the server lacks stays on the device.
     */
    public fun safeReset() {
        sdk.context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().clear().commit()
        sdk.context.sendBroadcast(Intent(ACTION_SYNC_MANAGER_SAFE_RESET).setPackage(sdk.context.packageName))
    }

    public fun requestSync(types: List<Repository.Type>) {
        types.forEach { requestSync(it) }
    }

    public fun utils(): Utils = utils

    /** The addresses to stream the audio of these images from, in their order; null for an image without audio. */
    public fun getAudioUrls(imageIds: List<String>): BaseRequest<List<String?>> =
        ApiRequest<List<String?>>(
            sdk,
            { Request.Builder().url(sdk.configuration.apiServer.url("audiourls").addQueryParameter("ids", imageIds.joinToString(",")).build()).build() },
            ObjectMappers.getSharedMapper().typeFactory.constructCollectionType(List::class.java, String::class.java),
            ApiRequest.noCache()
        ).also { it.owner = sdk }

    public class Utils internal constructor(private val manager: RepositoryManager) {
        /** Whether the user is one of the objects, by id. */
        public fun isContainedIn(user: User, objects: List<IdObject>): Boolean = objects.any { it.id == user.id }

        /** The user's own entry among the participants; null without a user or when it has none. */
        public fun <T : Participant> getObjectByIdIfContained(user: User?, participants: List<T>?): T? =
            user?.let { participants?.firstOrNull { it.id == user.id } }

        /** Whether the id is the user's. */
        public fun checkObjectIdMatches(user: User, id: String?): Boolean = user.id == id

        /** Whether the object is the user's own: one of the user's tracks or tours. */
        public fun isOwnedContent(ooi: OoiDetailed): Boolean = repository(ooi)?.contains(ooi.id) == true

        /** Whether the object is the user's own and the server lacks its latest state. */
        public fun isUnsyncedContent(ooi: OoiDetailed): Boolean = repository(ooi)?.let { it.contains(ooi.id) && it.isUnsynced(ooi.id) } == true

        private fun repository(ooi: OoiDetailed): OoiRepository<*>? = when (ooi) {
            is Track -> manager.tracks
            is Tour -> manager.tours
            else -> null
        }
    }

    public enum class StringSyncSetting(@JvmField public val mRawValue: String) {
        CMS_ACTIVE_LOGON_ORGANIZATION("cmsActiveLogonOrganization");

        public companion object {
            /** null for an unknown value. */
            @JvmStatic
            public fun from(rawValue: String?): StringSyncSetting? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }

    public companion object {
        private const val SETTINGS = "com.zendelix.sdk.sync_settings"

        public const val ACTION_SYNC_MANAGER_SAFE_RESET: String = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"

        private val instances = WeakHashMap<Context, RepositoryManager>()

        /** One manager per application. */
        @JvmStatic
        public fun instance(context: Context): RepositoryManager {
            val app = context.applicationContext ?: context
            synchronized(instances) {
                return instances.getOrPut(app) { RepositoryManager(app) }
            }
        }
    }
}
