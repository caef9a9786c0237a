/*
 * Starts MainActivity under Robolectric on a 360 by 640 dp xhdpi screen, checks four texts on the
 * first screen, dumps every text node and renders the window into a PNG. Native graphics mode
 * makes drawing into the Bitmap produce actual pixels.
 */
package com.belvevia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.belvevia.app.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: opens MainActivity as the launcher does, waits for the first screen,
 * prints its texts and saves a screenshot (target/screenshots/main.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsTheSeededDestinations() {
        // Polls for up to 10 000 ms for a node with this text before any assertion runs.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Trạm Bến xe Miền Đông").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Trạm ĐH Quốc Gia TP.HCM").assertIsDisplayed()
        // The radius parts match formatDistance's two branches: 500 is below 1000 and prints as
        // 500 m, while 1000 is not and prints as 1.0 km.
        rule.onNodeWithText("Bán kính 500 m • Khu đô thị ĐHQG, TP. Thủ Đức").assertIsDisplayed()
        rule.onNodeWithText("Bán kính 1.0 km • Đinh Bộ Lĩnh, Bình Thạnh").assertIsDisplayed()

        // Walks the unmerged tree level by level: each step replaces a level with all its children
        // and the sequence ends at the first empty level, so texts come out breadth-first rather
        // than in reading order.
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
                .toList()
        }
        println("First screen: " + texts.joinToString(" | "))

        val view = rule.activity.window.decorView
        // At xhdpi, with 2 pixels per dp, a full-screen view is about 720 by 1280 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File("target/screenshots/main.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
        assertTrue(out.length() > 1000)
    }
}
