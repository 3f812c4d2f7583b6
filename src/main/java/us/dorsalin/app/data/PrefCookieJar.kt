package us.dorsalin.app.data

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class PrefCookieJar(context: Context) : CookieJar {
    private val prefs = context.applicationContext.getSharedPreferences("barbershop_cookies", Context.MODE_PRIVATE)
    private val lock = Any()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return
        synchronized(lock) {
            // Cookies are keyed by request host, not cookie domain, so a domain cookie set on one
            // host is not sent to sibling hosts.
            val byName = loadMap(url.host)
            cookies.forEach { byName[it.name] = it }
            saveMap(url.host, byName)
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return synchronized(lock) {
            val now = System.currentTimeMillis()
            val map = loadMap(url.host)
            // Expired cookies are dropped from storage; only matching ones are sent.
            val active = map.filterValues { it.expiresAt > now }
            // Storage is rewritten only when something expired: for example, 3 stored cookies with
            // 1 expired leave 2 active and cause one save.
            if (active.size != map.size) {
                saveMap(url.host, active.toMutableMap())
            }
            active.values.filter { it.matches(url) }
        }
    }

    fun clear() {
        synchronized(lock) {
            prefs.edit().clear().apply()
        }
    }

    private fun loadMap(host: String): MutableMap<String, Cookie> {
        val raw = prefs.getStringSet(host, emptySet()) ?: emptySet()
        val map = linkedMapOf<String, Cookie>()
        raw.forEach { line ->
            deserialize(line)?.let { c -> map[c.name] = c }
        }
        return map
    }

    private fun saveMap(host: String, map: Map<String, Cookie>) {
        val edit = prefs.edit()
        // An empty map removes the host key rather than storing an empty set.
        if (map.isEmpty()) {
            edit.remove(host)
        } else {
            edit.putStringSet(host, map.values.map(::serialize).toSet())
        }
        edit.apply()
    }

    private fun serialize(cookie: Cookie): String {
        return listOf(
            cookie.name,
            cookie.value,
            cookie.expiresAt.toString(),
            cookie.domain,
            cookie.path,
            if (cookie.secure) "1" else "0",
            if (cookie.httpOnly) "1" else "0",
            if (cookie.hostOnly) "1" else "0"
        ).joinToString("\u0001")
    }

    private fun deserialize(line: String): Cookie? {
        val parts = line.split('\u0001')
        // A line without exactly eight fields, an unparsable expiry or a builder failure yields
        // null, and loadMap then skips that line.
        if (parts.size != 8) return null
        return runCatching {
            Cookie.Builder()
                .name(parts[0])
                .value(parts[1])
                .expiresAt(parts[2].toLong())
                .path(parts[4])
                .apply {
                    if (parts[7] == "1") hostOnlyDomain(parts[3]) else domain(parts[3])
                    if (parts[5] == "1") secure()
                    if (parts[6] == "1") httpOnly()
                }
                .build()
        }.getOrNull()
    }
}
