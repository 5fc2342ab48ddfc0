/*
 * Draws the update-check and about rows, where the shared checking flag blocks overlapping checks
 * and drives the status text.
 */
package cc.talrerio.kkjl.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cc.talrerio.kkjl.ui.AppState
import cc.talrerio.kkjl.ui.Route
import cc.talrerio.kkjl.ui.comp.Icons
import cc.talrerio.kkjl.ui.comp.KkRow

/** 更新区：检查更新 / 关于。 */
internal class SettingsUpdateRows(private val app: AppState, private val checking: MutableState<Boolean>) {
    @Composable
    fun ColumnScope.Content() {
        val onCheck = remember(app) { {
            // Taps while a check runs are ignored, and here the flag is cleared by the callback
            // passed to checkUpdate.
            if (!checking.value) {
                checking.value = true
                app.checkUpdate(true) { checking.value = false }
            }
            Unit
        } }
        KkRow(
            Icons.refresh,
            "检查更新",
            onClick = onCheck,
            value = if (checking.value) "正在检查…" else "当前 0.1.3",
        )
        val onAbout = remember(app) { { app.go(Route.About) } }
        KkRow(Icons.info, "关于看客精灵", onClick = onAbout, last = true)
    }
}
