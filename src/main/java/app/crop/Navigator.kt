package app.crop

import android.os.Bundle
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * What an editor asks of its edit view model: the edited object [T], its changes through the
 * object's builder [B], saving, and where the editor goes next.
 */
interface Navigator<T, B> {

    /** Where an editor goes: closed after saving, deleting or discarding, or the editor's own action. */
    enum class NavigationEvent { CLOSE_SAVED, CLOSE_DELETED, CLOSE_DISCARDED, CUSTOM_ACTION }

    /** Takes the object that the arguments hold, or else loads the one of the id; once per view model. */
    fun load(id: String?, args: Bundle?)

    /** The object as edited so far; null when there is none. */
    fun getData(): LiveData<T?>

    /** Changes the object through its builder; [block] also gets the object. */
    fun update(block: B.(T) -> Any?)

    /** Adds the image to the object's gallery (as its primary image when it has none). */
    fun addImage(image: Image)

    /** Whether the object differs from the one loaded or saved last, which [reset] goes back to. */
    fun hasChanges(): Boolean

    /** Stores the object in its repository, which sends it to the API server. */
    fun save()

    fun reset()

    /** Removes the object from its repository and closes the editor. */
    fun delete()

    fun navigate(event: NavigationEvent)

    /** The events, each told to the observers active when it happens. */
    fun navigationEvents(): LiveData<NavigationEvent?>
}
