/*
 * Wraps a Gson instance whose adapter for the root group's snapshotType is a JsonAdapter, so
 * converting a snapshot with that type goes through the filter-aware tree walk.
 */
package com.ixdelia.filters.serialization.strategy.json

import com.google.gson.GsonBuilder
import com.ixdelia.filters.serialization.base.SerializableFilterGroup
import com.ixdelia.filters.serialization.strategy.SerializationStrategy

class JsonSerializationStrategy(
    private val filterGroup: SerializableFilterGroup<*, *>
) : SerializationStrategy {
    private val gson = GsonBuilder()
        .registerTypeAdapter(
            /* type = */ filterGroup.snapshotType,
            /* typeAdapter = */ JsonAdapter(rootGroup = filterGroup)
        )
        .create()

    /**
     * Passing snapshotType explicitly is what selects the registered adapter instead of Gson's
     * default map handling.
     */
    override fun serialize(
        snapshot: Map<String, Any?>
    ): String = gson.toJson(snapshot, filterGroup.snapshotType)

    override fun deserialize(
        serialized: String
    ): Map<String, Any?>? = gson.fromJson(serialized, filterGroup.snapshotType)
}
