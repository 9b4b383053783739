/*
 * Translates nested snapshot maps to Gson JSON trees and back, using the filter hierarchy of a
 * root group as the guide. Gson calls serialize or deserialize, and each hands the root group to a
 * recursive helper. That helper walks the snapshot's tags and finds the filter with the same tag.
 * If that filter is itself a group, the helper recurses into it; otherwise it passes the value to
 * Gson's context with that filter's snapshotType. The filter tree therefore decides which keys are
 * kept and the type each leaf is read and written as.
 */
package com.ixdelia.filters.serialization.strategy.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixdelia.filters.serialization.base.SerializableFilterGroup
import java.lang.reflect.Type

class JsonAdapter(
    private val rootGroup: SerializableFilterGroup<*, *>
) : JsonSerializer<Map<String, Any?>>,
    JsonDeserializer<Map<String, Any?>> {
    override fun serialize(
        src: Map<String, Any?>,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        return serializeGroup(
            filterGroup = rootGroup,
            groupSnapshot = src,
            context = context
        )
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Map<String, Any?> {
        // The input must be a JSON object; any other element kind fails this cast with a
        // ClassCastException.
        return deserializeGroup(
            filterGroup = rootGroup,
            groupEntrySet = (json as JsonObject).entrySet(),
            context = context
        )
    }

    private fun serializeGroup(
        filterGroup: SerializableFilterGroup<*, *>,
        groupSnapshot: Map<String, Any?>,
        context: JsonSerializationContext
    ): JsonObject {
        val result = JsonObject()
        val filters = filterGroup.serializableFilters()
        // Entries whose tag matches no filter are skipped and are absent from the output; if tags
        // are duplicated, the first filter in list order wins.
        for ((tag: String, childSnapshot: Any?) in groupSnapshot) {
            filters
                .firstOrNull { it.tag == tag }
                ?.also { filter ->
                    if (filter is SerializableFilterGroup<*, *>) {
                        // Nested groups are recursed into directly rather than through
                        // context.serialize, so each level is matched against its own filter list;
                        // the child value must be a Map keyed by tag.
                        result.add(
                            /* property = */ tag,
                            /* jsonElement = */ serializeGroup(
                                filterGroup = filter,
                                groupSnapshot = childSnapshot as Map<String, Any?>,
                                context = context
                            )
                        )
                    } else {
                        // Leaves are written with the filter's declared snapshotType rather than
                        // the value's runtime class, so Gson uses whatever handling is registered
                        // for that type.
                        result.add(
                            /* property = */ tag,
                            /* jsonElement = */ context.serialize(
                                /* src = */ childSnapshot,
                                /* typeOfSrc = */ filter.snapshotType
                            )
                        )
                    }
                }
        }
        return result
    }

    private fun deserializeGroup(
        filterGroup: SerializableFilterGroup<*, *>,
        groupEntrySet: Set<Map.Entry<String, JsonElement>>,
        context: JsonDeserializationContext
    ): Map<String, Any?> {
        val result = HashMap<String, Any>()
        val filters = filterGroup.serializableFilters()
        for ((tag: String, serializedChildSnapshot: JsonElement) in groupEntrySet) {
            filters
                .firstOrNull { filter -> filter.tag == tag }
                ?.also { filter ->
                    if (filter is SerializableFilterGroup<*, *>) {
                        val childGroupEntrySet = (
                            serializedChildSnapshot
                                as JsonObject
                            ).entrySet()
                        result[tag] = deserializeGroup(
                            filterGroup = filter,
                            groupEntrySet = childGroupEntrySet,
                            context = context
                        )
                    } else {
                        // As when writing, unknown tags are dropped, and the declared snapshotType
                        // decides how each leaf is parsed.
                        result[tag] = context.deserialize(
                            /* json = */ serializedChildSnapshot,
                            /* typeOfT = */ filter.snapshotType
                        )
                    }
                }
        }
        return result
    }
}
