package us.dorsalin.app.data

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Creates API clients that share one persistent cookie jar. */
object Network {
    @Volatile private var cookieJar: PrefCookieJar? = null

    fun init(context: Context) {
        if (cookieJar == null) {
            cookieJar = PrefCookieJar(context.applicationContext)
        }
    }

    fun clearCookies() {
        cookieJar?.clear()
    }

    fun api(baseUrl: String): BarberApi {
        val jar = checkNotNull(cookieJar) { "Network.init() was not called" }
        val logger = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }
        val client = OkHttpClient.Builder()
            .cookieJar(jar)
            .addInterceptor(logger)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(normalizeBaseUrl(baseUrl))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(BarberApi::class.java)
    }
}
