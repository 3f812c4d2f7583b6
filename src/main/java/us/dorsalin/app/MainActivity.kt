/*
 * Single-activity entry point that switches to edge-to-edge with transparent dark system bars,
 * then shows the themed BarberRoot screen driven by a ShopViewModel built from the application's
 * SettingsStore.
 */
package us.dorsalin.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.viewmodel.compose.viewModel
import us.dorsalin.app.data.ShopViewModel
import us.dorsalin.app.ui.BarberRoot
import us.dorsalin.app.ui.theme.BarberShopTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.Transparent.toArgb()),
            navigationBarStyle = SystemBarStyle.dark(Color.Transparent.toArgb())
        )
        super.onCreate(savedInstanceState)
        val container = application as BarberShopApp
        setContent {
            BarberShopTheme {
                // viewModel keeps one instance per ViewModelStoreOwner, so the factory runs only
                // on first creation and the same ShopViewModel survives recomposition and
                // configuration changes.
                val vm: ShopViewModel = viewModel(factory = ShopViewModel.Factory(container.settings))
                BarberRoot(vm)
            }
        }
    }
}
