package com.zendelix.sdk.objects

/**
 * A reference to an object by its id; an icon's reference also names its colour.
 */
public data class IdObject(val id: String, val color: String? = null) {

    public class Builder internal constructor() {
        private var id: String? = null

        public fun id(id: String): Builder = apply { this.id = id }

        public fun build(): IdObject = IdObject(id!!)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
