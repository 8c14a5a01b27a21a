package com.mivivex.scanner3d

import kotlinx.coroutines.flow.FlowCollector

class TokenCollector(private val viewModel: ScannerViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Stored before refreshAuth is called, so the refresh uses this token.
        viewModel.token = value
        viewModel.refreshAuth()
    }
}
