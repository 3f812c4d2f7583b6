/*
 * Renders the shop's home page from one ShopUiState snapshot as a single vertically scrolling
 * column. It shows tenant branding and hero content, then action buttons, error and loading
 * indicators, horizontal rows of services, barbers and styles, a product list, and contact
 * details. Data enters only through the state parameter and user actions leave only through the
 * callback lambdas. Apart from scroll position, the screen keeps no state, and a null catalog
 * yields empty sections rather than a failure.
 */
package us.dorsalin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import us.dorsalin.app.data.ProductItem
import us.dorsalin.app.data.ServiceItem
import us.dorsalin.app.data.ShopUiState
import us.dorsalin.app.data.StaffItem
import us.dorsalin.app.data.StyleItem
import us.dorsalin.app.data.cartCount
import us.dorsalin.app.ui.theme.Gold as gold

/**
 * Fetches nothing itself: clicks are forwarded to the callbacks, so refreshed content appears only
 * when the caller recomposes with a new state.
 */
@Composable
fun HomeScreen(
    state: ShopUiState,
    onBook: () -> Unit,
    onRefresh: () -> Unit,
    onProduct: (ProductItem) -> Unit,
    onCart: () -> Unit,
) {
    // Remembered so the scroll position survives recompositions caused by state updates such as
    // loading toggling.
    val scroll = rememberScrollState()
    // Null until a catalog exists, so every tenant read below uses safe calls with a fallback.
    val tenant = state.catalog?.tenant

    // Padding placed after verticalScroll pads the scrolled content itself, so the 16dp margin
    // scrolls with it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp),
    ) {
        Text("BARBERSHOP", color = gold, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        // A blank businessName falls back to name, and a blank name falls back to the placeholder.
        // Example: businessName "  " and name "Fades" gives "Fades". A null businessName skips
        // name entirely and shows the placeholder.
        Text(
            tenant?.businessName?.ifBlank { tenant.name }?.ifBlank { "Company Name Here" } ?: "Company Name Here",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        // Mapping null to "" lets one isNotBlank check skip null, empty and whitespace-only values
        // alike; the same pattern repeats for each optional field.
        val heroHeadline = tenant?.heroHeadline ?: ""
        if (heroHeadline.isNotBlank()) {
            Text(heroHeadline, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        }
        val heroSubheadline = tenant?.heroSubheadline ?: ""
        if (heroSubheadline.isNotBlank()) {
            Text(heroSubheadline, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
        }
        val announcement = tenant?.announcement ?: ""
        if (announcement.isNotBlank()) {
            // Modifier order matters here: the first padding sits outside the rounded tint, and
            // the last padding insets the text inside it.
            Text(
                announcement,
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(gold.copy(alpha = 0.15f))
                    .padding(12.dp),
            )
        }
        val heroImageUrl = tenant?.heroImageUrl ?: ""
        if (heroImageUrl.isNotBlank()) {
            // Crop fills the fixed 180dp height and cuts overflow; the null description treats the
            // image as decorative.
            AsyncImage(
                model = heroImageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(RoundedCornerShape(16.dp)),
            )
        }
        Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A blank ctaText and a null tenant or ctaText both end up as "Book now".
            Button(onClick = onBook) { Text(tenant?.ctaText?.ifBlank { "Book now" } ?: "Book now") }
            OutlinedButton(onClick = onRefresh) { Text("Refresh") }
            // The cart button appears only with at least one item; cartCount is evaluated twice
            // per composition.
            if (state.cartCount() > 0) {
                OutlinedButton(onClick = onCart) { Text("Cart (${state.cartCount()})") }
            }
        }
        ErrorBanner(state.error)
        // The spinner is added above the sections rather than replacing them, so any earlier
        // catalog stays visible while loading.
        if (state.loading) {
            CircularProgressIndicator(modifier = Modifier.padding(top = 16.dp).align(Alignment.CenterHorizontally))
        }

        // Unlike Shop, these three titles always render, even when their lists are empty.
        SectionTitle("Services")
        LazyRow(
            contentPadding = PaddingValues(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keys keep item identity across catalog updates; ids must be unique within each list,
            // because LazyRow rejects duplicate keys.
            items(state.catalog?.services.orEmpty(), key = { it.id }) { s -> ServiceCard(s) }
        }

        SectionTitle("Barbers")
        LazyRow(
            contentPadding = PaddingValues(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(state.catalog?.staff.orEmpty(), key = { it.id }) { s -> StaffCard(s) }
        }

        SectionTitle("Styles")
        LazyRow(
            contentPadding = PaddingValues(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(state.catalog?.styles.orEmpty(), key = { it.id }) { s -> StyleCard(s) }
        }

        // Products use a plain Column rather than a lazy list inside the vertical scroll, so every
        // row is composed at once.
        val products = state.catalog?.products.orEmpty()
        if (products.isNotEmpty()) {
            SectionTitle("Shop")
            Column(modifier = Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each row gets the settings baseUrl, and a tap passes that row's product to
                // onProduct.
                products.forEach { p ->
                    ProductRow(p, state.settings.baseUrl) { onProduct(p) }
                }
            }
        }

        val addr = tenant?.address.orEmpty()
        val phone = tenant?.phone.orEmpty()
        // The spacer is added only when at least one contact line will show.
        if (addr.isNotBlank() || phone.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            if (addr.isNotBlank()) Text(addr)
            if (phone.isNotBlank()) Text(phone, color = gold)
        }
        // Trailing space so the last item is not flush with the bottom edge when fully scrolled.
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The top padding of 20dp is what separates consecutive sections.
    Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 20.dp, bottom = 4.dp))
}

@Composable
internal fun ServiceCard(item: ServiceItem) {
    // A fixed size keeps every card in the row the same height; long descriptions are capped at
    // four lines.
    Card(modifier = Modifier.size(200.dp, 150.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(item.name, fontWeight = FontWeight.Bold)
            // The first $ is a literal dollar sign, and the second starts the template for price.
            Text("$${item.price} · ${item.durationMinutes} min", style = MaterialTheme.typography.bodySmall, color = gold)
            Text(item.description, style = MaterialTheme.typography.bodySmall, maxLines = 4)
        }
    }
}

@Composable
internal fun StaffCard(item: StaffItem) {
    Card(modifier = Modifier.size(170.dp, 180.dp)) {
        Column {
            // With a blank URL no image slot is reserved, so the name and title move to the top of
            // the fixed-size card.
            if (item.imageUrl.isNotBlank()) {
                AsyncImage(
                    model = item.imageUrl,
                    contentDescription = item.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.height(90.dp).fillMaxWidth(),
                )
            }
            Column(Modifier.padding(10.dp)) {
                Text(item.name, fontWeight = FontWeight.Bold)
                Text(item.title, style = MaterialTheme.typography.bodySmall, color = gold)
            }
        }
    }
}

@Composable
internal fun StyleCard(item: StyleItem) {
    Card(modifier = Modifier.size(140.dp, 170.dp)) {
        Column {
            // Same rule as StaffCard: the 120dp image appears only for a non-blank URL.
            if (item.imageUrl.isNotBlank()) {
                AsyncImage(
                    model = item.imageUrl,
                    contentDescription = item.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.height(120.dp).fillMaxWidth(),
                )
            }
            Text(item.name, modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall)
        }
    }
}
