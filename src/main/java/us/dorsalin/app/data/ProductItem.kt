/*
 * Product model read with Gson, where SerializedName maps the snake_case keys short_description,
 * image_url and image_path onto camelCase properties.
 */
package us.dorsalin.app.data

import com.google.gson.annotations.SerializedName

data class ProductItem(
    val id: Int,
    val name: String,
    val slug: String = "",
    val category: String = "",
    @SerializedName("short_description") val shortDescription: String = "",
    val description: String = "",
    val price: Double = 0.0,
    val stock: Int? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("image_path") val imagePath: String? = null
)
