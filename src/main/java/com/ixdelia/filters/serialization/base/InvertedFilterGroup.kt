package com.ixdelia.filters.serialization.base

import com.ixdelia.filters.base.Filter

/**
 * Group whose snapshot holds the disabled filters instead of the enabled ones
 */
abstract class InvertedFilterGroup<T, F : Filter<T>> : SerializableFilterGroup<T, F>() {
    /**
     * Only disabled filters get an entry; enabled filters are left out of the snapshot entirely.
     */
    override fun takeSnapshot(): Map<String, Any> {
        return serializableFilters()
            .filterNot { it.isEnabled }
            .associate { it.tag to it.takeSnapshot() }
    }
}
