package us.dorsalin.app.data

/** A payment method the shop offers: its id, display label and hint. */
data class PayMethod(
    val id: String = "",
    val label: String = "",
    val hint: String = "",
)
