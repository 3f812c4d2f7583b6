package us.dorsalin.app.ui

import us.dorsalin.app.data.ShopViewModel

internal class BarberRootBarberRootClosure8x1x1x1x1x2x1(private val receiver: ShopViewModel) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }
}
