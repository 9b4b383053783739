/*
 * Boolean-parameter filter that starts off (false) and is switched on or flipped through params.
 */
package com.ixdelia.filters.base

abstract class FilterWithoutParams<T> : FilterWithParams<T, Boolean>() {

    init {
        initialParams = false
    }

    override val isEnabled: Boolean
        get() = super.isEnabled

    fun setEnabled(value: Boolean) {
        params = value
    }

    fun toggle() {
        // Stays null if params is null.
        params = params?.not()
    }
}
