package us.dorsalin.app.data

/** Configuración del cliente: URL base y tenant. */
data class AppSettings(
    val baseUrl: String = "",
    val tenant: String = ""
) {
    /**
     * Both fields must hold non-whitespace text; blank or whitespace-only values count as
     * unconfigured.
     */
    val isConfigured: Boolean get() = tenant.isNotBlank() && baseUrl.isNotBlank()
}
