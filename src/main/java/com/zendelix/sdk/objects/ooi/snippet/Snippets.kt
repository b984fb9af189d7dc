/*
 * Defines the short forms of the concrete content kinds, each subclass fixing its OoiType and
 * passing null for any location or category it does not carry. Tours and tracks share a sync flag,
 * places share labels and a notification distance, and the group and team snippets carry
 * participant lists. Two OtherSnippetData subclasses here describe segments of a planned path,
 * each answering a fixed Type. TaskSnippet and RegionSnippet both use OTHER, so their class, not
 * their type, tells them apart.
 */
package com.zendelix.sdk.objects.ooi.snippet

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.WaypointIcon

/** A tour or track snippet; allowedToSync false keeps the object on the device. */
public open class SyncableSnippet(id: String, type: OoiType, title: String?, public val allowedToSync: Boolean?) :
    OoiSnippet(id, type, title, null)

/**
 * Point is always null for tour and track snippets, since SyncableSnippet passes none to its base.
 */
public class TourSnippet(id: String, title: String? = null, allowedToSync: Boolean? = null) :
    SyncableSnippet(id, OoiType.TOUR, title, allowedToSync)

public class TrackSnippet(id: String, title: String? = null, allowedToSync: Boolean? = null) :
    SyncableSnippet(id, OoiType.TRACK, title, allowedToSync)

/**
 * A POI-like snippet: its labels, and the distance (m) at which the app tells of it; NaN when it
 * has none.
 */
public open class PlaceSnippet(
    id: String,
    type: OoiType,
    title: String?,
    point: ApiLocation?,
    category: Category?,
    public val labels: Set<Label>?,
    public val notificationDistance: Double
) : OoiSnippet(id, type, title, point, category) {
    /**
     * The == true turns a null label set into false rather than a null Boolean.
     */
    public fun hasLabel(label: Label): Boolean = labels?.contains(label) == true
}

/**
 * Only POI snippets take a point and category; the other place snippets below pass null for both.
 */
public class PoiSnippet(
    id: String, title: String? = null, point: ApiLocation? = null, category: Category? = null,
    labels: Set<Label>? = null, notificationDistance: Double = Double.NaN
) : PlaceSnippet(id, OoiType.POI, title, point, category, labels, notificationDistance)

/**
 * Hut, lodging, gastronomy and facility snippets differ only in the OoiType they pass to
 * PlaceSnippet.
 */
public class HutSnippet(id: String, title: String? = null, labels: Set<Label>? = null, notificationDistance: Double = Double.NaN) :
    PlaceSnippet(id, OoiType.HUT, title, null, null, labels, notificationDistance)

public class LodgingSnippet(id: String, title: String? = null, labels: Set<Label>? = null, notificationDistance: Double = Double.NaN) :
    PlaceSnippet(id, OoiType.LODGING, title, null, null, labels, notificationDistance)

public class GastronomySnippet(id: String, title: String? = null, labels: Set<Label>? = null, notificationDistance: Double = Double.NaN) :
    PlaceSnippet(id, OoiType.GASTRONOMY, title, null, null, labels, notificationDistance)

public class FacilitySnippet(id: String, title: String? = null, labels: Set<Label>? = null, notificationDistance: Double = Double.NaN) :
    PlaceSnippet(id, OoiType.FACILITY, title, null, null, labels, notificationDistance)

/** A segment's start point in a planned path, with its waypoint. */
public class SegmentSnippetData(
    public val waypointTitle: String? = null,
    public val waypointDescription: String? = null,
    public val waypointIconName: WaypointIcon.Name? = null
) : OtherSnippetData() {
    /**
     * Fixed, so the serialized type property always reads "segment".
     */
    override val type: Type get() = Type.SEGMENT
}

/** A point on a segment's line, found within the tolerance (m). */
public class SegmentPointSnippetData(public val segmentId: String?, public val tolerance: Double) : OtherSnippetData() {
    /**
     * Fixed, so it always serializes as "segmentPoint".
     */
    override val type: Type get() = Type.SEGMENT_POINT
}

/** A task; an inspection task has the date of its inspection. */
public class TaskSnippet(id: String, title: String? = null, public val dateOfInspection: String? = null) :
    OoiSnippet(id, OoiType.OTHER, title, null)

/**
 * Keeps a category but never a point.
 */
public class ConditionSnippet(id: String, title: String? = null, category: Category? = null) :
    OoiSnippet(id, OoiType.CONDITION, title, null, category)

/**
 * Uses OTHER like TaskSnippet, but carries a category.
 */
public class RegionSnippet(id: String, title: String? = null, category: Category? = null) :
    OoiSnippet(id, OoiType.OTHER, title, null, category)

public class AvalancheReportSnippet(id: String, title: String? = null, public val report: Report? = null) :
    OoiSnippet(id, OoiType.AVALANCHE_REPORT, title, null)

public class UserSnippet(
    id: String,
    title: String? = null,
    public val primaryImage: IdObject? = null,
    public val labels: Set<Label>? = null,
    public val meta: Meta? = null
) : OoiSnippet(id, OoiType.USER, title, null)

public class SocialGroupSnippet(
    id: String,
    title: String? = null,
    public val participants: List<SocialGroupParticipant>? = null
) : OoiSnippet(id, OoiType.SOCIAL_GROUP, title, null)

/** A trip that users make together; the author organises it. */
public class TeamActivitySnippet(
    id: String,
    title: String? = null,
    public val participants: List<TeamActivityParticipant>? = null,
    public val meta: AuthorMeta
) : OoiSnippet(id, OoiType.TEAM_ACTIVITY, title, null) {

    /**
     * Required, since TeamActivitySnippet's meta has no default and is not nullable, so every team
     * activity snippet has an author.
     */
    public class AuthorMeta(public val author: Author)
}
