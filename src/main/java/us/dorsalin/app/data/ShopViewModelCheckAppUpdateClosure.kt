/*
 * Runs fetchAppVersion as the IO-dispatcher block that checkAppUpdate passes to withContext.
 */
package us.dorsalin.app.data

import kotlinx.coroutines.CoroutineScope

internal class ShopViewModelCheckAppUpdateClosure : suspend (CoroutineScope) -> AppVersionInfo? {
    override suspend fun invoke(scope: CoroutineScope): AppVersionInfo? {
        return fetchAppVersion()
    }
}
