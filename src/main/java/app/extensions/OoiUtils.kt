/*
 * Extension helpers that read and reshape the SDK's OOI models: classifying snippets by type and
 * label, reading per-type fields with fallbacks, building addresses and text, and applying routing
 * settings to tour geometry. Most helpers branch on OoiType and then cast to the matching snippet
 * or detailed class, so the type field and the runtime class are expected to agree. Routing runs
 * from applyRoutingToPath into applyRoutingToSegment. Each segment is merged and normalized, and
 * the same category name and speed are written into segment and path metadata. Address fields
 * without typed accessors are kept under string keys, and formatAddress joins the stored parts
 * into one block. None of the functions keep state of their own.
 */
package app.extensions

import app.geo.TourStatistics
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.MapContentOption
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.content.verbose.views.OoiAccessibilityView
import com.zendelix.thueringerwald.R
import geocoding.ResolvedAddress
import kotlin.math.roundToInt
import yc.OoiDetailedUtils

/**
 * Delegates to SyncUtils, so the sync flag is read and written in one place for snippets and
 * builders alike.
 */
fun TrackSnippet.isAllowedToSync(): Boolean {
    return SyncUtils.isAllowedToSync(this)
}

/**
 * Returns the builder that SyncUtils hands back, so the call can be chained like any other builder
 * setter.
 */
fun Tour.Builder.isAllowedToSync(allowed: Boolean): Tour.Builder {
    return SyncUtils.setIsAllowedToSync(this, allowed)
}

fun Track.Builder.isAllowedToSync(allowed: Boolean): Track.Builder {
    return SyncUtils.setIsAllowedToSync(this, allowed)
}

fun TourSnippet.isAllowedToSync(): Boolean {
    return SyncUtils.isAllowedToSync(this)
}

/**
 * True for exactly five types, the same set that the notification-distance and map-content helpers
 * below read per-type fields from; every other type, including OTHER, gives false.
 */
fun OoiSnippet.isPoiType(): Boolean {
    return when (type) {
        OoiType.POI,
        OoiType.GASTRONOMY,
        OoiType.HUT,
        OoiType.LODGING,
        OoiType.FACILITY,
        -> true

        else -> false
    }
}

/**
 * Safe casts mean a snippet of any other class gives false rather than throwing; true needs one of
 * the five classes and the classified label.
 */
fun OoiSnippet.isClassifiedPoi(): Boolean {
    return (this as? HutSnippet)?.hasLabel(Label.CLASSIFIED_POI) == true ||
            (this as? LodgingSnippet)?.hasLabel(Label.CLASSIFIED_POI) == true ||
            (this as? GastronomySnippet)?.hasLabel(Label.CLASSIFIED_POI) == true ||
            (this as? FacilitySnippet)?.hasLabel(Label.CLASSIFIED_POI) == true ||
            (this as? PoiSnippet)?.hasLabel(Label.CLASSIFIED_POI) == true
}

/**
 * Copies only id, category, point, title and type; every other snippet field is left out of the
 * related entry.
 */
fun OoiSnippet.asRelatedOoi(): RelatedOoi {
    return RelatedOoi.builder()
        .id(id)
        .category(category)
        .point(point)
        .title(title)
        .type(type)
        .build()
}

fun TaskSnippet.isInspection(): Boolean {
    // A null or empty inspection date both count as not an inspection.
    return dateOfInspection?.isNotEmpty() == true
}

fun ConditionSnippet.isNotice(): Boolean {
    // Compares against a fixed category id; a snippet with no category is never a notice.
    return category?.id == "8504"
}

fun RegionSnippet.isNotice(): Boolean {
    return category?.id == "3125"
}

/**
 * This is not the negation of isClassifiedPoi: a snippet outside the five classes gives false here
 * as well, and true needs one of those classes whose hasLabel returned false.
 */
fun OoiSnippet.isNotClassifiedPoi(): Boolean {
    return (this as? HutSnippet)?.hasLabel(Label.CLASSIFIED_POI) == false ||
            (this as? LodgingSnippet)?.hasLabel(Label.CLASSIFIED_POI) == false ||
            (this as? GastronomySnippet)?.hasLabel(Label.CLASSIFIED_POI) == false ||
            (this as? FacilitySnippet)?.hasLabel(Label.CLASSIFIED_POI) == false ||
            (this as? PoiSnippet)?.hasLabel(Label.CLASSIFIED_POI) == false
}

/**
 * A segment counts as a waypoint only when its meta exists and carries a waypoint icon.
 */
val Segment.isWaypoint: Boolean
    get() {
        return meta?.waypointIcon != null
    }

fun OoiSnippet.hasOtherDataType(type: OtherSnippetData.Type): Boolean {
    // Both checks must pass: the type must be OTHER and the object must be an OtherSnippet whose
    // data type matches.
    return this.type == OoiType.OTHER && (this as? OtherSnippet)?.data?.type == type
}

/**
 * NaN and zero both fall back to 50.0, so callers always get a positive-looking radius when the
 * utility has none.
 */
fun OoiDetailed.getRadiusOrDefault(): Double {
    val radius = OoiDetailedUtils.getRadius(this)
    if (radius.isNaN() || radius == 0.0) return 50.0
    return radius
}

/**
 * Uses hard casts, so a snippet whose type says POI but whose class differs throws
 * ClassCastException instead of falling back.
 */
fun OoiSnippet.getNotificationDistanceOrDefault(): Long {
    val notificationDistance = when (this.type) {
        OoiType.POI -> (this as PoiSnippet).notificationDistance
        OoiType.GASTRONOMY -> (this as GastronomySnippet).notificationDistance
        OoiType.HUT -> (this as HutSnippet).notificationDistance
        OoiType.LODGING -> (this as LodgingSnippet).notificationDistance
        OoiType.FACILITY -> (this as FacilitySnippet).notificationDistance
        else -> 0.0
    }
    if (notificationDistance.isNaN() || notificationDistance == 0.0) return 50
    // toLong truncates toward zero, so a stored 75.9 becomes 75.
    return notificationDistance.toLong()
}

/**
 * State has no typed field on Address, so it is stored under the "state" key and read back by
 * Address.state.
 */
fun Address.Builder.withState(state: String?): Address.Builder {
    return set("state", state)
}

fun Address.Builder.withTitle(title: String?): Address.Builder {
    return set("title", title)
}

/**
 * Only tag names fullyAccessible and partiallyAccessible yield icons: two for walking, hearing and
 * visual impairment and one for cognitive; any other name or impairment type returns an empty
 * list.
 */
fun Tag.getAccessibilityIcons(impairmentType: OoiAccessibilityView.ImpairmentType): List<Int> {
    val icons = ArrayList<Int>()

    when (impairmentType) {
        OoiAccessibilityView.ImpairmentType.WALKINGDISABILITY -> {
            if (name == "fullyAccessible" || name == "partiallyAccessible") {
                icons.add(R.drawable.mobilityproblems)
                icons.add(R.drawable.wheelchairusers)
            }
        }

        OoiAccessibilityView.ImpairmentType.HEARINGIMPAIRMENT -> {
            if (name == "fullyAccessible" || name == "partiallyAccessible") {
                icons.add(R.drawable.hearingimpairment)
                icons.add(R.drawable.deafpeople)
            }
        }

        OoiAccessibilityView.ImpairmentType.VISUALIMPAIRMENT -> {
            if (name == "fullyAccessible" || name == "partiallyAccessible") {
                icons.add(R.drawable.visualimpairment)
                icons.add(R.drawable.blindpeople)
            }
        }

        OoiAccessibilityView.ImpairmentType.COGNITIVDISABILITY -> {
            if (name == "fullyAccessible" || name == "partiallyAccessible") {
                icons.add(R.drawable.cognitiveimpairment)
            }
        }

        else -> {}
    }

    return icons
}

/**
 * Merges the segment's main features into one collection and normalizes them with the given speed
 * and category. Only ROUTING segments then get routing meta written here; other input types return
 * the normalized segment unchanged otherwise.
 */
fun Segment.applyRoutingToSegment(routingCategory: CategoryTree, speed: Double): Segment {
    // merge the GeometryCollections
    val merged = GeoJsonUtils.merge(main?.features ?: emptyList())

    // normalize the GeometryCollection
    val normalized = TourStatistics.normalizeWithMeta(
        merged, speed, routingCategory
    )

    // overwrite the old GeoJSON-object array
    val newBuilder =
        this.newBuilder()
            .from(normalized)

    if (meta?.inputType == InputType.ROUTING) {
        // compute metadata for a segment
        val routingCategoryName =
            routingCategory.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName

        val metaBuilder = meta.segmentMetaBuilderOrNew()
            .routing(
                meta?.routing.routingBuilderOrNew()
                    .categoryName(routingCategoryName)
                    .speed(speed)
                    .build()
            )

        return newBuilder.meta(
            metaBuilder.build()
        ).build()
    }

    return newBuilder.build()
}

/**
 * Analyze the Segments of this TourPath and build the corresponding
 * metadata with the specified [routingCategory] (and [speed]).
 *
 * @see TourStatistics.normalizeWithMeta
 */
fun TourPath?.applyRoutingToPath(
    routingCategory: CategoryTree,
    speed: Double = routingCategory.routing?.speed?.default
        ?: RoutingModule.DEFAULT_ROUTING.speed.default.toDouble()
): TourPath {
    // A null path yields no segments, so the result is a path built with an empty segment list;
    // every segment is routed with the same speed.
    val newSegments = (this?.segments ?: emptyList()).map {
        it.applyRoutingToSegment(routingCategory, speed)
    }

    // Resolved the same way as in applyRoutingToSegment, so path meta and ROUTING segment meta
    // carry identical category name and speed.
    val routingCategoryName =
        routingCategory.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName

    return this.tourPathBuilderOrNew()
        .segments(newSegments)
        .meta(
            this?.meta.tourPathMetaBuilderOrNew()
                .routing(
                    this?.meta?.routing.routingBuilderOrNew()
                        .categoryName(routingCategoryName)
                        .speed(speed)
                        .build()
                )
                .build()
        )
        .build()
}

/**
 * Returns null both when the key is absent and when the stored value is not a String.
 */
val Address.county: String?
    get() {
        return get("county") as? String
    }

fun Address.Builder.withCounty(county: String?): Address.Builder {
    return set("county", county)
}

val Address.title: String?
    get() {
        return get("title") as? String
    }

val Address.state: String?
    get() {
        return get("state") as? String
    }

/**
 * Converts through GeocodeUtils.toAddress and then uses the same formatting flags as
 * formatAddress.
 */
fun ResolvedAddress.formatOoiAddress(
    separator: String = "\n",
    omitCountyAndState: Boolean = false,
    omitCountry: Boolean = false
): String {
    return GeocodeUtils.toAddress(this).formatAddress(separator, omitCountyAndState, omitCountry)
}

/**
 * Keeps county, state and country, since the other formatAddress flags take their default false.
 */
fun Address.formatAddressWithSeparator(
    separator: String
): String {
    return formatAddress(separator)
}

/**
 * Format this address as a text block with [separator]. If [omitCountyAndState] is true,
 * there's no county and state in this text.
 */
fun Address.formatAddress(
    separator: String = "\n",
    omitCountyAndState: Boolean = false,
    omitCountry: Boolean = false
): String {
    // A house number is appended only when a street exists: street null with housenumber "5" gives
    // null, and the street line is dropped.
    val street = this@formatAddress.run {
        if (!housenumber.isNullOrBlank()) {
            street?.plus(" ")?.plus(housenumber)
        } else {
            street
        }
    }

    // With zipcode "99999" and town null this gives "99999 ", whose trailing space the trim below
    // removes.
    val town = this@formatAddress.run {
        if (!zipcode.isNullOrBlank()) {
            zipcode?.plus(" ")?.plus(town.orEmpty())
        } else {
            town
        }
    }

    // Order is fixed: street, town, county, state, country. Omitted parts become null and are
    // removed by the filter, e.g. "Main 5\n99999 X\nCountry" when county and state are omitted.
    val tokens = listOf(
        street,
        town,
        if (!omitCountyAndState) {
            this@formatAddress.county
        } else {
            null
        },
        if (!omitCountyAndState) {
            this@formatAddress.state
        } else {
            null
        },
        if (!omitCountry) {
            country
        } else {
            null
        }
    ).filter {
        !it.isNullOrBlank()
    }

    // Blank tokens are already gone, so only surrounding spaces are stripped before the tokens are
    // joined with the separator.
    return UriBuilder.joinTokens(separator, tokens.mapNotNull { it?.trim() })
}

/**
 * Returns null when the path has no meta or no summary; roundToInt throws on NaN, so summary
 * values must be finite.
 */
fun TourPath.getMetrics(useTrackDistanceAsLength: Boolean = false): Metrics? {
    return meta?.summary?.let {
        Metrics.builder()
            .length(
                (
                    if (useTrackDistanceAsLength) {
                        it.trackDistance
                    } else {
                        it.length
                    }
                ).roundToInt()
            )
            .elevation(
                Elevation.builder()
                    .ascent(
                        it.ascent.roundToInt()
                    )
                    .descent(
                        it.descent.roundToInt()
                    )
                    .minAltitude(
                        it.minAltitude?.let { altitude -> altitude.roundToInt() } ?: 0
                    )
                    .maxAltitude(
                        it.maxAltitude?.let { altitude -> altitude.roundToInt() } ?: 0
                    )
                    .build()
            )
            .duration(
                Duration.builder()
                    .minimal(
                        it.duration
                    )
                    .build()
            )
            .build()
    }
}

/**
 * Matches either the segment's own id or the id of the OOI linked in its meta, returning the first
 * match or -1 when none matches.
 */
fun TourPath.indexOfSegment(id: String): Int {
    val segments = this.segments

    for ((index, segment) in segments.withIndex()) {
        if (segment.id == id || segment.meta?.ooi?.id == id) {
            return index
        }
    }

    return -1
}

/**
 * The user's title becomes the author name and the primary image id becomes the profile image id;
 * a missing image leaves it null.
 */
fun UserSnippet.asAuthor(): Author {
    return Author.builder()
        .id(id)
        .name(title)
        .profileImageId(primaryImage?.id)
        .labels(labels)
        .workflow(meta?.workflow)
        .build()
}

fun AvalancheReportSnippet.hasRelevantReport(): Boolean {
    // True when the report has texts or at least one danger; a null report gives false because
    // both checks then hold.
    return !(report?.texts == null && report?.dangers.isNullOrEmpty())
}

val Report.highestRiskDanger: Danger?
    get() {
        // Prefer the first all-day danger, otherwise take the one with the highest danger level
        val danger = dangers?.firstOrNull { it.daytime == Daytime.ALLDAY }

        if (danger != null) {
            return danger
        }

        // Each danger is scored by the higher of its bottom and top levels, so levels (2,3) and
        // (4,1) score 3 and 4 and the second wins; on a tie maxByOrNull keeps the first, and empty
        // or null dangers give null.
        return dangers?.map {
            it to maxOf(it.dangerLevels.bottom, it.dangerLevels.top)
        }?.maxByOrNull {
            it.second
        }?.first
    }

val AvalancheReportSnippet.highestRiskDanger: Danger?
    get() {
        return report?.highestRiskDanger
    }

/**
 * Get the current [MapContentOption]s (or an empty list instead of null) from the
 * [OoiDetailed] instance or an empty list if the type is unsupported.
 */
val OoiDetailed.mapContentOptions: List<MapContentOption>
    get() {
        // Safe casts mean a type and class mismatch yields an empty list rather than an exception.
        return when (this.type) {
            OoiType.POI -> (this as? Poi)?.mapContentOptions ?: emptyList()
            OoiType.GASTRONOMY -> (this as? Gastronomy)?.mapContentOptions ?: emptyList()
            OoiType.HUT -> (this as? Hut)?.mapContentOptions ?: emptyList()
            OoiType.LODGING -> (this as? Lodging)?.mapContentOptions ?: emptyList()
            OoiType.FACILITY -> (this as? Facility)?.mapContentOptions ?: emptyList()
            else -> emptyList()
        }
    }

/**
 * Get the current [Contact] from the [OoiDetailed] instance
 * or null if the type is unsupported.
 */
val OoiDetailed.contact: Contact?
    get() = when (this.type) {
        // Only POI, GASTRONOMY, HUT and LODGING are read; FACILITY and every other type fall to
        // the else branch and yield null.
        OoiType.POI -> (this as? Poi)?.contact
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.contact
        OoiType.HUT -> (this as? Hut)?.contact
        OoiType.LODGING -> (this as? Lodging)?.contact
        else -> null
    }
