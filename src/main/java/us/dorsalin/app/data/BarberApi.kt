/*
 * Declares the Retrofit calls the app makes to the booking server's PHP endpoints, plus helpers
 * that build request bodies for account actions. Every call takes the tenant as a query parameter.
 * GET and form-encoded calls pick the server operation through a default "action" query value.
 * Calls to client_auth.php by POST instead carry the action inside the body map that the helpers
 * below build.
 */
package us.dorsalin.app.data

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** API con parámetro tenant dinámico. */
interface BarberApi {
    /**
     * Fetches the tenant's catalog and is the only call here that sends no action parameter.
     */
    @GET("api/catalog.php")
    suspend fun catalog(@Query("tenant") tenant: String): CatalogResponse

    @GET("api/availability.php")
    suspend fun slots(
        @Query("tenant")     tenant: String,
        @Query("action")     action: String = "slots",
        @Query("service_id") serviceId: Int,
        @Query("date")       date: String,
        @Query("staff_id")   staffId: Int? = null,
    ): SlotsResponse

    /** Precio online del servicio (pre-checkout). */
    @GET("api/bookings.php")
    suspend fun bookingQuote(
        @Query("tenant")     tenant: String,
        @Query("service_id") serviceId: Int,
        @Query("action")     action: String = "quote_public",
    ): PayQuoteResponse

    /**
     * Only the tenant and action are sent, so the quote does not depend on any items passed from
     * the app.
     */
    @GET("api/shop.php")
    suspend fun shopQuote(
        @Query("tenant") tenant: String,
        @Query("action") action: String = "quote",
    ): PayQuoteResponse

    /**
     * The tenant goes both in the query string and as a form field, which callers supply
     * separately through tenantField. Here staffId is a String, while slots takes an Int?.
     */
    @FormUrlEncoded
    @POST("api/bookings.php")
    suspend fun createPublic(
        @Query("tenant")         tenant: String,
        @Query("action")         action: String = "create_public",
        @Field("service_id")     serviceId: Int,
        @Field("staff_id")       staffId: String,
        @Field("date")           date: String,
        @Field("time")           time: String,
        @Field("customer_name")  name: String,
        @Field("customer_phone") phone: String,
        @Field("customer_email") email: String,
        @Field("payment_method") paymentMethod: String = "manual",
        @Field("notes")          notes: String = "",
        @Field("tenant")          tenantField: String,
    ): BookResponse

    /** Checkout de la tienda (productos). */
    @FormUrlEncoded
    @POST("api/shop.php")
    suspend fun shopCheckout(
        @Query("tenant")         tenant: String,
        @Query("action")         action: String = "checkout",
        @Field("items")          items: String,
        @Field("payment_method") paymentMethod: String,
        @Field("customer_name")  name: String,
        @Field("customer_phone") phone: String,
        @Field("customer_email") email: String,
        @Field("notes")          notes: String = "",
        @Field("tenant")          tenantField: String,
    ): ShopCheckoutResponse

    // ═══════════ CUENTA DE CLIENTE ═══════════

    /** Acción de cuenta indicada por la clave "action" del cuerpo. */
    @POST("api/client_auth.php")
    suspend fun clientAction(
        @Query("tenant") tenant: String,
        @Body body: Map<String, String>,
    ): AuthResponse

    /**
     * Uses client_auth.php like clientAction but with GET, and the default action selects the
     * operation.
     */
    @GET("api/client_auth.php")
    suspend fun me(
        @Query("tenant") tenant: String,
        @Query("action") action: String = "me",
    ): AuthResponse

    /**
     * Differs from me only in its default action, and both decode into AuthResponse.
     */
    @GET("api/client_auth.php")
    suspend fun appointments(
        @Query("tenant") tenant: String,
        @Query("action") action: String = "appointments",
    ): AuthResponse
}

// Cuerpos de las acciones de cuenta (helpers tipados).
fun loginBody(email: String, password: String, tenant: String) =
    mapOf("action" to "login", "email" to email, "password" to password, "tenant" to tenant)

/**
 * The same password fills both "password" and "password2", so the confirmation always matches.
 * Phone is optional.
 */
fun registerBody(name: String, email: String, password: String, tenant: String, phone: String = "") =
    mapOf("action" to "register", "name" to name, "email" to email, "phone" to phone,
          "password" to password, "password2" to password, "tenant" to tenant)

/**
 * Each helper also puts the tenant in the body, in addition to the tenant query parameter on
 * clientAction.
 */
fun resetPasswordBody(email: String, tenant: String) =
    mapOf("action" to "reset_password", "email" to email, "tenant" to tenant)

/**
 * Unlike registerBody, the confirmation comes from the caller, so a mismatch is sent to the server
 * as given.
 */
fun changePasswordBody(current: String, newPassword: String, confirm: String, tenant: String) =
    mapOf("action" to "change_password", "current_password" to current,
          "new_password" to newPassword, "new_password2" to confirm, "tenant" to tenant)

fun logoutBody(tenant: String) =
    mapOf("action" to "logout", "tenant" to tenant)

/**
 * The body map holds only strings, so the id is turned into text; for example, 42 becomes "42".
 */
fun cancelBody(bookingId: Int, tenant: String) =
    mapOf("action" to "cancel", "booking_id" to "$bookingId", "tenant" to tenant)

fun deleteAccountBody(tenant: String) =
    mapOf("action" to "delete", "tenant" to tenant)
