/*
 * Renders the signed-in customer's account page as a scrolling Compose column built from a
 * ShopUiState snapshot, with every action forwarded to ShopViewModel. The password form text and
 * the delete-confirmation flag live only in local remembered state. User details, the loading flag
 * and the appointment list come from the state passed in. Without a user only a sign-in prompt
 * appears; with one, the page shows contact details, the password form, logout and deletion
 * controls, and one card per appointment.
 */
package us.dorsalin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import us.dorsalin.app.data.ShopUiState
import us.dorsalin.app.data.ShopViewModel
import us.dorsalin.app.ui.theme.Gold as gold

@Composable
fun AccountScreen(state: ShopUiState, vm: ShopViewModel) {
    // Plain remember keeps these four values across recompositions, but they start over as false
    // and empty strings whenever this screen leaves the composition.
    var confirmDelete by remember { mutableStateOf(false) }
    var current by remember { mutableStateOf("") }
    var newPw by remember { mutableStateOf("") }
    var confirmPw by remember { mutableStateOf("") }
    val uriHandler = LocalUriHandler.current
    val user = state.user
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("My account", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // A null user hides everything below, including the appointments, even if the state still
        // holds some.
        if (user == null) {
            Text("Sign in to see your account.")
        } else {
            Text("Signed in as ${user.name.ifBlank { user.email }}", color = gold)
            if (user.email.isNotBlank()) Text(user.email)
            if (user.phone.isNotBlank()) Text(user.phone)

            Text("Change password", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
            Text("Replace an emailed temporary password with one you choose.")
            OutlinedTextField(current, { current = it }, Modifier.fillMaxWidth(), label = { Text("Current password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            OutlinedTextField(newPw, { newPw = it }, Modifier.fillMaxWidth(), label = { Text("New password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            OutlinedTextField(confirmPw, { confirmPw = it }, Modifier.fillMaxWidth(), label = { Text("Confirm new password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            // The three values go to the view model exactly as typed, with no local check that the
            // new and confirm fields match, and the fields are emptied right after the call. While
            // state.loading is true the button is disabled and reads "Saving…".
            Button(onClick = { vm.changePassword(current, newPw, confirmPw); current = ""; newPw = ""; confirmPw = "" }, Modifier.fillMaxWidth(), enabled = !state.loading) { Text(if (state.loading) "Saving…" else "Save new password") }

            OutlinedButton(onClick = vm::logout) { Text("Logout") }
            // Account deletion needs a second, confirming tap.
            if (!confirmDelete) {
                // The first tap only flips the local flag; nothing reaches the view model until
                // the confirming button below is pressed.
                OutlinedButton(onClick = { confirmDelete = true }) { Text("Delete my account") }
            } else {
                Text("This removes your customer login and personal details at this shop.", color = MaterialTheme.colorScheme.error)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The flag is reset after requesting deletion, so the prompt collapses back to
                    // the single button whatever the outcome.
                    Button(onClick = { vm.deleteAccount(); confirmDelete = false }) { Text("Yes, delete my account") }
                    OutlinedButton(onClick = { confirmDelete = false }) { Text("Cancel") }
                }
            }
            // Privacy policy link.
            TextButton(onClick = { uriHandler.openUri("https://clipper-studio.example/privacy.php") }) { Text("Privacy policy") }
            Text("Appointments", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleLarge)
            // An empty list shows this note, and the loop below then draws no cards.
            if (state.appointments.isEmpty()) Text("No appointments yet.")
            state.appointments.forEach { appt ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(appt.serviceName.ifBlank { "Appointment" }, fontWeight = FontWeight.Bold)
                        Text("${appt.startsAt} · ${appt.staffName}")
                        Text(appt.status, color = gold)
                        if (appt.paymentStatus.isNotBlank()) Text("Payment: ${appt.paymentStatus}", style = MaterialTheme.typography.bodySmall)
                        // The cancel button appears for every status except the exact lowercase
                        // strings "cancelled" and "completed". A blank status or "Cancelled", for
                        // example, still shows it.
                        if (appt.status !in listOf("cancelled", "completed")) OutlinedButton(onClick = { vm.cancel(appt.id) }) { Text("Cancel appointment") }
                    }
                }
            }
        }
    }
}
