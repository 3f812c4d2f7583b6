/*
 * Drives ShopViewModel.checkout under Robolectric and reads the state it leaves behind. Each case
 * builds a view model over a SettingsStore, idles until settingsReady, and only then applies its
 * transform, so the case's fields land on top of the loaded settings. Refusals are read as soon as
 * checkout returns. The cases that reach a shop call StandIn.start() first, then poll until a
 * notice or error appears or 20 seconds pass.
 */
package us.dorsalin.app.data

import android.os.Looper
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import us.dorsalin.app.StandIn

/** Checkout's choice of payment method and its refusals. */
@RunWith(RobolectricTestRunner::class)
class CheckoutRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val user = ClientUser(7, "Pat Lee", "pat@example.com", "")
    /**
     * A 45.0, 60-minute booking at 10:00 on nextOpenDay, so its date is never today or earlier.
     */
    private val cut = CartBooking(4, "Signature Fade", 45.0, 60, null, "First available", nextOpenDay(), "10:00", TimeSlot(time = "10:00"))
    private val clay = ProductItem(1, "Clay", price = 18.0)

    /**
     * Starts from tomorrow and skips Sunday. Run on a Saturday, tomorrow is Sunday, so this gives
     * Monday.
     */
    private fun nextOpenDay() =
        generateSequence(LocalDate.now().plusDays(1)) { it.plusDays(1) }.first { it.dayOfWeek != DayOfWeek.SUNDAY }.toString()

    private fun viewModel(state: (ShopUiState) -> ShopUiState): ShopViewModel {
        val vm = ShopViewModel(SettingsStore(app))
        while (!vm.state.value.settingsReady) idle()
        vm._state.update(state)
        return vm
    }

    private fun idle() {
        // Runs main-looper work due within 20 ms of Robolectric time, then sleeps 10 ms of real
        // time so other threads can progress between polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }

    private fun checkoutError(state: (ShopUiState) -> ShopUiState): String? =
        viewModel(state).apply { checkout() }.state.value.error

    /** Checks out at the stand-in shop and waits for its reply. */
    private fun checkedOut(state: (ShopUiState) -> ShopUiState): ShopUiState {
        StandIn.start()
        val vm = viewModel(state).apply { checkout() }
        // The deadline is wall-clock time. On timeout, notice and error both stay null, and the
        // caller's assertions fail on that.
        val end = System.currentTimeMillis() + 20_000
        while (vm.state.value.notice == null && vm.state.value.error == null && System.currentTimeMillis() < end) idle()
        return vm.state.value
    }

    @Test
    fun checkoutRefusesWhatTheShopCannotTake() {
        val withProducts: (ShopUiState) -> ShopUiState =
            { it.copy(user = user, catalog = CatalogResponse(products = listOf(clay)), cart = mapOf(1 to 1)) }
        // Each line changes one thing. Here the user is signed in with nothing to check out. Next
        // comes a booking with no user, then products with no guest phone. Then a required 9.0
        // deposit where only manual pay is offered, and last, products whose retail methods lack
        // PayPal.
        assertEquals("Add an appointment or a product before checking out.", checkoutError { it.copy(user = user) })
        assertEquals("Sign in to check out.", checkoutError { it.copy(cartBooking = cut) })
        assertEquals("Add a phone number so the shop can reach you about pickup.", checkoutError(withProducts))
        assertEquals("This shop needs PayPal enabled to take a deposit in the app.", checkoutError {
            it.copy(user = user, cartBooking = cut.copy(due = PayDue(required = true, amount = 9.0)), payMethods = listOf(PayMethod("manual")))
        })
        assertEquals("This shop needs PayPal enabled to take product orders in the app.", checkoutError {
            withProducts(it).copy(guestPhone = "555-0100", retailMethods = listOf(PayMethod("card")))
        })
    }

    @Test
    fun aShopWithoutPayPalBooksThePayAtTheChairWay() {
        val st = checkedOut {
            it.copy(settings = AppSettings("https://fadesbyjo.salonplatform.example/", "fadesbyjo"), user = user, cartBooking = cut)
        }
        // With no PayPal method, the result is a notice and no checkout URL to open.
        assertEquals("Booked Signature Fade with Jo Carter at 10:00.", st.notice)
        assertNull(st.checkoutUrl)
    }

    @Test
    fun aBookingWhosePayPalIsDueStillOpensItWhenTheProductsFail() {
        val brush = ProductItem(3, "Shave Brush", price = 25.0)
        val st = checkedOut {
            it.copy(
                settings = AppSettings("https://exampleshop.salonplatform.example/", "exampleshop"), user = user,
                cartBooking = cut.copy(serviceId = 1, time = "17:00", due = PayDue(required = true, amount = 7.0)),
                payMethods = listOf(PayMethod("paypal")), retailMethods = listOf(PayMethod("paypal")),
                catalog = CatalogResponse(products = listOf(brush)), cart = mapOf(3 to 1), guestPhone = "555-0100",
            )
        }
        // ShopStandIn.checkout answers 409 "<name> is out of stock." when stock is zero or less,
        // and the view model prefixes that text. The booking's PayPal URL is still kept;
        // ShopStandIn.createBooking builds it as /paypal.php?booking=<id>.
        assertEquals("Appointment booked, but products failed: Shave Brush is out of stock.", st.error)
        assertTrue(st.checkoutUrl!!.startsWith("https://exampleshop.salonplatform.example/paypal.php?booking="))
    }
}
