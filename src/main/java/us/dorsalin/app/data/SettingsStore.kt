/*
 * Keeps the app's base URL and tenant in a preferences DataStore and exposes them as a flow of
 * AppSettings. Save writes both values in one edit, and clear removes every stored key. The
 * companion holds fixed platform URLs and builds per-shop hosted addresses.
 */
package us.dorsalin.app.data

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsStore(private val context: Context) {
    private val baseUrlKey = stringPreferencesKey("base_url")
    private val tenantKey = stringPreferencesKey("tenant")

    /**
     * Missing keys become empty strings, so a fresh or cleared store emits AppSettings with both
     * fields empty rather than null.
     */
    val settings: Flow<AppSettings> =
        context.dataStore.data.map { preferences ->
            AppSettings(
                preferences[baseUrlKey].orEmpty(),
                preferences[tenantKey].orEmpty()
            )
        }

    suspend fun save(baseUrl: String, tenant: String) {
        context.dataStore.edit { preferences ->
            preferences[baseUrlKey] = normalizeBaseUrl(baseUrl)
            // The tenant is trimmed and lowercased, so " Acme " is stored as "acme".
            preferences[tenantKey] = tenant.trim().lowercase()
        }
    }

    suspend fun clear() {
        context.dataStore.edit { preferences ->
            preferences.clear()
        }
    }

    companion object {
        const val VERSION_URL = "https://salonplatform.example/app-version.php"
        const val DOWNLOAD_URL = "https://salonplatform.example/download-app.php"
        const val HOSTED_PARENT = "salonplatform.example"
        const val PLATFORM_URL = "https://salonplatform.example/"
        const val PRIVACY_URL = "https://salonplatform.example/privacy.php"

        /**
         * The slug is trimmed and lowercased, so " Bella" becomes the subdomain "bella" under
         * HOSTED_PARENT.
         */
        fun hostedShopUrl(slug: String): String {
            return "https://${slug.trim().lowercase()}.$HOSTED_PARENT/"
        }
    }
}
