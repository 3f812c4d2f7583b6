/*
 * Holds one staff member read from JSON by Gson, with the image_url key mapped to imageUrl.
 */
package us.dorsalin.app.data

import com.google.gson.annotations.SerializedName

data class StaffItem(
    val id: Int,
    val name: String,
    val title: String = "",
    val bio: String = "",
    val specialties: String = "",
    @SerializedName("image_url") val imageUrl: String = ""
)
