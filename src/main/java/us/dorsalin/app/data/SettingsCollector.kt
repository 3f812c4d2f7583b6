/*
 * Receives each settings value the store emits and turns it into view-model state. Settings that
 * are configured but fail isLiveShop wipe cookies, the store and all session fields, and put the
 * screen back into setup. Other settings are copied into state. Configured ones then start a
 * catalog refresh, and unconfigured ones reset the session and ask for setup.
 */
package us.dorsalin.app.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SettingsCollector(private val viewModel: ShopViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // Unconfigured settings never take this branch, so an empty store reaches the setup branch
        // below without being cleared.
        val notLiveShop = value.isConfigured && !isLiveShop(value)
        if (notLiveShop) {
            // Stored settings are not for the live shop: drop the session and start setup again.
            Network.clearCookies()
            viewModel.store.clear()
            viewModel._state.update {
                it.copy(
                    settings = AppSettings(),
                    settingsReady = true,
                    needsSetup = true,
                    loading = false,
                    catalog = null,
                    error = null,
                    user = null,
                    appointments = emptyList(),
                )
            }
        } else {
            viewModel._state.update {
                it.copy(settings = value, settingsReady = true)
            }
            // The state update above must come first, because refresh checks isConfigured on the
            // settings in state, not on this value.
            if (value.isConfigured) {
                viewModel.refresh()
            } else {
                viewModel._state.update {
                    it.copy(
                        needsSetup = true,
                        loading = false,
                        catalog = null,
                        error = null,
                        user = null,
                        appointments = emptyList(),
                    )
                }
            }
        }
    }
}
