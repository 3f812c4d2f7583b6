/*
 * Extension functions derive cart counts, totals and amounts due from a ShopUiState snapshot.
 * ShopViewModel keeps all screen data in one MutableStateFlow. Its init collects stored settings
 * through SettingsCollector, which calls refresh. refresh loads the catalog, and applyCatalog then
 * fetches slots, both quotes and a silent session check. User actions update state directly or
 * launch coroutines on viewModelScope that call the API through api() and tenant(). Both read
 * settings from state at call time, so settings must be in state before any network call. Most
 * failures are written into error or notice rather than thrown.
 */
package us.dorsalin.app.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import us.dorsalin.app.BuildConfig

/**
 * Sums quantities, not distinct products: a cart of {3 to 2, 5 to 1} gives 3, including ids the
 * catalog no longer has.
 */
fun ShopUiState.productCount(): Int = cart.values.sum()

/**
 * The booking counts as one item whatever its price, so two product units plus a booking give 3.
 */
fun ShopUiState.cartCount(): Int = productCount() + if (cartBooking != null) 1 else 0

/**
 * Joins cart entries to the current catalog by id. Entries whose product is missing or whose
 * quantity is below 1 are dropped, so the result can be shorter than cart, and it is empty when no
 * catalog is loaded.
 */
fun ShopUiState.cartLines(): List<Pair<ProductItem, Int>> {
    val byId = catalog?.products.orEmpty().associateBy { it.id }
    return cart.mapNotNull { (id, qty) ->
        val product = byId[id] ?: return@mapNotNull null
        if (qty < 1) null else product to qty
    }
}

/**
 * Uses catalog prices at call time: 2 of a 7.50 product plus 1 of a 3.00 product gives 18.0, and
 * lines dropped by cartLines add nothing.
 */
fun ShopUiState.cartTotal(): Double =
    cartLines().sumOf { (product, qty) -> product.price * qty }

/**
 * Zero when there is no booking, no due, or a due amount of zero or less; takeIf turns a negative
 * amount into 0.0.
 */
fun ShopUiState.bookingDueNow(): Double = (cartBooking?.due?.amount ?: 0.0).takeIf { it > 0 } ?: 0.0

/**
 * Each part counts only when hasPaypal() is true for its own list: the deposit uses payMethods and
 * the products use retailMethods. A 10.0 deposit with PayPal and 18.0 of products without it gives
 * 10.0.
 */
fun ShopUiState.checkoutDueNow(): Double =
    (if (payMethods.hasPaypal()) bookingDueNow() else 0.0) +
        if (retailMethods.hasPaypal()) cartTotal() else 0.0

/** An amount as the app shows prices, e.g. "$7.50". */
fun money(amount: Double): String = String.format(java.util.Locale.US, "$%.2f", amount)

/**
 * Catalog → pick service + time → cart → checkout → account.
 */
class ShopViewModel(internal val store: SettingsStore) : ViewModel() {
    // Internal so SettingsCollector and the shop-connect closure can write to it. Every change
    // goes through update, which applies each copy against the latest value.
    internal val _state = MutableStateFlow(ShopUiState())
    val state: StateFlow<ShopUiState> = _state.asStateFlow()

    init {
        // Collection lasts as long as viewModelScope. Each emitted settings value is handed to
        // SettingsCollector, which is how settings reach state and how the first refresh starts.
        viewModelScope.launch {
            store.settings.collect(SettingsCollector(this@ShopViewModel))
        }
    }

    // Reads base URL and tenant from state when called, so a coroutine that has not reached this
    // call yet uses whatever settings state holds by then.
    internal fun api() = Network.api(_state.value.settings.baseUrl)
    internal fun tenant() = _state.value.settings.tenant

    // A null argument keeps the current value, so this cannot clear a field to null. The exception
    // is the staff choice: clearStaff clears it and wins over staffId.
    fun updateField(
        name: String? = null,
        phone: String? = null,
        email: String? = null,
        date: String? = null,
        serviceId: Int? = null,
        staffId: Int? = null,
        clearStaff: Boolean = false,
    ) {
        _state.update {
            var next = it.copy(
                guestName = name ?: it.guestName,
                guestPhone = phone ?: it.guestPhone,
                guestEmail = email ?: it.guestEmail,
                date = date ?: it.date,
                selectedServiceId = serviceId ?: it.selectedServiceId,
                selectedStaffId = when {
                    clearStaff -> null
                    staffId != null -> staffId
                    else -> it.selectedStaffId
                },
            )
            // Slots are fetched per service, date and staff, so a change to any of them drops the
            // chosen slot.
            if (serviceId != null || date != null || staffId != null || clearStaff) {
                next = next.copy(selectedSlot = null)
            }
            next
        }
        // Runs after the update so loadSlots reads the new service, date and staff from state.
        // Name, phone and email changes reload nothing.
        if (serviceId != null || date != null || staffId != null || clearStaff) loadSlots()
        // The deposit quote is keyed only by service id, so only a service change refetches it.
        if (serviceId != null) loadBookingQuote()
    }

    fun setCheckoutNotes(notes: String) = _state.update { it.copy(checkoutNotes = notes) }

    /** Puts the selected service and time slot in the cart; false when either is missing. */
    fun addBookingToCart(): Boolean {
        // Everything below comes from this one snapshot. The service must still be in the loaded
        // catalog, so a selection the catalog lacks fails the same way a missing one does.
        val st = _state.value
        val sid = st.selectedServiceId
        val slot = st.selectedSlot
        val svc = st.catalog?.services?.firstOrNull { it.id == sid }
        if (sid == null || slot == null || svc == null) {
            _state.update { it.copy(error = "Pick a service and a time slot.") }
            return false
        }
        // An explicit staff choice wins. Otherwise the slot's staffId is used only when positive,
        // so 0 gives null, and the name then falls back to the slot's staff name or to "First
        // available" when that is blank.
        val staffId = st.selectedStaffId ?: slot.staffId.takeIf { it > 0 }
        val staffName = st.catalog?.staff?.firstOrNull { it.id == staffId }?.name
            ?: slot.staffName.ifBlank { "First available" }
        // Only changes the notice text, and it checks whether the catalog has products, not
        // whether the cart does.
        val hasProducts = st.catalog?.products.orEmpty().isNotEmpty()
        // Replaces any earlier cartBooking, so the cart holds at most one appointment. The due
        // amount is copied from the current payDue, which loadBookingQuote later updates when the
        // service matches.
        _state.update {
            it.copy(
                error = null,
                notice = if (hasProducts) {
                    "Appointment in cart. Add products for pickup, then check out with PayPal."
                } else {
                    "Appointment added to cart."
                },
                cartBooking = CartBooking(
                    serviceId = svc.id,
                    serviceName = svc.name,
                    price = svc.price,
                    durationMinutes = svc.durationMinutes,
                    staffId = staffId,
                    staffName = staffName,
                    date = st.date,
                    time = slot.time,
                    slot = slot,
                    due = st.payDue,
                ),
            )
        }
        return true
    }

    fun removeBookingFromCart() = _state.update { it.copy(cartBooking = null) }

    fun addToCart(productId: Int, qty: Int = 1) {
        // Returns silently when no catalog is loaded or the id is not in it.
        val cat = _state.value.catalog ?: return
        val p = cat.products.firstOrNull { it.id == productId } ?: return
        // A null stock is treated as unlimited; zero or negative stock rejects the add with an
        // error.
        if (p.stock != null && p.stock <= 0) {
            _state.update { it.copy(error = "That product is out of stock.") }
            return
        }
        // The cap is the stock when positive, else 99. The new quantity is the existing one plus
        // qty, clamped to 1..max. With stock 3 and 2 already in the cart, adding 2 gives 3, and a
        // negative qty still leaves at least 1.
        val max = if (p.stock != null && p.stock > 0) p.stock else 99
        _state.update {
            val next = (it.cart[productId] ?: 0) + qty
            it.copy(
                error = null,
                notice = "Added ${p.name} to cart.",
                cart = it.cart + (productId to next.coerceIn(1, max)),
            )
        }
    }

    fun setCartQty(productId: Int, qty: Int) {
        val st = _state.value
        val prod = st.catalog?.products?.firstOrNull { it.id == productId }
        // The cap is the positive stock, else 99.
        val max = if (prod?.stock != null && prod.stock > 0) prod.stock else 99
        _state.update {
            val next = it.cart.toMutableMap()
            // A quantity of zero or less, or a product no longer in the catalog, removes the line.
            // Otherwise qty is capped at the maximum.
            if (qty <= 0 || prod == null) next.remove(productId) else next[productId] = qty.coerceAtMost(max)
            it.copy(cart = next)
        }
    }

    fun clearCheckoutUrl() {
        // onAppResume waits 2500 ms after this time before opening the next pending URL.
        checkoutOpenedAt = System.currentTimeMillis()
        _state.update { it.copy(checkoutUrl = null) }
    }

    fun pickSlot(slot: TimeSlot) = _state.update { it.copy(selectedSlot = slot) }

    fun refresh() {
        // Does nothing until settings are configured.
        if (!_state.value.settings.isConfigured) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val api = api()
                val cat = api.catalog(tenant())
                applyCatalog(cat)
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loading = false,
                        authChecked = true,
                        error = friendlyNetworkError(e, _state.value.settings.baseUrl),
                    )
                }
            }
        }
    }

    fun loadSlots() {
        // Without a selected service there is nothing to query. Date and staff are read inside the
        // coroutine, so they are whatever state holds when it runs.
        val sid = _state.value.selectedServiceId ?: return
        viewModelScope.launch {
            try {
                val res = api().slots(
                    tenant = tenant(),
                    serviceId = sid,
                    date = _state.value.date,
                    staffId = _state.value.selectedStaffId,
                )
                // A non-ok reply empties slots and shows the server's error, which may be null. An
                // ok reply also overwrites error, clearing an earlier message when the server
                // sends none.
                _state.update {
                    it.copy(
                        slots = if (res.ok) res.slots else emptyList(),
                        error = res.error,
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        slots = emptyList(),
                        error = friendlyNetworkError(e, _state.value.settings.baseUrl),
                    )
                }
            }
        }
    }

    fun signIn(shopInput: String, email: String, password: String) {
        // A null from parseShopInput means the entry is unusable; every validation failure writes
        // an error and returns before any network call.
        val withShop = parseShopInput(shopInput) ?: run {
            _state.update { it.copy(error = "Enter a shop name or https website — not a demo or local address.") }
            return
        }
        if (email.isBlank() || password.isBlank()) {
            _state.update { it.copy(error = "Email and password are required.") }
            return
        }
        viewModelScope.launch {
            // The login request is passed as a closure so sign-in and account creation share
            // authenticate's save-and-load steps.
            authenticate(withShop, ShopViewModelSignInClosure(withShop, email, password))
        }
    }

    fun recoverPassword(shopInput: String, email: String) {
        val withShop = parseShopInput(shopInput) ?: run {
            _state.update { it.copy(error = "Enter a shop name or https website — not a demo or local address.") }
            return
        }
        if (email.isBlank()) {
            _state.update { it.copy(error = "Enter the email on your account.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null, notice = null) }
            try {
                // Uses the API for the shop parsed from input, not the stored settings, so this
                // works before any shop is connected.
                val api = Network.api(withShop.baseUrl)
                val res = api.clientAction(
                    withShop.tenant,
                    resetPasswordBody(email.trim(), withShop.tenant),
                )
                if (!res.ok) {
                    _state.update { it.copy(loading = false, error = res.error ?: "Could not email a new password.") }
                    return@launch
                }
                // The shop is saved and put in state only after the server accepts the reset, so a
                // failed attempt leaves the current shop unchanged.
                store.save(withShop.baseUrl, withShop.tenant)
                _state.update {
                    it.copy(
                        loading = false,
                        error = null,
                        notice = res.message ?: "A new password was emailed to you.",
                        settings = withShop,
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loading = false,
                        error = friendlyNetworkError(e, withShop.baseUrl),
                    )
                }
            }
        }
    }

    fun createAccount(shopInput: String, name: String, email: String, phone: String, password: String, password2: String) {
        val withShop = parseShopInput(shopInput) ?: run {
            _state.update { it.copy(error = "Enter a shop name or https website — not a demo or local address.") }
            return
        }
        // Checks stop at the first failure: blank fields, then mismatch, then fewer than 6
        // characters. Phone may be blank.
        if (name.isBlank() || email.isBlank() || password.isBlank()) {
            _state.update { it.copy(error = "Name, email, and password are required.") }
            return
        }
        if (password != password2) {
            _state.update { it.copy(error = "Passwords do not match.") }
            return
        }
        if (password.length < 6) {
            _state.update { it.copy(error = "Password must be at least 6 characters.") }
            return
        }
        viewModelScope.launch {
            authenticate(withShop, ShopViewModelCreateAccountClosure(withShop, name, email, password, phone))
        }
    }

    // Runs call against the API of the shop being entered. On success it saves that shop, stores
    // the user and copies their name, email and phone into the guest fields, then loads that
    // shop's catalog and appointments.
    private suspend fun authenticate(
        withShop: AppSettings,
        call: suspend (BarberApi) -> AuthResponse,
    ) {
        _state.update { it.copy(loading = true, error = null) }
        try {
            val a = Network.api(withShop.baseUrl)
            val res = call(a)
            // An ok reply without a user counts as failure, and user is cleared.
            if (!res.ok || res.user == null) {
                _state.update { it.copy(loading = false, user = null, error = res.error ?: "Could not sign in.") }
                return
            }
            // Settings go into state before applyCatalog and loadAppointments, because the calls
            // inside them use api() and tenant(), which read state.
            store.save(withShop.baseUrl, withShop.tenant)
            _state.update {
                it.copy(
                    settings = withShop,
                    user = res.user,
                    guestName = res.user.name,
                    guestEmail = res.user.email,
                    guestPhone = res.user.phone,
                    loading = false,
                    authChecked = true,
                    error = null,
                )
            }
            applyCatalog(a.catalog(withShop.tenant))
            loadAppointments()
        } catch (e: Exception) {
            // An exception after the user is stored, such as from the catalog call, keeps the user
            // and the new settings and only shows the error.
            _state.update { it.copy(loading = false, error = friendlyNetworkError(e, withShop.baseUrl)) }
        }
    }

    fun changePassword(current: String, newPassword: String, confirm: String) {
        // Same order of checks as createAccount, with the 6-character minimum applied to the new
        // password. The current password is only checked for blankness here.
        if (current.isBlank() || newPassword.isBlank()) {
            _state.update { it.copy(error = "Current and new password are required.") }
            return
        }
        if (newPassword != confirm) {
            _state.update { it.copy(error = "New passwords do not match.") }
            return
        }
        if (newPassword.length < 6) {
            _state.update { it.copy(error = "New password must be at least 6 characters.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null, notice = null) }
            try {
                val res = api().clientAction(
                    tenant(),
                    changePasswordBody(current, newPassword, confirm, tenant()),
                )
                // On failure the server's error is shown as sent and may be null.
                _state.update {
                    it.copy(
                        loading = false,
                        error = if (res.ok) null else res.error,
                        notice = if (res.ok) (res.message ?: "Password updated.") else null,
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loading = false,
                        error = friendlyNetworkError(e, _state.value.settings.baseUrl),
                    )
                }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The server logout is best effort: runCatching ignores its failure, and cookies and
            // user are cleared either way. Cart and settings are kept.
            runCatching { api().clientAction(tenant(), logoutBody(tenant())) }
            Network.clearCookies()
            _state.update {
                it.copy(
                    authChecked = true,
                    user = null,
                    appointments = emptyList(),
                )
            }
        }
    }

    fun deleteAccount() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null, notice = null) }
            try {
                val res = api().clientAction(tenant(), deleteAccountBody(tenant()))
                // Cookies, user and appointments are cleared only on an ok reply. A non-ok reply
                // keeps the account in state and shows the server's error.
                if (res.ok) Network.clearCookies()
                _state.update {
                    it.copy(
                        authChecked = true,
                        loading = false,
                        error = if (res.ok) null else res.error,
                        notice = if (res.ok) (res.message ?: "Account deleted.") else null,
                        user = if (res.ok) null else it.user,
                        appointments = if (res.ok) emptyList() else it.appointments,
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loading = false,
                        error = friendlyNetworkError(e, _state.value.settings.baseUrl),
                    )
                }
            }
        }
    }

    fun loadAppointments() {
        viewModelScope.launch {
            try {
                val res = api().appointments(tenant())
                // A non-ok reply changes nothing and exceptions are ignored, as for a guest. On
                // success it also sets user from the reply and clears error.
                if (res.ok) {
                    _state.update { it.copy(error = null, appointments = res.appointments, user = res.user) }
                }
            } catch (_: Exception) { /* guest */ }
        }
    }

    fun cancel(id: Int) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null, notice = null) }
            try {
                val res = api().clientAction(
                    tenant(),
                    cancelBody(id, tenant()),
                )
                _state.update {
                    it.copy(
                        loading = false,
                        error = if (res.ok) null else res.error,
                        notice = if (res.ok) res.message else null,
                    )
                }
                // Appointments are reloaded only after a successful cancel. The notice is the
                // server's message and may be null.
                if (res.ok) loadAppointments()
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loading = false,
                        error = friendlyNetworkError(e, _state.value.settings.baseUrl),
                    )
                }
            }
        }
    }

    /** Re-point the app at another BarberShop site (tenant / shop id). */
    fun connectShop(input: String): Boolean {
        // Returns false only when the input cannot be parsed. True means the switch was started,
        // not finished.
        val withShop = parseShopInput(input) ?: return false
        // Captured now, so the closure compares against the settings in state at the moment of the
        // call.
        val previous = _state.value.settings
        viewModelScope.launch(block = ShopViewModelConnectShopClosure(withShop, previous, this))
        return true
    }

    fun clearNotice() = _state.update { it.copy(notice = null) }
    /** Applies a catalog response; visitors without an account can still browse services and products. */
    private suspend fun applyCatalog(cat: CatalogResponse) {
        // A failed catalog keeps the previous catalog in state and clears the loading flag that
        // refresh set.
        if (!cat.ok) {
            _state.update { it.copy(loading = false, authChecked = true, error = cat.error ?: "Catalog failed") }
            // Still try /me so a session-holder isn't kicked to login only by a catalog error.
            if (_state.value.user == null) silentMe()
            return
        }
        // The first service is chosen only when nothing is selected yet; an existing selection is
        // kept even if the new catalog lacks it.
        val firstService = cat.services.firstOrNull()?.id
        // Cart lines for products the catalog no longer has are dropped, and the cart booking is
        // kept only if its service is still offered.
        val validProductIds = cat.products.map { it.id }.toSet()
        _state.update { st ->
            val hold = st.cartBooking?.takeIf { b -> cat.services.any { it.id == b.serviceId } }
            st.copy(
                loading = false,
                error = null,
                catalog = cat,
                selectedServiceId = st.selectedServiceId ?: firstService,
                cart = st.cart.filterKeys { it in validProductIds },
                cartBooking = hold,
            )
        }
        // These run after the catalog is in state because they read the selected service and
        // settings from it.
        loadSlots()
        loadBookingQuote()
        loadRetailQuote()
        // With no user, silentMe sets authChecked; with one, it is set below, so each success path
        // ends with authChecked true.
        if (_state.value.user == null) {
            silentMe()
            return
        }
        _state.update { it.copy(authChecked = true) }
    }

    /** Shop payment methods and deposit due for the selected service. */
    fun loadBookingQuote() {
        // sid is captured before launch, so the new due is copied into the cart booking only when
        // that booking is for the same service. Non-ok replies and exceptions leave the previous
        // methods and due.
        val sid = _state.value.selectedServiceId ?: return
        if (!_state.value.settings.isConfigured) return
        viewModelScope.launch {
            try {
                val q = api().bookingQuote(tenant(), serviceId = sid)
                if (!q.ok) return@launch
                _state.update { st ->
                    val hold = st.cartBooking
                    st.copy(
                        payMethods = q.methods,
                        payDue = q.due,
                        cartBooking = if (hold != null && hold.serviceId == sid) hold.copy(due = q.due) else hold,
                    )
                }
            } catch (_: Exception) { /* optional */ }
        }
    }

    fun loadRetailQuote() {
        // Only retailMethods comes from this quote, and failures keep the earlier list.
        if (!_state.value.settings.isConfigured) return
        viewModelScope.launch {
            try {
                val q = api().shopQuote(tenant())
                if (q.ok) _state.update { it.copy(retailMethods = q.methods) }
            } catch (_: Exception) { /* optional */ }
        }
    }

    /** Books the appointment and orders products in one checkout — PayPal whenever the shop has it on. */
    fun checkout() {
        // Validation and all request data come from this one snapshot taken before launch.
        val st = _state.value
        val booking = st.cartBooking
        val items = st.cartLines()
        if (booking == null && items.isEmpty()) {
            _state.update { it.copy(error = "Add an appointment or a product before checking out.") }
            return
        }
        // Account values win when not blank, and the guest fields are the fallback.
        val name = st.user?.name?.ifBlank { null } ?: st.guestName
        val email = st.user?.email?.ifBlank { null } ?: st.guestEmail
        val phone = st.user?.phone?.ifBlank { null } ?: st.guestPhone
        if (st.user == null) {
            _state.update { it.copy(error = "Sign in to check out.") }
            return
        }
        if (name.isBlank() || email.isBlank()) {
            _state.update { it.copy(error = "Your account needs a name and email to check out.") }
            return
        }
        // A phone number is required only when products are ordered, not for an appointment alone.
        if (items.isNotEmpty() && phone.isBlank()) {
            _state.update { it.copy(error = "Add a phone number so the shop can reach you about pickup.") }
            return
        }
        val bookingDue = booking?.due?.amount ?: 0.0
        // Null without a booking. PayPal when a positive deposit is due and the shop lists PayPal.
        // A required deposit without PayPal stops checkout. Anything else is manual. So a required
        // 10.0 deposit without PayPal gives an error, and a 0.0 due gives manual.
        val bookingPayMethod = when {
            booking == null -> null
            bookingDue > 0 -> when {
                st.payMethods.hasPaypal() -> "paypal"
                booking.due?.required == true -> {
                    _state.update { it.copy(error = "This shop needs PayPal enabled to take a deposit in the app.") }
                    return
                }
                else -> "manual"
            }
            else -> "manual"
        }
        // Products use PayPal when offered. Otherwise they use manual when it is listed or the
        // retail list is empty, and any other list stops checkout.
        val productPayMethod = when {
            items.isEmpty() -> null
            st.retailMethods.hasPaypal() -> "paypal"
            st.retailMethods.any { it.id == "manual" } || st.retailMethods.isEmpty() -> "manual"
            else -> {
                _state.update { it.copy(error = "This shop needs PayPal enabled to take product orders in the app.") }
                return
            }
        }
        // The booking is sent first and the products second. bookingCreated records whether the
        // first leg succeeded, so a later failure still removes the booked appointment from the
        // cart.
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null, notice = null) }
            val checkoutUrls = mutableListOf<String>()
            val successMessages = mutableListOf<String>()
            var bookingCreated = false
            try {
                if (booking != null && bookingPayMethod != null) {
                    // Lists the products in the booking notes, for example "2× Pomade, 1× Comb".
                    val addonSummary = items.joinToString(", ") { (p, q) -> "$q× ${p.name}" }
                    // staffId is sent as a string: the booking's staff, else the slot's, and empty
                    // when the value is not positive.
                    val book = api().createPublic(
                        tenant = tenant(),
                        serviceId = booking.serviceId,
                        staffId = (booking.staffId ?: booking.slot.staffId).takeIf { it > 0 }?.toString() ?: "",
                        date = booking.date,
                        time = booking.time,
                        name = name.trim(),
                        phone = phone.trim(),
                        email = email.trim(),
                        paymentMethod = bookingPayMethod,
                        notes = if (addonSummary.isNotBlank()) "Add-ons for pickup: $addonSummary" else "",
                        tenantField = tenant(),
                    )
                    // A booking failure stops before any product order is sent.
                    if (!book.ok) {
                        val bookErr = book.error ?: "Booking failed"
                        _state.update { it.copy(loading = false, error = bookErr) }
                        return@launch
                    }
                    bookingCreated = true
                    // A missing or blank URL means no PayPal step for the booking, and the success
                    // message then names the service, staff and time.
                    book.checkoutUrl?.trim()?.takeIf { it.isNotBlank() }?.let { checkoutUrls.add(it) }
                    successMessages.add(
                        if (checkoutUrls.isNotEmpty()) {
                            "Opening PayPal to hold your appointment."
                        } else {
                            "Booked ${book.serviceName ?: booking.serviceName} with ${book.staffName ?: booking.staffName} at ${booking.time}."
                        },
                    )
                }
                if (items.isNotEmpty() && productPayMethod != null) {
                    // Joins the customer's notes and, when an appointment was in the cart, a
                    // pickup line, with a newline only when both are present.
                    val noteBits = buildString {
                        if (st.checkoutNotes.isNotBlank()) append(st.checkoutNotes.trim())
                        if (booking != null) {
                            if (isNotEmpty()) append('\n')
                            append("Pickup at appointment ${booking.date} ${booking.time} with ${booking.staffName}")
                        }
                    }
                    // Sends the cart map from the snapshot through cartItemsJson, not the
                    // catalog-filtered lines.
                    val res = api().shopCheckout(
                        tenant = tenant(),
                        items = cartItemsJson(st.cart),
                        paymentMethod = productPayMethod,
                        name = name.trim(),
                        phone = phone.trim(),
                        email = email.trim(),
                        notes = noteBits,
                        tenantField = tenant(),
                    )
                    if (!res.ok) {
                        // A booked appointment is removed from the cart and its slot cleared, and
                        // the booking's PayPal URL is still handed over. Products stay in the
                        // cart.
                        _state.update {
                            it.copy(
                                loading = false,
                                error = if (bookingCreated) {
                                    "Appointment booked, but products failed: ${res.error ?: "checkout failed"}"
                                } else {
                                    res.error ?: "Checkout failed"
                                },
                                cartBooking = if (bookingCreated) null else it.cartBooking,
                                selectedSlot = if (bookingCreated) null else it.selectedSlot,
                                checkoutUrl = checkoutUrls.firstOrNull() ?: it.checkoutUrl,
                            )
                        }
                        if (bookingCreated) {
                            loadSlots()
                            loadAppointments()
                        }
                        return@launch
                    }
                    res.checkoutUrl?.trim()?.takeIf { it.isNotBlank() }?.let { checkoutUrls.add(it) }
                    // The products message is kept only when there is at most one checkout URL.
                    if (!res.message.isNullOrBlank() && checkoutUrls.size <= 1) successMessages.add(res.message)
                }
                // Notice priority is a PayPal URL, then the last success message, then a default.
                // The first URL opens now and the rest wait in pendingCheckoutUrls for
                // onAppResume.
                _state.update {
                    it.copy(
                        loading = false,
                        notice = when {
                            checkoutUrls.isNotEmpty() -> "Opening PayPal checkout."
                            successMessages.isNotEmpty() -> successMessages.last()
                            else -> "Order placed."
                        },
                        cart = emptyMap(),
                        cartBooking = null,
                        selectedSlot = null,
                        checkoutNotes = "",
                        checkoutUrl = checkoutUrls.firstOrNull(),
                        pendingCheckoutUrls = checkoutUrls.drop(1),
                    )
                }
                loadSlots()
                loadAppointments()
                refresh()
            } catch (e: Exception) {
                // shopApiError prefers the server's message; a booked appointment is still taken
                // out of the cart and its PayPal URL still handed over.
                _state.update {
                    it.copy(
                        loading = false,
                        error = if (bookingCreated) "Appointment booked, but products failed: ${shopApiError(e)}" else shopApiError(e),
                        cartBooking = if (bookingCreated) null else it.cartBooking,
                        checkoutUrl = checkoutUrls.firstOrNull() ?: it.checkoutUrl,
                    )
                }
                if (bookingCreated) {
                    loadSlots()
                    loadAppointments()
                }
            }
        }
    }

    // Time in milliseconds of the last clearCheckoutUrl. It is 0 until then, so the first resume
    // is not held back.
    private var checkoutOpenedAt: Long = 0

    /** Checks for an app update, reloads appointments and opens the next pending checkout when the app returns to the foreground. */
    fun onAppResume() {
        // The update check runs even before a shop is configured.
        checkAppUpdate()
        if (!_state.value.settings.isConfigured) return
        loadAppointments()
        // Multi-leg carts open one pending PayPal checkout per return instead of all at once.
        val st = _state.value
        // Only one checkout opens at a time: nothing happens while a URL is still unconsumed or
        // none are pending.
        if (st.checkoutUrl != null || st.pendingCheckoutUrls.isEmpty()) return
        // Resumes within 2500 ms of clearCheckoutUrl are ignored. If the URL was consumed at
        // 10000, a resume at 11000 does nothing and one at 13000 opens the next URL.
        if (System.currentTimeMillis() - checkoutOpenedAt < 2500) return
        _state.update {
            it.copy(
                checkoutUrl = it.pendingCheckoutUrls.first(),
                pendingCheckoutUrls = it.pendingCheckoutUrls.drop(1),
                notice = "Opening PayPal for the rest of your order.",
            )
        }
    }

    /** Background version check — never blocks catalog or PayPal. */
    fun checkAppUpdate() {
        viewModelScope.launch {
            // fetchAppVersion runs on the IO dispatcher, and a null result leaves appUpdate
            // unchanged.
            val info = withContext(Dispatchers.IO, ShopViewModelCheckAppUpdateClosure()) ?: return@launch
            // A versionCode above the build's is stored; an equal or older one clears appUpdate.
            _state.update { it.copy(appUpdate = if (info.versionCode > BuildConfig.VERSION_CODE) info else null) }
        }
    }

    private fun shopApiError(e: Exception): String {
        // Order: a non-blank server message from httpApiError, then a fixed text for HTTP 404,
        // then the generic network text.
        httpApiError(e)?.takeIf { it.isNotBlank() }?.let { return it }
        if (e is HttpException && e.code() == 404) {
            return "This shop's website needs the latest files to take product orders from the app."
        }
        return friendlyNetworkError(e, _state.value.settings.baseUrl)
    }

    /** Silent session check — never clears a connected shop or services. */
    private suspend fun silentMe() {
        // Only authChecked, user, appointments and the guest fields change here. Blank account
        // fields keep the existing guest values.
        try {
            val me = api().me(tenant())
            if (!me.ok || me.user == null) {
                _state.update { it.copy(authChecked = true, user = null, appointments = emptyList()) }
                return
            }
            _state.update {
                it.copy(
                    authChecked = true,
                    user = me.user,
                    guestName = me.user.name.ifBlank { it.guestName },
                    guestEmail = me.user.email.ifBlank { it.guestEmail },
                    guestPhone = me.user.phone.ifBlank { it.guestPhone },
                )
            }
            loadAppointments()
        } catch (_: Exception) {
            // An exception clears the user but, unlike a non-ok reply, leaves appointments as they
            // are.
            _state.update { it.copy(authChecked = true, user = null) }
        }
    }

    class Factory(private val store: SettingsStore) : ViewModelProvider.Factory {
        /**
         * Returns a ShopViewModel for any requested class, so the cast holds only when the caller
         * asks for ShopViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ShopViewModel(store) as T
    }
}
