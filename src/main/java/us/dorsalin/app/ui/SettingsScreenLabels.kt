package us.dorsalin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text pieces of the settings screen: the shop name / website field and its buttons.
 */
@Composable
fun ShopNameLabel(){Text(text = "Shop name or website")}

@Composable
fun ShopNameValue(){Text(text = "yourshop")}

/**
 * The RowScope receiver means these can only be called inside a row scope, such as a Material3
 * Button's content lambda.
 */
@Composable
fun RowScope.SaveAndReloadButtonText(){Text(text = "Save & reload")}

@Composable
fun RowScope.PrivacyPolicyButtonText(){Text(text = "Privacy policy")}

@Composable
fun RowScope.GetTheAppButtonText(){Text(text = "Get the app")}
