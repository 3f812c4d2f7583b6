/*
 * A function object that ignores its argument and always returns null.
 */
package us.dorsalin.app.ui

object HomeScreenServicesDefaultContentTypeClosure : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
