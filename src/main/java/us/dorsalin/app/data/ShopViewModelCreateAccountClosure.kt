/*
 * Builds the registration request that authenticate runs against the entered shop's API. It trims
 * name, email and phone but sends the password exactly as typed, and takes the tenant from the
 * parsed shop rather than stored settings.
 */
package us.dorsalin.app.data

internal class ShopViewModelCreateAccountClosure(
    private val parsed: AppSettings,
    private val name: String,
    private val email: String,
    private val password: String,
    private val phone: String,
) : suspend (BarberApi) -> AuthResponse {
    override suspend fun invoke(api: BarberApi): AuthResponse {
        return api.clientAction(
            parsed.tenant,
            registerBody(
                name = name.trim(),
                email = email.trim(),
                password = password,
                tenant = parsed.tenant,
                phone = phone.trim(),
            ),
        )
    }
}
