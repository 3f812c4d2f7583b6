package us.dorsalin.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Creates API clients that share one persistent cookie jar. */
object Network {
    @Volatile private var cookieJar: PrefCookieJar? = null

    /**
     * Repeat calls keep the first jar. The application context keeps the jar from holding an
     * activity.
     */
    fun init(context: Context) {
        if (cookieJar == null) {
            cookieJar = PrefCookieJar(context.applicationContext)
        }
    }

    fun clearCookies() {
        cookieJar?.clear()
    }

    fun api(baseUrl: String): BarberApi {
        // Throws IllegalStateException until init() has run.
        val jar = checkNotNull(cookieJar) { "Network.init() was not called" }
        val logger = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }
        // A new client is built per call, but all of them share one cookie jar, so cookies persist
        // across api() calls.
        val client = OkHttpClient.Builder()
            .cookieJar(jar)
            .addInterceptor(logger)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // Retrofit requires a base URL ending in "/". An empty string makes build() throw.
        return Retrofit.Builder()
            .baseUrl(normalizeBaseUrl(baseUrl))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(BarberApi::class.java)
    }
}

internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "barbershop_prefs")

/** Tenant slugs never valid as a shop in this app. */
private val BLOCKED_SHOP_SLUGS = setOf("localhost", "demo", "public-demo", "publicdemo", "this-pc", "thispc")

/** Hosts that are never a real shop (dev machine, emulator bridge, the public demo domain). */
private val BLOCKED_HOSTS =
    setOf("localhost", "", "10.0.2.2", "demo.clipline.example", "www.demo.clipline.example")

fun normalizeBaseUrl(raw: String): String {
    var base = raw.trim()
    if (base.isEmpty()) return ""
    if (!base.endsWith("/")) base += "/"
    return base
}

/** True for hosts we never treat as a shop. */
private fun isBlockedHost(host: String): Boolean {
    if (host.isEmpty()) return true
    if (host in BLOCKED_HOSTS) return true
    if (Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(host)) return true
    if (host.endsWith(".local") || host.endsWith(".lan")) return true
    return false
}

/** Lowercase tenant slug from a storefront URL — empty if not a public shop pattern. */
fun tenantFromUrl(url: String): String {
    val host = runCatching { java.net.URI(url).host }.getOrNull()?.lowercase()?.removePrefix("www.") ?: ""
    if (host.isEmpty()) return ""
    if (isBlockedHost(host)) return ""
    val parts = host.split('.')
    if (host == "clipline.example" || host == "www.clipline.example") return ""
    // "a.clipline.example" gives "a", and "x.y.clipline.example" gives "x".
    if (host.endsWith(".clipline.example") && parts.size >= 3) {
        val slug = parts.first()
        return slug.takeIf { it !in BLOCKED_SHOP_SLUGS } ?: ""
    }
    // Custom domain shop: first label of the host
    return parts.first()
}

/**
 * Accepts EITHER a bare shop name ("exampleshop") OR a full shop address
 * ("https://exampleshop.clipline.example/" / a custom domain). A bare name expands to
 * the hosted shop URL. Anything that does not resolve to a real https:// shop returns null.
 */
fun parseShopInput(input: String): AppSettings? {
    val trimmed = input.trim()
    if (trimmed.isEmpty()) return null

    // A shop address: https only — any other scheme is refused outright.
    if (trimmed.contains("://") && !trimmed.lowercase().startsWith("https://")) return null

    // Typed bare (no scheme, no dots) -> they gave us just the shop name.
    if (!trimmed.contains("://") && !trimmed.contains('.')) {
        // Everything outside a-z, 0-9 and "-" is dropped, so "Ex Shop!" becomes "exshop".
        val slug = trimmed.lowercase().replace(Regex("[^a-z0-9-]"), "")
        if (slug.isEmpty() || slug in BLOCKED_SHOP_SLUGS) return null
        return AppSettings(SettingsStore.hostedShopUrl(slug), slug)
    }

    // Input with a dot but no scheme is assumed to be https.
    var addr = if (trimmed.contains("://")) trimmed else "https://$trimmed"
    addr = normalizeBaseUrl(addr)
    // tenantFromUrl rejects blocked hosts and extracts the shop slug.
    val tenant = tenantFromUrl(addr)
    val host = runCatching { java.net.URI(addr).host }.getOrNull()?.lowercase()?.removePrefix("www.") ?: ""
    // The tenant is checked against the blocked list too, because custom domains skip that check
    // in tenantFromUrl. For example, "demo.example.com" gives tenant "demo" and is refused.
    if (addr.isEmpty() || tenant.isEmpty() || isBlockedHost(host) || tenant in BLOCKED_SHOP_SLUGS) return null
    return AppSettings(addr, tenant)
}

/**
 * Whether the app may actually open this shop: configured, https, a tenant that is not
 * blocked, and a host that is not blocked.
 */
fun isLiveShop(settings: AppSettings): Boolean {
    if (!settings.isConfigured) return false
    if (!settings.baseUrl.lowercase().startsWith("https://")) return false
    if (settings.tenant in BLOCKED_SHOP_SLUGS) return false
    val host = runCatching { java.net.URI(settings.baseUrl).host }.getOrNull()
        ?.lowercase()?.removePrefix("www.") ?: ""
    return host.isNotEmpty() && !isBlockedHost(host)
}

/** Best first image for a product (API may omit image_url). Absolute URLs and
 *  storefront-relative uploads/... are resolved against the shop origin.
 *  Path-only media references (uploads/…) expand to the shop host from settings. */
fun mediaUrl(baseUrl: String, vararg candidates: String?): String {
    // The first non-blank candidate wins, so imageUrl takes precedence over imagePath.
    val raw = candidates.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()
    if (raw.isEmpty()) return ""
    if (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)) {
        return raw
    }
    // Any path in baseUrl is kept in the origin. An empty baseUrl yields a root-relative "/path".
    val origin = normalizeBaseUrl(baseUrl).trimEnd('/')
    val path = when {
        raw.startsWith("uploads/") || raw.startsWith("/uploads/") -> raw
        raw.startsWith("tenant_") -> "uploads/$raw"
        else -> raw
    }
    val trimmed = path.trimStart('/')
    return "$origin/$trimmed"
}

fun ProductItem.resolvedImage(baseUrl: String): String =
    mediaUrl(baseUrl, imageUrl, imagePath)

/**
 * Cart as a JSON array of product id / quantity objects; entries with a
 * quantity of zero or less are left out.
 */
fun cartItemsJson(cart: Map<Int, Int>): String {
    val arr = org.json.JSONArray()
    for ((pid, qty) in cart) {
        if (qty > 0) {
            arr.put(JSONObject().put("product_id", pid).put("qty", qty))
        }
    }
    return arr.toString()
}

/**
 * The message checks catch wrapped failures whose type is not one of these exceptions.
 */
fun isConnectFailure(error: Throwable): Boolean {
    val msg = error.message ?: ""
    return when {
        error is java.net.ConnectException -> true
        error is java.net.SocketTimeoutException -> true
        error is java.net.UnknownHostException -> true
        msg.contains("Failed to connect", true) -> true
        msg.contains("Connection refused", true) -> true
        msg.contains("timed out", true) -> true
        msg.contains("Unable to resolve host", true) -> true
        else -> false
    }
}

/** User-facing error message for a failed request. */
fun friendlyNetworkError(error: Throwable, baseUrl: String): String {
    // The server's own error text takes precedence over the generic messages.
    val api = httpApiError(error)
    if (!api.isNullOrBlank()) return api
    // HTTP 404: the shop's website lacks the endpoint the app called.
    if (error is retrofit2.HttpException && error.code() == 404) {
        return "This shop's website needs the latest files to take this request from the app."
    }
    if (!isConnectFailure(error)) {
        return error.message ?: "Could not reach the shop"
    }
    val origin = normalizeBaseUrl(baseUrl)
    return "Could not reach $origin Check the shop name and your connection, then try again."
}

/**
 * The "error" field of a JSON error body from a non-2xx reply, or null when
 * there is none.
 */
fun httpApiError(error: Throwable): String? {
    if (error !is retrofit2.HttpException) return null
    // The error body can be read only once. A failed read counts as no body.
    val body = runCatching { error.response()?.errorBody()?.string() }.getOrNull().orEmpty()
    if (body.isBlank()) return null
    // A non-JSON body or a missing "error" key both give null.
    return runCatching { JSONObject(body).optString("error").trim() }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
}

// Version endpoint the in-app updater checks.
private const val VERSION_CHECK_URL = "https://clipline.example/app-version.php"

/**
 * Newest app version from the version endpoint, or null when none is offered
 * or on any network/parse error.
 */
fun fetchAppVersion(): AppVersionInfo? {
    // This is a blocking call. On the main thread Android throws, the catch swallows it, and the
    // result is null.
    return try {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        // A non-2xx reply returns null from inside use, and the response is still closed.
        val body = client.newCall(Request.Builder().url(VERSION_CHECK_URL).get().build())
            .execute()
            .use { response ->
                if (!response.isSuccessful) return null
                response.body?.string()
            } ?: return null
        val json = JSONObject(body)
        if (!json.optBoolean("ok", false)) return null
        val info = AppVersionInfo(
            true,
            json.optInt("versionCode"),
            json.optString("versionName"),
            json.optString("downloadUrl", "https://clipline.example/download-app.php"),
        )
        // A missing or non-numeric versionCode reads as 0, which counts as no update.
        if (info.versionCode <= 0) null else info
    } catch (_: Throwable) {
        null  // offline / timeout / parse error: ignore, proceed with normal flow
    }
}
