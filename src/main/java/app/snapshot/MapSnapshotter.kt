package app.snapshot

import android.content.Context
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot

/**
 * Takes pictures of map regions without a map view.
 */
object MapSnapshotter {

    /** A picture of the region in the style, of the given size; either callback is called once. */
    @JvmStatic
    fun takeSnapshot(
        styleUrl: String,
        bounds: LatLngBounds,
        width: Int,
        height: Int,
        context: Context,
        onReady: (MapSnapshot) -> Unit,
        onError: (String) -> Unit
    ) {
        val options = com.mapbox.mapboxsdk.snapshotter.MapSnapshotter.Options(width, height).withStyle(styleUrl).withRegion(bounds)
        com.mapbox.mapboxsdk.snapshotter.MapSnapshotter(context, options).start({ onReady(it) }, { onError(it) })
    }
}
