/*
 * Holds the server's reply to a booking request. @SerializedName maps snake_case keys to camelCase
 * properties, and most fields are nullable.
 */
package us.dorsalin.app.data

import com.google.gson.annotations.SerializedName

data class BookResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val id: Int = 0,
    @SerializedName("staff_name")
    val staffName: String? = null,
    @SerializedName("service_name")
    val serviceName: String? = null,
    @SerializedName("starts_at")
    val startsAt: String? = null,
    val status: String? = null,
    @SerializedName("checkout_url")
    val checkoutUrl: String? = null,
    val message: String? = null,
)
