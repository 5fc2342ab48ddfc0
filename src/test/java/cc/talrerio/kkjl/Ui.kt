package cc.talrerio.kkjl

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and its delays) until [cond] holds, or fails after [ms] of real time. */
fun ComposeTestRule.await(ms: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        waitForIdle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
}

fun ComposeTestRule.seen(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Waits for a node with this text (or content description) and returns it. */
fun ComposeTestRule.find(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    await(what = text) { seen(text, substring) || onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }
    return if (seen(text, substring)) onAllNodesWithText(text, substring).onFirst() else onAllNodesWithContentDescription(text).onFirst()
}

fun ComposeTestRule.tap(text: String, substring: Boolean = false) { find(text, substring).performClick() }
