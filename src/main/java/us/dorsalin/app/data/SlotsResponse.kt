/*
 * Reply to the slots request. loadSlots uses slots only when ok is true and shows error either
 * way.
 */
package us.dorsalin.app.data

import com.google.gson.annotations.SerializedName

data class SlotsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val date: String = "",
    @SerializedName("duration_minutes") val durationMinutes: Int = 0,
    val slots: List<TimeSlot> = emptyList(),
)
