/*
 * Fetches a document, or copies what a URI holds, into the "documents" cache folder and hands back
 * the file through LiveData. Both public methods build an SDK request and pass it to fetch, which
 * sets that request's result asynchronously. Clearing the view model cancels the SDK's requests.
 */
package app.crop

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Document
import java.io.File

/**
 * Fetches a document, or copies what a URI holds, into the cache folder that the FileProvider
 * shares; the file is null when that failed.
 */
class DocumentViewModel(application: Application) : AndroidViewModel(application) {

    private val sdk = OAX(application)
    private val directory = File(application.cacheDir, "documents")

    fun getDocumentFile(document: Document): LiveData<File?> = fetch(sdk.contents().loadDocument(document, directory))

    fun getFileFromUri(uri: Uri): LiveData<File?> = fetch(sdk.util().block {
        // The file is named after the URI's last path segment, or "document" without one, so URIs
        // that share that segment write the same file. mkdirs creates the folder on first use.
        val file = File(directory.apply { mkdirs() }, uri.lastPathSegment ?: "document")
        getApplication<Application>().contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        file.takeIf { it.exists() }
    })

    /**
     * Each call returns a new LiveData, so a caller must observe the one it got back.
     */
    private fun fetch(request: BaseRequest<out File?>): LiveData<File?> = MutableLiveData<File?>().also { file ->
        request.async { file.value = it }
    }

    override fun onCleared() {
        sdk.cancel()
    }
}
