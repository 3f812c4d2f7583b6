/*
 * Renders a scrollable screen for linking the app to a shop, which can be a hosted slug or a full
 * https website, and also shows the update banner and the build version. The text field starts
 * from the stored settings, and the supporting text under it previews the URL that parseShopInput
 * derives as the user types. Pressing the button passes the raw text to the view model, whose
 * Boolean result decides whether an inline error appears.
 */
package us.dorsalin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import us.dorsalin.app.BuildConfig
import us.dorsalin.app.data.SettingsStore
import us.dorsalin.app.data.ShopUiState
import us.dorsalin.app.data.ShopViewModel
import us.dorsalin.app.data.parseShopInput

@Composable
fun SettingsScreen(state: ShopUiState, vm: ShopViewModel) {
    val s = state.settings
    // Hosted shops show their slug, other shops their own domain.
    var input by remember(s.tenant, s.baseUrl) {
        mutableStateOf(
            when {
                // The case-insensitive match still treats a stored URL that differs from the
                // hosted form only in letter case as hosted.
                s.tenant.isNotBlank() &&
                    s.baseUrl.equals(SettingsStore.hostedShopUrl(s.tenant), ignoreCase = true) ->
                    s.tenant
                s.baseUrl.isNotBlank() -> s.baseUrl.trimEnd('/')
                else -> ""
            },
        )
    }
    // Not keyed, so an error survives settings changes and is cleared only by the next edit.
    var error by remember { mutableStateOf<String?>(null) }
    val uri = LocalUriHandler.current

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Your shop", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

        UpdateBanner(state.appUpdate)

        Text("App version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")

        Text(
            "Clients open the shop they booked with — a hosted slug on salon-booking.example, or the shop’s own domain. " +
                "Changing shops signs you out.",
        )

        // This line shows baseUrl untrimmed, unlike the field above.
        if (s.isConfigured) {
            Text("Connected: ${s.baseUrl}", style = MaterialTheme.typography.bodySmall)
        }

        // When parseShopInput returns null, the supporting text falls back to a sample hosted URL;
        // it is recomputed on every keystroke.
        OutlinedTextField(
            value = input,
            onValueChange = {
                input = it
                error = null
            },
            label = { Text("Shop") },
            placeholder = { Text("yourshopname  or  https://yourdomain.com") },
            supportingText = {
                Text(
                    parseShopInput(input)?.baseUrl
                        ?: "https://yourshop.salon-booking.example/",
                )
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Button(
            onClick = {
                if (!vm.connectShop(input)) {
                    error = "Enter a live shop name or https website."
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Connect & continue") }

        TextButton(onClick = { uri.openUri("https://salon-booking.example/privacy.php") }) {
            Text("Privacy")
        }
        TextButton(onClick = { uri.openUri("https://salon-booking.example/download-app.php") }) {
            Text("Download Android app")
        }
    }
}
