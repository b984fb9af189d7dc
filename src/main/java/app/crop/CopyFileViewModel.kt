package app.crop

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.concurrent.thread

/** Copies files, e.g. picked pictures into the app's storage, off the main thread. */
class CopyFileViewModel(application: Application) : AndroidViewModel(application) {

    private var copied: LiveData<List<Uri?>>? = null

    /** Each target that was written, in the order of the map; null for one that failed. Copies once per view model. */
    fun copyFiles(uris: Map<Uri, Uri>): LiveData<List<Uri?>> = copied ?: MutableLiveData<List<Uri?>>().also { result ->
        copied = result
        val resolver = getApplication<Application>().contentResolver
        thread(name = "copy-files") {
            result.postValue(uris.map { (from, to) ->
                try {
                    resolver.openInputStream(from)!!.use { input -> resolver.openOutputStream(to)!!.use { input.copyTo(it) } }
                    to
                } catch (e: Exception) {
                    null
                }
            })
        }
    }
}
