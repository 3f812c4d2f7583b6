/*
 * Draws the lazy-list row at a given index as a ServiceCard.
 */
package us.dorsalin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import us.dorsalin.app.data.ServiceItem

class HomeScreenServicesItemClosure(private val items: List<@JvmSuppressWildcards Any>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every element must be a ServiceItem, because any other type makes this cast throw.
        val item = items[index] as ServiceItem
        ServiceCard(item)
    }
}
