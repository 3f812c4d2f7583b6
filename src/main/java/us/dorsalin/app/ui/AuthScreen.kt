/*
 * Renders the customer form for signing in, creating an account or getting a new password for one
 * shop, built from a ShopUiState snapshot and a ShopViewModel. Field text lives in local
 * remembered state, and the form does no checking of its own. It passes the raw shop text and
 * field values to the view model's signIn, createAccount or recoverPassword. Progress, notices and
 * errors come back only through state, and a private three-value mode picks which fields and
 * buttons appear.
 */
package us.dorsalin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlin.text.trimEnd
import us.dorsalin.app.data.SettingsStore
import us.dorsalin.app.data.ShopUiState
import us.dorsalin.app.data.ShopViewModel
import us.dorsalin.app.data.parseShopInput
import us.dorsalin.app.ui.theme.Gold as gold

@Composable
fun AuthScreen(state: ShopUiState, vm: ShopViewModel) {
    // Mode has no remember key, so changes to settings or state leave the selected tab as it is.
    var mode by remember { mutableStateOf(AuthMode.SignIn) }
    // Shows the bare tenant when the saved URL is the hosted one for it, otherwise the saved URL.
    var baseUrlInput by remember(state.settings.tenant, state.settings.baseUrl) {
        mutableStateOf(
            when {
                // Case is ignored, so a saved URL that matches the hosted one except in letter
                // case still collapses to the tenant name. Both checks must hold: a blank tenant
                // falls through to the saved URL branch.
                state.settings.tenant.isNotBlank() &&
                    state.settings.baseUrl.equals(SettingsStore.hostedShopUrl(state.settings.tenant), ignoreCase = true) ->
                    state.settings.tenant
                state.settings.baseUrl.isNotBlank() -> state.settings.baseUrl.trimEnd('/')
                else -> ""
            }
        )
    }
    // These values carry over when the mode changes, so hidden name, code and confirm text is
    // still there when the user returns to Create.
    var name by remember { mutableStateOf("") }
    // The guest email only seeds the field on first composition, because this remember has no key.
    // A later change to guestEmail does not reach the field.
    var email by remember { mutableStateOf(state.guestEmail) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }

    // imePadding and verticalScroll keep the lower fields and buttons reachable while the keyboard
    // is open.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("BARBERSHOP", color = gold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        Text("Your account", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "This app is for real shop customers. Create an account or sign in to an existing one. " +
                "Shop owners manage the business from the website admin.",
        )

        OutlinedTextField(
            value = baseUrlInput,
            onValueChange = { baseUrlInput = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Shop") },
            placeholder = { Text("yourshop") },
            supportingText = {
                val resolved = parseShopInput(baseUrlInput)
                Text(
                    resolved?.baseUrl
                        ?: "Example: yourshop → https://yourshop.barber-shop.us/",
                )
            },
            singleLine = true,
        )

        // The chips work as tabs. A click only sets mode and clears no field or message.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = mode == AuthMode.SignIn,
                onClick = { mode = AuthMode.SignIn },
                label = { Text("Sign in") },
            )
            FilterChip(
                selected = mode == AuthMode.Create,
                onClick = { mode = AuthMode.Create },
                label = { Text("Create account") },
            )
            FilterChip(
                selected = mode == AuthMode.Forgot,
                onClick = { mode = AuthMode.Forgot },
                label = { Text("Forgot password") },
            )
        }

        if (mode == AuthMode.Create) {
            OutlinedTextField(name, { name = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        }
        OutlinedTextField(email, { email = it }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        if (mode == AuthMode.Create) {
            OutlinedTextField(code, { code = it }, label = { Text("Barber code (optional)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        }
        // The password is shown for both SignIn and Create. Forgot asks only for the email.
        if (mode != AuthMode.Forgot) {
            OutlinedTextField(password, { password = it }, label = { Text("Password") }, modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation(), singleLine = true)
        }
        if (mode == AuthMode.Create) {
            OutlinedTextField(confirm, { confirm = it }, label = { Text("Confirm password") }, modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation(), singleLine = true)
        }
        if (mode == AuthMode.Forgot) {
            Text("We’ll email a new password for this shop. Use it here and on the website.")
        }

        // The notice and the error are independent, so both appear together if both are set.
        state.notice?.let { Text(it, color = gold) }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        if (mode == AuthMode.Create) {
            // The raw Shop text is passed on rather than the parsed URL, so the view model must
            // resolve it. The shown disabled flag blocks a second tap while loading is set.
            Button(
                onClick = { vm.createAccount(baseUrlInput, name, email, code, password, confirm) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            ) {
                Text(if (state.loading) "Creating account…" else "Create account")
            }
        } else if (mode == AuthMode.Forgot) {
            Button(
                onClick = { vm.recoverPassword(baseUrlInput, email) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            ) {
                Text(if (state.loading) "Sending…" else "Email a new password")
            }
            // Only local mode changes here. Any notice or error from the recovery request stays on
            // screen until state changes.
            OutlinedButton(
                onClick = { mode = AuthMode.SignIn },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            ) {
                Text("Back to sign in")
            }
        } else {
            Button(
                onClick = { vm.signIn(baseUrlInput, email, password) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            ) {
                Text(if (state.loading) "Signing in…" else "Sign in")
            }
            OutlinedButton(
                onClick = { mode = AuthMode.Forgot },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            ) {
                Text("Forgot password")
            }
        }

        // align overrides the column's Start alignment for this one child only, which centres the
        // spinner under the buttons.
        if (state.loading) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        }
    }
}

/**
 * Being private, the modes are visible only in this file. Every branch above compares them with ==
 * or !=, so they need no ordering.
 */
private enum class AuthMode { SignIn, Create, Forgot }
