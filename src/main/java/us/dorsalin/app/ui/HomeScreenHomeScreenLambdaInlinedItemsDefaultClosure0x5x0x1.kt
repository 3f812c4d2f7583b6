package us.dorsalin.app.ui

object HomeScreenHomeScreenLambdaInlinedItemsDefaultClosure0x5x0x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
