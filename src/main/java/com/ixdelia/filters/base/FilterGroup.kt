/*
 * Combines filters into one filter whose state, enablement and reset derive from its members. Each
 * assignment to items is pushed into a relay, and observe switches to the newest list, dropping
 * subscriptions to earlier members.
 */
package com.ixdelia.filters.base

import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

abstract class FilterGroup<T, F : Filter<out T>> : Filter<T> {

    var items: List<F> by Delegates.observable(emptyList()) { _, _, newValue -> itemsStream.accept(newValue) }
    /**
     * Starts with the empty list, so observe has a list to switch on before items is assigned.
     */
    private val itemsStream: BehaviorRelay<List<F>> = BehaviorRelay.createDefault(items)

    /**
     * Any AVAILABLE member wins at once; otherwise any NOT_AVAILABLE gives NOT_AVAILABLE, and an
     * empty list gives NOT_INITIALIZED. Example: [NOT_INITIALIZED, NOT_AVAILABLE] gives
     * NOT_AVAILABLE.
     */
    override val state: Filter.State
        get() = run {
            var notAvailable = false
            items.forEach {
                if (it.state == Filter.State.AVAILABLE) return Filter.State.AVAILABLE
                if (it.state == Filter.State.NOT_AVAILABLE) notAvailable = true
            }
            if (notAvailable) Filter.State.NOT_AVAILABLE else Filter.State.NOT_INITIALIZED
        }

    override val isEnabled
        get() = items.any { it.isEnabled }

    override fun reset() {
        items.forEach { it.reset() }
    }

    // Emits the group once up front and again after any change of its filters
    // (each filter's current value is skipped, bursts are debounced).
    override fun observe(): Observable<FilterGroup<T, F>> = itemsStream.switchMap { items ->
        Observable.merge(items.map { it.observe().skip(1) })
            .debounce(25, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { this }
    }.startWith(this)

    fun availableFilters() = items.filter { it.state == Filter.State.AVAILABLE }
    fun enabledFilters() = items.filter { it.isEnabled }
}
