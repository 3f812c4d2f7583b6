/*
 * Response model whose fields all have defaults, leaving ok false and currency USD.
 */
package us.dorsalin.app.data

data class PayQuoteResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val due: PayDue? = null,
    val methods: List<PayMethod> = emptyList(),
    val currency: String = "USD"
)
