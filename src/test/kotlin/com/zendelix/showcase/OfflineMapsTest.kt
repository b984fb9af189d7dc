/*
 * Tests offline maps from the list reached by the offline action through downloading, renaming and
 * deleting one map. It also covers reconciling stored map regions with the user's maps and this
 * device, and retrying a failed region listing. The detail view model and map snapshot URIs and
 * bitmaps are tested too. Regions are listed and created through OfflineManager's callbacks and
 * waited on with await, which also spins the main looper. OfflineMapsLiveData is observed forever
 * wherever a test reads its value, because a LiveData without an active observer does not become
 * active.
 */
package com.zendelix.showcase

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import app.content.OfflineMapDetailFragment
import app.content.OfflineModuleFragment
import app.crop.OfflineMapDetailViewModel
import app.crop.OfflineMapDetailViewModel.DetailState
import app.fragments.MapSnapshotBitmapLoader
import app.livedata.OfflineMapsLiveData
import app.livedata.UserMapsLiveData
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.offline.OfflineDownloadState
import com.zendelix.thueringerwald.R
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** Runs the main looper until [done] holds, for at most 20 seconds (the machine may be busy). */
internal fun await(done: () -> Boolean) {
    // This limit is longer than idleUntil's five seconds. The final assert turns a timeout into a
    // failure instead of a silent return.
    val deadline = System.currentTimeMillis() + 20000
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue(done())
}

class OfflineMapsTest : AppTestBase() {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Walks the view and every view below it, depth first.
     */
    private fun View.tree(): List<View> =
        listOf(this) + (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } }.orEmpty()

    private fun View.all(id: Int) = tree().filter { it.id == id }

    /**
     * single fails unless exactly one view in the tree has the id.
     */
    private fun View.view(id: Int) = all(id).single()

    private fun View.texts(id: Int) = all(id).map { (it as TextView).text.toString() }

    /**
     * Returns the server's copy of the map, which is null once the map has been deleted.
     */
    private fun serverMap(id: String) = RepositoryManager.instance(app).offlineMaps.load(id).execute()

    private fun regions(): List<OfflineRegion> {
        var regions: List<OfflineRegion>? = null
        OfflineManager.getInstance(app).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            // A null array counts as no regions.
            override fun onList(offlineRegions: Array<OfflineRegion>?) { regions = offlineRegions.orEmpty().toList() }
            // An error also gives an empty list, so the wait ends either way.
            override fun onError(error: String) { regions = emptyList() }
        })
        await { regions != null }
        return regions!!
    }

    private fun createRegion(metadata: String): OfflineRegion {
        var region: OfflineRegion? = null
        // Defines a region with north 50.7, east 10.7, south 50.6 and west 10.6, at zoom levels 8
        // to 9. The metadata bytes carry what the app reads from the region.
        val definition = OfflineTilePyramidRegionDefinition("https://style", LatLngBounds.from(50.7, 10.7, 50.6, 10.6), 8.0, 9.0, 1f)
        OfflineManager.getInstance(app).createOfflineRegion(definition, metadata.toByteArray(), object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) { region = offlineRegion }
            // Errors are ignored, so await fails after 20 seconds.
            override fun onError(error: String) {}
        })
        await { region != null }
        return region!!
    }

    /**
     * A do-nothing observer added forever keeps the LiveData active for the rest of the test.
     */
    private fun offlineMapsValue() = OfflineMapsLiveData.getInstance(app).also { it.observeForever {} }

    @Test
    fun theOfflineMapsActionListsTheMapsWithSnapshots() {
        val activity = launch(Intent("com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION")).get()
        val list = activity.current() as OfflineModuleFragment
        // Waits until the first thumbnail has a drawable.
        await { list.requireView().all(R.id.offline_map_thumbnail).firstOrNull()?.let { (it as ImageView).drawable } != null }

        assertEquals(listOf("Rennsteig near Oberhof", "Schneekopf"), list.requireView().texts(R.id.offline_map_title))
        val thumbnails = list.requireView().all(R.id.offline_map_thumbnail).map { it as ImageView }
        val bitmap = (thumbnails[0].drawable as BitmapDrawable).bitmap
        // The snapshot is rendered at exactly the thumbnail's layout size.
        assertEquals(thumbnails[0].layoutParams.width to thumbnails[0].layoutParams.height, bitmap.width to bitmap.height)
        // The topographic map is not among the maps of a user without membership
        assertNull(thumbnails[1].drawable)
        // countOffline gives zero with the default argument and two when passed false.
        assertEquals(0, OfflineMapsLiveData.countOffline(activity))
        assertEquals(2, OfflineMapsLiveData.countOffline(activity, false))
    }

    @Test
    fun anOfflineMapIsDownloadedRenamedDeletedFromTheDeviceAndDeleted() {
        val activity = launch(Intent("com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION")).get()
        // As my page's count does, the test follows the offline maps, also while the details show
        offlineMapsValue()
        val list = activity.current() as OfflineModuleFragment
        await { list.requireView().all(R.id.offline_map_title).size == 2 }
        // The click goes to the title's grandparent, which is the list row.
        list.requireView().all(R.id.offline_map_title)[0].let { it.parent.parent as View }.performClick()
        idle()
        val detail = activity.current() as OfflineMapDetailFragment
        val download = detail.requireView().view(R.id.offline_map_download)
        await { download.visibility == View.VISIBLE }

        download.performClick()
        // Download is done once one map counts as offline and the server lists a device for it.
        await { OfflineMapsLiveData.countOffline(activity) == 1 && serverMap("om-rennsteig")!!.devices.isNotEmpty() }
        val progress = shadowOf(app).broadcastIntents.filter { it.action == OfflineDownloadState.ACTION_PROGRESS }
            .map { OfflineDownloadState.from(it).progress }
        // Exactly three progress broadcasts are expected, in rising order and each between 1 and
        // 99, so neither 0 nor 100 is sent as progress.
        assertEquals(3, progress.size)
        assertTrue(progress == progress.sorted() && progress.all { it in 1..99 })
        // The server's device list holds only this device's unique id.
        assertEquals(listOf(OAX(app).util().uniqueDeviceId()), serverMap("om-rennsteig")!!.devices)
        await { detail.requireView().texts(R.id.offline_map_status) == listOf("On this device") }
        // The single region's metadata JSON holds the map id, which is cut out of its "id":"..."
        // pair.
        assertEquals("om-rennsteig", regions().single().let { String(it.metadata) }.substringAfter("\"id\":\"").substringBefore('"'))

        fun reloads() = server.receivedRequests().count { it == "GET offlinemaps/om-rennsteig" }
        // Counts this map's requests so far, so a later reload can be told apart from earlier
        // loads.
        val loaded = reloads()
        detail.requireView().view(R.id.offline_map_delete_tiles).performClick()
        // Deleting the tiles must remove the region and load the map from the server again.
        await { regions().isEmpty() && reloads() > loaded }
        // The extra sleep and idle let the status text settle before it is read.
        Thread.sleep(200)
        idle()
        assertEquals(listOf("Not on this device"), detail.requireView().texts(R.id.offline_map_status))

        detail.requireView().view(R.id.offline_map_rename).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's only EditText takes the new name.
        dialog.window!!.decorView.tree().filterIsInstance<EditText>().single().setText("Rennsteig north")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { detail.requireView().texts(R.id.offline_map_title) == listOf("Rennsteig north") }
        assertEquals("Rennsteig north", serverMap("om-rennsteig")!!.title)

        // Deleting the map returns to the list and removes the map from the server.
        detail.requireView().view(R.id.offline_map_delete).performClick()
        await { activity.current() is OfflineModuleFragment }
        assertNull(serverMap("om-rennsteig"))
    }

    @Test
    fun offlineMapsReconcileRegionsWithTheUsersMapsAndThisDevice() {
        val deviceId = OAX(app).util().uniqueDeviceId()
        val offlineMaps = RepositoryManager.instance(app).offlineMaps
        // The schneekopf map is made to list this device and one other, although no region here
        // holds it.
        offlineMaps.update(serverMap("om-schneekopf")!!.newBuilder().devices(listOf(deviceId, "other")).build()).execute()
        // Creates three regions: one with an offline_map id and a sources regex, one whose id
        // matches no map, and one with no offline_map at all.
        val local = createRegion("""{"offline_map": {"id": "om-rennsteig", "sources_regex": [".*/tiles/outdoor/\\\\d+"]}}""")
        val unknown = createRegion("""{"offline_map": {"id": "gone"}}""")
        val foreign = createRegion("""{"name": "not the app's"}""")

        val value = offlineMapsValue()
        // Waits for the value, for this device to be added to rennsteig, and for one region to be
        // removed.
        await { value.value != null && serverMap("om-rennsteig")!!.devices.isNotEmpty() && regions().size == 2 }

        // The region with the unknown id is deleted, while the region without offline_map is left
        // alone.
        assertEquals(listOf(local.id, foreign.id), regions().map { it.id })
        // This device is added to the map it holds a region for, and removed from the map it holds
        // none for.
        assertEquals(listOf(deviceId), serverMap("om-rennsteig")!!.devices)
        assertEquals(listOf("other"), serverMap("om-schneekopf")!!.devices)
        val data = value.value!!.snippets.map { (it as OtherSnippet).data as OfflineMapSnippetData }
        // Only the map with a region gets a local id, which is that region's id as a string.
        assertEquals(listOf(local.id.toString(), null), data.map { it.localOfflineMapId })
        assertEquals(setOf(".*/tiles/outdoor/\\d+"), data[0].sourcesRegex)
        assertTrue(unknown.id !in regions().map { it.id })
    }

    @Test
    fun offlineMapsRetryAfterTenSecondsWhenTheRegionsCannotBeListed() {
        // A region file holding just {} under the app's files directory makes the listing fail.
        val broken = File(app.filesDir, "mapbox/offline/regions/broken.region").apply { parentFile!!.mkdirs(); writeText("{}") }
        val value = offlineMapsValue()
        val loads = mutableListOf<Any?>()
        // regionsSource is private, so it is read through reflection. Observing it records each
        // listing result.
        ReflectionHelpers.getField<LiveData<Any?>>(value, "regionsSource").observeForever { loads.add(it) }
        await { loads.size == 1 }
        // The failed listing publishes null.
        assertNull(loads.single())

        broken.delete()
        // Nine seconds of looper time, plus a sleep and an idle for other threads, bring no second
        // listing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        Thread.sleep(300)
        idle()
        assertEquals(1, loads.size)
        // One more second makes ten in all. By then the retry has run, and the value holds the two
        // maps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await { value.value != null }
        assertEquals(2, value.value!!.snippets.size)
    }

    @Test
    fun theDetailViewModelWantsAnOfflineMapSnippet() {
        val viewModel = OfflineMapDetailViewModel(app)
        val map = OtherSnippet("m", "Map", null, null)
        // Null arguments, an empty bundle, a tour snippet and an other-snippet without offline map
        // data must all be refused.
        listOf(null, Bundle(), Bundle().also { BundleUtils.put(it, "ooi_snippet", OoiSnippet("t", null, "Tour", null)) },
            Bundle().also { BundleUtils.put(it, "ooi_snippet", map) }).forEach { arguments ->
            assertThrows(IllegalArgumentException::class.java) { viewModel.initialize(arguments) }
        }
    }

    @Test
    fun theDetailViewModelRepublishesAndTellsDeleteResults() {
        fun arguments(id: String) = Bundle().also {
            // Each bundle carries an other-snippet holding a map whose config is outdoor with
            // WINTER.
            val offlineMap = OfflineMap(id, "Map $id", OfflineMap.MapConfig("outdoor", BaseMapStyle.Name.WINTER))
            BundleUtils.put(it, "ooi_snippet", OtherSnippet(id, "Map $id", null, OfflineMapSnippetData(offlineMap)))
        }
        val viewModel = OfflineMapDetailViewModel(app)
        val published = mutableListOf<Any?>()
        viewModel.getSnippetAndData().observeForever { published.add(it) }
        viewModel.initialize(arguments("om-rennsteig"))
        // A second initialize is ignored, so the first id stays selected.
        viewModel.initialize(arguments("om-other"))
        assertEquals("om-rennsteig", viewModel.getSelectedId())
        // The user's maps are observed before the test waits for the download.
        UserMapsLiveData.get(app).observeForever {}
        await { viewModel.getDownload() != null }
        // The download keeps the map's WINTER style.
        assertEquals(BaseMapStyle.Name.WINTER, viewModel.getDownload()!!.style)
        assertTrue(published.size >= 2)
        Thread.sleep(200)
        idle()

        // A state for another map id, followed by removeLocalMap, must publish nothing new once
        // the looper is idled.
        viewModel.onOfflineDownloadStateChanged(OfflineDownloadState("om-other", 7, 100, OfflineDownloadState.ACTION_SUCCESS))
        viewModel.removeLocalMap()
        val count = published.size
        idle()
        assertEquals(count, published.size)
        // A state without a map id is this map's: the snippet gets the map again, with its local id
        viewModel.onOfflineDownloadStateChanged(OfflineDownloadState(null, 7, 100, OfflineDownloadState.ACTION_SUCCESS))
        // The local id 7 from the state must appear in the published data.
        await { viewModel.getSnippetAndData().value?.second?.localOfflineMapId == "7" }

        viewModel.deleteMap()
        // BUSY is set synchronously, before any idling.
        assertEquals(DetailState.BUSY, viewModel.getState().value)
        await { viewModel.getState().value != DetailState.BUSY }
        assertEquals(DetailState.DELETED, viewModel.getState().value)
        // A second delete of the same map must end in IDLE rather than DELETED.
        viewModel.deleteMap()
        await { viewModel.getState().value != DetailState.BUSY }
        assertEquals(DetailState.IDLE, viewModel.getState().value)
    }

    @Test
    fun mapSnapshotsAreUrisOfTheUsersMapStylesAndLoadAsBitmapsOfTheAskedSize() {
        val maps = UserMapsLiveData.get(app).also { it.observeForever {} }
        await { maps.value != null }
        val bounds = LatLngBounds.from(50.9, 11.0, 50.6, 10.5)
        // Builds the snapshot URI for the style selected for the outdoor map.
        val summer = MapSnapshotBitmapLoader.fromSelectedMap(app, maps.value!!.findSelectedMap(app, "outdoor", null)!!, bounds)
        // The scheme is mapSnapshot, and the host plus path name the style's JSON.
        assertEquals("mapSnapshot" to "maps.thueringerwald.zendelix.com/styles/outdoor-summer.json", summer.scheme to summer.host + summer.path)
        // LatLngBounds.from takes north, east, south and west, while the bounds parameter lists
        // west, south, east and north, which gives 10.5,50.6,11.0,50.9.
        assertEquals("10.5,50.6,11.0,50.9", summer.getQueryParameter("bounds"))
        assertEquals(summer.toString().replace("summer", "winter"),
            MapSnapshotBitmapLoader.fromBaseMap(app, "outdoor", BaseMapStyle.Name.WINTER, bounds).toString())
        // A topo base map with no style gives no URI.
        assertNull(MapSnapshotBitmapLoader.fromBaseMap(app, "topo", null, bounds))
        // The two boxes together span latitudes 50.6 to 50.9 and longitudes 10.5 to 11.0. These
        // are the bounds used above, so the URIs must be equal.
        val offlineMap = OfflineMap("o", null, OfflineMap.MapConfig("outdoor", BaseMapStyle.Name.SUMMER), listOf(
            BoundingBox(ApiLocation(50.6, 10.5), ApiLocation(50.7, 10.6)), BoundingBox(ApiLocation(50.8, 10.9), ApiLocation(50.9, 11.0))))
        assertEquals(summer, MapSnapshotBitmapLoader.fromOfflineMap(app, offlineMap))

        val loader = MapSnapshotBitmapLoader(app)
        fun load(uri: String): Bitmap? {
            var result: Bitmap? = null
            var done = false
            // The callback may pass null, so a separate flag marks that it has run.
            loader.load(PluggableBitmapData(uri), 40, 30) { result = it; done = true }
            await { done }
            return result
        }
        // The bitmap comes back at the asked size of 40 by 30.
        assertEquals(40 to 30, load(summer.toString())!!.let { it.width to it.height })
        // A style the user does not have loads as null.
        assertNull(load(summer.toString().replace("outdoor-summer", "topo-summer")))
        // Bounds with only two numbers load as null.
        assertNull(load(summer.toString().substringBefore('?') + "?bounds=10.5%2C50.6"))
    }
}
