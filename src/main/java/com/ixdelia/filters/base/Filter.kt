/*
 * Contract shared by single filters and groups: item matching, availability state, enablement,
 * resetting and a change stream.
 */
package com.ixdelia.filters.base

import io.reactivex.Observable

interface Filter<T> {
    enum class State {
        NOT_INITIALIZED,
        NOT_AVAILABLE,
        AVAILABLE
    }
    
    val state: State

    val isEnabled: Boolean

    fun match(item: T): Boolean

    fun reset()

    fun observe(): Observable<out Filter<T>>
}
