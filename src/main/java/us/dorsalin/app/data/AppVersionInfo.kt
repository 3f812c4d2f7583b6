/*
 * Gson model of a version-check reply; every field has a default, so ok is false unless the JSON
 * sets it.
 */
package us.dorsalin.app.data

import com.google.gson.annotations.SerializedName

data class AppVersionInfo(
    val ok: Boolean = false,
    @SerializedName("versionCode") val versionCode: Int = 0,
    @SerializedName("versionName") val versionName: String = "",
    @SerializedName("downloadUrl") val downloadUrl: String = ""
)
