/*
 * Holds a checkout reply parsed by Gson, mapping the snake_case JSON names. Because every field
 * has a default, absent fields keep false, null, 0 or 0.0.
 */
package us.dorsalin.app.data

import com.google.gson.annotations.SerializedName

data class ShopCheckoutResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val status: String? = null,
    @SerializedName("order_id") val orderId: Int = 0,
    @SerializedName("checkout_url") val checkoutUrl: String? = null,
    @SerializedName("payment_status") val paymentStatus: String? = null,
    val total: Double = 0.0
)
