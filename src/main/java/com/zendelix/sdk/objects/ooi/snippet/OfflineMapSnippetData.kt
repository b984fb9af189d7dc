package com.zendelix.sdk.objects.ooi.snippet

import com.zendelix.sdk.objects.offlinemap.OfflineMap

/**
 * An offline map as a snippet: the map, the local id under which this device holds its tiles
 * (null when it holds none), and the patterns of the tile URLs those tiles were loaded from.
 */
public data class OfflineMapSnippetData(
    val offlineMap: OfflineMap,
    val localOfflineMapId: String? = null,
    val sourcesRegex: Set<String> = emptySet()
) : OtherSnippetData() {

    override val type: Type
        get() = Type.OFFLINE_MAP

    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var data: OfflineMapSnippetData) {
        public fun offlineMap(offlineMap: OfflineMap): Builder = apply { data = data.copy(offlineMap = offlineMap) }

        public fun localOfflineMapId(localOfflineMapId: String?): Builder = apply { data = data.copy(localOfflineMapId = localOfflineMapId) }

        public fun build(): OfflineMapSnippetData = data
    }
}
