/*
 * Implements the login, register and password-reset screens on top of one form holder, AuthForm,
 * and one page frame, AuthPage. Sending a code takes three steps: CodeRow checks the email,
 * setting ask makes AuthPage show the puzzle sheet, and passing it launches the scene's send
 * action with the puzzle token. Successful login and registration both go through auth, which
 * saves the email and hands the token and user id to AppState. Each screen launches requests in
 * its own composition scope, and a busy flag keeps the main button in its loading state while a
 * request runs.
 */
package cc.talrerio.kkjl.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.talrerio.kkjl.R
import cc.talrerio.kkjl.core.Store
import cc.talrerio.kkjl.net.Api
import cc.talrerio.kkjl.net.AuthResp
import cc.talrerio.kkjl.net.Cooldown
import cc.talrerio.kkjl.net.InviteCheck
import cc.talrerio.kkjl.net.Inviter
import cc.talrerio.kkjl.net.RegisterCfg
import cc.talrerio.kkjl.ui.AppState
import cc.talrerio.kkjl.ui.Route
import cc.talrerio.kkjl.ui.comp.BtnKind
import cc.talrerio.kkjl.ui.comp.KkButton
import cc.talrerio.kkjl.ui.comp.KkField
import cc.talrerio.kkjl.ui.comp.KkTopBar
import cc.talrerio.kkjl.ui.comp.tap
import cc.talrerio.kkjl.ui.theme.Kk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * 登录 / 注册 / 找回密码。发验证码前先过拼图（PuzzleAsk → PuzzleSheet），再由各场景的 SendCodeAction 发送。
 */

/** 发验证码：带上拼图通过的 token；返回冷却秒数，失败时提示并返回 null。 */
internal suspend fun sendCode(app: AppState, email: String, scene: String, captchaToken: String): Int? = try {
    // The email is trimmed before sending. Any exception, from the network or from the API, is
    // passed to app.fail and becomes null, so a null result means the error was already reported.
    Api.call<Cooldown>("POST", "/api/v1/auth/send-code", Api.body("email" to email.trim(), "scene" to scene, "captcha_token" to captchaToken)).cooldown
} catch (e: Exception) {
    app.fail(e); null
}

/** 登录 / 注册成功后的共同收尾：记住邮箱并进入主界面。 */
private suspend fun auth(app: AppState, path: String, email: String, body: JsonElement) {
    // The call throws on failure before Store is touched, so lastEmail is saved only after a
    // successful response, and only then is AppState told about the login.
    val r = Api.call<AuthResp>("POST", path, body)
    Store.lastEmail = email.trim()
    app.onLoggedIn(r.token, r.userId)
}

/** 认证页骨架：顶栏（可返回时）+ logo + 标题，底下叠拼图面板。 */
@Composable
private fun AuthPage(app: AppState, title: String, ask: MutableState<PuzzleAsk?>, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxSize()) {
            // The back bar appears only when more than one route is stacked. Otherwise a 52dp
            // spacer below the status bar keeps the logo at the same height.
            if (app.stack.size > 1) KkTopBar(title = "", onBack = { app.back() })
            else Spacer(Modifier.statusBarsPadding().height(52.dp))
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
                Image(painterResource(R.drawable.kk_logo), null, Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)))
                Spacer(Modifier.height(14.dp))
                Text(title, color = Kk.ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(20.dp))
                content()
            }
        }
        // ask is cleared before next runs, so the sheet closes once the puzzle passes. Closing
        // without passing only clears ask, so no code is sent.
        ask.value?.let { a -> PuzzleSheet(a.scene, onPass = { t -> ask.value = null; a.next(t) }, onClose = { ask.value = null }) }
    }
}

/** 验证码输入行：右侧「获取验证码」，冷却中倒数。 */
@Composable
private fun CodeField(code: MutableState<String>, cooldown: MutableIntState, sending: Boolean, onSend: () -> Unit) {
    // The effect is keyed on the count, so each decrement restarts it. Each run waits one second
    // and subtracts one, giving a countdown that stops at 0; a cooldown of 60 reaches 0 after
    // about 60 seconds.
    LaunchedEffect(cooldown.intValue) {
        if (cooldown.intValue > 0) { delay(1000); cooldown.intValue -= 1 }
    }
    val cd = cooldown.intValue
    KkField(code.value, { code.value = it }, hint = "邮箱验证码", maxLength = 8, keyboard = KeyboardType.Number) {
        Text(
            if (cd > 0) "${cd}s 后重发" else "获取验证码",
            Modifier.tap(enabled = cd == 0 && !sending, onClick = onSend).padding(start = 10.dp),
            color = if (cd > 0 || sending) Kk.hint else Kk.purpleDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/** 三个认证页共用的表单状态：拼图请求、邮箱、验证码、密码与发码冷却。 */
private class AuthForm(email: String) {
    /**
     * A non-null ask is what makes AuthPage show the puzzle sheet, and it holds the scene plus the
     * continuation to run on pass.
     */
    val ask = mutableStateOf<PuzzleAsk?>(null)
    val email = mutableStateOf(email)
    val code = mutableStateOf("")
    val password = mutableStateOf("")
    val cooldown = mutableIntStateOf(0)
    /**
     * The password-reset submit refuses to run while this is null.
     */
    val codeToken = mutableStateOf<String?>(null)
    /**
     * sending is set true here when a puzzle passes and is handed to the scene's action together
     * with cooldown and codeToken.
     */
    val sending = mutableStateOf(false)

    /** 验证码行：邮箱不能空，然后出拼图，通过后在 [scope] 里由 [send] 发码。 */
    @Composable
    fun CodeRow(app: AppState, scope: CoroutineScope, scene: String, send: suspend (String) -> Unit) =
        CodeField(code, cooldown, sending.value) {
            // A blank email stops here with a toast. Otherwise the puzzle is requested, and
            // sending flips to true only after the puzzle passes.
            if (email.value.isBlank()) app.toast("先填邮箱")
            else ask.value = PuzzleAsk(scene) { t -> sending.value = true; scope.launch { send(t) } }
        }
}

@Composable
fun LoginScreen(app: AppState) {
    val scope = rememberCoroutineScope()
    // The form survives recomposition and starts with the last email that signed in successfully.
    val f = remember { AuthForm(Store.lastEmail) }
    var byCode by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    AuthPage(app, "登录看客精灵", f.ask) {
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // The two tabs switch byCode, and the selected tab is drawn in ink while the other
            // uses the hint colour.
            listOf("密码登录" to false, "验证码登录" to true).forEach { (label, mode) ->
                Text(
                    label, Modifier.tap { byCode = mode },
                    color = if (byCode == mode) Kk.ink else Kk.hint, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        // Each change is trimmed, so leading or trailing spaces never stay in the email.
        KkField(f.email.value, { f.email.value = it.trim() }, hint = "邮箱", keyboard = KeyboardType.Email)
        Spacer(Modifier.height(12.dp))
        // In code mode the code row replaces the password field and uses the login scene.
        if (byCode) f.CodeRow(app, scope, "login") { t -> LoginSendCodeAction(app, t, f.email, f.cooldown, f.codeToken, f.sending).run() }
        else KkField(f.password.value, { f.password.value = it }, hint = "密码", password = true)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            // The value returned for app is invoked here to draw the link at the right edge.
            LoginForgotPasswordLink(app)()
        }
        Spacer(Modifier.height(20.dp))
        // busy is set before the launch and cleared in finally, so the spinner stops after both
        // success and failure.
        KkButton("登录", onClick = {
            busy = true
            scope.launch {
                try {
                    // The code is trimmed, while the password is sent exactly as typed.
                    val body = if (byCode) Api.body("email" to f.email.value, "code" to f.code.value.trim())
                    else Api.body("email" to f.email.value, "password" to f.password.value)
                    auth(app, if (byCode) "/api/v1/auth/login-code" else "/api/v1/auth/login", f.email.value, body)
                } catch (e: Exception) {
                    app.fail(e)
                } finally { busy = false }
            }
        }, modifier = Modifier.fillMaxWidth(), loading = busy,
            enabled = f.email.value.isNotBlank() && (if (byCode) f.code.value.isNotBlank() else f.password.value.isNotEmpty()))
        Spacer(Modifier.height(12.dp))
        KkButton("注册新账号", onClick = { app.go(Route.Register) }, modifier = Modifier.fillMaxWidth(), kind = BtnKind.Outline)
    }
}

@Composable
fun RegisterScreen(app: AppState) {
    val scope = rememberCoroutineScope()
    // Default RegisterCfg values apply while no boot config is available.
    val cfg = app.boot?.register ?: RegisterCfg()
    val f = remember { AuthForm("") }
    val invited = app.invite
    // The field is prefilled once, through remember, with the received invite's code, or empty if
    // there is none.
    var inviteCode by remember { mutableStateOf(invited?.code.orEmpty()) }
    var checked by remember { mutableStateOf<Inviter?>(null) }
    var busy by remember { mutableStateOf(false) }
    // This is true only while the field still equals the received code exactly; any edit makes it
    // false.
    val autoFilled = invited != null && invited.code.isNotEmpty() && inviteCode == invited.code
    // 邀请人：自动填入的用领取结果，手填的去查一下
    LaunchedEffect(inviteCode, autoFilled) {
        // A keystroke restarts the effect and cancels the pending run during the 400ms wait, so
        // fast typing leads to a single lookup after the last change. A blank or auto-filled code
        // skips the lookup.
        checked = null
        if (inviteCode.isBlank() || autoFilled) return@LaunchedEffect
        delay(400)
        // A failed lookup or an unknown code leaves checked null, so no inviter line is shown.
        checked = runCatching {
            Api.call(InviteCheck.serializer(), "GET", "/api/v1/invite/check", mapOf("code" to inviteCode.trim()), null, null).inviter
        }.getOrNull()
    }
    // An auto-filled code takes its inviter from the received invite; a typed code takes it from
    // the lookup.
    val inviter = if (autoFilled) invited?.inviter else checked

    AuthPage(app, "注册看客精灵", f.ask) {
        KkField(f.email.value, { f.email.value = it.trim() }, hint = "邮箱", keyboard = KeyboardType.Email)
        Spacer(Modifier.height(12.dp))
        // The code row appears only when the config requires an email code. The request still
        // carries code, trimmed, which is empty when the row was hidden.
        if (cfg.requireEmailCode) {
            f.CodeRow(app, scope, "register") { t -> RegisterSendCodeAction(app, t, f.email, f.cooldown, f.codeToken, f.sending).run() }
            Spacer(Modifier.height(12.dp))
        }
        KkField(f.password.value, { f.password.value = it }, hint = "密码（至少 ${cfg.passwordMinLen} 位）", password = true)
        Spacer(Modifier.height(12.dp))
        // The invite code is trimmed on every change and capped at 32 characters.
        KkField(inviteCode, { inviteCode = it.trim() }, hint = if (cfg.requireInviteCode) "邀请码（必填）" else "邀请码（选填）", maxLength = 32)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            with(RegisterAutoFilledTag(autoFilled)) { invoke() }
            if (inviter != null) Text("邀请人：${inviter.nickname}", color = Kk.sub, fontSize = 13.sp)
        }
        Spacer(Modifier.height(20.dp))
        KkButton("注册", onClick = {
            when {
                // The length and required-invite rules are checked on tap and answered with a
                // toast. The enabled rule below only checks for an email, a non-empty password
                // and, when required, a code.
                f.password.value.length < cfg.passwordMinLen -> app.toast("密码至少 ${cfg.passwordMinLen} 位")
                cfg.requireInviteCode && inviteCode.isBlank() -> app.toast("请填写邀请码")
                else -> {
                    busy = true
                    scope.launch {
                        try {
                            auth(app, "/api/v1/auth/register", f.email.value, Api.body(
                                "email" to f.email.value, "code" to f.code.value.trim(), "password" to f.password.value,
                                "invite_code" to inviteCode.trim(),
                            ))
                        } catch (e: Exception) {
                            app.fail(e)
                        } finally { busy = false }
                    }
                }
            }
        }, modifier = Modifier.fillMaxWidth(), loading = busy,
            enabled = f.email.value.isNotBlank() && f.password.value.isNotEmpty() && (!cfg.requireEmailCode || f.code.value.isNotBlank()))
        Spacer(Modifier.height(12.dp))
        Text(
            "已有账号？去登录", Modifier.align(Alignment.CenterHorizontally).tap { app.reset(Route.Login) },
            color = Kk.purpleDeep, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun ResetScreen(app: AppState) {
    val scope = rememberCoroutineScope()
    // The email is prefilled from the last successful sign-in, as on the login screen.
    val f = remember { AuthForm(Store.lastEmail) }
    val busy = remember { mutableStateOf(false) }

    AuthPage(app, "找回密码", f.ask) {
        KkField(f.email.value, { f.email.value = it.trim() }, hint = "邮箱", keyboard = KeyboardType.Email)
        Spacer(Modifier.height(12.dp))
        f.CodeRow(app, scope, "reset") { t -> ResetSendCodeAction(app, t, f.email, f.cooldown, f.codeToken, f.sending).run() }
        Spacer(Modifier.height(12.dp))
        KkField(f.password.value, { f.password.value = it }, hint = "新密码", password = true)
        Spacer(Modifier.height(20.dp))
        // Submitting needs the codeToken kept in the form; without one, the user is asked to fetch
        // a code first.
        KkButton("改好了，去登录", onClick = {
            val t = f.codeToken.value
            if (t == null) app.toast("先获取验证码")
            else {
                // busy is set here and handed to ResetPasswordAction together with the email,
                // code, password and token fields.
                busy.value = true
                scope.launch { ResetPasswordAction(t, app, f.email, f.code, f.password, f.codeToken, busy).run() }
            }
        }, modifier = Modifier.fillMaxWidth(), loading = busy.value,
            enabled = f.email.value.isNotBlank() && f.code.value.isNotBlank() && f.password.value.isNotEmpty())
    }
}
