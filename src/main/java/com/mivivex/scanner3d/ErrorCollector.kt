/*
 * Each emitted string becomes the current error in the view model's shared state.
 */
package com.mivivex.scanner3d

import kotlinx.coroutines.flow.FlowCollector

class ErrorCollector(private val viewModel: ScannerViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._state.value = viewModel._state.value.copy(error = value)
    }
}
