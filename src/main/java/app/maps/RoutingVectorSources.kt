package app.maps

import android.app.Application
import android.content.Context
import android.net.Uri
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapConfiguration

/**
 * A base map of the project in one of its styles (null: the default), as routing and the map
 * renderer see it: the vector sources its data comes from, and the URL of its style.
 */
class RoutingVectorSources(val map: MapConfiguration.BaseMap, val style: BaseMapStyle.Name? = null) {

    val vectorSources: List<MapConfiguration.VectorSource>
        get() = map.vectorSources

    /** The style's URL; the map's first style for the default; empty when the map has none. */
    fun getStyleUrl(@Suppress("UNUSED_PARAMETER") context: Context): String =
        (if (style == null) map.styles.values.firstOrNull() else map.styles[style.mRawValue]).orEmpty()

    companion object {
        /** The user's map in the style whose URL this is (its query aside); null when there is none. */
        @JvmStatic
        fun find(application: Application, maps: UserMaps, styleUrl: String): RoutingVectorSources? {
            val url = Uri.parse(styleUrl).buildUpon().clearQuery().build().toString()
            return maps.configuration.maps
                .flatMap { map -> map.styles.keys.map { RoutingVectorSources(map, BaseMapStyle.Name.from(it)) } }
                .firstOrNull { it.getStyleUrl(application) == url }
        }
    }
}
