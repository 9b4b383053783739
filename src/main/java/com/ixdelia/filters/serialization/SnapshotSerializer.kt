/*
 * Hands snapshot conversion to the injected strategy and casts the deserialized result to a
 * string-keyed map; null results pass through unchanged.
 */
package com.ixdelia.filters.serialization

import com.ixdelia.filters.serialization.strategy.SerializationStrategy

class SnapshotSerializer(private val strategy: SerializationStrategy) {

    fun serialize(snapshot: Map<String, Any>): String? {
        return strategy.serialize(snapshot)
    }

    fun deserialize(serialized: String): Map<String, Any>? {
        return strategy.deserialize(serialized) as Map<String, Any>?
    }
}
