/*
 * Gives the content type for a list index by applying the given function to that item.
 */
package us.dorsalin.app.ui

class HomeScreenStylesContentTypeClosure(
    private val contentType: (Any?) -> Any?,
    private val items: List<@JvmSuppressWildcards Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
