/*
 * Holds one immutable snapshot of the shop screen's state, grouping setup flags, messages, catalog
 * choices, booking slots, guest details, account data, cart and checkout. Every field has a
 * default, so an empty instance stands for the state before anything loads.
 */
package us.dorsalin.app.data

import java.time.LocalDate

/**
 * The date default is worked out on each construction that omits it, giving today's date as ISO
 * yyyy-MM-dd text, while copy() keeps the current value.
 */
data class ShopUiState(
    val settings: AppSettings = AppSettings(),
    val settingsReady: Boolean = false,
    val authChecked: Boolean = false,
    val needsSetup: Boolean = false,

    val loading: Boolean = false,
    val error: String? = null,
    val notice: String? = null,

    val catalog: CatalogResponse? = null,
    val selectedServiceId: Int? = null,
    val selectedStaffId: Int? = null,

    val date: String = LocalDate.now().toString(),
    val slots: List<TimeSlot> = emptyList(),
    val selectedSlot: TimeSlot? = null,

    val guestName: String = "",
    val guestPhone: String = "",
    val guestEmail: String = "",

    val user: ClientUser? = null,
    val appointments: List<AppointmentItem> = emptyList(),
    val cart: Map<Int, Int> = emptyMap(),
    val cartBooking: CartBooking? = null,
    val payMethods: List<PayMethod> = emptyList(),
    val payDue: PayDue? = null,
    val retailMethods: List<PayMethod> = emptyList(),
    val checkoutNotes: String = "",
    val checkoutUrl: String? = null,
    val pendingCheckoutUrls: List<String> = emptyList(),
    val appUpdate: AppVersionInfo? = null
)
