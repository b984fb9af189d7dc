package com.zendelix.sdk.objects.ooi.verbose

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.MapContentOption
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A point of interest, and the base of the other places (huts, lodgings, gastronomy, facilities):
 * how to reach it, when it is open, what the map shows of it, its images and the radius (m) of its
 * area; NaN when it has none.
 */
public open class Poi internal constructor(override val type: OoiType) : OoiDetailed() {
    public constructor() : this(OoiType.POI)

    override var id: String = ""
    override var title: String? = null
    override var category: Category = Category("")
    override var meta: Meta = Meta()
    override var point: ApiLocation? = null
    override var teaserText: String? = null
    override var documents: List<Document>? = null
    override var images: List<Image>? = null
    public var contact: Contact? = null
    public var openingHours: String? = null
    public var mapContentOptions: List<MapContentOption>? = null
    public var radius: Double = Double.NaN
}

public class Hut : Poi(OoiType.HUT)

public class Lodging : Poi(OoiType.LODGING)

public class Gastronomy : Poi(OoiType.GASTRONOMY)

/** A facility, e.g. a sports ground: its description and the activities it serves. */
public class Facility : Poi(OoiType.FACILITY) {
    override var texts: Texts? = null
    public var activities: List<Category> = emptyList()
}
