package us.dorsalin.app.data

/** What the shop says is due right now. */
data class PayDue(
    val required: Boolean = false,
    val optional: Boolean = false,
    val amount: Double = 0.0,
    val purpose: String = "",
    val label: String = "",
    val currency: String = "",
)
