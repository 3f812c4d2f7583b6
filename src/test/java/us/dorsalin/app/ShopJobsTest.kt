/*
 * Runs end-to-end tests of the app's user jobs through AppDriver, which taps and types on the real
 * screens while the app talks to the StandIn server. Before each test, StandIn is started once for
 * the run, the saved shop and cookies are wiped, and a fresh activity is launched; after each test
 * it is closed. The private helpers chain common steps (connect, then sign in or sign up, then
 * book a slot), and later tests build on them. Checks read the texts on screen, plus the intent
 * the app last started, to see which URL it opened.
 */
package us.dorsalin.app

import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** One test per job of the app, each through MainActivity, the real ShopViewModel and the stand-in shop. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopJobsTest {
    /**
     * This is the app instance Robolectric created. Tests reach its settings store through it.
     */
    private val shopApp get() = RuntimeEnvironment.getApplication() as BarberShopApp
    private lateinit var app: AppDriver

    @Before
    fun startApp() {
        // The server must be up before the activity starts making requests. freshApp must run
        // before AppDriver, so the new activity starts with no saved shop and no session.
        StandIn.start()
        AppDriver.freshApp(shopApp)
        app = AppDriver()
    }

    @After
    fun closeApp() = app.close()

    /**
     * Waits for the shop's business name, which shows only after the shop replies and Home is
     * drawn.
     */
    private fun connect() {
        app.type("Shop", "exampleshop")
        app.click("Connect & continue")
        app.waitFor("Example Shop Barbers LLC")
    }

    private fun signIn(email: String, password: String) {
        app.click("Account")
        app.type("Email", email)
        app.type("Password", password)
        // Clicks the second match, since another node earlier on the screen also shows "Sign in".
        app.click("Sign in", nth = 1)
    }

    private fun signUp(): String {
        // The nanoTime suffix gives each run a new address, so sign-up never collides with an
        // account from an earlier test on the same server.
        val email = "client${System.nanoTime()}@example.com"
        app.click("Account")
        app.click("Create account")
        app.type("Name", "Pat Lee")
        app.type("Email", email)
        app.type("Password", "secret1")
        app.type("Confirm password", "secret1")
        app.click("Create account", nth = 1)
        app.waitFor("Signed in as Pat Lee")
        return email
    }

    /** Puts the first open time of the next open day in the cart, with [barber] if one is named. */
    private fun bookFirstSlot(barber: String? = null): String {
        // Starts with tomorrow and skips a Sunday. If today is Saturday, Sunday is skipped and
        // Monday is used.
        val day = generateSequence(LocalDate.now().plusDays(1)) { it.plusDays(1) }.first { it.dayOfWeek != DayOfWeek.SUNDAY }
        app.click("Book")
        app.type("Date (YYYY-MM-DD)", day.toString())
        // A fixed wait comes first. Otherwise the next wait could match a slot still left over
        // from today.
        app.settle() // today's slots stay on screen until that day's reply comes
        // Slot texts look like "10:00 · Marco Diaz", so this substring appears once any slot list
        // is shown.
        app.waitFor(":00 · ")
        if (barber != null) {
            app.click(barber)
            app.settle()
        }
        // Takes the first text shaped like "09:30 · Lena Brooks". It is returned so callers can
        // check the barber or later confirm the slot is gone.
        val slot = app.texts().first { Regex("""\d\d:\d\d · .+""").matches(it) }
        app.click(slot)
        app.click("Add appointment to cart")
        // "Change" is on the booking card in the cart, so seeing it proves the app moved to the
        // cart with the booking in it.
        app.waitFor("Change")
        return slot
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call reads the next URL opened,
     * or null once none are left.
     */
    private fun openedUrl(): String? = shadowOf(shopApp).nextStartedActivity?.dataString

    @Test
    fun startShowsShopSetupWithoutSavedShop() {
        app.waitFor("Your shop")
        app.screenshot("start")
        assertTrue(app.shows("Connect & continue"))
        assertFalse(app.shows("Account"))
    }

    @Test
    fun connectShopKeepsHostedAddressAndRefusesLocalInput() {
        // Each refused input must bring up the same message before a real shop name is tried.
        for (bad in listOf("", "http://exampleshop.salonplatform.example", "localhost", "192.168.1.20", "demo")) {
            app.type("Shop", bad)
            app.click("Connect & continue")
            app.waitFor("Enter a live shop name or https website.")
        }
        connect()
        app.screenshot("connected")
        app.click("Settings")
        app.waitFor("Connected: https://exampleshop.salonplatform.example/")
    }

    @Test
    fun browseShowsTheCatalogAndReportsAnUnreachableShop() {
        connect()
        // Covers each part of Home: the banner, the news, the services, the barbers, the styles,
        // the products with price and both stock labels, and the shop's contact details.
        for (text in listOf("Sharp cuts, no waiting", "New: beard oil", "Classic Cut", "Marco Diaz", "Low Taper Fade",
                "Matte Clay", "$18.00", "12 in stock", "Out of stock", "12 Main Street, Springfield", "+1 555-0100")) {
            app.waitFor(text)
        }
        app.click("Refresh")
        app.waitFor("Beard Oil")
        app.click("Settings")
        // Switches to a shop that cannot be reached. Home then reports the failed address instead
        // of the old catalog.
        app.type("Shop", "closedshop")
        app.click("Connect & continue")
        app.click("Home")
        app.waitFor("Could not reach https://closedshop.salonplatform.example/")
    }

    @Test
    fun createAccountChecksThePasswordsThenSignsIn() {
        connect()
        app.click("Account")
        app.click("Create account")
        app.type("Name", "Pat Lee")
        app.type("Email", "pat${System.nanoTime()}@example.com")
        // The same form is reused for three rounds: a mismatched confirmation, a 5-character
        // password under the 6-character minimum, and finally a valid pair that signs in.
        for ((password, confirm, shown) in listOf(Triple("secret1", "secret2", "Passwords do not match."),
                Triple("short", "short", "Password must be at least 6 characters."), Triple("secret1", "secret1", "Signed in as Pat Lee"))) {
            app.type("Password", password)
            app.type("Confirm password", confirm)
            app.click("Create account", nth = 1)
            app.waitFor(shown)
        }
    }

    @Test
    fun signInShowsTheShopsErrorForAWrongPassword() {
        connect()
        signIn("sam@example.com", "wrong-password")
        app.waitFor("Wrong email or password.")
        // The email stays in the field after the failed attempt, so only the password is typed
        // again.
        app.type("Password", "clipper1")
        app.click("Sign in", nth = 1)
        app.waitFor("Signed in as Sam Rivera")
    }

    @Test
    fun forgotPasswordEmailsANewPasswordThatReplacesTheOld() {
        connect()
        app.click("Account")
        app.click("Forgot password")
        app.type("Email", "alex@example.com")
        app.click("Email a new password")
        app.waitFor("a new password was emailed")
        // Reads the last password StandIn logged for this address. The test then shows the old
        // password no longer works and the new one does.
        val mailed = StandIn.mailedPassword("alex@example.com")
        app.click("Back to sign in")
        signIn("alex@example.com", "barber22")
        app.waitFor("Wrong email or password.")
        app.type("Password", mailed)
        app.click("Sign in", nth = 1)
        app.waitFor("Signed in as Alex Kim")
    }

    @Test
    fun bookAChairListsTheBarbersOpenTimesAndPutsOneInTheCart() {
        connect()
        app.click("Book")
        app.waitFor("Deposit 20% due now: $7.00")
        // Free text that is not a date brings up the format hint instead of a slot list.
        app.type("Date (YYYY-MM-DD)", "next friday")
        app.waitFor("Pick a date like")
        val slot = bookFirstSlot("Lena Brooks")
        assertTrue(slot, slot.endsWith(" · Lena Brooks"))
        assertTrue(app.shows("Classic Cut"))
        assertTrue(app.shows("Deposit due now: $7.00"))
    }

    @Test
    fun productsGoIntoTheCartUpToTheirStock() {
        connect()
        app.click("Shave Brush")
        app.click("Add to cart")
        // Shave Brush is out of stock, so the view model refuses to add it and shows this notice.
        app.waitFor("That product is out of stock.")
        app.click("Home")
        app.click("Beard Oil")
        // Quantity starts at 1, and three taps on + must not go past the product's cap. The check
        // reads only that a "2" shows.
        repeat(3) { app.click("+") }
        assertTrue(app.shows("2"))
        app.click("Add to cart")
        app.waitFor("Added Beard Oil to cart.")
        app.click("Home")
        app.waitFor("Cart (2)")
        // Takes the second node showing "Cart", because Home's own cart entry also matches.
        app.click("Cart", nth = 1)
        app.click("+")
        app.waitFor("$15.00 × 2")
        app.click("Add")
        app.waitFor("Matte Clay")
        // $48.00 is 2 × $15.00 for the Beard Oil plus $18.00 for one Matte Clay added from the
        // pickup list.
        assertTrue(app.shows("Products: $48.00"))
    }

    @Test
    fun checkoutBooksAndOrdersThenOpensEachPayPalCheckout() {
        connect()
        app.click("Matte Clay")
        app.click("Buy now")
        val slot = bookFirstSlot("Marco Diaz")
        app.click("Checkout")
        // Checkout while signed out is refused with a prompt. After signing up, the same cart is
        // checked out.
        app.waitFor("Sign in to check out.")
        signUp()
        app.click("Cart")
        app.type("Phone", "555-0199")
        app.click("Checkout")
        app.waitFor("Opening PayPal checkout.")
        // The booking payment opens first. The order payment opens only after the app is paused
        // and resumed, which triggers onAppResume.
        assertTrue(openedUrl()!!.startsWith("https://exampleshop.salonplatform.example/paypal.php?booking="))
        app.settle(3000)
        app.pauseAndResume()
        app.settle()
        assertTrue(openedUrl()!!.startsWith("https://exampleshop.salonplatform.example/paypal.php?order="))
        app.click("Account")
        app.waitFor("pending_payment")
        assertTrue(app.shows("Classic Cut"))
        app.click("Book")
        app.click("Marco Diaz")
        app.settle()
        // Once booked, the slot no longer appears in that barber's open times.
        assertFalse(app.shows(slot))
    }

    @Test
    fun myAccountChangesPasswordCancelsLogsOutAndDeletes() {
        connect()
        val email = signUp()
        app.click("Privacy policy")
        assertEquals("https://clipper-studio.example/privacy.php", openedUrl())
        bookFirstSlot()
        app.click("Checkout")
        app.waitFor("Opening PayPal checkout.")
        app.click("Account")
        app.click("Cancel appointment")
        app.waitFor("Appointment cancelled.")
        app.settle()
        // Needs an exact text of "cancelled", so the appointment's status must have changed, not
        // just the notice.
        assertTrue(app.texts().contains("cancelled"))
        app.type("Current password", "secret1")
        app.type("New password", "secret22")
        // A mismatched confirmation must be refused before the matching attempt updates the
        // password.
        app.type("Confirm new password", "secret23")
        app.click("Save new password")
        app.waitFor("New passwords do not match.")
        app.type("Current password", "secret1")
        app.type("New password", "secret22")
        app.type("Confirm new password", "secret22")
        app.click("Save new password")
        app.waitFor("Password updated.")
        app.click("Logout")
        app.waitFor("Your account")
        // The sign-in after logout uses the new password, which proves the change was saved.
        signIn(email, "secret22")
        app.waitFor("Signed in as Pat Lee")
        app.click("Delete my account")
        app.click("Yes, delete my account")
        app.waitFor("Your account was deleted.")
        // After deletion, the same details must be rejected like any wrong password.
        signIn(email, "secret22")
        app.waitFor("Wrong email or password.")
    }

    @Test
    fun updateBannerShowsOnlyForANewerVersion() {
        // The version offer lives in StandIn's settings file for the whole run. The finally block
        // puts back the older offer so later tests see no banner.
        try {
            StandIn.offerVersion(10, "1.1.0")
            // The banner is awaited after a resume, once the new offer has been written.
            app.pauseAndResume()
            app.waitFor("Download update")
            assertTrue(app.shows("Version 1.1.0 is available."))
            app.click("Download update")
            assertEquals("https://clipline.example/download-app.php", openedUrl())
            StandIn.offerVersion(9, "1.0.3")
            // After the older version is offered, a fresh activity must show no banner even after
            // the wait.
            app.restart()
            app.waitFor("Your shop")
            app.settle()
            assertFalse(app.shows("Download update"))
        } finally {
            StandIn.offerVersion(9, "1.0.3")
        }
    }

    @Test
    fun sessionComesBackAfterRestartAndANotLiveShopResetsToSetup() {
        connect()
        signIn("sam@example.com", "clipper1")
        app.waitFor("Signed in as Sam Rivera")
        // The session survives a restart because the cookies live on in this process. Only the
        // activity and its view model are replaced.
        app.restart()
        app.waitFor("Example Shop Barbers LLC")
        app.click("Account")
        app.waitFor("Signed in as Sam Rivera")
        // Saves an http address directly, bypassing the setup form. On the next start the app must
        // drop it and go back to setup, with no "Connected:" line shown.
        runBlocking { shopApp.settings.save("http://exampleshop.salonplatform.example/", "exampleshop") }
        app.restart()
        app.waitFor("Your shop")
        assertNull(app.texts().firstOrNull { it.startsWith("Connected:") })
    }
}
