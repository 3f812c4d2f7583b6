/*
 * Holds one booking in the cart: service, price, optional staff, date, time, slot and optional
 * payment due.
 */
package us.dorsalin.app.data

data class CartBooking(
    val serviceId: Int,
    val serviceName: String,
    val price: Double,
    val durationMinutes: Int = 0,
    val staffId: Int?,
    val staffName: String,
    val date: String,
    val time: String,
    val slot: TimeSlot,
    val due: PayDue? = null,
)
