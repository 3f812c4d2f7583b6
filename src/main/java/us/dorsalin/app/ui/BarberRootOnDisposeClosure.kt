/*
 * Ends a Compose disposable effect by unregistering the held observer from the owner's lifecycle.
 */
package us.dorsalin.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BarberRootOnDisposeClosure(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // After this call, the observer gets no further lifecycle events.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
