/*
 * Draws the shop app's Compose screens from one ShopViewModel. BarberRoot collects the view
 * model's state and shows one of three things: a spinner until settings load, the setup screen
 * while a shop is needed, or the screen picked in a saveable local. The other screens read that
 * same state and send each user action back to the view model. One-shot values such as the
 * checkout URL and the notice are acted on in effects and then cleared through the view model, so
 * each is handled once. Prices, stock text and totals come from helpers in the data package.
 */
package us.dorsalin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import us.dorsalin.app.data.AppVersionInfo
import us.dorsalin.app.data.ProductItem
import us.dorsalin.app.data.ShopUiState
import us.dorsalin.app.data.ShopViewModel
import us.dorsalin.app.data.bookingDueNow
import us.dorsalin.app.data.cartLines
import us.dorsalin.app.data.cartTotal
import us.dorsalin.app.data.checkoutDueNow
import us.dorsalin.app.data.money
import us.dorsalin.app.data.resolvedImage
import us.dorsalin.app.ui.theme.Gold as gold

/**
 * Entry order sets the order of the bottom bar. Product has no icon, so the bar skips it, and it
 * is reached only through a product tap on Home.
 */
private enum class Screen(val label: String, val icon: ImageVector?) {
    Home("Home", Icons.Filled.Home),
    Book("Book", Icons.Filled.DateRange),
    Cart("Cart", Icons.Filled.ShoppingCart),
    Account("Account", Icons.Filled.Person),
    Settings("Settings", Icons.Filled.Settings),
    Product("Product", null),
}

/** The app's root: shop setup until a shop is connected, then the shop's screens with a bottom bar. */
@Composable
fun BarberRoot(vm: ShopViewModel) {
    val state by vm.state.collectAsState()
    // The enum value is Serializable, so rememberSaveable keeps the chosen tab across
    // configuration changes.
    var screen by rememberSaveable { mutableStateOf(Screen.Home) }
    // Zero until a product is tapped. ProductScreen draws nothing when no catalog product has this
    // id.
    var productId by rememberSaveable { mutableIntStateOf(0) }
    val snackbar = remember { SnackbarHostState() }
    val uriHandler = LocalUriHandler.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the lifecycle owner, so the observer is registered again if the owner changes.
    // Every ON_RESUME, including a return from the browser after checkout, calls vm.onAppResume.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.onAppResume()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect's block must end with its dispose result, and this value is that
        // result.
        BarberRootOnDisposeClosure(lifecycleOwner, observer)
    }
    // Re-runs whenever checkoutUrl changes. Clearing it to null starts one more run that finds
    // null and does nothing, so the same URL opens only once.
    LaunchedEffect(state.checkoutUrl) {
        state.checkoutUrl?.let {
            uriHandler.openUri(it)
            vm.clearCheckoutUrl()
        }
    }
    // showSnackbar suspends until the snackbar is gone, so clearNotice runs only after it is
    // shown. If a new notice arrives first, this run is cancelled and the new one is shown
    // instead.
    LaunchedEffect(state.notice) {
        state.notice?.let {
            snackbar.showSnackbar(it)
            vm.clearNotice()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            if (state.settingsReady && !state.needsSetup) {
                NavigationBar {
                    Screen.entries.forEach { s ->
                        val icon = s.icon ?: return@forEach
                        NavigationBarItem(
                            selected = screen == s,
                            onClick = { screen = s },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(s.label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The order matters. Until settings are ready, needsSetup is not checked, so the setup
            // form never flashes before the saved shop is known.
            when {
                !state.settingsReady -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = gold)
                state.needsSetup -> SettingsScreen(state, vm)
                else -> when (screen) {
                    Screen.Home -> HomeScreen(
                        state,
                        onBook = { screen = Screen.Book },
                        onRefresh = BarberRootRefreshClosure(vm),
                        onProduct = { productId = it.id; screen = Screen.Product },
                        onCart = { screen = Screen.Cart },
                    )
                    Screen.Book -> BookScreen(state, vm, onCart = { screen = Screen.Cart })
                    Screen.Product -> ProductScreen(state, vm, productId, onCart = { screen = Screen.Cart })
                    Screen.Cart -> CartScreen(state, vm, onBook = { screen = Screen.Book }, onBrowse = { screen = Screen.Home })
                    // Signed-out users get the sign-in and sign-up forms. Signed-in users get the
                    // account screen with the last error above it.
                    Screen.Account -> if (state.user == null) {
                        AuthScreen(state, vm)
                    } else {
                        Column {
                            Box(Modifier.padding(horizontal = 16.dp)) { ErrorBanner(state.error) }
                            AccountScreen(state, vm)
                        }
                    }
                    Screen.Settings -> SettingsScreen(state, vm)
                }
            }
        }
    }
}

/** The last error in the error colour; nothing when there is none. */
@Composable
fun ErrorBanner(error: String?) {
    if (error != null) {
        Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
    }
}

@Composable
fun ProductRow(product: ProductItem, baseUrl: String, onClick: () -> Unit) {
    // The whole card is the click target, and the caller decides where a tap leads.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // resolvedImage turns the product's image into something loadable against the shop's
            // base URL. It is cropped into a 64 dp rounded square.
            AsyncImage(
                model = product.resolvedImage(baseUrl),
                contentDescription = product.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
            )
            Column(Modifier.weight(1f)) {
                Text(product.name, fontWeight = FontWeight.Bold)
                // The short description is skipped when blank and cut to two lines otherwise.
                if (product.shortDescription.isNotBlank()) {
                    Text(product.shortDescription, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                }
                Text(money(product.price), color = gold)
                // A stock line appears only when the catalog reports a stock figure.
                product.stock?.let { Text(stockLabel(it), style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/**
 * For example, 12 gives "12 in stock", while 0 or any negative count gives "Out of stock".
 */
private fun stockLabel(stock: Int) = if (stock > 0) "$stock in stock" else "Out of stock"

@Composable
private fun ProductScreen(state: ShopUiState, vm: ShopViewModel, productId: Int, onCart: () -> Unit) {
    // Finds the product by id in the loaded catalog. With no catalog or no match, the screen
    // returns before drawing anything.
    val product = state.catalog?.products?.firstOrNull { it.id == productId } ?: return
    // The upper limit for the quantity stepper. Stock 2 gives 2, while unknown stock or stock 0
    // gives 99. That leaves adding an out-of-stock item for addToCart to turn down.
    val max = product.stock?.takeIf { it > 0 } ?: 99
    // Keyed on productId, so opening another product starts again at 1. Plain remember does not
    // keep the value across configuration changes.
    var qty by remember(productId) { mutableIntStateOf(1) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        AsyncImage(
            model = product.resolvedImage(state.settings.baseUrl),
            contentDescription = product.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(16.dp)),
        )
        Text(product.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(money(product.price), color = gold, style = MaterialTheme.typography.titleMedium)
        if (product.description.isNotBlank()) Text(product.description)
        product.stock?.let { Text(stockLabel(it), style = MaterialTheme.typography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The quantity never drops below 1.
            OutlinedButton(onClick = { qty = (qty - 1).coerceAtLeast(1) }) { Text("\u2212") }
            Text("$qty", style = MaterialTheme.typography.titleMedium)
            // Raising the quantity stops at max. With stock 2, it goes 1 → 2 → 2.
            OutlinedButton(onClick = { qty = (qty + 1).coerceAtMost(max) }) { Text("+") }
        }
        ErrorBanner(state.error)
        Button(onClick = { vm.addToCart(product.id, qty) }, modifier = Modifier.fillMaxWidth()) { Text("Add to cart") }
        // Navigates to the cart straight after asking to add, without waiting for the view model's
        // answer.
        OutlinedButton(onClick = { vm.addToCart(product.id, qty); onCart() }, modifier = Modifier.fillMaxWidth()) { Text("Buy now") }
    }
}

@Composable
private fun CartScreen(state: ShopUiState, vm: ShopViewModel, onBook: () -> Unit, onBrowse: () -> Unit) {
    val booking = state.cartBooking
    // Product lines with their quantities; the booking is separate and may be null.
    val lines = state.cartLines()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Cart", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        ErrorBanner(state.error)
        // The cart counts as empty only when it has neither a booking nor product lines.
        // return@Column then ends the column, so no totals or checkout button are drawn.
        if (booking == null && lines.isEmpty()) {
            Text("Your cart is empty.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onBook) { Text("Book a chair") }
                OutlinedButton(onClick = onBrowse) { Text("Browse products") }
            }
            return@Column
        }

        if (booking != null) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(booking.serviceName, fontWeight = FontWeight.Bold)
                    Text("${booking.staffName} · ${booking.date} ${booking.time}")
                    Text(money(booking.price), color = gold)
                    // The deposit line appears only when bookingDueNow() is positive.
                    if (state.bookingDueNow() > 0) Text("Deposit due now: ${money(state.bookingDueNow())}")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = onBook) { Text("Change") }
                        TextButton(onClick = { vm.removeBookingFromCart() }) { Text("Remove") }
                    }
                }
            }
        }

        // Each line is destructured into a product and its current quantity.
        lines.forEach { (product, qty) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(product.name, fontWeight = FontWeight.Bold)
                    Text("${money(product.price)} × $qty", color = gold)
                }
                // Sends qty − 1 without a floor here. What a quantity of 0 or below does is left
                // to setCartQty.
                OutlinedButton(onClick = { vm.setCartQty(product.id, qty - 1) }) { Text("\u2212") }
                OutlinedButton(onClick = { vm.setCartQty(product.id, qty + 1) }) { Text("+") }
            }
        }

        // Catalog products whose id is not yet in state.cart. Each Add uses addToCart's default
        // quantity.
        val others = state.catalog?.products.orEmpty().filter { it.id !in state.cart }
        if (others.isNotEmpty()) {
            Text("Add for pickup", color = gold)
            others.forEach { product ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${product.name} · ${money(product.price)}", Modifier.weight(1f))
                    TextButton(onClick = { vm.addToCart(product.id) }) { Text("Add") }
                }
            }
        }

        // The products subtotal appears only when products are in the cart. "Due now" is always
        // shown from checkoutDueNow.
        if (lines.isNotEmpty()) Text("Products: ${money(state.cartTotal())}")
        Text("Due now: ${money(state.checkoutDueNow())}", fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = state.guestPhone,
            onValueChange = { vm.updateField(phone = it) },
            label = { Text("Phone") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.checkoutNotes,
            onValueChange = vm::setCheckoutNotes,
            label = { Text("Notes (optional)") },
            modifier = Modifier.fillMaxWidth(),
        )
        // The button is disabled while state.loading is true, so a tap cannot start a second
        // checkout while one is running.
        Button(onClick = vm::checkout, modifier = Modifier.fillMaxWidth(), enabled = !state.loading) { Text("Checkout") }
    }
}

/** Offers a newer app version when the version endpoint has one. */
@Composable
fun UpdateBanner(info: AppVersionInfo?) {
    // Without version info there is no banner at all.
    if (info == null) return
    val uri = LocalUriHandler.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Version ${info.versionName} is available.", color = gold)
            Button(onClick = { uri.openUri(info.downloadUrl) }) { Text("Download update") }
        }
    }
}
