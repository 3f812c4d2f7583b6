package us.dorsalin.app.data

fun ShopUiState.productCount(): Int = cart.values.sum()

fun ShopUiState.cartCount(): Int = productCount() + if (cartBooking != null) 1 else 0

fun ShopUiState.cartLines(): List<Pair<ProductItem, Int>> {
    val byId = catalog?.products.orEmpty().associateBy { it.id }
    return cart.mapNotNull { (id, qty) ->
        val product = byId[id] ?: return@mapNotNull null
        if (qty < 1) null else product to qty
    }
}

fun ShopUiState.cartTotal(): Double =
    cartLines().sumOf { (product, qty) -> product.price * qty }

fun ShopUiState.bookingDueNow(): Double = (cartBooking?.due?.amount ?: 0.0).takeIf { it > 0 } ?: 0.0

fun ShopUiState.checkoutDueNow(): Double =
    (if (payMethods.hasPaypal()) bookingDueNow() else 0.0) +
        if (retailMethods.hasPaypal()) cartTotal() else 0.0

/** An amount as the app shows prices, e.g. "$7.50". */
fun money(amount: Double): String = String.format(java.util.Locale.US, "$%.2f", amount)
