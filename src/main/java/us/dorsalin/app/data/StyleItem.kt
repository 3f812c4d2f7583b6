/*
 * Holds one style entry read by Gson, with the snake_case keys linked_service_id and image_url
 * mapped to camelCase properties.
 */
package us.dorsalin.app.data

import com.google.gson.annotations.SerializedName

data class StyleItem(
    val id: Int,
    val name: String,
    val category: String = "",
    @SerializedName("linked_service_id") val linkedServiceId: Int = 0,
    @SerializedName("image_url") val imageUrl: String = ""
)
