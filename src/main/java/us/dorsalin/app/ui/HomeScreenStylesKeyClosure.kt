/*
 * Maps a list index to its item's key through the given key function.
 */
package us.dorsalin.app.ui

class HomeScreenStylesKeyClosure(
    private val key: (Any?) -> Any,
    private val items: List<@JvmSuppressWildcards Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
