/*
 * Renders a purple, 13sp, semibold text link that sends the app to Route.Reset when tapped. The
 * class holds only the AppState it navigates with.
 */
package cc.talrerio.kkjl.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cc.talrerio.kkjl.ui.AppState
import cc.talrerio.kkjl.ui.Route
import cc.talrerio.kkjl.ui.comp.tap
import cc.talrerio.kkjl.ui.theme.Kk

internal class LoginForgotPasswordLink(private val app: AppState) {
    @Composable
    operator fun invoke() {
        Text(
            "忘记密码？",
            color = Kk.purpleDeep,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.tap(onClick = remember(app) {
                {
                    app.go(Route.Reset)
                }
            }),
        )
    }
}
