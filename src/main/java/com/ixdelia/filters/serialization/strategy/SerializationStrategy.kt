/*
 * Converts tag-keyed snapshot maps to strings and back; either direction may return null.
 */
package com.ixdelia.filters.serialization.strategy

interface SerializationStrategy {

    fun serialize(snapshot: Map<String, Any?>): String?

    fun deserialize(serialized: String): Map<String, Any?>?

}
