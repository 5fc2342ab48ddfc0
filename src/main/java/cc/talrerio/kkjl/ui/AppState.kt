/*
 * Holds the app-wide Compose state and drives startup: start() listens for API events and either
 * waits for first-install consent or runs boot(). boot() fetches startup info, checks the privacy
 * version, claims invites, sets the update gates, picks the first route, keeps the splash up for
 * about 0.9 s, and then starts unread polling. Navigation is a snapshot list used as a stack.
 * Login, logout and session expiry all reset that stack and clear or set the stored token. Errors
 * from calls go through fail() and toast(), which show a short message that hides itself after a
 * delay.
 */
package cc.talrerio.kkjl.ui

import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import cc.talrerio.kkjl.core.Device
import cc.talrerio.kkjl.core.InviteReader
import cc.talrerio.kkjl.core.Store
import cc.talrerio.kkjl.net.Api
import cc.talrerio.kkjl.net.ApiEvent
import cc.talrerio.kkjl.net.ApiException
import cc.talrerio.kkjl.net.BootInfo
import cc.talrerio.kkjl.net.InviteResp
import cc.talrerio.kkjl.net.Ping
import cc.talrerio.kkjl.net.Profile
import cc.talrerio.kkjl.net.UpdateInfo
import cc.talrerio.kkjl.net.VersionResp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Written to Store.consentVersion when the user agrees; a stored 0 means no agreement yet, which
 * start() treats as a first install.
 */
const val LOCAL_CONSENT_VERSION = 1

/**
 * 应用全局状态：启动引导(boot)、导航栈、未读数、轻提示、会话失效、版本检查、邀请、协议同意。
 */
class AppState(private val scope: CoroutineScope) {

    /** 启动阶段三态：闪屏 / 隐私首装 / 主界面 */
    enum class Phase { Splash, Consent, Ready }

    // ── 启动 / 引导 ──
    var phase by mutableStateOf(Phase.Splash)
    /**
     * Non-null only after a failed boot(); retryBoot() clears it before trying again.
     */
    var bootError by mutableStateOf<String?>(null)
    var boot by mutableStateOf<BootInfo?>(null)

    // ── 登录态 ──
    var profile by mutableStateOf<Profile?>(null)
    /**
     * Refreshed from both the ping loop and loadProfile(), and set back to 0 on logout or session
     * end.
     */
    var unread by mutableLongStateOf(0L)

    /** 主界面底栏选中 */
    var tab by mutableIntStateOf(0)

    // ── 轻提示 ──
    var toast by mutableStateOf<String?>(null)
    /**
     * Timer that hides the current toast; replaced on each toast() call.
     */
    private var toastJob: Job? = null

    // ── 版本检查 ──
    var update by mutableStateOf<UpdateInfo?>(null)
    /**
     * Set from boot, checkUpdate or an ApiEvent.MustUpdate; unlike update, it is never gated by
     * the skipped version.
     */
    var forceUpdate by mutableStateOf<UpdateInfo?>(null)

    // ── 登录失效 ──
    var sessionEnded by mutableStateOf<String?>(null)

    // ── 邀请注册 ──
    var invite by mutableStateOf<InviteResp?>(null)

    // ── 隐私政策更新告知（协议版本提升）──
    var consentUpdate by mutableStateOf(false)

    /**
     * Derived on every read from the stored token, so setting or clearing Store.token changes it
     * immediately.
     */
    val loggedIn: Boolean get() = Store.token != null

    // ── 路由栈 ──
    val stack: SnapshotStateList<Route> = mutableStateListOf<Route>()
    val top: Route? get() = stack.lastOrNull()
    fun go(r: Route) { stack.add(r) }
    /** 返回上一页；栈顶已到根则返回 false（让系统退出）。仅剩 Web 页时清栈。 */
    fun back(): Boolean {
        // Pops one page while at least two remain; with one page left, the branch below decides.
        if (stack.size > 1) { stack.removeAt(stack.lastIndex); return true }
        // A lone Web page is cleared and reported as handled; a lone non-Web page, or an empty
        // stack, returns false.
        return if (top is Route.Web) { stack.clear(); true } else false
    }
    fun reset(r: Route) { stack.clear(); stack.add(r) }

    /**
     * Launches two independent coroutines in scope, so event collection runs for the scope's
     * lifetime alongside the startup path.
     */
    fun start() {
        // 全局事件：会话失效 → 回登录；强制更新 → 拦截
        scope.launch {
            // MustUpdate without info keeps any existing forceUpdate, or else falls back to a
            // placeholder with versionCode 0 and force = true, so the block always engages.
            Api.events.collect { ev ->
                when (ev) {
                    is ApiEvent.SessionEnded -> onSessionEnded(ev.msg)
                    is ApiEvent.MustUpdate -> forceUpdate = ev.info ?: forceUpdate ?: UpdateInfo(0, "", force = true)
                }
            }
        }
        // 三态引导：同意版本=0(首装) → 短暂闪屏后弹隐私窗，不发网络请求；已同意则直接 boot()
        scope.launch {
            // Taken before boot() so that its network time counts toward the 0.9 s splash minimum.
            val t0 = System.currentTimeMillis()
            if (Store.consentVersion == 0) {
                // On first install, no request is made: after 700 ms the consent dialog is shown,
                // and boot() waits for agreeConsent().
                delay(700)
                phase = Phase.Consent
            } else {
                boot(t0)
            }
        }
    }

    /**
     * Set only by agreeConsent(); it makes boot() record the server's privacy version silently
     * instead of raising consentUpdate.
     */
    private var justAgreed = false

    /** 用户在闪屏同意弹窗点同意：记录同意版本 → 回闪屏 → 引导 */
    fun agreeConsent() {
        Store.consentVersion = LOCAL_CONSENT_VERSION
        justAgreed = true
        phase = Phase.Splash
        // boot() is called without t0, so there is no extra splash delay after the dialog.
        scope.launch { boot() }
    }

    private var pingJob: Job? = null
    /** 前后台：退后台停轮询，回前台再开 */
    private var foreground = true
    fun setForeground(fg: Boolean) {
        foreground = fg
        if (fg) { startPing() } else { pingJob?.cancel() }
    }

    /**
     * Cancels any existing loop first, so repeated calls keep a single poller; nothing starts
     * while backgrounded or during the consent phase.
     */
    private fun startPing() {
        pingJob?.cancel()
        if (!foreground || phase == Phase.Consent) return
        pingJob = scope.launch {
            while (isActive) {
                // The interval is clamped to 10–600 s: no boot info gives 30, a server value of 5
                // becomes 10, and 9999 becomes 600.
                var sec = (boot?.pingSeconds ?: 30).coerceIn(10, 600)
                // While logged out, the loop only sleeps; a failed ping keeps the boot-derived
                // interval for this round.
                if (loggedIn) {
                    try {
                        val p = Api.call(Ping.serializer(), "GET", "/api/v1/me/ping", emptyMap(), null, null)
                        unread = p.unread
                        sec = p.pingSeconds.coerceIn(10, 600)
                    } catch (e: Exception) {
                    }
                }
                delay(sec * 1000L)
            }
        }
    }
    fun retryBoot() { bootError = null; scope.launch { boot() } }

    /** 引导：取启动信息；失败记 bootError 留在闪屏。t0 为闪屏出现时刻（0 则不设下限） */
    private suspend fun boot(t0: Long = 0L) {
        // On failure, the phase stays Splash and bootError holds the message; nothing after this
        // point runs.
        val b = try {
            Api.call(BootInfo.serializer(), "GET", "/api/v1/app/boot", emptyMap(), null, null)
        } catch (e: Exception) {
            bootError = (e as? ApiException)?.message ?: "启动失败，请稍后再试"
            return
        }
        Api.syncClock(b.serverTime)
        boot = b
        // 隐私政策：服务端版本高于已同意 → 提示更新
        b.agreements.firstOrNull { it.slug == "privacy" }?.let { a ->
            if (a.version > Store.consentVersion) {
                // 本轮刚同意 → 直接记为此版，不再提示
                if (justAgreed) Store.consentVersion = a.version else consentUpdate = true
            }
        }
        // 设备统计：每日一次
        scope.launch { hello() }
        // 版本门：强制更新立刻拦截；可跳过的更新在未被跳过时提示
        b.update?.let { u ->
            if (u.force) forceUpdate = u
            else if (u.versionCode > Store.skippedUpdate) update = u
        }
        // A logged-in user goes to Main and loads the profile before the splash ends; otherwise
        // invites are resolved first so the route can depend on them.
        if (loggedIn) { reset(Route.Main); loadProfile() }
        else {
            claimApkInvite(); loadInvite() // 剪贴板口令不在此领取，见 tryClipboard
            // Register is chosen only when an invite names an inviter and no user id was ever
            // stored, for example after a fresh install.
            reset(if (invite?.inviter != null && Store.userId == 0L) Route.Register else Route.Login)
        }
        // 闪屏下限 ≈0.9s
        val dt = System.currentTimeMillis() - t0
        // With t0 = 0 (retry or after consent), dt is the whole epoch time, pad is negative, and
        // there is no delay; with dt = 300 ms, it waits 600 ms.
        val pad = 900 - dt
        if (pad > 0) delay(pad)
        phase = Phase.Ready
        // Polling and the clipboard check come only after phase becomes Ready, because
        // tryClipboard() requires Ready.
        startPing()
        // 已在前台持有焦点时立即试一次剪贴板
        if (windowFocused) tryClipboard(Device.appCtx)
    }

    /**
     * Set from outside this class; boot() reads it to decide whether to check the clipboard right
     * away.
     */
    var windowFocused = false

    fun acceptConsentUpdate() {
        // Does nothing, and leaves consentUpdate set, when there is no boot info or no privacy
        // agreement.
        boot?.agreements?.firstOrNull { it.slug == "privacy" }?.let { Store.consentVersion = it.version; consentUpdate = false }
    }

    /**
     * 设备统计：每天至多发一次，附带机型、系统版本与环境检测结果。
     */
    private suspend fun hello() {
        // The day is an eight-digit string in the device's default time zone, so the once-a-day
        // limit follows local midnight.
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        if (Store.helloDay == today) return // 今天已发
        val e = Device.detect()
        val body = Api.body(
            "brand" to Build.BRAND, "model" to Build.MODEL, "os_version" to Build.VERSION.RELEASE, "sdk_int" to Build.VERSION.SDK_INT,
            "env" to JsonObject(e.flags.mapValues { JsonPrimitive(it.value) }),
            "env_details" to JsonObject(e.details.mapValues { JsonPrimitive(it.value) })
        )
        try {
            Api.call(
                JsonElement.serializer(), "POST", "/api/v1/device/hello", emptyMap(),
                Api.json.encodeToString(JsonElement.serializer(), body).toByteArray(), "application/json"
            )
            // 仅在请求成功后才记为已发，失败则下次重试
            Store.helloDay = today
        } catch (ex: Exception) {
        }
    }

    // ── 邀请：安装包内置邀请码（只领一次）──
    private suspend fun claimApkInvite() {
        // Once done, the APK is never read again; a package without a code is marked done at once.
        if (Store.apkInviteDone) return
        val code = InviteReader.fromApk(Device.appCtx)
        if (code == null) { Store.apkInviteDone = true; return } // 这包没带邀请
        try {
            invite = Api.call(
                InviteResp.serializer(), "POST", "/api/v1/invite/claim", emptyMap(),
                Api.json.encodeToString(JsonElement.serializer(), Api.body("code" to code, "source" to "apk")).toByteArray(),
                "application/json"
            )
            Store.apkInviteDone = true
        } catch (e: ApiException) {
            // 明确业务拒收(code>0)也锁死；其余留待重试
            if (e.code > 0) Store.apkInviteDone = true
        }
    }

    // ── 邀请：预填（无副作用）──
    suspend fun loadInvite() {
        try {
            val r = Api.call(InviteResp.serializer(), "GET", "/api/v1/invite/prefill", emptyMap(), null, null)
            // An empty code from prefill leaves any invite already claimed in place.
            if (r.code.isNotEmpty()) invite = r
        } catch (e: Exception) {
        }
    }

    /**
     * 邀请-剪贴板口令：仅在已同意、未登录、未领过且界面就绪时读取一次。
     * 读到且与当前邀请不同则领取；领取成功后清空剪贴板，并在登录页时转到注册页。
     */
    fun tryClipboard(ctx: Context) {
        // Every condition must hold: consent given, never tried before, logged out, and the UI
        // Ready.
        if (Store.consentVersion == 0 || Store.clipboardInviteDone || loggedIn || phase != Phase.Ready) return
        // Marked before reading, so an empty clipboard or a failed claim still uses up the single
        // attempt.
        Store.clipboardInviteDone = true // 只读一次，不论领取结果
        val code = InviteReader.fromClipboard(ctx) ?: return
        // Skips a second claim for the code that is already the current invite.
        if (invite?.code == code) return // 已是当前邀请
        scope.launch {
            try {
                val r = Api.call(
                    InviteResp.serializer(), "POST", "/api/v1/invite/claim", emptyMap(),
                    Api.json.encodeToString(JsonElement.serializer(), Api.body("code" to code, "source" to "clipboard")).toByteArray(),
                    "application/json"
                )
                if (r.code.isNotEmpty()) {
                    invite = r
                    // 用完清空剪贴板，防止口令残留
                    runCatching {
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The clipboard is cleared only on SDK 28 or later; on older versions the
                        // code stays.
                        if (Build.VERSION.SDK_INT >= 28) cm.clearPrimaryClip()
                    }
                    // Moves to Register only when the user is still on the Login page, so other
                    // screens are not interrupted.
                    if (top == Route.Login && Store.userId == 0L) go(Route.Register)
                }
            } catch (e: Exception) {
            }
        }
    }

    fun onLoggedIn(token: String, userId: Long) {
        // The token is stored before startPing(), so the loop's loggedIn check passes on its first
        // round.
        Store.token = token; Store.userId = userId; sessionEnded = null
        tab = 0 // 登录后从首页起
        reset(Route.Main)
        scope.launch { loadProfile() }
        startPing()
    }

    suspend fun loadProfile() {
        try {
            val p = Api.call(Profile.serializer(), "GET", "/api/v1/me", emptyMap(), null, null)
            profile = p
            unread = p.unread
        } catch (e: Exception) {
            // Errors go through fail(), which stays silent for session codes once sessionEnded is
            // set.
            fail(e)
        }
    }

    private fun onSessionEnded(msg: String) {
        // Because the token is cleared below, repeated session events after the first are ignored.
        if (!loggedIn) return // 未登录，忽略
        Store.token = null; profile = null; unread = 0
        sessionEnded = msg.ifEmpty { "登录已失效，请重新登录" }
        reset(Route.Login)
    }

    fun logout() {
        scope.launch {
            try {
                Api.call(
                    JsonElement.serializer(), "POST", "/api/v1/auth/logout", emptyMap(),
                    Api.json.encodeToString(JsonElement.serializer(), JsonObject(emptyMap())).toByteArray(),
                    "application/json"
                )
            } catch (e: Exception) {
            }
            // The local logout happens only after the request finishes, whether it succeeded or
            // failed, so the request is sent while the token is still stored.
            Store.token = null; profile = null; unread = 0
            reset(Route.Login)
        }
    }

    fun toast(msg: String) {
        toast = msg
        toastJob?.cancel()
        // Cancelling the previous timer gives each new message the full 2.2 s.
        toastJob = scope.launch { delay(2200); toast = null }
    }

    fun fail(e: Throwable) {
        if (e is ApiException) {
            // After a session has ended, further session errors show nothing; code 40303 never
            // shows a toast.
            if (e.code in Api.SESSION_CODES && sessionEnded != null) return
            if (e.code == 40303) return // 静默
            toast(e.message)
        } else toast("出了点问题，请稍后再试")
    }

    fun checkUpdate(manual: Boolean, done: (UpdateInfo?) -> Unit = {}) {
        scope.launch {
            try {
                val r = Api.call(VersionResp.serializer(), "GET", "/api/v1/app/version", emptyMap(), null, null)
                val u = r.update
                if (u != null) {
                    // A manual check shows optional updates even for a skipped version code;
                    // automatic checks respect Store.skippedUpdate.
                    if (u.force) forceUpdate = u else if (manual || u.versionCode > Store.skippedUpdate) update = u
                } else if (manual) toast("已经是最新版本")
                // done receives the update or null, including when the call fails.
                done(u)
            } catch (e: Exception) {
                if (manual) fail(e)
                done(null)
            }
        }
    }

    /** 可跳过更新：点"跳过"→记版本码，以后同版本不再弹 */
    fun skipUpdate(u: UpdateInfo) { Store.skippedUpdate = u.versionCode; update = null }

    /** 当前 App 版本展示 */
    val versionLabel: String get() = "0.1.3（4）"

    /** 协议正文 H5 链接 */
    fun agreementUrl(slug: String): String = "${Api.base}/agreement/$slug?embed=1"

    /** 启动信息下发的协议标题（无则用回退名） */
    fun agreementTitle(slug: String): String =
        boot?.agreements?.firstOrNull { it.slug == slug }?.title ?: if (slug == "privacy") "隐私政策" else "用户协议"
}
