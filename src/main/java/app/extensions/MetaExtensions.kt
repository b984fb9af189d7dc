package app.extensions

import com.zendelix.sdk.objects.ooi.Meta

/** A builder of a copy of the meta, or of a new one when there is none. */
fun Meta?.safeBuilder(): Meta.Builder = this?.newBuilder() ?: Meta.builder()
