/*
 * Carries one tenant's branding, contact and hero-banner settings, read by Gson with
 * SerializedName mapping snake_case JSON keys such as primary_color onto camelCase properties.
 */
package us.dorsalin.app.data

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin callers can build it with only the fields they know; the
 * color defaults are strings of the form "#RRGGBB".
 */
data class TenantInfo(
    val id: Int = 0,
    val slug: String = "",
    val name: String = "",
    @SerializedName("business_name") val businessName: String = "",
    @SerializedName("primary_color") val primaryColor: String = "#1A1A1A",
    @SerializedName("secondary_color") val secondaryColor: String = "#C9A227",
    val phone: String = "",
    val address: String = "",
    @SerializedName("hero_headline") val heroHeadline: String = "",
    @SerializedName("hero_subheadline") val heroSubheadline: String = "",
    @SerializedName("hero_image_url") val heroImageUrl: String = "",
    val announcement: String = "",
    @SerializedName("cta_text") val ctaText: String = "Book Now"
)
