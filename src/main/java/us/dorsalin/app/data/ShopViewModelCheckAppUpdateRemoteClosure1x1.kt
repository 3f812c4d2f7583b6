package us.dorsalin.app.data

import kotlinx.coroutines.CoroutineScope

internal class ShopViewModelCheckAppUpdateRemoteClosure1x1 : suspend (CoroutineScope) -> AppVersionInfo? {
    override suspend fun invoke(scope: CoroutineScope): AppVersionInfo? {
        return fetchAppVersion()
    }
}
