@file:JvmName("BarberApiKt")

package us.dorsalin.app.data

// Cuerpos de las acciones de cuenta (helpers tipados).
fun loginBody(email: String, password: String, tenant: String) =
    mapOf("action" to "login", "email" to email, "password" to password, "tenant" to tenant)

fun registerBody(name: String, email: String, password: String, tenant: String, phone: String = "") =
    mapOf("action" to "register", "name" to name, "email" to email, "phone" to phone,
          "password" to password, "password2" to password, "tenant" to tenant)

fun resetPasswordBody(email: String, tenant: String) =
    mapOf("action" to "reset_password", "email" to email, "tenant" to tenant)

fun changePasswordBody(current: String, newPassword: String, confirm: String, tenant: String) =
    mapOf("action" to "change_password", "current_password" to current,
          "new_password" to newPassword, "new_password2" to confirm, "tenant" to tenant)

fun logoutBody(tenant: String) =
    mapOf("action" to "logout", "tenant" to tenant)

fun cancelBody(bookingId: Int, tenant: String) =
    mapOf("action" to "cancel", "booking_id" to "$bookingId", "tenant" to tenant)

fun deleteAccountBody(tenant: String) =
    mapOf("action" to "delete", "tenant" to tenant)
