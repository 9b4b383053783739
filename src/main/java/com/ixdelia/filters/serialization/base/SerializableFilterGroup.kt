/*
 * Makes a filter group act as one serializable filter whose snapshot maps each enabled member's
 * tag to that member's own snapshot. Restoring looks members up by tag and gives each entry only
 * to a member that accepts it; entries with unknown tags are skipped.
 */
package com.ixdelia.filters.serialization.base

import com.google.gson.reflect.TypeToken
import com.ixdelia.filters.base.Filter
import com.ixdelia.filters.base.FilterGroup

import java.lang.reflect.Type

abstract class SerializableFilterGroup<T, F : Filter<out T>> :
    FilterGroup<T, F>(), SerializableFilter<T, Map<String, Any>> {

    override val snapshotType: Type = genericType<Map<String, Any>>()

    override fun takeSnapshot(): Map<String, Any> {
        return serializableFilters()
            .asSequence()
            .filter { it.isEnabled }
            .associate { it.tag to it.takeSnapshot() }
    }

    override fun restoreStateFromSnapshot(snapshot: Map<String, Any>) {
        // If two members share a tag, associateBy keeps the last one, so earlier members with that
        // tag are never restored.
        val filtersByTag = serializableFilters().associateBy { it.tag }
        snapshot.forEach { (tag, filterSnapshot) ->
            filtersByTag[tag]?.let { filter ->
                (filter.takeIf { it.canBeRestoredFromSnapshot(filterSnapshot) })
                    ?.restoreStateFromSnapshot(filterSnapshot)
            }
        }
    }

    override fun canBeRestoredFromSnapshot(snapshot: Map<String, Any>): Boolean {
        val filtersByTag = serializableFilters().associateBy { it.tag }
        // True as soon as any entry's member accepts its snapshot; an empty snapshot gives false.
        return snapshot.any { (tag, filterSnapshot) ->
            filtersByTag[tag]?.canBeRestoredFromSnapshot(filterSnapshot) == true
        }
    }

    fun serializableFilters() = availableFilters().filterIsInstance<SerializableFilter<T, Any>>()

    private inline fun <reified T> genericType(): Type = object : TypeToken<T>() {}.type

}
