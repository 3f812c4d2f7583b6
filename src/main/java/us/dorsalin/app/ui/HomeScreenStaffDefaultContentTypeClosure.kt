/*
 * Function object that accepts any item and always returns null.
 */
package us.dorsalin.app.ui

object HomeScreenStaffDefaultContentTypeClosure : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
