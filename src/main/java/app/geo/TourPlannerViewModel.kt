/*
 * Holds the route planner's state and applies every path change through one queue: public edit
 * methods wrap a change to the segment list, edit appends it, and nextEdit runs the changes one at
 * a time inside oax.util().block. In async it pushes the prior tour for undo, shows the result and
 * asks the cache to resolve its points. Loading (loadTour, load, start) and saving (save,
 * finishForTracking) set savedTour, which hasChanges compares by identity. Cache callbacks and the
 * arriving category tree replace the tour through replaceQuietly, outside the undo history. A
 * place shown from a search adds one extra snippet without touching the path.
 */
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
import app.geo.TourPlannerViewModel.ExitAction.*
import app.geo.TourPlannerViewModel.PlannerMessage.*
import app.geo.TourPlannerViewModel.SegmentAction.*
import app.geo.TourStatistics.isBeeline
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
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
import java.util.UUID

/**
 * The tour being planned, shared by the route planner and the main screen. Its path has one segment
 * per point placed: each starts at its point (meta.point) and leads to the next, routed or straight;
 * the last holds only the end point. Changes run one after the other off the main thread and can be
 * undone; routed lines come from the routing API, and the cache's addresses and altitudes fill the
 * points as they arrive.
 */
class TourPlannerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Returned by availableActions; which of these a snippet gets depends on its snippet data, as
     * traced there.
     */
    enum class SegmentAction {
        AS_START_SEGMENT, AS_NEXT_SEGMENT, DELETE_SEGMENT, SPLIT_SEGMENT, INSERT_SEGMENT_POINT,
        DELETE_SEGMENT_POINT, CREATE_WAYPOINT, EDIT_WAYPOINT, DELETE_WAYPOINT
    }

    /**
     * save sets EDIT_TOUR or CLOSE, and finishForTracking sets the other four; the _DISCARD values
     * carry its discard flag.
     */
    enum class ExitAction { EDIT_TOUR, NAVIGATION, NAVIGATION_DISCARD, USE_AS_TEMPLATE, USE_AS_TEMPLATE_DISCARD, CLOSE }

    /**
     * The two routing values come from nextEdit when a change fails; the GPX values are posted by
     * importGpx.
     */
    enum class PlannerMessage {
        ROUTING_ERROR, ROUTING_ERROR_NO_NETWORK, GPX_IMPORT_STARTED, GPX_IMPORT_FINISHED, GPX_IMPORT_ERROR_NOT_LOGGED_IN,
        GPX_IMPORT_ERROR_INVALID_FILE, GPX_IMPORT_ERROR_NO_NETWORK, GPX_IMPORT_ERROR_UNKNOWN
    }

    /** Where the map should look: the whole box, or else the point in the middle. */
    class MapCommand(private val bounds: BoundingBox?, private val center: ApiLocation?) {
        /**
         * showPlace is the only sender of map commands here, and it always passes null bounds, so
         * center() carries the target.
         */
        fun bounds() = bounds
        fun center() = center
    }

    /** The point of a segment's line nearest to a position (a vertex within the tolerance, m). */
    class SegmentMatch(private val segment: Segment, private val location: ApiLocation, val tolerance: Double) {
        /**
         * findSegmentPoint fills this with the splitter's segment and nearest endpoint, and hands
         * the caller's tolerance back unchanged.
         */
        fun segment() = segment
        fun location() = location
    }

    /**
     * Thrown by connect when the routing API returns no line; nextEdit turns it into a failed
     * outcome, so the tour stays as it was and a routing message is posted.
     */
    private class RoutingFailure : Exception()

    private val app get() = getApplication<Application>()
    private val oax = OAX(application)
    /**
     * Filled by resolve; its update callbacks (set in init) rebuild the shown tour.
     */
    private val cache = LocationDataCache(application)

    private val tour = MutableLiveData<Tour>()
    private val loadState = MutableLiveData(LoadState.IDLE)
    /**
     * May hold a plain Category rather than a CategoryTree; currentCategory resolves it against
     * categoryTree by id.
     */
    private val category = MutableLiveData<Category?>()
    private val categoryTree = MutableLiveData<CategoryTree?>()
    private val mapCommands = MutableLiveData<MapCommand?>()
    /**
     * Single events: each exit action or message is delivered once, not replayed to a new
     * observer.
     */
    private val exitActions = SingleLiveEvent<ExitAction>()
    private val messages = SingleLiveEvent<PlannerMessage>()

    /**
     * Each applied edit pushes the tour it replaced; a new edit clears redoStack, and undo and
     * redo move tours between the two.
     */
    private val undoStack = ArrayDeque<Tour>()
    private val redoStack = ArrayDeque<Tour>()
    /**
     * Pending changes. While editing is true a change is in flight, and the next one starts only
     * when it finishes.
     */
    private val edits = ArrayDeque<(Tour) -> Tour?>()
    private var editing = false

    /**
     * The tour last loaded or stored. hasChanges compares by identity, so any new Tour instance
     * counts as a change even if its content is equal.
     */
    private var savedTour: Tour? = null
    /**
     * True for a tour loaded by id, and after the first save; save uses it to choose CLOSE over
     * EDIT_TOUR.
     */
    private var existing = false
    /**
     * The (ooiId, templateTourId, shareToken) of the last load, so a repeated loadTour keeps the
     * tour being planned.
     */
    private var request: List<String?>? = null
    private var snapping = true
    /**
     * A searched or tapped place, shown as one extra snippet but not part of the path; addPoint
     * and reset clear it.
     */
    private var place: OoiSnippet? = null

    /**
     * Address and altitude arrivals only refresh the tour's data; they add no undo step and do not
     * count as a change of a saved tour.
     */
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

    /** The tour of the id, a new tour along the template, or a new tour; asked again the same, the tour planned stays. */
    fun loadTour(ooiId: String?, templateTourId: String?, shareToken: String?): LiveData<Tour> {
        // Requested on each call until a tree has arrived; a failed request leaves it null, so a
        // later call asks again.
        if (categoryTree.value == null) loadCategoryTree()
        val asked = listOf(ooiId, templateTourId, shareToken)
        // The first call with all three null still loads: request starts as null, which does not
        // equal [null, null, null].
        if (asked == request && tour.value != null) return tour
        request = asked
        existing = ooiId != null
        when {
            // An existing tour keeps its id; a template's path loses its id and goes into a new
            // tour with a random id. With all three null while a tour is shown, nothing is loaded
            // and that tour stays.
            ooiId != null -> load(ooiId, null) { rebuilt(it, editablePath(it)) }
            templateTourId != null -> load(templateTourId, shareToken) { newTour(editablePath(it).newBuilder().id(null).build()) }
            tour.value == null -> start(newTour(null))
        }
        return tour
    }

    fun canUndo(): Boolean = undoStack.isNotEmpty()
    fun canRedo(): Boolean = redoStack.isNotEmpty()
    /**
     * A null tour has no changes; after start or save the shown tour is savedTour itself.
     */
    fun hasChanges(): Boolean = tour.value != null && tour.value !== savedTour
    /**
     * A missing tour or metrics counts as length 0, so it cannot be saved.
     */
    fun isSavable(): Boolean = (tour.value?.metrics?.length ?: 0) > 0

    /** A planned route exists that the user can still edit, and would lose on leaving. */
    fun canEditTour(): Boolean = hasChanges()

    fun isSnappingEnabled(): Boolean = snapping

    fun toggleSnapping() {
        // Affects only later addPoint calls; toggleSegmentRouting and the reconnections in
        // movePoint and deletePoint keep each segment's own kind.
        snapping = !snapping
    }

    fun undo() = step(undoStack, redoStack)

    fun redo() = step(redoStack, undoStack)

    /**
     * Bypasses the edit queue: the target is shown directly and resolve is not called. With an
     * empty source stack nothing happens.
     */
    private fun step(from: ArrayDeque<Tour>, to: ArrayDeque<Tour>) {
        val target = from.removeLastOrNull() ?: return
        tour.value?.let { to.addLast(it) }
        show(target)
    }

    fun discardChanges() {
        // Goes back to the loaded or last stored tour and drops the undo and redo history.
        savedTour?.let { start(it) }
    }

    fun reset() {
        place = null
        // Runs through edit, so clearing the path can be undone.
        edit { rebuilt(it, TourPath.builder().build()) }
    }

    /**
     * With segments A→B, B→C, C the result is C→B, B→A, A: each point takes the line of the
     * segment that led to it, reversed, with that segment's input type and routing. Lines are
     * reversed as they are, not requested again from routing.
     */
    fun reverse() = editPath { s ->
        if (s.size < 2) return@editPath null
        s.indices.map { j ->
            val point = s[s.lastIndex - j]
            val line = s.getOrNull(s.lastIndex - j - 1) ?: return@map asPoint(point)
            point.newBuilder().from(TourStatistics.fromCoordinates(line.main.joinedCoordinates().reversed(), speed(), currentCategory()))
                .meta(point.meta.newBuilder().inputType(line.meta.inputType).routing(line.meta.routing).build()).build()
        }
    }

    fun setCategory(tree: CategoryTree) {
        category.value = tree
        // category is set at once, before the queued change runs, so rebuilt inside it uses the
        // new category; the whole path is passed through applyRoutingToPath with the new speed.
        edit { rebuilt(it, (it.path ?: TourPath.builder().build()).applyRoutingToPath(tree, speed())) }
    }

    /** Appends a point, routed or straight from the last; a snippet gives it its title and content object. */
    fun addPoint(location: ApiLocation?, snippet: OoiSnippet? = null) {
        // A null location is ignored.
        location ?: return
        place = null
        // With an empty path the result is one point-only segment. With [A] it becomes [A→loc,
        // loc]: the last segment gets a line from its point to the new one, routed when snapping
        // is on. A failed route leaves the path as it was.
        editPath { s -> s.lastOrNull()?.let { s.dropLast(1) + connect(it, location, snapping) }.orEmpty() + point(location, snippet) }
    }

    fun addLocation(suggestion: LocationSuggestion) = addPoint(suggestion.location)

    fun addCoordinate(suggestion: CoordinateSuggestion) = addPoint(suggestion.location)

    /**
     * The snippet gives the new point its title and related object.
     */
    fun addOoi(suggestion: OoiSuggestion) = addPoint(suggestion.location, OoiSnippet(suggestion.id, suggestion.type, suggestion.title, suggestion.location))

    /**
     * Every shown place uses PLACE_ID, and only one place is kept at a time.
     */
    fun showLocation(suggestion: LocationSuggestion) = showPlace(OtherSnippet(PLACE_ID, suggestion.title, suggestion.location, null))

    fun showCoordinate(suggestion: CoordinateSuggestion) = showPoint(suggestion.location)

    fun showOoi(suggestion: OoiSuggestion) = showPlace(OoiSnippet(suggestion.id, suggestion.type, suggestion.title, suggestion.location))

    /**
     * The title is the location formatted by GeocodeUtils.
     */
    fun showPoint(location: ApiLocation) = showPlace(OtherSnippet(PLACE_ID, GeocodeUtils.formatLocation(location, app), location, null))

    private fun showPlace(snippet: OoiSnippet?) {
        place = snippet
        // Only a new place moves the map; clearing it keeps the view.
        snippet?.let { mapCommands.value = MapCommand(null, it.point) }
        // Setting the same instance again re-notifies observers so they re-read snippets() with or
        // without the place; savedTour identity is not affected.
        tour.value?.let { tour.value = it }
    }

    fun clearSelection() {
        if (place != null) showPlace(null)
    }

    /**
     * One snippet per segment, at its point. Without a meta title, the formatted point is used;
     * the waypoint title goes into the data only where isWaypoint holds. The place, if any, comes
     * last.
     */
    fun snippets(): List<OoiSnippet> = tour.value?.path?.segments.orEmpty().map { segment ->
        val meta = segment.meta
        OtherSnippet(segment.id, meta.title ?: segment.point?.let { GeocodeUtils.formatLocation(it, app) }, segment.point,
            SegmentSnippetData(meta.title.takeIf { segment.isWaypoint }, meta.waypointDescription, meta.waypointIcon))
    } + listOfNotNull(place)

    /**
     * Snippets from snippets() carry SegmentSnippetData. Any other snippet, such as the shown
     * place, can only start the route or be appended to it.
     */
    fun availableActions(snippet: OoiSnippet): Collection<SegmentAction> {
        val segments = tour.value?.path?.segments.orEmpty()
        return when (val data = (snippet as? OtherSnippet)?.data) {
            is SegmentSnippetData -> if (data.waypointIconName == null) listOf(DELETE_SEGMENT, CREATE_WAYPOINT) else listOf(DELETE_SEGMENT, EDIT_WAYPOINT, DELETE_WAYPOINT)
            is SegmentPointSnippetData -> segments.firstOrNull { it.id == data.segmentId }?.let {
                // A routed segment can be split. On a straight segment, a point that is a vertex
                // of its line can be removed, and any other point can be inserted. An unknown
                // segment id gives no actions.
                listOf(if (!isBeeline(it)) SPLIT_SEGMENT else if (snippet.point in it.main.joinedCoordinates()) DELETE_SEGMENT_POINT else INSERT_SEGMENT_POINT)
            }.orEmpty()
            else -> listOf(if (segments.isEmpty()) AS_START_SEGMENT else AS_NEXT_SEGMENT)
        }
    }

    /**
     * An unknown id yields null, which leaves the path unchanged and adds no undo step.
     */
    fun moveSnippet(id: String, location: ApiLocation) = editPath { s -> index(s, id)?.let { movePoint(s, it, location) } }

    /** Removes the point with this id; its neighbours are joined the way the one before it was. */
    fun deleteSegment(id: String) = editPath { s -> index(s, id)?.let { deletePoint(s, it) } }

    /**
     * Reads the current tour only; without a tour or a matching splitter the result is null.
     */
    fun findSegmentPoint(segmentId: String, location: ApiLocation, tolerance: Double): SegmentMatch? = tour.value?.path
        ?.let { splitter(it, segmentId, location, tolerance) }?.let { SegmentMatch(it.getSegment(), it.nearestEndpoint(), tolerance) }

    fun splitSegment(segmentId: String, location: ApiLocation?, tolerance: Double) {
        location ?: return
        // The whole tour change is made by RouteEditor within the edit queue.
        edit { RouteEditor.splitTourAtPoint(app, it, segmentId, location, tolerance, cache, speed(), currentCategory(), null) }
    }

    /** Moves the segment's vertex at [from] to [to], or inserts [to] there; the segment's ends move as points of the tour. */
    fun relocateSegmentPoint(segmentId: String, from: ApiLocation?, to: ApiLocation?, tolerance: Double) {
        if (from == null || to == null) return
        // Inside the line the splitter moves the vertex and replaces the segment; at an end,
        // movePoint moves that tour point and reconnects its neighbours.
        editAtPoint(segmentId, from, tolerance) { s, i, splitter -> splitter?.let { s.replaced(i, it.moveEndpoint(to)) } ?: movePoint(s, i, to) }
    }

    /** Removes the segment's vertex at the point; a segment's end is removed as a point of the tour. */
    fun deleteSegmentPoint(segmentId: String, location: ApiLocation?, tolerance: Double) {
        location ?: return
        // A trim that yields null leaves the path unchanged.
        editAtPoint(segmentId, location, tolerance) { s, i, splitter -> if (splitter == null) deletePoint(s, i) else splitter.trimEndpoint()?.let { s.replaced(i, it) } }
    }

    /** The change gets the segment's index and splitter at the point, or at either end of its line the index of that point of the tour. */
    private fun editAtPoint(segmentId: String, location: ApiLocation, tolerance: Double, change: (List<Segment>, Int, SegmentSplitter?) -> List<Segment>?) =
        editPath { s ->
            val index = index(s, segmentId) ?: return@editPath null
            // Built from the list passed to this change, not from the shown tour, so changes
            // queued earlier are included.
            val splitter = splitter(TourPath.builder().segments(s).build(), segmentId, location, tolerance) ?: return@editPath null
            val line = s[index].main.joinedCoordinates()
            when {
                !splitter.isAtEndpoint() -> change(s, index, splitter)
                // Example: for segment 1 of [A→B, B→C, C], an endpoint at B acts on tour point 1
                // and one at C acts on tour point 2. An endpoint at the last coordinate of the
                // final segment keeps the splitter.
                splitter.nearestEndpoint() == line.first() -> change(s, index, null)
                splitter.nearestEndpoint() == line.last() && index < s.lastIndex -> change(s, index + 1, null)
                else -> change(s, index, splitter)
            }
        }

    /** A straight segment is routed, a routed one becomes straight. */
    fun toggleSegmentRouting(segmentId: String, @Suppress("UNUSED_PARAMETER") location: ApiLocation, @Suppress("UNUSED_PARAMETER") tolerance: Double) =
        editPath { s ->
            val index = index(s, segmentId)?.takeIf { it < s.lastIndex } ?: return@editPath null
            // isBeeline as the routed flag flips the kind: a straight segment is routed and a
            // routed one is drawn straight to the next point. A next segment without a point
            // leaves the path unchanged.
            s.replaced(index, connect(s[index], s[index + 1].point ?: return@editPath null, isBeeline(s[index])))
        }

    fun saveWaypoint(segmentId: String, title: String, icon: WaypointIcon, description: String?) =
        editMeta(segmentId) { it.title(title).waypointIcon(icon.name).waypointDescription(description) }

    /**
     * All three fields are cleared, so the segment is no longer a waypoint.
     */
    fun deleteWaypoint(segmentId: String) = editMeta(segmentId) { it.waypointIcon(null).waypointDescription(null).title(null) }

    /**
     * Only the segment's meta changes; rebuilt then derives the tour's waypoint list again from
     * the segments.
     */
    private fun editMeta(segmentId: String, change: (Segment.Meta.Builder) -> Segment.Meta.Builder) = editPath { s ->
        index(s, segmentId)?.let { s.replaced(it, s[it].newBuilder().meta(change(s[it].meta.newBuilder()).build()).build()) }
    }

    /** Saves the tour on the device and the server; then the editor of a new tour opens, or an existing one closes. */
    fun save() {
        val current = tour.value ?: return
        // Set to IDLE or ERROR in async, depending on whether the tour could be read back.
        loadState.value = LoadState.BUSY
        oax.util().block {
            val manager = RepositoryManager.instance(app)
            manager.tours.save(current).execute()
            manager.requestSync(Repository.Type.TOURS)
            // Queued behind the sending, so the server has the tour once it is read back
            manager.tours.load(current.id)?.execute()
        }.async { stored ->
            loadState.value = if (stored != null) LoadState.IDLE else LoadState.ERROR
            stored ?: return@async
            savedTour = current
            tour.value = current
            // The first save of a new tour opens the editor; later saves close.
            exitActions.value = if (existing) CLOSE else EDIT_TOUR
            existing = true
        }
    }

    /** Keeps the tour on the device for the track recorder to record along it or navigate it. */
    fun finishForTracking(discard: Boolean, isNavMode: Boolean) {
        val current = tour.value ?: return
        // Stored only through the repository; nothing sets loadState, and a null result leaves
        // everything as it was.
        RepositoryManager.instance(app).tours.save(current).async { stored ->
            stored ?: return@async
            savedTour = current
            // Example: isNavMode true with discard false gives NAVIGATION; isNavMode false with
            // discard true gives USE_AS_TEMPLATE_DISCARD.
            exitActions.value = if (isNavMode) (if (discard) NAVIGATION_DISCARD else NAVIGATION) else if (discard) USE_AS_TEMPLATE_DISCARD else USE_AS_TEMPLATE
        }
    }

    /** The track or route points of a GPX file become the tour's path. */
    fun importGpx(uri: Uri) {
        messages.value = GPX_IMPORT_STARTED
        // A stream that cannot be opened yields null points and GPX_IMPORT_ERROR_UNKNOWN.
        oax.util().block { app.contentResolver.openInputStream(uri)?.use { readGpx(it) } }.async { points ->
            if (points == null || points.size < 2) {
                // An empty list, such as from a file that failed to parse, or one with a single
                // point gives GPX_IMPORT_ERROR_INVALID_FILE.
                messages.value = if (points == null) GPX_IMPORT_ERROR_UNKNOWN else GPX_IMPORT_ERROR_INVALID_FILE
                return@async
            }
            // The path holds two segments from along: the whole track as one GPX line, then its
            // last point.
            val path = TourPath.builder().segments(along(points, InputType.GPX)).id(UUID.randomUUID().toString())
                .meta(TourPath.Meta.builder().inputType(InputType.GPX).build()).build()
            // start sets the tour at once, so the queued import that follows finds a tour and can
            // be undone.
            if (tour.value == null) start(newTour(null))
            edit { rebuilt(it, path) }
            messages.value = GPX_IMPORT_FINISHED
        }
    }

    /**
     * Track points and route points are read alike, in document order.
     */
    private fun readGpx(input: java.io.InputStream): List<ApiLocation> {
        val parser = Xml.newPullParser()
        val points = mutableListOf<ApiLocation>()
        var point: ApiLocation? = null
        runCatching {
            parser.setInput(input, null)
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name in POINT_TAGS) {
                    // A missing or non-numeric lat or lon throws here, and the runCatching below
                    // turns that into an empty list for the whole file.
                    point = ApiLocation(parser.getAttributeValue(null, "lat").toDouble(), parser.getAttributeValue(null, "lon").toDouble())
                } else if (parser.eventType == XmlPullParser.START_TAG && parser.name == "ele") {
                    // An unreadable ele keeps the point as it was, without altitude.
                    point = parser.nextText().trim().toDoubleOrNull()?.let { point?.copy(altitude = it) } ?: point
                } else if (parser.eventType == XmlPullParser.END_TAG && parser.name in POINT_TAGS) {
                    // Added only when the point's element closes, so an ele inside it is already
                    // applied.
                    point?.let { points.add(it) }
                }
            }
        }.onFailure { if (it is java.io.IOException) throw it else return emptyList() }
        return points
    }

    private fun loadCategoryTree() {
        oax.routing().loadTree(OoiType.TOUR).async { tree ->
            categoryTree.value = tree ?: return@async
            // A tour made before the tree arrived takes its first category
            val current = tour.value?.takeIf { it.category.id == DEFAULT_CATEGORY.id } ?: return@async
            // The first top-level category, or its first child when it has children.
            category.value = tree.categories?.firstOrNull()?.let { it.categories?.firstOrNull() ?: it } ?: return@async
            // Quiet replacement: no undo step, and a tour that was unchanged stays unchanged.
            replaceQuietly(rebuilt(current, current.path ?: TourPath.builder().build()))
        }
    }

    private fun load(id: String, shareToken: String?, use: (Tour) -> Tour) {
        loadState.value = LoadState.BUSY
        val tours = RepositoryManager.instance(app).tours
        // category is set before start so that rebuilt inside use() takes the loaded tour's
        // category.
        val loaded = { found: Tour? ->
            loadState.value = if (found != null) LoadState.IDLE else LoadState.ERROR
            found?.let {
                category.value = it.category
                start(use(it))
            }
        }
        // Tours held in the local repository load from there; others come from the contents API,
        // with the share token as a query parameter when one is given. A result that is not a Tour
        // counts as not found.
        if (tours.contains(id)) tours.load(id)?.async { loaded(it) }
        else (shareToken?.let { oax.contents().withQueryParameters(mapOf("share" to it)) } ?: oax.contents()).loadOoi(id).async { loaded(it as? Tour) }
    }

    /**
     * A path without segments falls back to the tour's geometry: two or more coordinates become
     * one ROUTING line plus its end point, and fewer give an empty path.
     */
    private fun editablePath(source: Tour): TourPath = source.path?.takeIf { it.segments.isNotEmpty() }
        ?: TourPath.builder().segments(source.geoJson.joinedCoordinates().takeIf { it.size >= 2 }?.let { along(it, InputType.ROUTING) }.orEmpty()).build()

    /**
     * Example: points A, B, C give [segment at A with line A, B, C; point-only segment at C].
     */
    private fun along(points: List<ApiLocation>, inputType: InputType): List<Segment> = listOf(
        Segment.builder().from(LineString.builder().coordinates(points).build())
            .meta(Segment.Meta.builder().point(points.first()).inputType(inputType).build()).build().applyRoutingToSegment(currentCategory(), speed()),
        point(points.last(), null)
    )

    private fun newTour(path: TourPath?): Tour =
        rebuilt(Tour(id = UUID.randomUUID().toString(), category = currentCategory()), path ?: TourPath.builder().build())

    /** A tour to plan from: no history, and nothing changed yet. */
    private fun start(start: Tour) {
        undoStack.clear()
        redoStack.clear()
        savedTour = start
        show(start)
        resolve(start)
    }

    private fun show(shown: Tour) {
        // Set only when the id differs, so category observers are not notified for the same
        // category; it is set before the tour.
        if (category.value?.id != shown.category.id) category.value = shown.category
        tour.value = shown
    }

    private fun replaceQuietly(replacement: Tour) {
        // If the shown tour was the stored one, the replacement takes its place, so hasChanges
        // stays false.
        if (tour.value === savedTour) savedTour = replacement
        tour.value = replacement
    }

    private fun refreshFromCache() {
        val current = tour.value ?: return
        // Rebuilding with the same path lets RouteEditor take in the cache's new data. A tour
        // without a path is left alone.
        current.path?.let { replaceQuietly(rebuilt(current, it)) }
    }

    /** Asks for what the cache lacks: the addresses and altitudes of the points, and the altitudes along straight lines. */
    private fun resolve(resolved: Tour) = resolved.path?.segments.orEmpty().forEach { segment ->
        cache.resolve(segment.point, oax, allowGeocoderUpdate = true, allowAltitudeUpdate = true)
        // Routed, imported and recorded lines are not resolved point by point.
        if (segment.meta.inputType == InputType.MANUAL) segment.main.joinedCoordinates().forEach { cache.resolve(it, oax, allowAltitudeUpdate = true) }
    }

    private fun editPath(change: (List<Segment>) -> List<Segment>?) = edit { current ->
        val path = current.path ?: TourPath.builder().build()
        // A null change result skips rebuilding, which nextEdit treats as no change.
        change(path.segments)?.let { rebuilt(current, path.newBuilder().segments(it).build()) }
    }

    /** Queues a change; one yielding null changes nothing, one whose routing fails leaves the tour and tells why. */
    private fun edit(change: (Tour) -> Tour?) {
        edits.addLast(change)
        // If a change is running, its async step starts the next one.
        if (!editing) nextEdit()
    }

    private fun nextEdit() {
        val current = tour.value
        // With no tour shown, the change taken from the queue is dropped and the queue stops until
        // the next edit call.
        val change = edits.removeFirstOrNull()?.takeIf { current != null }
        editing = change != null
        change ?: return
        loadState.value = LoadState.BUSY
        // Wrapping the result in a list separates a change that returned null (listOf(null): IDLE,
        // nothing pushed) from a RoutingFailure (null: ERROR plus message). Other exceptions are
        // rethrown.
        oax.util().block { runCatching { listOf(change(current!!)) }.getOrElse { if (it is RoutingFailure) null else throw it } }.async { outcome ->
            loadState.value = if (outcome == null) LoadState.ERROR else LoadState.IDLE
            if (outcome == null) messages.value = if (NetworkUtils.isOffline(app)) ROUTING_ERROR_NO_NETWORK else ROUTING_ERROR
            outcome?.firstOrNull()?.let {
                // The tour captured when this change started, which is the result of the change
                // before it.
                undoStack.addLast(current!!)
                redoStack.clear()
                show(it)
                resolve(it)
            }
            // Each queued change runs against the tour shown after the previous one.
            nextEdit()
        }
    }

    private fun rebuilt(current: Tour, path: TourPath): Tour {
        // Segments without a point give no waypoint.
        val waypoints = path.segments.filter { it.isWaypoint }.mapNotNull { segment ->
            segment.point?.let { Waypoint(it, segment.meta.title, segment.meta.waypointIcon?.let(::WaypointIcon), segment.meta.waypointDescription) }
        }
        return RouteEditor.rebuildTour(app, current, path, cache, category.value ?: current.category, waypoints)
    }

    private fun currentCategory(): CategoryTree {
        fun find(tree: CategoryTree?, id: String?): CategoryTree? = tree?.takeIf { it.id == id } ?: tree?.categories?.firstNotNullOfOrNull { find(it, id) }
        // Depth-first search by id; without a match, DEFAULT_CATEGORY.
        return category.value as? CategoryTree ?: find(categoryTree.value, category.value?.id) ?: DEFAULT_CATEGORY
    }

    /**
     * A missing or NaN speed falls back to the default routing speed.
     */
    private fun speed(): Double = currentCategory().routing?.speed?.default?.takeUnless { it.isNaN() } ?: RoutingModule.DEFAULT_ROUTING.speed.default

    /**
     * RouteEditor looks up segments in a path, so the list is wrapped in a temporary one.
     */
    private fun index(segments: List<Segment>, id: String) = RouteEditor.findSegmentIndex(TourPath.builder().segments(segments).build(), id)

    private fun splitter(path: TourPath, segmentId: String, location: ApiLocation, tolerance: Double) =
        RouteEditor.findSplitter(path, segmentId, location, tolerance, speed(), currentCategory())

    private fun List<Segment>.replaced(index: Int, segment: Segment) = toMutableList().apply { set(index, segment) }

    private fun connect(segment: Segment, to: ApiLocation, routed: Boolean): Segment {
        // A segment without a point is returned unchanged.
        val from = segment.point ?: return segment
        val line = if (!routed) LineString.builder().coordinates(listOf(from, to)).build()
        else oax.routing().loadRoute(listOf(from, to), currentCategory().routing ?: RoutingModule.DEFAULT_ROUTING).execute() ?: throw RoutingFailure()
        // The input type records the choice, so isBeeline later tells straight from routed.
        return segment.newBuilder().from(line).meta(segment.meta.newBuilder().inputType(if (routed) InputType.ROUTING else InputType.MANUAL).build())
            .build().applyRoutingToSegment(currentCategory(), speed())
    }

    /**
     * The shape of the final segment: a line holding only its point, manual and without routing.
     */
    private fun asPoint(segment: Segment): Segment = segment.newBuilder().from(LineString.builder().coordinates(listOfNotNull(segment.point)).build())
        .meta(segment.meta.newBuilder().inputType(InputType.MANUAL).routing(null).build()).build()

    private fun point(location: ApiLocation, snippet: OoiSnippet?): Segment = Segment.builder().from(LineString.builder().coordinates(listOf(location)).build())
        .meta(Segment.Meta.builder().point(location).inputType(InputType.MANUAL).title(snippet?.title).ooi(snippet?.asRelatedOoi()).build()).build()

    private fun movePoint(s: List<Segment>, index: Int, to: ApiLocation): List<Segment> = s.toMutableList().apply {
        // Title, address and related object belonged to the old position and are cleared; resolve
        // refills the address after the edit.
        val moved = s[index].newBuilder().meta(s[index].meta.newBuilder().point(to).title(null).address(null).ooi(null).build()).build()
        val next = getOrNull(index + 1)?.point
        set(index, if (next == null) asPoint(moved) else connect(moved, next, !isBeeline(moved)))
        if (index > 0) set(index - 1, connect(s[index - 1], to, !isBeeline(s[index - 1])))
    }

    private fun deletePoint(s: List<Segment>, index: Int): List<Segment> = s.toMutableList().apply {
        // Example with [A→B, B→C, C]: removing A gives [B→C, C]; removing C gives [A→B, B];
        // removing B gives [A→C, C], with A→C of A's kind.
        removeAt(index)
        when {
            isEmpty() || index == 0 -> Unit
            index == size -> set(index - 1, asPoint(get(index - 1)))
            else -> get(index).point?.let { set(index - 1, connect(get(index - 1), it, !isBeeline(get(index - 1)))) }
        }
    }

    private companion object {
        const val PLACE_ID = "planner_place"
        val POINT_TAGS = setOf("trkpt", "rtept")

        /**
         * loadCategoryTree compares a tour's category id with this one to detect tours made before
         * the tree arrived.
         */
        val DEFAULT_CATEGORY = CategoryTree("", null, OoiType.TOUR, RoutingModule.DEFAULT_ROUTING, null)
    }
}
