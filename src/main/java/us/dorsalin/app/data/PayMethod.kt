package us.dorsalin.app.data

/** A payment method the shop offers: its id, display label and hint. */
data class PayMethod(
    val id: String = "",
    val label: String = "",
    val hint: String = "",
)

/** Whether the shop takes PayPal among these methods. */
fun List<PayMethod>.hasPaypal(): Boolean = any { it.id == "paypal" }
