/*
 * Saves two cookies for one shop through one jar, then builds fresh jars over the same app to see
 * what survives. Only the live cookie comes back, a different host gets nothing, and nothing is
 * left after clear.
 */
package us.dorsalin.app.data

import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The session cookie outlives the app: kept per host in preferences, expired ones dropped. */
@RunWith(RobolectricTestRunner::class)
class PrefCookieJarTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun cookieJarKeepsLiveCookiesPerHostAcrossRestarts() {
        val shop = "https://exampleshop.salonplatform.example/api/client_auth.php".toHttpUrl()
        PrefCookieJar(app).saveFromResponse(shop, listOf(
            Cookie.parse(shop, "shop_session=abc; Path=/; Max-Age=3600; Secure")!!,
            Cookie.parse(shop, "old=1; Path=/; Expires=Thu, 01 Jan 2015 00:00:00 GMT")!!,
        ))
        val restarted = PrefCookieJar(app)
        // The Max-Age cookie comes back, and the one whose Expires has passed is dropped.
        assertEquals(listOf("shop_session=abc"), restarted.loadForRequest(shop).map { "${it.name}=${it.value}" })
        // A different host gets none of the saved cookies.
        assertTrue(restarted.loadForRequest("https://fadesbyjo.salonplatform.example/".toHttpUrl()).isEmpty())
        restarted.clear()
        // A third jar still finds nothing, so clear also empties what is stored.
        assertTrue(PrefCookieJar(app).loadForRequest(shop).isEmpty())
    }
}
