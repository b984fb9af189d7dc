package extensions

import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Texts

/**
 * Builders seeded from an object, or blank ones when there is none, to edit parts that may be
 * absent.
 */
object MetaBuilders {

    @JvmStatic
    fun segmentMetaBuilderOrNew(meta: Segment.Meta?): Segment.Meta.Builder = meta?.newBuilder() ?: Segment.Meta.builder()

    @JvmStatic
    fun tourPathBuilderOrNew(path: TourPath?): TourPath.Builder = path?.newBuilder() ?: TourPath.builder()

    @JvmStatic
    fun tourPathMetaBuilderOrNew(meta: TourPath.Meta?): TourPath.Meta.Builder = meta?.newBuilder() ?: TourPath.Meta.builder()

    @JvmStatic
    fun metricsBuilderOrNew(metrics: Metrics?): Metrics.Builder = metrics?.newBuilder() ?: Metrics.builder()

    @JvmStatic
    fun textsBuilderOrNew(texts: Texts?): Texts.Builder = texts?.newBuilder() ?: Texts.builder()
}
