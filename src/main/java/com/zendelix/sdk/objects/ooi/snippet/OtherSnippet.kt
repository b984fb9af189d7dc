package com.zendelix.sdk.objects.ooi.snippet

import com.zendelix.sdk.objects.ApiLocation

/**
 * The snippet of something that is no content object of the API, such as an offline map; what it
 * is, is told by its [data].
 */
public class OtherSnippet(
    id: String,
    title: String?,
    point: ApiLocation?,
    public val data: OtherSnippetData?
) : OoiSnippet(id, OoiType.OTHER, title, point) {

    public fun newBuilder(): Builder = Builder(id, title, point, data)

    public class Builder internal constructor(
        private val id: String,
        private var title: String?,
        private val point: ApiLocation?,
        private var data: OtherSnippetData?
    ) {
        public fun title(title: String?): Builder = apply { this.title = title }

        public fun data(data: OtherSnippetData?): Builder = apply { this.data = data }

        public fun build(): OtherSnippet = OtherSnippet(id, title, point, data)
    }
}
