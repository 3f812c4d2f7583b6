/*
 * Any item passed to this function object always yields null.
 */
package us.dorsalin.app.ui

object HomeScreenStylesDefaultContentTypeClosure : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
