/*
 * A flow collector that mirrors a Boolean flow into the processing flag of ScannerViewModel's
 * _state, replacing the whole state value on each emission.
 */
package com.mivivex.scanner3d

import kotlinx.coroutines.flow.FlowCollector

class ProcessingCollector(private val viewModel: ScannerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Each emitted flag overwrites processing; other fields are carried over.
        viewModel._state.value = viewModel._state.value.copy(processing = value)
    }
}
