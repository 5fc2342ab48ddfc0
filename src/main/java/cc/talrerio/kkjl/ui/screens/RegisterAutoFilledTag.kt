/*
 * Inside a row, shows an auto-filled tag followed by an 8dp spacer, or nothing at all when
 * autoFilled is false.
 */
package cc.talrerio.kkjl.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cc.talrerio.kkjl.ui.comp.Tag

internal class RegisterAutoFilledTag(private val autoFilled: Boolean) {
    @Composable
    operator fun RowScope.invoke() {
        if (autoFilled) {
            Tag("已自动填好")
            Spacer(Modifier.width(8.dp))
        }
    }
}
