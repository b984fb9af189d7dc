package com.zendelix.sdk.api.sync

import android.content.Context
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.Participant
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import java.util.WeakHashMap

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

    /** The user's own content that the server keeps, of each kind that my page counts. */
    public val pois: UserContentRepository = UserContentRepository(sdk, OoiType.POI)
    public val baskets: UserContentRepository = UserContentRepository(sdk, OoiType.BASKET)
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
            Repository.Type.BUDDY_BEACON -> buddyBeacons.sync()
        }
    }

    public fun requestSync(types: List<Repository.Type>) {
        types.forEach { requestSync(it) }
    }

    public fun utils(): Utils = utils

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
