/*
 * Stores, for each base-map overlay, whether it is switched on, in a private preferences file
 * keyed by the overlay's enum name. An overlay that was never set counts as off. The companion, a
 * SingletonHolder, builds the instance from the Application.
 */
package layers

import android.app.Application
import android.content.Context
import app.utils.SingletonHolder
import com.zendelix.sdk.objects.project.map.BaseMapOverlay

/**
 * Which overlays the map shows over its base map.
 */
class MapLayerPreferences private constructor(application: Application) {

    private val preferences = application.getSharedPreferences("map_layers", Context.MODE_PRIVATE)

    fun isAlertsLayerEnabled(): Boolean = isOverlayEnabled(BaseMapOverlay.Name.ALERTS)

    fun isOverlayEnabled(name: BaseMapOverlay.Name): Boolean = preferences.getBoolean(name.name, false)

    fun setOverlayEnabled(name: BaseMapOverlay.Name, enabled: Boolean) {
        // Renaming an overlay constant orphans its stored value, since the key is the enum name.
        preferences.edit().putBoolean(name.name, enabled).apply()
    }

    companion object : SingletonHolder<MapLayerPreferences, Application>(::MapLayerPreferences)
}
