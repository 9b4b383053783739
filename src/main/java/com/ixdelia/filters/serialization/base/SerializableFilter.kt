package com.ixdelia.filters.serialization.base

import com.ixdelia.filters.base.Filter

import java.lang.reflect.Type

interface SerializableFilter<T, out S> : Filter<T> {

    val snapshotType: Type

    fun takeSnapshot(): S

    /**
     * S is declared out but taken as a parameter here, so callers must pass the snapshot type this
     * filter produced.
     */
    fun restoreStateFromSnapshot(snapshot: @UnsafeVariance S)

    /**
     * @return true if the work related to state restoration will be done in [restoreStateFromSnapshot]; false otherwise
     */
    fun canBeRestoredFromSnapshot(snapshot: @UnsafeVariance S): Boolean

    /**
     * Will be used to compare with [tag] of another [SerializableFilter]
     */
    val tag: String
}
