/*
 * Models a catalog reply with an ok flag, an optional error and tenant, and lists of items.
 */
package us.dorsalin.app.data

/**
 * Every field has a default, so the class can be built with no arguments.
 */
data class CatalogResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val tenant: TenantInfo? = null,
    val services: List<ServiceItem> = emptyList(),
    val staff: List<StaffItem> = emptyList(),
    val styles: List<StyleItem> = emptyList(),
    val products: List<ProductItem> = emptyList()
)
