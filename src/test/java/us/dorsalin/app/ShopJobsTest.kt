package us.dorsalin.app

import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** One test per job of the app, each through MainActivity, the real ShopViewModel and the stand-in shop. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopJobsTest {
    private lateinit var app: AppDriver

    @Before
    fun startApp() {
        StandIn.start()
        AppDriver.freshApp(RuntimeEnvironment.getApplication() as BarberShopApp)
        app = AppDriver()
    }

    @After
    fun closeApp() = app.close()

    @Test
    fun startShowsShopSetupWithoutSavedShop() {
        app.waitFor("Your shop")
        app.screenshot("start")
        assertTrue(app.shows("Connect & continue"))
        assertFalse(app.shows("Home"))
    }
}
