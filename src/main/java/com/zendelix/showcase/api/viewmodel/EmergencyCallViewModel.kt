package com.zendelix.showcase.api.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.EmergencyNumbers

/**
 * The emergency numbers of the region, loaded once; null when they cannot be loaded.
 */
class EmergencyCallViewModel(application: Application) : AndroidViewModel(application) {

    private val sdk = OAX(application)

    val numbers: LiveData<EmergencyNumbers?> = MutableLiveData<EmergencyNumbers?>().also { numbers ->
        sdk.projectX().emergencyNumbers().async { numbers.value = it }
    }

    override fun onCleared() {
        sdk.cancel()
    }
}
