/*
 * Builds the login request that authenticate runs, sending the trimmed email and the untrimmed
 * password for the parsed shop's tenant.
 */
package us.dorsalin.app.data

internal class ShopViewModelSignInClosure(
    private val parsed: AppSettings,
    private val email: String,
    private val password: String,
) : suspend (BarberApi) -> AuthResponse {
    override suspend fun invoke(api: BarberApi): AuthResponse {
        return api.clientAction(
            parsed.tenant,
            loginBody(
                email = email.trim(),
                password = password,
                tenant = parsed.tenant,
            ),
        )
    }
}
