/*
 * Each emitted string replaces the status message in the view model's shared state, leaving other
 * fields unchanged.
 */
package com.mivivex.scanner3d

import kotlinx.coroutines.flow.FlowCollector

class MessageCollector(private val viewModel: ScannerViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._state.value = viewModel._state.value.copy(statusMessage = value)
    }
}
