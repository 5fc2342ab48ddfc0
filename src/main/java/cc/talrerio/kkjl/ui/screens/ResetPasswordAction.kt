/*
 * Submits a password reset built from the trimmed email and code, the untrimmed password and the
 * captcha token. After a successful POST it stores the email as the last used one, shows a toast
 * and resets navigation to Route.Login.
 */
package cc.talrerio.kkjl.ui.screens

import androidx.compose.runtime.MutableState

import cc.talrerio.kkjl.core.Store
import cc.talrerio.kkjl.net.Api
import cc.talrerio.kkjl.net.ApiException
import cc.talrerio.kkjl.ui.AppState
import cc.talrerio.kkjl.ui.Route

import kotlinx.serialization.json.JsonElement

internal class ResetPasswordAction(
    private val captchaToken: String,
    private val app: AppState,
    private val email: MutableState<String>,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val codeToken: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val json: JsonElement = Api.body(
                "email" to email.value.trim(),
                "code" to code.value.trim(),
                "password" to password.value,
                "captcha_token" to captchaToken,
            )
            // The response is decoded as a bare JsonElement and discarded, so only the lack of an
            // exception counts as success.
            Api.call(
                JsonElement.serializer(),
                "POST", "/api/v1/auth/reset-password",
                emptyMap(),
                Api.json.encodeToString(JsonElement.serializer(), json).toByteArray(Charsets.UTF_8),
                "application/json",
            )
            Store.lastEmail = email.value.trim()
            app.toast("密码改好了，用新密码登录吧")
            app.reset(Route.Login)
        } catch (e: Exception) {
            // Only an ApiException with code 40001 clears codeToken before app.fail reports the
            // error. Other failures keep the token.
            if (e is ApiException && e.code == 40001) codeToken.value = null
            app.fail(e)
        } finally {
            // Busy drops in finally, after both success and any caught failure.
            busy.value = false
        }
    }
}
