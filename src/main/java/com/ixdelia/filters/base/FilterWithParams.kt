/*
 * Base for filters driven by a parameter value: params holds the current value, initialParams the
 * default it resets to, and a relay publishes the filter on changes.
 */
package com.ixdelia.filters.base

import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import kotlin.properties.Delegates

abstract class FilterWithParams<T, P> : Filter<T> {

    /**
     * Starts holding this filter, so new subscribers get it at once; groups skip that first value.
     */
    internal val stream = BehaviorRelay.createDefault(this)

    override var state = Filter.State.NOT_INITIALIZED

    var initialParams: P? by Delegates.observable<P?>(null) { _, _, _ -> reset() }

    // Only a change away from an already set value is published.
    var params: P? by Delegates.observable(initialParams) { _, oldValue: P?, newValue: P? ->
        if (oldValue != null && oldValue != newValue) stream.accept(this)
    }

    override val isEnabled: Boolean
        get() = state == Filter.State.AVAILABLE && initialParams != params

    override fun reset() {
        params = initialParams
    }

    override fun observe(): Observable<out FilterWithParams<T, P>> = stream
}
