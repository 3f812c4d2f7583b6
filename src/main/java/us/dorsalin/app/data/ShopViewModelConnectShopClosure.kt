/*
 * Coroutine body launched by connectShop to switch the app to the shop in parsed. When base URL or
 * tenant differ from the captured settings, it sends a best-effort logout, clears cookies and
 * drops the user, appointments and whole cart. It saves the new shop to the store in every case.
 */
package us.dorsalin.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class ShopViewModelConnectShopClosure(
    private val parsed: AppSettings,
    private val current: AppSettings,
    private val model: ShopViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val serverChanged = parsed.baseUrl != current.baseUrl || parsed.tenant != current.tenant
        if (serverChanged) {
            // model.api() and model.tenant() read state, whose settings this closure does not
            // change, so the logout goes to the previous shop.
            runCatching { model.api().clientAction(model.tenant(), logoutBody(model.tenant())) }
            Network.clearCookies()
            model._state.update {
                it.copy(
                    needsSetup = false,
                    user = null,
                    appointments = emptyList(),
                    cart = emptyMap(),
                    cartBooking = null,
                )
            }
        }
        model.store.save(parsed.baseUrl, parsed.tenant)
    }
}
