package cc.talrerio.kkjl

import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper and the Compose clock (and their delays) until [cond] holds, or fails after [ms] of real time. */
fun ComposeTestRule.await(ms: Long = 30_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        waitForIdle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what in\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }
        mainClock.advanceTimeBy(100)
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

/**
 * Types into the KkField whose hint is [hint], then takes focus from the windows, as a person
 * leaving the keyboard would: a blinking cursor in a focused window never lets Compose idle.
 */
fun ComposeTestRule.type(hint: String, text: String) {
    find(hint)
    onNode(hasSetTextAction() and hasText(hint)).performTextReplacement(text)
    val wm = WindowManagerGlobal.getInstance()
    wm.viewRootNames.forEach { wm.getRootView(it)?.dispatchWindowFocusChanged(false) }
}

/** Drags the puzzle's knob so that the piece lands at logical x [toX] (of a 340-wide picture, 60-wide piece). */
fun ComposeTestRule.dragPuzzle(toX: Int) {
    find("按住方块向右拖")
    val row = onNodeWithText("拖动滑块，让拼块和缺口对齐", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
    val y = onNodeWithText("按住方块向右拖", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center.y
    val root = onRoot().fetchSemanticsNode().boundsInRoot
    val d = density.density
    val maxKnob = root.width - 2 * row.left - 54 * d
    val dx = toX / 280f * maxKnob
    onRoot().performTouchInput {
        val slop = viewConfiguration.touchSlop
        down(Offset(row.left + 27 * d, y))
        moveBy(Offset(slop + 1f, 0f))
        repeat(4) { moveBy(Offset((dx - 1f) / 4, 0f)) }
        up()
    }
}

