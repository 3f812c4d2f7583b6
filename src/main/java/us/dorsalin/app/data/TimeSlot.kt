/*
 * Holds one time slot read by Gson, pairing a staff id and name with start and end strings, and
 * every field has a default.
 */
package us.dorsalin.app.data

import com.google.gson.annotations.SerializedName

data class TimeSlot(
    val time: String = "",
    @SerializedName("staff_id") val staffId: Int = 0,
    @SerializedName("staff_name") val staffName: String = "",
    @SerializedName("starts_at") val startsAt: String = "",
    @SerializedName("ends_at") val endsAt: String = ""
)
