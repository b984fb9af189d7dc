package com.zendelix.sdk.api.map

import com.zendelix.sdk.objects.BoundingBox

/**
 * What a map asks the server for: the content inside a box.
 */
public class MapQuery private constructor(public val boundingBox: BoundingBox?) {

    public class Builder internal constructor() {
        private var boundingBox: BoundingBox? = null

        public fun boundingBox(boundingBox: BoundingBox): Builder = apply { this.boundingBox = boundingBox }

        public fun build(): MapQuery = MapQuery(boundingBox)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
