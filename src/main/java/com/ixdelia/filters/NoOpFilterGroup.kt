/*
 * Wraps a fixed list of filters as a serializable group whose match accepts every item, whatever
 * its filters hold.
 */
package com.ixdelia.filters

import com.ixdelia.filters.base.Filter
import com.ixdelia.filters.serialization.base.SerializableFilterGroup

class NoOpFilterGroup<T, F : Filter<out T>>(val filters: List<F>, override val tag: String) : SerializableFilterGroup<T, F>() {

    init {
        items = filters
    }

    override fun match(item: T): Boolean = true
}
