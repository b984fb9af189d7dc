package app.crop

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.weather.WeatherForecast

/** The weather forecast for a content object's place; null after a failed load. */
class WeatherDayViewModel(application: Application) : AndroidViewModel(application) {

    private val sdk = OAX(application)
    private val forecast = MutableLiveData<WeatherForecast?>()
    private var ooiId: String? = null

    fun loadForecast(ooiId: String): LiveData<WeatherForecast?> {
        if (this.ooiId != ooiId) {
            this.ooiId = ooiId
            load()
        }
        return forecast
    }

    /** Pull to refresh: loads again. */
    fun refresh() = load()

    /** After a failed load: loads again. */
    fun retry() = load()

    private fun load() {
        val id = ooiId ?: return
        sdk.cancel()
        sdk.contents().loadWeather(id).async { forecast.value = it }
    }

    override fun onCleared() {
        sdk.cancel()
    }
}
