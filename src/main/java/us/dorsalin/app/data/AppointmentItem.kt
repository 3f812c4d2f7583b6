/*
 * Gson model of one booked appointment: @SerializedName maps the snake_case JSON keys to camelCase
 * properties, while start and end times and both statuses stay as raw strings.
 */
package us.dorsalin.app.data

import com.google.gson.annotations.SerializedName

data class AppointmentItem(
    val id: Int,
    @SerializedName("service_id") val serviceId: Int = 0,
    @SerializedName("staff_id") val staffId: Int = 0,
    @SerializedName("service_name") val serviceName: String = "",
    @SerializedName("staff_name") val staffName: String = "",
    @SerializedName("starts_at") val startsAt: String = "",
    @SerializedName("ends_at") val endsAt: String = "",
    val status: String = "",
    @SerializedName("payment_status") val paymentStatus: String = ""
)
