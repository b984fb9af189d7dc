package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import app.extensions.observeOnce
import app.extensions.safeBuilder
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet.Relation.IS_GALLERY
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet.Relation.IS_PRIMARY
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.transformOptional
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

/**
 * Extends [BaseDetailViewModel] to observe and update a single Ooi value.
 */
abstract class OoiDetailViewModel<T : OoiDetailed>(
    application: Application,
    private val repository: Repository<T>,
    private val foreignRepository: ForeignContentRepository<T>?,
    initialId: String?,
    private val initialArgs: Bundle?,
    vararg intentFilters: IntentFilter
) : BaseDetailViewModel<T>(application, intentFilters) {

    /**
     * A null id means the Ooi has not been created yet.
     */
    protected var ooiId = initialId
        private set

    private var isSaving = false

    protected var activeRepository: Repository<T> = repository
        private set

    protected val activeRepositoryType: Repository.Type
        get() = activeRepository.type

    /**
     * Whether the logged-in user's meta fields are applied to a new Ooi before it is created.
     */
    protected open val canSaveDirectly: Boolean = true

    /**
     * The set of added images that are saved together with the Ooi.
     */
    private val addedImages: MutableSet<Image> = mutableSetOf()

    /**
     * Callbacks that are invoked once the current [save] call is over.
     */
    protected val pendingCallbacks: Queue<() -> Unit> = LinkedList()

    /**
     * A foreign repository may only come in through foreignRepository, because load() decides when
     * to switch to it.
     */
    init {
        if (repository is ForeignContentRepository<*>)
            throw IllegalArgumentException("repository must not be a ForeignContentRepository")
    }

    /**
     * Returns [data] with its meta fields completed from the given [user].
     */
    protected open fun applyUserMeta(data: T, user: User?): T {
        // If user info is not available or there are already complete meta information in the ooi data
        // then simply return the ooi again.
        if (user == null
            || data.meta != null
            && data.meta?.author != null
            && data.meta?.source != null
            && (!application.resources.getBoolean(com.zendelix.navigation.R.bool.dms__enabled)
                    || !data.meta?.permissions.isNullOrEmpty())
        ) {
            // When DMS is disabled, author and source are enough. Permissions are then not needed
            // for the meta to count as complete.
            return data
        }

        // Otherwise return a copy of the ooi with the Meta fields updates.
        return applyChanges(data) {
            meta(buildMeta(data.type, data.meta, user))
        }
    }

    /**
     * Saves any changes of this model, requesting a sync and without a callback.
     */
    open fun save() {
        save(callback = null)
    }

    /**
     * Creates, updates or deletes the Ooi in the active repository, depending on [ooiId] and the
     * current value. Does nothing if [needsSync] returns false.
     *
     * The [addedImages] are saved together with a created or updated Ooi.
     *
     * @param triggerSync If true will request sync on the repository.
     * @param ignoreDatabaseUpdateCallback If false the updated object is set as value once the
     * update is done.
     * @param callback The callback to be invoked once the save process is done.
     */
    protected open fun save(
        triggerSync: Boolean = true,
        ignoreDatabaseUpdateCallback: Boolean = false,
        callback: (() -> Unit)?
    ) {
        // While a save is in flight, a second call does not start another request; it only queues
        // its callback, which runs when the running save finishes.
        if (isSaving) {
            callback?.let { pendingCallbacks.add(it) }
            return
        } else if (!needsSync()) {
            return
        }

        val data = value

        when {
            // Create the Ooi
            ooiId == null && data != null -> {

                // The flag is set before waiting for the user profile, so a save made during that
                // wait is queued rather than creating the Ooi twice.
                isSaving = true

                callback?.let { pendingCallbacks.add(it) }
                if (canSaveDirectly) {
                    // We need to apply the logged-in user's meta fields if this is a new Ooi.
                    UserProfileLiveData.instance(application).observeOnce { user ->
                        activeRepository.create(applyUserMeta(data, user))
                            .chainImages(application, activeRepository.type, addedImages)
                            .async(createListener(this@OoiDetailViewModel, triggerSync, isDelete = false))
                    }

                } else {
                    activeRepository.create(data)
                        .chainImages(application, activeRepository.type, addedImages)
                        .async(createListener(this, triggerSync, isDelete = false))
                }
            }

            // Update the Ooi
            isUpdatable() && ooiId != null && data != null -> {

                isSaving = true

                callback?.let { pendingCallbacks.add(it) }
                // The added images are created or updated after the Ooi. IMAGES is added to the
                // sync types only when that step reports true.
                activeRepository.update(data)
                    .chainImages(application, activeRepository.type, addedImages)
                    .async(createListener(this, triggerSync, !ignoreDatabaseUpdateCallback, false))
            }

            // Delete the Ooi
            isUpdatable() && ooiId != null && data == null -> {

                isSaving = true

                callback?.let { pendingCallbacks.add(it) }
                // This deletes the previous value, because the current value is already null.
                activeRepository.delete(previousValue)
                    .transformOptional { detailed -> // Might be null but must pass for the listener to be called.
                        Pair(detailed, listOf(activeRepository.type))
                    }
                    .async(createListener(this, triggerSync, isDelete = true))
            }
        }

    }

    /**
     * Evaluates if the current Ooi information need an update/sync.
     */
    open fun needsSync(): Boolean {
        val data = value

        return when {
            // There is no id and the Ooi exists meaning there is a create
            ooiId == null && data != null -> {
                // The request is only built to see whether it is non-null; it is never run here.
                activeRepository.create(data) != null
            }
            // There is an id and an Ooi meaning there is an update
            isUpdatable() && ooiId != null && data != null -> {
                activeRepository.update(data) != null
            }
            // There is an id and no Ooi meaning there is a delete
            isUpdatable() && ooiId != null && data == null -> {
                activeRepository.delete(previousValue) != null
            }
            else -> false
        }
    }

    /**
     * Refresh the [value] with [ooiId], unless this is a new OOI.
     */
    override fun load() {
        val id: String? = ooiId

        if (id == null) {
            if (!isUpdatable()) {
                // A new Ooi is built from the initial args only when the model is not updatable.
                // Otherwise the current value is posted again.
                postValue(repository.newItem(initialArgs))
            } else {
                postValue(value)
            }
            return
        }

        // This always loads from the base repository, even after activeRepository was switched. A
        // null request means nothing is found there, so loading falls back to the DMS repository
        // or to null.
        val repositoryRequest = repository.load(id)
        if (repositoryRequest != null) {
            repositoryRequest.async { data ->
                this.value = data
            }
        } else {
            if (getSdk().context
                    .getResources()
                    .getBoolean(com.zendelix.navigation.R.bool.dms__enabled)
            ) {
                // If we have a dms then load the DMS variation of the data otherwise load nothing
                // and postValue(null) directly.
                val dmsRepository = foreignRepository
                if (dmsRepository != null) {
                    // From here on, saves go to the foreign repository. This is the only place it
                    // is assigned, so it is never switched back for this model.
                    activeRepository = dmsRepository

                    if (!isLocal) {
                        // Load and apply a "DMS" edit.
                        dmsRepository.prepareEdit(ooiId).async { data ->
                            postValue(data)
                        }
                    } else {
                        // Load a preview (no changes to the data)
                        val dmsRequest = dmsRepository.load(ooiId)
                        if (dmsRequest != null) {
                            dmsRequest.async { data ->
                                postValue(data)
                            }
                        } else {
                            postValue(null)
                        }
                    }

                    return
                }
            }

            postValue(null)
        }
    }

    /**
     * Build a Meta object for this ooi based on its [ooiType] and the current [user].
     */
    private fun buildMeta(ooiType: OoiType, meta: Meta?, user: User): Meta {
        // A user-based author is built only when the existing meta has none, so an existing author
        // is kept.
        val author = meta?.author ?: Author.builder()
            .id(user.id)
            .workflow(Meta.WorkflowState.PUBLISHED)
            .profileImageId(user.primaryImage?.id)
            .name(user.title).build()

        val source = meta?.source ?: user.meta?.source

        // Only use the permissions from the User account if it has not yet permissions set and the
        // "dms__enabled" is true.
        val permissions = if (application.resources.getBoolean(com.zendelix.navigation.R.bool.dms__enabled)
            && (meta?.permissions == null || meta.permissions.isEmpty())
        ) {
            // The first content entry whose type matches the Ooi type supplies the permissions. A
            // raw value ending in "Of" loses that suffix before lookup, and values that do not
            // resolve are dropped. With no matching entry the permissions stay null.
            user.permissions?.content
                ?.firstOrNull { it.type == ooiType }
                ?.permissions
                ?.mapNotNull { permission ->
                    // The user permissions may have different values than the content permissions.
                    Permission.from(permission.mRawValue.removeSuffix("Of"))
                }
                ?.toSet()
        } else {
            meta?.permissions
        }

        return meta.safeBuilder()
            .author(author)
            .source(source)
            .permissions(permissions)
            .build()
    }

    /**
     * Creates a new [Image] item for the given [uri], or returns null if the current value has no id.
     *
     * This does not link the image to the Ooi.
     */
    fun createImage(uri: String): Image? {
        // Only the presence of an id is checked; the id is not passed to the new image.
        val currentId = value?.id
        return if (currentId != null) {
            RepositoryManager.instance(application).images
                .newItem(Bundle().apply { putString("image_uri", uri) })
        } else null
    }

    /**
     * Removes the given [Image] from the value's gallery.
     *
     * Change is not synchronized with the backend.
     *
     * @param image The image to remove from the tours gallery.
     * @return true if an image can be removed from the current value
     */
    fun removeImage(image: Image): Boolean {
        val data = value ?: return false

        updateValue(applyChanges(data) {
            this.removeImage(image)

            // This keeps the image from being uploaded with the next save.
            addedImages.remove(image)

            // The primary image is cleared when the removed image is marked primary or is the
            // current primary, so it never points at a removed image.
            if (image.hasRelation(IS_PRIMARY) || data.primaryImage == image) {
                primaryImage(null)
            }
        })

        return true
    }

    /**
     * Adds the given [Image] to the gallery, and as primary image if there is none yet.
     *
     * Change is not synchronized with the backend.
     *
     * @param image The image to add to the gallery.
     * @return true if the image can be added to current value
     */
    fun addImage(image: Image): Boolean {
        val data = value

        getSdk().configuration.logger.d(javaClass.simpleName, "addImage() called")

        if (data == null) {
            getSdk().configuration.logger.d(javaClass.simpleName, "data is null")
            return false
        }

        // Check if there is a primary image and set gallery as relation.
        val galleryImage = if (data.primaryImage == null) {
            image
                .newBuilder()
                .addRelation(IS_PRIMARY)
                .addRelation(IS_GALLERY)
                .build()
        } else {
            image
                .newBuilder()
                .addRelation(IS_GALLERY)
                .build()
        }

        getSdk().configuration.logger.d(
            javaClass.simpleName,
            "Added Relations: $IS_GALLERY, isPrimaryImage: ${data.primaryImage != null}"
        )

        // The image appears at once. It is then replaced by a copy carrying the user's meta once
        // the profile arrives; without a profile it stays as it is.
        updateImageInPlace(galleryImage)

        UserProfileLiveData.instance(application).observeOnce(
        ) { user: User? ->
            user ?: return@observeOnce
            updateImageInPlace(
                galleryImage
                    .newBuilder()
                    .meta(buildMeta(image.type, image.meta, user))
                    .build()
            )
        }

        return true
    }

    /**
     * Adds or replaces the given [Image] in the value's gallery, and sets it as primary image
     * if it has the primary relation.
     *
     * Change is not synchronized with the backend.
     *
     * @param image The image to update into the value's gallery or as primary image.
     * @return true if the image can be added to current value
     */
    protected fun updateImageInPlace(image: Image): Boolean {
        val data = value ?: return false

        updateValue(applyChanges(data) {
            addImage(image, true)

            // Update primary image as well if available.
            if (image.hasRelation(IS_PRIMARY)) {
                primaryImage(image)
            }

        }.also {
            // A set does not replace an element it considers equal. Removing first makes the
            // newest instance the one that is saved.
            addedImages.remove(image)
            addedImages.add(image)
        })

        return true
    }

    /**
     * The save listener also calls this to finish a save, not only at teardown. It clears isSaving
     * and then runs the queued callbacks in the order they were added.
     */
    override fun onCleared() {
        isSaving = false

        // Run the callbacks waiting for the save to finish. One that saves again queues its
        // callback for that save.
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        for (callback in callbacks) {
            callback()
        }

        super.onCleared()
    }

    /**
     * Calls [clear] and resets the stored OOI ID.
     */
    protected fun resetOoiId() {
        clear()
        // With no id, a later save creates a new Ooi and load() builds or re-posts a value instead
        // of fetching one.
        ooiId = null
    }

    /**
     * Helper method to create a builder with the provided [block] then create an [Ooi] object and return it.
     *
     * Must be overwritten in the subclasses with the correct one so the specific OoiDetailBuilder can be used.
     */
    protected abstract fun applyChanges(data: T, block: (OoiDetailedBuilder<*, *>.() -> Unit)): T

    companion object {

        /**
         * Will wrap the given request to also synchronize any images connected to the given OOI.
         */
        private fun <T : OoiDetailed> BaseRequest<T>.chainImages(
            application: Application,
            repositoryType: Repository.Type,
            images: Collection<Image>
        ): BaseRequest<Pair<T, List<Repository.Type>>> =
            chain { detailed ->
                RepositoryManager.instance(application).images
                    .createOrUpdateImages(images)
                    .transformOptional { imagesSaved ->
                        Pair(
                            detailed,
                            if (imagesSaved == true) listOf(repositoryType, Repository.Type.IMAGES) else listOf(repositoryType)
                        )
                    }
            }

        /**
         * Creates a listener which will update the given [OoiDetailViewModel]'s value and the synchronization modules.
         */
        private fun <T : OoiDetailed> createListener(
            liveData: OoiDetailViewModel<T>,
            triggerSync: Boolean,
            setLiveDataValue: Boolean = true,
            isDelete: Boolean
        ): (result: Pair<T?, List<Repository.Type>>?) -> Unit {
            val application = liveData.application
            // The weak reference keeps a pending request from holding the view model. Application
            // is kept strongly so the sync can still be requested after the view model is gone.
            val reference = WeakReference(liveData)

            return { result ->
                val detailed = result?.first
                // A null result, or a null Ooi of a create or update, resets nothing: isSaving
                // stays true and the queued callbacks do not run. A delete may yield no Ooi.
                if (result != null && (detailed != null || isDelete)) {
                    val targetLiveData = reference.get()
                    if (targetLiveData != null) {
                        // Finish the save: reset the saving state and run the pending callbacks.
                        targetLiveData.onCleared()

                        if (!isDelete) {
                            // Storing the returned id makes the next save an update instead of
                            // another create.
                            targetLiveData.ooiId = detailed?.id
                            if (setLiveDataValue) {
                                targetLiveData.value = detailed
                            }
                        } else {
                            // After a delete, the next save with a value creates a new Ooi.
                            targetLiveData.ooiId = null
                            if (setLiveDataValue) {
                                targetLiveData.value = null
                            }
                        }
                    }

                    if (triggerSync) {
                        // The sync is requested for the repository types gathered by the request,
                        // including IMAGES when images were written.
                        RepositoryManager.instance(application).requestSync(result.second)
                    }
                }
            }
        }

    }

}
