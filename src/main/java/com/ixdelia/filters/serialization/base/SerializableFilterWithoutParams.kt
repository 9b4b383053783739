/*
 * A parameterless filter whose snapshot is the single Boolean held in params.
 */
package com.ixdelia.filters.serialization.base

import com.ixdelia.filters.base.Filter
import com.ixdelia.filters.base.FilterWithoutParams

abstract class SerializableFilterWithoutParams<T> : FilterWithoutParams<T>(), SerializableFilter<T, Boolean> {

    override val snapshotType: Class<Boolean> = Boolean::class.java

    override fun takeSnapshot(): Boolean = checkNotNull(params)

    override fun restoreStateFromSnapshot(snapshot: Boolean) {
        params = snapshot
    }

    /**
     * Worth restoring only when AVAILABLE and the snapshot differs from isEnabled: enabled true
     * with snapshot false gives true.
     */
    override fun canBeRestoredFromSnapshot(snapshot: Boolean): Boolean {
        return state == Filter.State.AVAILABLE && isEnabled != snapshot
    }
}
