/*
 * Lets the SDK's bitmap creation render map snapshots for Uris with the mapSnapshot scheme. The
 * companion builds such a Uri from a map's style URL by swapping in that scheme and appending the
 * bounds as a query parameter. load reverses this: it restores https, checks the style against the
 * user's current maps, parses the bounds and asks MapSnapshotter for a bitmap of the requested
 * size. Each failure path answers the listener with null.
 */
package app.fragments

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.net.toUri
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import app.snapshot.MapSnapshotter
import app.extensions.GeocodeUtils
import app.livedata.UserMapsLiveData
import app.maps.RoutingVectorSources

/**
 * A [PluggableBitmapCreatorFactory.PluggableBitmapLoader] for loading [PluggableBitmapData.uri]s
 * that represent a map snapshot (scheme "mapSnapshot" with a "bounds" query parameter).
 */
class MapSnapshotBitmapLoader(
    private val application: Application
) : PluggableBitmapCreatorFactory.PluggableBitmapLoader {

    override fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean {
        // Only the scheme is compared, and a null Uri gives false.
        return pluggableBitmapData.uri?.toUri()?.scheme == SCHEME_MAP_SNAPSHOT
    }

    override fun load(
        pluggableBitmapData: PluggableBitmapData,
        width: Int,
        height: Int,
        resultListener: ResultListener<Bitmap>
    ) {
        val uri = pluggableBitmapData.uri?.toUri()
        if (uri != null && uri.scheme == SCHEME_MAP_SNAPSHOT) {
            // The user's maps have not been loaded yet, so there is nothing to match against.
            val maps = UserMapsLiveData.get(application).value ?: run {
                resultListener.onResult(null)
                return
            }
            val styleUrl = uri.buildUpon().scheme(SCHEME_HTTPS).build()
            // The found map itself is not used. The lookup only gates the snapshot on the style
            // being one of the user's maps.
            RoutingVectorSources.find(application, maps, styleUrl.toString()) ?: run {
                resultListener.onResult(null)
                return
            }
            // Bounds are stored as "lonWest,latSouth,lonEast,latNorth"
            val bounds = uri.getQueryParameter(QUERY_PARAM_BOUNDS)
                ?.split(",")
                ?.mapNotNull { it.toDoubleOrNull() }
                .takeIf { it?.size == 4 }
                ?.let { LatLngBounds.from(it[3], it[2], it[1], it[0]) } ?: run {
                // Reached when the parameter is absent or does not yield exactly four numbers.
                // Parts that are not numeric are dropped before the count is checked.
                resultListener.onResult(null)
                return
            }

            // For bounds=10.5,50.6,11.0,50.9 the values are west 10.5, south 50.6, east 11.0 and
            // north 50.9. LatLngBounds.from takes them in the order north, east, south, west.
            MapSnapshotter.takeSnapshot(
                styleUrl.toString(),
                bounds, width, height, application,
                { onSnapshotReady(resultListener, it) },
                { onSnapshotError(resultListener, it) })
        } else if (uri != null) {
            resultListener.onResult(null)
        }
        if (uri == null)
            resultListener.onResult(null)
    }

    /**
     * A snapshot that is already running is not stopped.
     */
    override fun cancel() {}

    private fun onSnapshotReady(listener: ResultListener<Bitmap>, snapshot: MapSnapshot) {
        listener.onResult(snapshot.bitmap)
    }

    /**
     * The error text is discarded, and the caller only sees null.
     */
    private fun onSnapshotError(listener: ResultListener<Bitmap>, @Suppress("UNUSED_PARAMETER") error: String) {
        listener.onResult(null)
    }

    companion object Factory {

        private const val SCHEME_HTTPS = "https"
        private const val SCHEME_MAP_SNAPSHOT = "mapSnapshot"

        private const val QUERY_PARAM_BOUNDS = "bounds"

        @JvmStatic
        fun fromBaseMap(
            context: Context,
            baseMapName: String,
            baseMapStyle: BaseMapStyle.Name?,
            bounds: LatLngBounds
        ): Uri? {
            val app = context.applicationContext as? Application ?: return null
            val maps = UserMapsLiveData.get(app).value ?: return null

            // First tries the name with the requested style, then the name with no style.
            val selectedMap = (maps.findSelectedMap(context, baseMapName, baseMapStyle) ?: maps.findSelectedMap(
                context,
                baseMapName,
                null
            )) ?: return null

            return fromSelectedMap(context, selectedMap, bounds)
        }

        @JvmStatic
        fun fromOfflineMap(
            context: Context,
            offlineMap: OfflineMap
        ): Uri? {
            val mapConfig = offlineMap.mapConfig ?: return null
            val boundingBox = BoundingBox.builder()
                .points(offlineMap.boundingBoxes.flatMap { listOf(it.northEast, it.southWest) })
                .build() ?: return null
            return fromBaseMap(
                context,
                mapConfig.name,
                mapConfig.style,
                GeocodeUtils.toMapboxBounds(boundingBox)
            )
        }

        @JvmStatic
        fun fromSelectedMap(
            context: Context,
            selectedMap: RoutingVectorSources,
            bounds: LatLngBounds
        ): Uri {
            return selectedMap.getStyleUrl(context).toUri().buildUpon()
                .scheme(SCHEME_MAP_SNAPSHOT)
                .appendQueryParameter(
                    QUERY_PARAM_BOUNDS,
                    listOf(
                        bounds.southWest.longitude,
                        bounds.southWest.latitude,
                        bounds.northEast.longitude,
                        bounds.northEast.latitude
                    ).joinToString(",")
                )
                .build()
        }

    }
}
