package app.maps

import android.app.Application
import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapConfiguration

/**
 * The maps the project offers to the user (null while nobody is logged in).
 */
class UserMaps(val user: User?, val configuration: MapConfiguration) {

    /**
     * The map chosen in the app's settings when the configuration has it, else the configuration's
     * default (its first); null when it has no map.
     */
    fun activeMap(application: Application): RoutingVectorSources? {
        val chosen = PreferenceManager.getDefaultSharedPreferences(application)
            .getString(application.getString(com.zendelix.thueringerwald.R.string.preference_key_active_map), null)
        val map = configuration.maps.firstOrNull { it.name == chosen } ?: configuration.maps.firstOrNull()
        return map?.let { RoutingVectorSources(it) }
    }

    /** Each of the user's maps in its default style. */
    fun routingVectors(@Suppress("UNUSED_PARAMETER") application: Application): List<RoutingVectorSources> =
        configuration.maps.map { RoutingVectorSources(it) }

    /**
     * The user's map of that name in the style (null: its default style); null when the user has
     * no such map, or the map not in that style.
     */
    fun findSelectedMap(context: Context, name: String?, style: BaseMapStyle.Name?): RoutingVectorSources? {
        val map = configuration.maps.firstOrNull { it.name == name } ?: return null
        return RoutingVectorSources(map, style).takeIf { it.getStyleUrl(context).isNotEmpty() }
    }
}
