/*
 * Each function turns a model object that may be null into a builder: a non-null receiver returns
 * its own newBuilder(), and a null one returns a fresh builder from the type's builder(). Callers
 * can then edit an optional part the same way whether or not it is already present. Only the
 * Season variant gives the fresh builder starting values.
 */
package app.extensions

import com.zendelix.sdk.objects.geojson.edit.OriginalPath
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Pole
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SignpostInfo
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.WebProfile

fun OriginalPath?.originalPathBuilderOrNew(): OriginalPath.Builder {
    return this?.newBuilder() ?: OriginalPath.builder()
}

fun Routing?.routingBuilderOrNew(): Routing.Builder {
    return this?.newBuilder() ?: Routing.builder()
}

/**
 * The receiver is the nested Segment.Meta, a different type from the top-level Meta handled by
 * metaBuilderOrNew.
 */
fun Segment.Meta?.segmentMetaBuilderOrNew(): Segment.Meta.Builder {
    return this?.newBuilder() ?: Segment.Meta.builder()
}

fun TourPath?.tourPathBuilderOrNew(): TourPath.Builder {
    return this?.newBuilder() ?: TourPath.builder()
}

fun TourPath.Meta?.tourPathMetaBuilderOrNew(): TourPath.Meta.Builder {
    return this?.newBuilder() ?: TourPath.Meta.builder()
}

fun Address?.addressBuilderOrNew(): Address.Builder {
    return this?.newBuilder() ?: Address.builder()
}

fun Contact?.contactBuilderOrNew(): Contact.Builder {
    return this?.newBuilder() ?: Contact.builder()
}

fun Meta?.metaBuilderOrNew(): Meta.Builder {
    return this?.newBuilder() ?: Meta.builder()
}

fun Metrics?.metricsBuilderOrNew(): Metrics.Builder {
    return this?.newBuilder() ?: Metrics.builder()
}

fun Pole?.poleBuilderOrNew(): Pole.Builder {
    return this?.newBuilder() ?: Pole.builder()
}

fun RatingInfo?.ratingInfoBuilderOrNew(): RatingInfo.Builder {
    return this?.newBuilder() ?: RatingInfo.builder()
}

/**
 * The month calls bind only to Season.builder(), because the elvis operator binds more loosely
 * than member calls. An existing season keeps its own months, while a null one starts with all
 * twelve set to NO. For example, a null receiver followed by july(Season.State.YES) builds a
 * season in which July is the only month not set to NO.
 */
fun Season?.seasonBuilderOrNew(): Season.Builder {
    return this?.newBuilder() ?: Season.builder()
        .january(Season.State.NO)
        .february(Season.State.NO)
        .march(Season.State.NO)
        .april(Season.State.NO)
        .may(Season.State.NO)
        .june(Season.State.NO)
        .july(Season.State.NO)
        .august(Season.State.NO)
        .september(Season.State.NO)
        .october(Season.State.NO)
        .november(Season.State.NO)
        .december(Season.State.NO)
}

fun SignpostInfo?.signpostInfoBuilderOrNew(): SignpostInfo.Builder {
    return this?.newBuilder() ?: SignpostInfo.builder()
}

fun Texts?.textsBuilderOrNew(): Texts.Builder {
    return this?.newBuilder() ?: Texts.builder()
}

fun TourClientEdit?.tourClientEditBuilderOrNew(): TourClientEdit.Builder {
    return this?.newBuilder() ?: TourClientEdit.builder()
}

fun WebProfile?.webProfileBuilderOrNew(): WebProfile.Builder {
    return this?.newBuilder() ?: WebProfile.builder()
}
