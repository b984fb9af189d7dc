package extensions

import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.ApiLocation

/** The map's position as the SDK's. */
fun LatLng.toApiLocation(): ApiLocation = ApiLocation(latitude, longitude)
