/*
 * Service model, where Gson's SerializedName maps the duration_minutes and image_url JSON keys to
 * camelCase properties.
 */
package us.dorsalin.app.data

import com.google.gson.annotations.SerializedName

data class ServiceItem(
    val id: Int,
    val name: String,
    val description: String = "",
    @SerializedName("duration_minutes") val durationMinutes: Int = 0,
    val price: Double = 0.0,
    @SerializedName("image_url") val imageUrl: String = ""
)
