/*
 * Gson model of an auth reply: optional user and error, an appointment list, and fee_applies
 * mapped to feeApplies.
 */
package us.dorsalin.app.data

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val user: ClientUser? = null,
    val appointments: List<AppointmentItem> = emptyList(),
    val message: String? = null,
    @SerializedName("fee_applies") val feeApplies: Boolean = false
)
