package com.mivivex.scanner3d.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  /**
   * Removes the observer when the effect leaves composition or its keys change, so it stops
   * receiving lifecycle events after disposal.
   */
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
