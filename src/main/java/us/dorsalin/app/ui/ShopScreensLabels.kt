/*
 * Provides one reusable composable lambda for each fixed shop label, each drawing a single Text
 * with a constant string, and hands those instances out through getter functions. The RowScope
 * lambdas fit slots that supply a row receiver, and the two lambdas that take only a Composer fit
 * slots without one. Every lambda follows the same path: record source information, ask the
 * composer whether to run, then either emit its Text between optional trace events or skip to the
 * end of its group. The instances are built once when the object initialises, so callers receive
 * the same reference on every recomposition.
 */
package us.dorsalin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

// Cached composable lambdas for the static button and field labels of ShopScreens.
object ShopScreensLabels {
  /**
   * Shows the Unicode minus sign U+2212, a different character from the ASCII hyphen. The false
   * flag creates the instance untracked, which fits a body that reads no captured values.
   */
  private val productMinusButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(816904693, false) @Composable { it: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer, "C101@4470L9:ShopScreens.kt#2dga9f")
    // The first argument is true when the changed flags leave a reason to run. With i = 16, i and
    // 17 gives 16, so it is false and the composer may skip. With i = 0 or i = 17 it is true. The
    // second argument passes the low bit, which forces the body to run when set.
    if (composer.shouldExecute(i and 0b0001_0001 != 0b0001_0000, i and 0b0001)) {
      // Trace calls happen only while a trace is being recorded, and the start and end calls must
      // stay paired around the Text so nested trace sections close in order.
      if (isTraceInProgress()) {
        // The key passed here matches the one given to composableLambdaInstance, so trace output
        // can be matched to this lambda.
        traceEventStart(816904693, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}816904693.<anonymous> (ShopScreens.kt:101)")
      }
      Text("\u2212")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // When the composer declines to run, skipping to the group end keeps the Text emitted
      // earlier and leaves the group balanced.
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Uses the same skip check and tracing as the minus label, but draws a plain ASCII plus sign.
   */
  private val productPlusButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(2032338540, false) @Composable { it: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer, "C103@4642L9:ShopScreens.kt#2dga9f")
    if (composer.shouldExecute(i and 0b0001_0001 != 0b0001_0000, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(2032338540, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}2032338540.<anonymous> (ShopScreens.kt:103)")
      }
      Text("+")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Label for the add to cart button, built with its own key so its group stays separate from the
   * other labels.
   */
  private val addToCartButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1875442545, false) @Composable { it: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer, "C108@4827L19:ShopScreens.kt#2dga9f")
    if (composer.shouldExecute(i and 0b0001_0001 != 0b0001_0000, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1875442545, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}-1875442545.<anonymous> (ShopScreens.kt:108)")
      }
      Text("Add to cart")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Label for the buy now button; the body runs only when the flags check allows it.
   */
  private val buyNowButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-2076513519, false) @Composable { it: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer, "C112@5018L15:ShopScreens.kt#2dga9f")
    if (composer.shouldExecute(i and 0b0001_0001 != 0b0001_0000, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-2076513519, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}-2076513519.<anonymous> (ShopScreens.kt:112)")
      }
      Text("Buy now")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Label for the book a chair button, following the same run-or-skip path as the labels above.
   */
  private val bookAChairButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(2042314294, false) @Composable { it: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer, "C139@5967L20:ShopScreens.kt#2dga9f")
    if (composer.shouldExecute(i and 0b0001_0001 != 0b0001_0000, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(2042314294, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}2042314294.<anonymous> (ShopScreens.kt:139)")
      }
      Text("Book a chair")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Label for the browse products button; when i and 17 equals 16 and the composer allows it, this
   * body is skipped.
   */
  private val browseProductsButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-639580684, false) @Composable { it: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer, "C140@6037L23:ShopScreens.kt#2dga9f")
    if (composer.shouldExecute(i and 0b0001_0001 != 0b0001_0000, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-639580684, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}-639580684.<anonymous> (ShopScreens.kt:140)")
      }
      Text("Browse products")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Draws the same U+2212 minus sign as the product minus label, yet is a separate instance with
   * its own key, so the two places that use them keep distinct groups.
   */
  private val cartMinusButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-934704492, false) @Composable { it: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer, "C159@7276L9:ShopScreens.kt#2dga9f")
    if (composer.shouldExecute(i and 0b0001_0001 != 0b0001_0000, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-934704492, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}-934704492.<anonymous> (ShopScreens.kt:159)")
      }
      Text("\u2212")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Plus label for the cart, kept separate from the product plus label by its own key.
   */
  private val cartPlusButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1734812789, false) @Composable { it: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer, "C161@7440L9:ShopScreens.kt#2dga9f")
    if (composer.shouldExecute(i and 0b0001_0001 != 0b0001_0000, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1734812789, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}-1734812789.<anonymous> (ShopScreens.kt:161)")
      }
      Text("+")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Label for the add button, following the shared run-or-skip pattern.
   */
  private val addButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(287259287, false) @Composable { it: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer, "C183@8640L11:ShopScreens.kt#2dga9f")
    if (composer.shouldExecute(i and 0b0001_0001 != 0b0001_0000, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(287259287, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}287259287.<anonymous> (ShopScreens.kt:183)")
      }
      Text("Add")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Label for the checkout button; tracing wraps the Text only while a trace is recording.
   */
  private val checkoutButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(528699341, false) @Composable { it: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer, "C199@9408L16:ShopScreens.kt#2dga9f")
    if (composer.shouldExecute(i and 0b0001_0001 != 0b0001_0000, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(528699341, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}528699341.<anonymous> (ShopScreens.kt:199)")
      }
      Text("Checkout")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Label for the change button, built once and reused on each recomposition.
   */
  private val changeButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1570171008, false) @Composable { it: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer, "C222@10337L14:ShopScreens.kt#2dga9f")
    if (composer.shouldExecute(i and 0b0001_0001 != 0b0001_0000, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1570171008, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}-1570171008.<anonymous> (ShopScreens.kt:222)")
      }
      Text("Change")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Label for the remove button, following the same flags check as the other RowScope labels.
   */
  private val removeButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(153326647, false) @Composable { it: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer, "C223@10407L14:ShopScreens.kt#2dga9f")
    if (composer.shouldExecute(i and 0b0001_0001 != 0b0001_0000, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(153326647, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}153326647.<anonymous> (ShopScreens.kt:223)")
      }
      Text("Remove")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Takes no RowScope receiver, so the incoming flags are read with a different mask from the
   * button labels.
   */
  private val phoneLabel: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-806614509, false) @Composable { it: Composer, i: Int ->
    sourceInformation(it, "C263@11972L13:ShopScreens.kt#2dga9f")
    // With i = 2, i and 3 gives 2, so the first argument is false and the composer may skip. With
    // i = 3 it gives 3, so the body runs. With i = 1 the low bit is set, which forces the body to
    // run.
    if (it.shouldExecute(i and 0b0011 != 2, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-806614509, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}-806614509.<anonymous> (ShopScreens.kt:263)")
      }
      Text("Phone")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping here keeps the label Text from the previous composition.
      it.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  /**
   * Label text for an optional notes field, using the same two-argument flags check as the phone
   * label.
   */
  private val notesLabel: Function2<Composer, Int, Unit> =
      composableLambdaInstance(171627941, false) @Composable { it: Composer, i: Int ->
    sourceInformation(it, "C287@13085L24:ShopScreens.kt#2dga9f")
    if (it.shouldExecute(i and 0b0011 != 2, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(171627941, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}171627941.<anonymous> (ShopScreens.kt:287)")
      }
      Text("Notes (optional)")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      it.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  /**
   * Label for the download update button, following the shared RowScope pattern.
   */
  private val downloadUpdateButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(2031429690, false) @Composable { it: RowScope, composer: Composer, i: Int ->
    sourceInformation(composer, "C340@15521L23:ShopScreens.kt#2dga9f")
    if (composer.shouldExecute(i and 0b0001_0001 != 0b0001_0000, i and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(2031429690, i, -1, "us.dorsalin.app.ui.ComposableSingletons${'$'}ShopScreensKt.lambda${'$'}2031429690.<anonymous> (ShopScreens.kt:340)")
      }
      Text("Download update")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Each getter returns the stored instance rather than building a new lambda, so the reference a
   * caller passes stays equal across recompositions.
   */
  fun getPhoneLabel(): Function2<Composer, Int, Unit> = phoneLabel

  fun getProductMinusButtonText(): Function3<RowScope, Composer, Int, Unit> = productMinusButtonText

  fun getCartMinusButtonText(): Function3<RowScope, Composer, Int, Unit> = cartMinusButtonText

  fun getProductPlusButtonText(): Function3<RowScope, Composer, Int, Unit> = productPlusButtonText

  fun getAddToCartButtonText(): Function3<RowScope, Composer, Int, Unit> = addToCartButtonText

  fun getBookAChairButtonText(): Function3<RowScope, Composer, Int, Unit> = bookAChairButtonText

  fun getBrowseProductsButtonText(): Function3<RowScope, Composer, Int, Unit> = browseProductsButtonText

  fun getCartPlusButtonText(): Function3<RowScope, Composer, Int, Unit> = cartPlusButtonText

  fun getAddButtonText(): Function3<RowScope, Composer, Int, Unit> = addButtonText

  fun getRemoveButtonText(): Function3<RowScope, Composer, Int, Unit> = removeButtonText

  fun getDownloadUpdateButtonText(): Function3<RowScope, Composer, Int, Unit> = downloadUpdateButtonText

  fun getCheckoutButtonText(): Function3<RowScope, Composer, Int, Unit> = checkoutButtonText

  fun getNotesLabel(): Function2<Composer, Int, Unit> = notesLabel

  fun getChangeButtonText(): Function3<RowScope, Composer, Int, Unit> = changeButtonText

  /**
   * Returns the buy now label instance built when the object initialised.
   */
  fun getBuyNowButtonText(): Function3<RowScope, Composer, Int, Unit> = buyNowButtonText
}
