/*
 * A flow collector that mirrors a Boolean flow into ScannerViewModel's _state by replacing the
 * whole current state value on each emission.
 */
package com.mivivex.scanner3d

import kotlinx.coroutines.flow.FlowCollector

class LoggedInCollector(private val viewModel: ScannerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Each emitted flag overwrites loggedIn; other state fields are kept.
        viewModel._state.value = viewModel._state.value.copy(loggedIn = value)
    }
}
