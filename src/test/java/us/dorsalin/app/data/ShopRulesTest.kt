/*
 * Plain JUnit checks of this package's top-level helpers, with no Android runtime. Typed input
 * becomes AppSettings, and isLiveShop accepts or rejects settings. Image paths become URLs and the
 * cart becomes JSON. Failures are turned into text, and ShopUiState's sums price the cart and
 * booking.
 */
package us.dorsalin.app.data

import java.net.ConnectException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** The rules the jobs rest on: which shops may be opened, media and cart payloads, errors, cart sums. */
class ShopRulesTest {
    private val hosted = AppSettings("https://exampleshop.salonplatform.example/", "exampleshop")

    @Test
    fun shopInputExpandsBareNamesKeepsHttpsAddressesAndRefusesTheRest() {
        // A bare name loses its spaces and the "!", is lowercased, and becomes the hosted
        // subdomain. "  Example Shop! " yields the same settings as the https address on the next
        // line.
        assertEquals(hosted, parseShopInput("  Example Shop! "))
        assertEquals(hosted, parseShopInput("https://exampleshop.salonplatform.example"))
        assertEquals(AppSettings("https://www.fadesbyjo.com/", "fadesbyjo"), parseShopInput("https://www.fadesbyjo.com"))
        // A bare domain with a dot is taken as https.
        assertEquals(AppSettings("https://fadesbyjo.com/", "fadesbyjo"), parseShopInput("fadesbyjo.com"))
        // These are refused: blank and dotless names, http and ftp schemes, localhost, private
        // addresses, .local and .lan hosts, and the demo and www hosts of one domain.
        for (bad in listOf("", "demo", "localhost", "this-pc", "http://exampleshop.salonplatform.example", "ftp://shop.example",
                "https://localhost", "192.168.1.20", "https://10.0.2.2", "https://printer.local", "printer.lan",
                "https://demo.clipline.example", "https://public-demo.clipline.example", "https://www.clipline.example")) {
            // Passing bad as the message makes a failure name the input that got through.
            assertNull(bad, parseShopInput(bad))
        }
    }

    @Test
    fun tenantComesFromTheHostedSubdomainOrTheCustomDomain() {
        // The tenant is the first label of a hosted subdomain, or the name after www on a custom
        // domain. A bare domain or text that is not a URL gives "".
        assertEquals("exampleshop", tenantFromUrl("https://exampleshop.clipline.example/"))
        assertEquals("fadesbyjo", tenantFromUrl("https://www.fadesbyjo.com/book"))
        assertEquals("", tenantFromUrl("https://clipline.example/"))
        assertEquals("", tenantFromUrl("not a url"))
    }

    @Test
    fun onlyConfiguredHttpsShopsOnUnblockedHostsAreLive() {
        assertTrue(isLiveShop(hosted))
        assertFalse(isLiveShop(AppSettings()))
        assertFalse(isLiveShop(hosted.copy(baseUrl = "http://exampleshop.salonplatform.example/")))
        assertFalse(isLiveShop(hosted.copy(tenant = "demo")))
        assertFalse(isLiveShop(hosted.copy(baseUrl = "https://10.0.2.2/")))
    }

    @Test
    fun mediaUrlsResolveAgainstTheShopOrigin() {
        // The first non-blank candidate wins, and an absolute URL is kept as it is.
        assertEquals("https://cdn.example/a.jpg", mediaUrl("https://shop.example/", null, " ", "https://cdn.example/a.jpg"))
        // A path with a leading slash joins the origin, whether or not the base ends in a slash.
        assertEquals("https://shop.example/uploads/a.jpg", mediaUrl("https://shop.example", "/uploads/a.jpg"))
        // A relative path is placed under uploads/.
        assertEquals("https://shop.example/uploads/tenant_1/a.jpg", mediaUrl("https://shop.example/", "tenant_1/a.jpg"))
        // If every candidate is blank, the result is "".
        assertEquals("", mediaUrl("https://shop.example/", null, ""))
    }

    @Test
    fun cartJsonCarriesProductIdsAndLeavesOutEmptyLines() {
        // Lines with qty 0 are dropped, and each kept line is written with keys product_id and
        // qty.
        assertEquals("""[{"product_id":2,"qty":3}]""", cartItemsJson(linkedMapOf(2 to 3, 5 to 0)))
    }

    @Test
    fun errorsReadTheShopsMessageOrSayWhatWentWrong() {
        // Wraps a status and body in the HttpException that Retrofit throws for error replies.
        fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody()))
        val taken = """{"ok":false,"error":"That time was just taken."}"""
        // A JSON body with ok false yields its error text, and friendlyNetworkError prefers that
        // text too.
        assertEquals("That time was just taken.", httpApiError(http(409, taken)))
        assertEquals("That time was just taken.", friendlyNetworkError(http(409, taken), "https://x.example"))
        // An empty body or a ConnectException gives null here. friendlyNetworkError then supplies
        // the wording, as the lines below show.
        assertNull(httpApiError(http(500, "")))
        assertNull(httpApiError(ConnectException()))
        // A 404 whose body is not the shop's JSON is read as missing server files.
        assertEquals("This shop's website needs the latest files to take this request from the app.",
            friendlyNetworkError(http(404, "<html>Not found</html>"), "https://x.example"))
        // A refused connection names the base URL, with a slash added, and asks the user to check
        // the name and connection.
        assertEquals("Could not reach https://x.example/ Check the shop name and your connection, then try again.",
            friendlyNetworkError(ConnectException("Connection refused"), "https://x.example"))
        // Any other exception falls back to its own message.
        assertEquals("boom", friendlyNetworkError(IllegalStateException("boom"), "https://x.example"))
    }

    @Test
    fun cartSumsCountLinesTotalsAndWhatPayPalTakesNow() {
        val clay = ProductItem(1, "Clay", price = 18.0)
        val oil = ProductItem(2, "Oil", price = 15.0)
        val booking = CartBooking(1, "Cut", 35.0, 30, 1, "Marco", "2026-12-11", "09:00", TimeSlot(), PayDue(amount = 7.0))
        val paypal = listOf(PayMethod("paypal"), PayMethod("manual"))
        val st = ShopUiState(catalog = CatalogResponse(products = listOf(clay, oil)), cart = mapOf(1 to 2, 2 to 1), cartBooking = booking)
        // Only Clay survives: Oil has qty 0 and id 9 is not in the catalog.
        assertEquals(listOf(clay to 2), st.copy(cart = mapOf(1 to 2, 2 to 0, 9 to 1)).cartLines())
        // 2 Clay + 1 Oil + 1 booking = 4, so the booking counts as one item.
        assertEquals(4, st.cartCount())
        // 2 × 18.0 + 15.0 = 51.0; the booking's 35.0 price is not in this total.
        assertEquals(51.0, st.cartTotal(), 0.001)
        assertEquals(7.0, st.bookingDueNow(), 0.001)
        // A negative due amount counts as 0.
        assertEquals(0.0, st.copy(cartBooking = booking.copy(due = PayDue(amount = -1.0))).bookingDueNow(), 0.001)
        // With PayPal offered for both, both are due now: 51.0 + 7.0 = 58.0.
        assertEquals(58.0, st.copy(payMethods = paypal, retailMethods = paypal).checkoutDueNow(), 0.001)
        // With PayPal only for retail, just the products are due now: 51.0. With neither list set,
        // nothing is due now, even though bookingDueNow is 7.0.
        assertEquals(51.0, st.copy(retailMethods = paypal).checkoutDueNow(), 0.001)
        assertEquals(0.0, st.checkoutDueNow(), 0.001)
    }
}
