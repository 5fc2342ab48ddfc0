/*
 * Draws two settings rows that open the user agreement and privacy policy as Route.Web pages, with
 * titles and URLs looked up on app by the keys "user" and "privacy".
 */
package cc.talrerio.kkjl.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cc.talrerio.kkjl.ui.AppState
import cc.talrerio.kkjl.ui.Route
import cc.talrerio.kkjl.ui.comp.Icons
import cc.talrerio.kkjl.ui.comp.KkRow

/** 协议区：用户协议 / 隐私政策。 */
internal class SettingsAgreementRows(private val app: AppState) {
    @Composable
    fun ColumnScope.Content() {
        // Remembered per app, so the lambda survives recomposition, while the title and URL are
        // looked up again at click time.
        val onUser = remember(app) { { app.go(Route.Web(app.agreementTitle("user"), app.agreementUrl("user"))) } }
        KkRow(Icons.doc, app.agreementTitle("user"), onClick = onUser)
        val onPrivacy = remember(app) { { app.go(Route.Web(app.agreementTitle("privacy"), app.agreementUrl("privacy"))) } }
        KkRow(Icons.shield, app.agreementTitle("privacy"), onClick = onPrivacy, last = true)
    }
}
