package us.dorsalin.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import us.dorsalin.app.data.Network

/**
 * Runs MainActivity in Robolectric and works its Compose screens through the semantics tree, as a
 * person would: find a text, click it, type into the field it labels. (The Compose ui-test libraries
 * are not served here.) Network replies arrive off the main thread, so waits idle the main looper
 * until the awaited text shows.
 */
class AppDriver {
    /**
     * setup() takes the activity through create, start and resume, so the first screen is composed
     * before the first lookup.
     */
    private var controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    /** Ends the activity (its view model too) and starts a new one, as when the app is opened again. */
    fun restart() {
        close()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The app leaves the foreground and comes back. */
    fun pauseAndResume() {
        controller.pause().resume()
        idle()
    }

    /** Closes the activity and runs what it left on the main looper, so that Compose's frame dispatch is not left waiting. */
    fun close() {
        controller.pause().stop().destroy()
        idle(10_000)
    }

    private fun nodes(): List<SemanticsNode> {
        // This searches depth first for the first view that is a Compose root. The list is empty
        // while no such view is attached.
        fun rootOf(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { rootOf(g.getChildAt(it)) } }
        val root = rootOf(activity.window.decorView) ?: return emptyList()
        // Measuring and laying out first makes the tree show the latest state change before it is
        // read.
        root.measureAndLayoutForTest()
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // The unmerged tree keeps a label as its own node inside a clickable parent. up() then
        // climbs from that label to the parent's action.
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ", transform = AnnotatedString::text)

    fun idle(ms: Long = 20) {
        // This advances the main looper's clock by ms and runs what comes due. It does not sleep
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** All texts on screen, in order. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    fun shows(text: String) = texts().any { it.contains(text) }

    /** Idles until [text] shows, failing after [seconds]. */
    fun waitFor(text: String, seconds: Long = 20) {
        // The deadline is wall-clock time, because replies come from real network threads. Each
        // pass runs 20 ms of looper time and then sleeps 20 ms.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            idle()
            if (shows(text)) return
            Thread.sleep(20)
        }
        fail("\"$text\" did not show; the screen has: ${texts()}")
    }

    /** Idles a little while so that pending work settles. */
    fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
    }

    private fun nodeWith(text: String, nth: Int): SemanticsNode {
        waitFor(text)
        // Exact matches come first. If there are fewer than nth + 1 of them, nth counts among the
        // nodes that contain the text instead. Too few of those throws IndexOutOfBoundsException.
        return nodes().filter { it.text() == text }.getOrNull(nth)
            ?: nodes().filter { it.text().contains(text) }[nth]
    }

    private fun <T> SemanticsNode.up(pick: (SemanticsNode) -> T?): T {
        var n: SemanticsNode? = this
        // The node itself is tried first, then each parent up to the root.
        while (n != null) { pick(n)?.let { return it }; n = n.parent }
        throw AssertionError("nothing to act on around \"${text()}\"")
    }

    /** Clicks the [nth] control that shows [text]. */
    fun click(text: String, nth: Int = 0) {
        nodeWith(text, nth).up { it.config.getOrNull(SemanticsActions.OnClick)?.action }.invoke()
        idle()
    }

    /** Types [value] into the field labelled [label], replacing what it held. */
    fun type(label: String, value: String, nth: Int = 0) {
        nodeWith(label, nth).up { it.config.getOrNull(SemanticsActions.SetText)?.action }.invoke(AnnotatedString(value))
        idle()
    }

    /** Writes what the screen shows to target/screenshots/[name].png. */
    fun screenshot(name: String) {
        val view = activity.window.decorView
        // createBitmap throws on a zero width or height, which the decor view has before layout.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** Forgets the saved shop and the session, which live on in this process between tests. */
        fun freshApp(app: BarberShopApp) {
            // runBlocking makes sure the store is cleared before the next AppDriver builds an
            // activity that reads it.
            runBlocking { app.settings.clear() }
            Network.clearCookies()
        }
    }
}
