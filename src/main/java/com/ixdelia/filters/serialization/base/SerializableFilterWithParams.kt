package com.ixdelia.filters.serialization.base

import com.ixdelia.filters.base.FilterWithParams

/**
 * Serializable filter whose snapshot is its params.
 * Taking a snapshot requires the params to be set.
 */
abstract class SerializableFilterWithParams<T, P : Any> : FilterWithParams<T, P>(), SerializableFilter<T, P> {

    /**
     * checkNotNull throws IllegalStateException while params is null, so set params before
     * snapshotting.
     */
    override fun takeSnapshot(): P = checkNotNull(params)

    override fun restoreStateFromSnapshot(snapshot: P) {
        params = snapshot
    }
}
