/*
 * Exposes the view model's refresh as a no-argument function, and each call refreshes once.
 */
package us.dorsalin.app.ui

import us.dorsalin.app.data.ShopViewModel

internal class BarberRootRefreshClosure(private val receiver: ShopViewModel) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }
}
