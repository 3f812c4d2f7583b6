/*
 * Holds single-instance Compose label lambdas, each emitting one fixed Text. Three are plain text
 * labels with no receiver, and six are button-content lambdas with a RowScope receiver. Because
 * they are vals of an object, every caller passing one into a composable slot gets the same object
 * on each recomposition.
 */
package us.dorsalin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, non-capturing label lambdas used by the account screen.
internal object AccountScreenLabels {
    /**
     * Each value is built by composableLambdaInstance with a fixed integer key and false for the
     * tracked flag. It is then cast to the plain composable function type, so callers never touch
     * runtime-internal types.
     */
    internal val currentPasswordLabel: @Composable () -> Unit =
        composableLambdaInstance(1891519952, false, @Composable {
            // The text is a hard-coded English literal, not a string resource, so rewording or
            // localizing means editing these literals.
            Text("Current password")
        }) as @Composable () -> Unit

    internal val newPasswordLabel: @Composable () -> Unit =
        composableLambdaInstance(1489622599, false, @Composable {
            Text("New password")
        }) as @Composable () -> Unit

    internal val confirmNewPasswordLabel: @Composable () -> Unit =
        composableLambdaInstance(1662036680, false, @Composable {
            Text("Confirm new password")
        }) as @Composable () -> Unit

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, but the lambda ignores
     * it, so the Text is laid out as an ordinary row child.
     */
    internal val signOutButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(915469608, false, @Composable { _: RowScope ->
            Text("Sign out")
        }) as @Composable RowScope.() -> Unit

    internal val deleteAccountButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(2090131195, false, @Composable { _: RowScope ->
            Text("Delete account")
        }) as @Composable RowScope.() -> Unit

    internal val confirmDeleteButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1920856922, false, @Composable { _: RowScope ->
            Text("Confirm delete")
        }) as @Composable RowScope.() -> Unit

    internal val keepAccountButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1977268824, false, @Composable { _: RowScope ->
            Text("Keep account")
        }) as @Composable RowScope.() -> Unit

    internal val privacyPolicyButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(490063283, false, @Composable { _: RowScope ->
            Text("Privacy policy")
        }) as @Composable RowScope.() -> Unit

    internal val cancelButtonText: @Composable RowScope.() -> Unit =
        composableLambdaInstance(1649290845, false, @Composable { _: RowScope ->
            Text("Cancel")
        }) as @Composable RowScope.() -> Unit
}
