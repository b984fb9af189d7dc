package app.geo

import android.app.Application
import android.net.Uri
import android.util.Xml
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.crop.TourPlannerMapViewModel.LoadState
import app.extensions.GeocodeUtils
import app.extensions.applyRoutingToPath
import app.extensions.applyRoutingToSegment
import app.extensions.asRelatedOoi
import app.extensions.isWaypoint
import app.extensions.title
import app.geo.TourPathEditor as TourStatistics
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import livedata.SingleLiveEvent
import network.NetworkUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.util.UUID

/**
 * The tour being planned, shared by the route planner and the main screen. Its path is a list of
 * segments, one per point the user placed: each starts at its point (meta.point) and leads to the
 * next point, routed or straight; the last holds only the end point. Every change can be undone;
 * changes run one after the other off the main thread, routed segments come from the routing API,
 * and addresses and altitudes from the cache fill the points as they arrive.
 */
class TourPlannerViewModel(application: Application) : AndroidViewModel(application) {

    enum class SegmentAction {
        AS_START_SEGMENT, AS_NEXT_SEGMENT, DELETE_SEGMENT, SPLIT_SEGMENT, INSERT_SEGMENT_POINT,
        DELETE_SEGMENT_POINT, CREATE_WAYPOINT, EDIT_WAYPOINT, DELETE_WAYPOINT
    }

    enum class ExitAction { EDIT_TOUR, NAVIGATION, NAVIGATION_DISCARD, USE_AS_TEMPLATE, USE_AS_TEMPLATE_DISCARD, CLOSE }

    enum class PlannerMessage {
        ROUTING_ERROR, ROUTING_ERROR_NO_NETWORK, GPX_IMPORT_STARTED, GPX_IMPORT_FINISHED, GPX_IMPORT_ERROR_NOT_LOGGED_IN,
        GPX_IMPORT_ERROR_INVALID_FILE, GPX_IMPORT_ERROR_NO_NETWORK, GPX_IMPORT_ERROR_UNKNOWN
    }

    /** Where the map should look: the whole box, or else the point in the middle. */
    class MapCommand(private val bounds: BoundingBox?, private val center: ApiLocation?) {
        fun bounds() = bounds
        fun center() = center
    }

    /** The point of a segment's line nearest to a position (a vertex within the tolerance in metres). */
    class SegmentMatch(private val segment: Segment, private val location: ApiLocation, val tolerance: Double) {
        fun segment() = segment
        fun location() = location
    }

    private class RoutingFailure : Exception()

    private val app get() = getApplication<Application>()
    private val oax = OAX(application)
    private val cache = LocationDataCache(application)

    private val tour = MutableLiveData<Tour>()
    private val loadState = MutableLiveData(LoadState.IDLE)
    private val category = MutableLiveData<Category?>()
    private val categoryTree = MutableLiveData<CategoryTree?>()
    private val mapCommands = MutableLiveData<MapCommand?>()
    private val exitActions = SingleLiveEvent<ExitAction>()
    private val messages = SingleLiveEvent<PlannerMessage>()

    private val undoStack = ArrayDeque<Tour>()
    private val redoStack = ArrayDeque<Tour>()
    private val edits = ArrayDeque<(Tour) -> Tour?>()
    private var editing = false

    /** The tour as it was loaded or last saved. */
    private var savedTour: Tour? = null
    /** Whether the tour was loaded by its id, rather than made here. */
    private var existing = false
    private var request: List<String?>? = null
    private var snapping = true
    /** A place shown on the map that is not part of the tour. */
    private var place: OoiSnippet? = null

    init {
        cache.setOnAltitudeUpdated { refreshFromCache() }
        cache.setOnAddressUpdated { refreshFromCache() }
    }

    fun tour(): LiveData<Tour> = tour
    fun loadState(): LiveData<LoadState> = loadState
    fun category(): LiveData<Category?> = category
    fun categoryTree(): LiveData<CategoryTree?> = categoryTree
    fun mapCommands(): LiveData<MapCommand?> = mapCommands
    fun exitActions(): LiveData<ExitAction> = exitActions
    fun messages(): LiveData<PlannerMessage> = messages

    /**
     * The tour of the id, a new tour from the template's path, or a new tour. Asked again for the
     * same, the tour being planned stays.
     */
    fun loadTour(ooiId: String?, templateTourId: String?, shareToken: String?): LiveData<Tour> {
        if (categoryTree.value == null) loadCategoryTree()
        val asked = listOf(ooiId, templateTourId, shareToken)
        if (asked == request && tour.value != null) return tour
        request = asked
        existing = ooiId != null
        when {
            ooiId != null -> load(ooiId, null) { rebuilt(it, editablePath(it)) }
            templateTourId != null -> load(templateTourId, shareToken) { template -> newTour(editablePath(template).newBuilder().id(null).build()) }
            tour.value == null -> start(newTour(null))
        }
        return tour
    }

    fun canUndo(): Boolean = undoStack.isNotEmpty()
    fun canRedo(): Boolean = redoStack.isNotEmpty()
    fun hasChanges(): Boolean = tour.value != null && tour.value !== savedTour
    fun isSavable(): Boolean = (tour.value?.metrics?.length ?: 0) > 0

    /** A planned route exists that the user can still edit, and would lose on leaving. */
    fun canEditTour(): Boolean = hasChanges()

    fun isSnappingEnabled(): Boolean = snapping

    fun toggleSnapping() {
        snapping = !snapping
    }

    fun undo() = step(undoStack, redoStack)

    fun redo() = step(redoStack, undoStack)

    private fun step(from: ArrayDeque<Tour>, to: ArrayDeque<Tour>) {
        val target = from.removeLastOrNull() ?: return
        tour.value?.let { to.addLast(it) }
        show(target)
    }

    /** The tour as it was loaded or last saved, without the history. */
    fun discardChanges() {
        savedTour?.let { start(it) }
    }

    fun reset() {
        place = null
        edit { rebuilt(it, TourPath.builder().build()) }
    }

    fun reverse() = editPath { path ->
        val s = path.segments
        if (s.size < 2) return@editPath null
        s.indices.map { j ->
            val point = s[s.lastIndex - j]
            if (j == s.lastIndex) asPoint(point) else {
                val line = s[s.lastIndex - j - 1]
                point.newBuilder()
                    .from(TourStatistics.fromCoordinates(line.main.joinedCoordinates().reversed(), speed(), currentCategory()))
                    .meta(point.meta.newBuilder().inputType(line.meta.inputType).routing(line.meta.routing).build())
                    .build()
            }
        }
    }

    fun setCategory(tree: CategoryTree) {
        category.value = tree
        edit { rebuilt(it, (it.path ?: TourPath.builder().build()).applyRoutingToPath(tree, speed())) }
    }

    /** Appends a point, routed or straight from the last one; a snippet gives it its title and content object. */
    fun addPoint(location: ApiLocation?, snippet: OoiSnippet? = null) {
        location ?: return
        place = null
        editPath { path ->
            val last = path.segments.lastOrNull()
            if (last == null) listOf(point(location, snippet))
            else path.segments.dropLast(1) + connect(last, location, snapping) + point(location, snippet)
        }
    }

    fun addLocation(suggestion: LocationSuggestion) = addPoint(suggestion.location)

    fun addCoordinate(suggestion: CoordinateSuggestion) = addPoint(suggestion.location)

    fun addOoi(suggestion: OoiSuggestion) = addPoint(suggestion.location, OoiSnippet(suggestion.id, suggestion.type, suggestion.title, suggestion.location))

    fun showLocation(suggestion: LocationSuggestion) = showPlace(OtherSnippet(PLACE_ID, suggestion.title, null, suggestion.location))

    fun showCoordinate(suggestion: CoordinateSuggestion) = showPoint(suggestion.location)

    fun showOoi(suggestion: OoiSuggestion) = showPlace(OoiSnippet(suggestion.id, suggestion.type, suggestion.title, suggestion.location))

    fun showPoint(location: ApiLocation) = showPlace(OtherSnippet(PLACE_ID, GeocodeUtils.formatLocation(location, app), null, location))

    private fun showPlace(snippet: OoiSnippet) {
        place = snippet
        mapCommands.value = MapCommand(null, snippet.point)
        tour.value?.let { tour.value = it }
    }

    /** Forgets the place shown from a search. */
    fun clearSelection() {
        if (place != null) {
            place = null
            tour.value?.let { tour.value = it }
        }
    }

    /** The points of the tour, in order, then the place shown from a search. */
    fun snippets(): List<OoiSnippet> = tour.value?.path?.segments.orEmpty().map { segment ->
        val point = segment.point
        OtherSnippet(
            segment.id,
            segment.meta.title ?: point?.let { GeocodeUtils.formatLocation(it, app) },
            SegmentSnippetData(segment.meta.title.takeIf { segment.isWaypoint }, segment.meta.waypointDescription, segment.meta.waypointIcon),
            point
        )
    } + listOfNotNull(place)

    fun availableActions(snippet: OoiSnippet): Collection<SegmentAction> {
        val segments = tour.value?.path?.segments.orEmpty()
        return when (val data = (snippet as? OtherSnippet)?.data) {
            is SegmentSnippetData ->
                if (data.waypointIconName == null) listOf(SegmentAction.DELETE_SEGMENT, SegmentAction.CREATE_WAYPOINT)
                else listOf(SegmentAction.DELETE_SEGMENT, SegmentAction.EDIT_WAYPOINT, SegmentAction.DELETE_WAYPOINT)
            is SegmentPointSnippetData -> {
                val segment = segments.firstOrNull { it.id == data.segmentId } ?: return emptyList()
                when {
                    !TourStatistics.isBeeline(segment) -> listOf(SegmentAction.SPLIT_SEGMENT)
                    snippet.point in segment.main.joinedCoordinates() -> listOf(SegmentAction.DELETE_SEGMENT_POINT)
                    else -> listOf(SegmentAction.INSERT_SEGMENT_POINT)
                }
            }
            else -> listOf(if (segments.isEmpty()) SegmentAction.AS_START_SEGMENT else SegmentAction.AS_NEXT_SEGMENT)
        }
    }

    /** Moves the point with this id; the segments to and from it follow. */
    fun moveSnippet(id: String, location: ApiLocation) = editPath { path ->
        RouteEditor.findSegmentIndex(path, id)?.let { movePoint(path.segments, it, location) }
    }

    /** Removes the point with this id; its neighbours are joined the way the one before it was. */
    fun deleteSegment(id: String) = editPath { path -> RouteEditor.findSegmentIndex(path, id)?.let { deletePoint(path.segments, it) } }

    fun findSegmentPoint(segmentId: String, location: ApiLocation, tolerance: Double): SegmentMatch? {
        val path = tour.value?.path ?: return null
        return RouteEditor.findSnapResult(path, segmentId, location, tolerance, speed(), currentCategory())
            ?.let { SegmentMatch(it.getSegment(), it.nearestEndpoint(), tolerance) }
    }

    /** Splits the segment at the point, which becomes a point of the tour. */
    fun splitSegment(segmentId: String, location: ApiLocation?, tolerance: Double) {
        location ?: return
        edit { RouteEditor.splitTourAtPoint(app, it, segmentId, location, tolerance, cache, speed(), currentCategory(), null) }
    }

    /**
     * Moves the segment's vertex at [from] (within the tolerance) to [to], or inserts [to] there; the
     * segment's ends are points of the tour and move as such.
     */
    fun relocateSegmentPoint(segmentId: String, from: ApiLocation?, to: ApiLocation?, tolerance: Double) {
        if (from == null || to == null) return
        editAtPoint(segmentId, from, tolerance) { segments, index, splitter -> splitter?.let { segments.toMutableList().apply { set(index, it.moveEndpoint(to)) } } ?: movePoint(segments, index, to) }
    }

    /** Removes the segment's vertex at the point; a segment's end is removed as a point of the tour. */
    fun deleteSegmentPoint(segmentId: String, location: ApiLocation?, tolerance: Double) {
        location ?: return
        editAtPoint(segmentId, location, tolerance) { segments, index, splitter ->
            if (splitter == null) deletePoint(segments, index) else splitter.trimEndpoint()?.let { segments.toMutableList().apply { set(index, it) } }
        }
    }

    /**
     * Runs the change with the segment's index and its splitter at the point, or, where the point is
     * the segment's first or last position, with the index of the tour's point there and no splitter.
     */
    private fun editAtPoint(segmentId: String, location: ApiLocation, tolerance: Double, change: (List<Segment>, Int, SegmentSplitter?) -> List<Segment>?) =
        editPath { path ->
            val index = RouteEditor.findSegmentIndex(path, segmentId) ?: return@editPath null
            val splitter = RouteEditor.findSnapResult(path, segmentId, location, tolerance, speed(), currentCategory()) ?: return@editPath null
            val line = path.segments[index].main.joinedCoordinates()
            when {
                !splitter.isAtEndpoint() -> change(path.segments, index, splitter)
                splitter.nearestEndpoint() == line.first() -> change(path.segments, index, null)
                splitter.nearestEndpoint() == line.last() && index < path.segments.lastIndex -> change(path.segments, index + 1, null)
                else -> change(path.segments, index, splitter)
            }
        }

    /** A straight segment is routed, a routed one becomes straight. */
    fun toggleSegmentRouting(segmentId: String, @Suppress("UNUSED_PARAMETER") location: ApiLocation, @Suppress("UNUSED_PARAMETER") tolerance: Double) =
        editPath { path ->
            val index = RouteEditor.findSegmentIndex(path, segmentId)?.takeIf { it < path.segments.lastIndex } ?: return@editPath null
            val next = path.segments[index + 1].point ?: return@editPath null
            path.segments.toMutableList().apply { set(index, connect(get(index), next, TourStatistics.isBeeline(get(index)))) }
        }

    fun saveWaypoint(segmentId: String, title: String, icon: WaypointIcon, description: String?) = editMeta(segmentId) {
        it.title(title).waypointIcon(icon.name).waypointDescription(description)
    }

    /** The point is no waypoint any more; its title is its address again. */
    fun deleteWaypoint(segmentId: String) = editMeta(segmentId) { it.waypointIcon(null).waypointDescription(null).title(null) }

    private fun editMeta(segmentId: String, change: (Segment.Meta.Builder) -> Segment.Meta.Builder) = editPath { path ->
        val index = RouteEditor.findSegmentIndex(path, segmentId) ?: return@editPath null
        path.segments.toMutableList().apply { set(index, get(index).newBuilder().meta(change(get(index).meta.newBuilder()).build()).build()) }
    }

    /** Saves the tour on the device and on the server; then the editor of a new tour opens, an existing one closes. */
    fun save() {
        val current = tour.value ?: return
        loadState.value = LoadState.BUSY
        oax.util().block {
            val manager = RepositoryManager.instance(app)
            manager.tours.save(current).execute()
            manager.requestSync(Repository.Type.TOURS)
            // Queued behind the sending, so the server has the tour once it is read back
            manager.tours.load(current.id)?.execute()
        }.async { stored ->
            loadState.value = if (stored != null) LoadState.IDLE else LoadState.ERROR
            if (stored != null) {
                savedTour = current
                tour.value = current
                exitActions.value = if (existing) ExitAction.CLOSE else ExitAction.EDIT_TOUR
                existing = true
            }
        }
    }

    /** Keeps the tour on the device for the track recorder, which then records along it or navigates it. */
    fun finishForTracking(discard: Boolean, isNavMode: Boolean) {
        val current = tour.value ?: return
        RepositoryManager.instance(app).tours.save(current).async { stored ->
            if (stored == null) return@async
            savedTour = current
            exitActions.value = when {
                isNavMode && discard -> ExitAction.NAVIGATION_DISCARD
                isNavMode -> ExitAction.NAVIGATION
                discard -> ExitAction.USE_AS_TEMPLATE_DISCARD
                else -> ExitAction.USE_AS_TEMPLATE
            }
        }
    }

    /** The track of a GPX file (its track or route points) becomes the tour's path. */
    fun importGpx(uri: Uri) {
        messages.value = PlannerMessage.GPX_IMPORT_STARTED
        oax.util().block { app.contentResolver.openInputStream(uri)?.use { readGpx(it) } }.async { points ->
            when {
                points == null -> messages.value = PlannerMessage.GPX_IMPORT_ERROR_UNKNOWN
                points.size < 2 -> messages.value = PlannerMessage.GPX_IMPORT_ERROR_INVALID_FILE
                else -> {
                    val path = TourPath.builder().segments(along(points, InputType.GPX)).id(UUID.randomUUID().toString())
                        .meta(TourPath.Meta.builder().inputType(InputType.GPX).build()).build()
                    if (tour.value == null) start(newTour(null))
                    edit { rebuilt(it, path) }
                    messages.value = PlannerMessage.GPX_IMPORT_FINISHED
                }
            }
        }
    }

    private fun readGpx(input: java.io.InputStream): List<ApiLocation> {
        val parser = Xml.newPullParser()
        val points = mutableListOf<ApiLocation>()
        try {
            parser.setInput(input, null)
            var point: ApiLocation? = null
            var inElevation = false
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "trkpt", "rtept" -> point = ApiLocation(parser.getAttributeValue(null, "lat").toDouble(), parser.getAttributeValue(null, "lon").toDouble())
                        "ele" -> inElevation = point != null
                    }
                    XmlPullParser.TEXT -> if (inElevation) point = parser.text.trim().toDoubleOrNull()?.let { point?.copy(altitude = it) } ?: point
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "trkpt", "rtept" -> point?.let { points.add(it) }.also { point = null }
                        "ele" -> inElevation = false
                    }
                }
            }
        } catch (e: XmlPullParserException) {
            return emptyList()
        } catch (e: NumberFormatException) {
            return emptyList()
        }
        return points
    }

    private fun loadCategoryTree() {
        oax.routing().loadTree(OoiType.TOUR).async { tree ->
            tree ?: return@async
            categoryTree.value = tree
            // A tour made before the tree arrived takes its first category
            val current = tour.value
            if (current != null && current.category.id == DEFAULT_CATEGORY.id) {
                val first = tree.categories?.firstOrNull()?.let { it.categories?.firstOrNull() ?: it } ?: return@async
                category.value = first
                replaceQuietly(rebuilt(current.newBuilder().category(first).build(), current.path ?: TourPath.builder().build()))
            }
        }
    }

    private fun load(id: String, shareToken: String?, use: (Tour) -> Tour) {
        loadState.value = LoadState.BUSY
        val tours = RepositoryManager.instance(app).tours
        val contents = shareToken?.let { oax.contents().withQueryParameters(mapOf("share" to it)) } ?: oax.contents()
        val loaded = { found: Tour? ->
            loadState.value = if (found != null) LoadState.IDLE else LoadState.ERROR
            found?.let {
                category.value = it.category
                start(use(it))
            }
        }
        if (tours.contains(id)) tours.load(id)?.async { loaded(it) } else contents.loadOoi(id).async { loaded(it as? Tour) }
    }

    /** The tour's path, or else a path along its line. */
    private fun editablePath(source: Tour): TourPath = source.path?.takeIf { it.segments.isNotEmpty() }
        ?: TourPath.builder().segments(source.geoJson.joinedCoordinates().takeIf { it.size >= 2 }?.let { along(it, InputType.ROUTING) }.orEmpty()).build()

    /** A segment along the positions, from the first, and the end point. */
    private fun along(points: List<ApiLocation>, inputType: InputType): List<Segment> = listOf(
        Segment.builder().from(LineString.builder().coordinates(points).build())
            .meta(Segment.Meta.builder().point(points.first()).inputType(inputType).build()).build()
            .applyRoutingToSegment(currentCategory(), speed()),
        point(points.last(), null)
    )

    private fun newTour(path: TourPath?): Tour {
        val tour = Tour(id = UUID.randomUUID().toString(), category = currentCategory(), path = path ?: TourPath.builder().build())
        return rebuilt(tour, tour.path!!)
    }

    /** A tour to plan from scratch: no history, and nothing changed yet. */
    private fun start(start: Tour) {
        undoStack.clear()
        redoStack.clear()
        savedTour = start
        show(start)
        resolve(start)
    }

    private fun show(shown: Tour) {
        if (category.value?.id != shown.category.id) category.value = shown.category
        tour.value = shown
    }

    private fun replaceQuietly(replacement: Tour) {
        if (tour.value === savedTour) savedTour = replacement
        tour.value = replacement
    }

    /** The points take the addresses and altitudes that have arrived meanwhile. */
    private fun refreshFromCache() {
        val current = tour.value ?: return
        current.path?.let { replaceQuietly(rebuilt(current, it)) }
    }

    /** Asks for the addresses and altitudes of the tour's points and straight lines that the cache lacks. */
    private fun resolve(resolved: Tour) {
        resolved.path?.segments.orEmpty().forEach { segment ->
            cache.resolve(segment.point, oax, allowGeocoderUpdate = true, allowAltitudeUpdate = true)
            if (segment.meta.inputType == InputType.MANUAL) {
                segment.main.joinedCoordinates().forEach { cache.resolve(it, oax, allowAltitudeUpdate = true) }
            }
        }
    }

    private fun editPath(change: (TourPath) -> List<Segment>?) = edit { current ->
        val path = current.path ?: TourPath.builder().build()
        change(path)?.let { rebuilt(current, path.newBuilder().segments(it).build()) }
    }

    /**
     * Queues a change of the tour; changes run one after the other, off the main thread. A change
     * that yields null changes nothing; one whose routing fails leaves the tour as it was and tells why.
     */
    private fun edit(change: (Tour) -> Tour?) {
        edits.addLast(change)
        if (!editing) nextEdit()
    }

    private fun nextEdit() {
        val change = edits.removeFirstOrNull()
        val current = tour.value
        if (change == null || current == null) {
            editing = false
            return
        }
        editing = true
        loadState.value = LoadState.BUSY
        oax.util().block {
            try {
                listOf(change(current))
            } catch (e: RoutingFailure) {
                null
            }
        }.async { outcome ->
            val changed = outcome?.firstOrNull()
            loadState.value = if (outcome == null) LoadState.ERROR else LoadState.IDLE
            if (outcome == null) {
                messages.value = if (NetworkUtils.isOffline(app)) PlannerMessage.ROUTING_ERROR_NO_NETWORK else PlannerMessage.ROUTING_ERROR
            } else if (changed != null) {
                undoStack.addLast(current)
                redoStack.clear()
                show(changed)
                resolve(changed)
            }
            nextEdit()
        }
    }

    /** The tour with the path, its figures, way types and waypoints worked out anew. */
    private fun rebuilt(current: Tour, path: TourPath): Tour {
        val waypoints = path.segments.filter { it.isWaypoint }.mapNotNull { segment ->
            segment.point?.let { Waypoint(it, segment.meta.title, segment.meta.waypointIcon?.let(::WaypointIcon), segment.meta.waypointDescription) }
        }
        return RouteEditor.rebuildTour(app, current, path, cache, category.value ?: current.category, waypoints)
    }

    /** The category with its routing: as chosen, or as the tree has it. */
    private fun currentCategory(): CategoryTree {
        fun find(tree: CategoryTree?, id: String?): CategoryTree? =
            tree?.takeIf { it.id == id } ?: tree?.categories?.firstNotNullOfOrNull { find(it, id) }
        return category.value as? CategoryTree ?: find(categoryTree.value, category.value?.id) ?: DEFAULT_CATEGORY
    }

    private fun speed(): Double = currentCategory().routing?.speed?.default?.takeUnless { it.isNaN() } ?: RoutingModule.DEFAULT_ROUTING.speed.default

    /** A segment from the segment's point to the location, routed or straight. */
    private fun connect(segment: Segment, to: ApiLocation, routed: Boolean): Segment {
        val from = segment.point ?: return segment
        val line: GeoJson = if (routed) {
            oax.routing().loadRoute(listOf(from, to), currentCategory().routing ?: RoutingModule.DEFAULT_ROUTING).execute() ?: throw RoutingFailure()
        } else {
            LineString.builder().coordinates(listOf(from, to)).build()
        }
        return segment.newBuilder().from(line)
            .meta(segment.meta.newBuilder().inputType(if (routed) InputType.ROUTING else InputType.MANUAL).build()).build()
            .applyRoutingToSegment(currentCategory(), speed())
    }

    /** The last segment of a path: only its point. */
    private fun asPoint(segment: Segment): Segment = segment.newBuilder()
        .from(LineString.builder().coordinates(listOfNotNull(segment.point)).build())
        .meta(segment.meta.newBuilder().inputType(InputType.MANUAL).routing(null).build())
        .build()

    private fun point(location: ApiLocation, snippet: OoiSnippet?): Segment = Segment.builder()
        .from(LineString.builder().coordinates(listOf(location)).build())
        .meta(Segment.Meta.builder().point(location).inputType(InputType.MANUAL).title(snippet?.title).ooi(snippet?.asRelatedOoi()).build())
        .build()

    private fun movePoint(segments: List<Segment>, index: Int, to: ApiLocation): List<Segment> = segments.toMutableList().apply {
        val moved = get(index).newBuilder().meta(get(index).meta.newBuilder().point(to).title(null).address(null).ooi(null).build()).build()
        val next = getOrNull(index + 1)?.point
        set(index, if (next == null) asPoint(moved) else connect(moved, next, !TourStatistics.isBeeline(moved)))
        if (index > 0) set(index - 1, connect(get(index - 1), to, !TourStatistics.isBeeline(get(index - 1))))
    }

    private fun deletePoint(segments: List<Segment>, index: Int): List<Segment> = segments.toMutableList().apply {
        removeAt(index)
        when {
            isEmpty() || index == 0 -> Unit
            index == size -> set(index - 1, asPoint(get(index - 1)))
            else -> get(index).point?.let { next -> set(index - 1, connect(get(index - 1), next, !TourStatistics.isBeeline(get(index - 1)))) }
        }
    }

    private companion object {
        const val PLACE_ID = "planner_place"

        /** Until the category tree has arrived: hiking. */
        val DEFAULT_CATEGORY = CategoryTree("", null, OoiType.TOUR, RoutingModule.DEFAULT_ROUTING, null)
    }
}
