/*
 * Requests a login verification code for the current email with the held captcha token, then
 * writes the outcome into Compose state that the caller owns.
 */
package cc.talrerio.kkjl.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cc.talrerio.kkjl.ui.AppState

internal class LoginSendCodeAction(
    private val app: AppState,
    private val captchaToken: String,
    private val email: MutableState<String>,
    private val cooldown: MutableIntState,
    private val codeToken: MutableState<String?>,
    private val sending: MutableState<Boolean>,
) {
    suspend fun run() {
        val cd = sendCode(app, email.value, "login", captchaToken)
        // Only a non-null result becomes the cooldown and records the captcha token as codeToken.
        // Sending is cleared either way once the call returns.
        if (cd != null) {
            cooldown.intValue = cd
            codeToken.value = captchaToken
        }
        sending.value = false
    }
}
