/*
 * Holds a client's id, name, email and phone, which default to zero or empty.
 */
package us.dorsalin.app.data

data class ClientUser(
    val id: Int = 0,
    val name: String = "",
    val email: String = "",
    val phone: String = ""
)
