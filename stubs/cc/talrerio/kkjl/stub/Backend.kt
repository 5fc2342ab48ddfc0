// Stand-in for the app's own HTTP backend, which cannot be had here: a small working replacement on
// the JDK's HTTP server, serving only what the app calls. Tests and StartApp start it in-process on a
// free port of this machine and point Api.base at it.
package cc.talrerio.kkjl.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** A business error: answered in the envelope with this code and message. */
class Refused(val code: Int, msg: String, val data: JsonElement = JsonNull) : Exception(msg)

class Backend(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    // ── settings a run or test may change ──
    var privacyVersion = 1
    var userVersion = 1
    var latestCode = 4            // newest build offered
    var latestName = "0.1.3"
    var minCode = 0               // builds below this must update
    var advertisedSha: String? = null // when set, UpdateInfo carries this instead of the package's real hash
    var apk: ByteArray = Random.nextBytes(200_000)
    var pingSeconds = 30
    var requireInviteCode = false
    var requireEmailCode = true
    var passwordMinLen = 8
    var bare502Path: String? = null   // this path is answered with a bare 502, no envelope
    val cooldownSeconds = 60

    // ── what a person would see elsewhere: requests, mails, recorded visits ──
    val log = CopyOnWriteArrayList<String>()
    /** Codes "sent by mail": (e-mail, code). */
    val mails = CopyOnWriteArrayList<Pair<String, String>>()
    val hellos = CopyOnWriteArrayList<String>()

    class User(val id: Long, val email: String, var pwHash: String, var nickname: String, val inviteCode: String,
               val inviterId: Long?, val createdAt: String, var avatarUrl: String = "")
    class Notice(val id: Long, val userId: Long, val title: String, val body: String, val createdAt: String, var read: Boolean = false)
    class Captcha(val scene: String, val gapX: Int)

    val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, Long>()
    private val notices = mutableListOf<Notice>()
    private val captchas = mutableMapOf<String, Captcha>()
    private val captchaTokens = mutableMapOf<String, String>()   // token -> scene
    private val codes = mutableMapOf<String, String>()           // "scene|email" -> code
    private val lastSent = mutableMapOf<String, Long>()
    private val landingVisits = mutableMapOf<String, String>()   // address -> invite code
    private val avatars = mutableMapOf<String, ByteArray>()
    private var nextId = 1000L
    private var nextNotice = 1L

    fun start(): Backend { server.createContext("/") { handle(it) }; server.start(); return this }
    fun stop() = server.stop(0)

    /** The gap's x of an open puzzle, as a person would see it. */
    @Synchronized fun gapOf(id: String): Int? = captchas[id]?.gapX
    @Synchronized fun lastPuzzle(): String? = captchas.keys.lastOrNull()
    @Synchronized fun lastCode(email: String): String = mails.last { it.first == email }.second
    fun landingBase() = "$base/i"

    /** Adds a notice to the user's inbox. */
    @Synchronized fun notify(userId: Long, title: String, body: String) {
        notices += Notice(nextNotice++, userId, title, body, now())
    }

    // ── HTTP ──
    private fun handle(ex: HttpExchange) = synchronized(this) {
        val path = ex.requestURI.path
        log += "${ex.requestMethod} $path" + (ex.requestHeaders.getFirst("Range")?.let { " Range=$it" } ?: "")
        val body = ex.requestBody.readBytes()
        try {
            when {
                path == bare502Path -> raw(ex, 502, "text/plain", "bad gateway".toByteArray())
                path.startsWith("/api/v1/") -> api(Req(ex, body))
                path.startsWith("/agreement/") -> page(ex, agreementPage(path.removePrefix("/agreement/")))
                path.startsWith("/i/") -> {
                    val code = path.removePrefix("/i/")
                    users.firstOrNull { it.inviteCode == code }?.let { landingVisits[ex.remoteAddress.address.hostAddress] = code }
                    page(ex, "<h1>看客精灵</h1><p>复制口令打开 App：kkjl:$code</p>")
                }
                path == "/download/kkjl-$latestCode.apk" -> download(ex)
                path.startsWith("/avatar/") && avatars.containsKey(path) -> raw(ex, 200, "image/jpeg", avatars.getValue(path))
                else -> raw(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            raw(ex, 500, "text/plain", e.toString().toByteArray())
        }
    }

    private fun raw(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun page(ex: HttpExchange, html: String) =
        raw(ex, 200, "text/html; charset=utf-8", "<!doctype html><meta charset=utf-8><body>$html</body>".toByteArray())

    private fun agreementPage(slug: String) = when (slug) {
        "user" -> "<h1>用户协议</h1><p>版本 $userVersion</p>"
        "privacy" -> "<h1>隐私政策</h1><p>版本 $privacyVersion</p>"
        else -> throw Refused(40400, "没有这份协议")
    }

    /** The update package, honouring "Range: bytes=N-" with 206. */
    private fun download(ex: HttpExchange) {
        val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
        if (from >= apk.size) return raw(ex, 416, "application/octet-stream", ByteArray(0))
        if (from > 0) ex.responseHeaders.set("Content-Range", "bytes $from-${apk.size - 1}/${apk.size}")
        val part = apk.copyOfRange(from, apk.size)
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        ex.sendResponseHeaders(if (from > 0) 206 else 200, part.size.toLong())
        ex.responseBody.use { it.write(part) }
    }

    class Req(val ex: HttpExchange, bytes: ByteArray) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        val type: String = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val raw = bytes
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val json: JsonObject by lazy {
            if (type.startsWith("application/json") && bytes.isNotEmpty()) Json.parseToJsonElement(String(bytes)).jsonObject else JsonObject(emptyMap())
        }
        fun str(k: String) = json[k]?.jsonPrimitive?.contentOrNull.orEmpty()
        fun header(k: String): String = ex.requestHeaders.getFirst(k).orEmpty()
        val build: Int get() = header("X-App-Build").toIntOrNull() ?: 0
    }

    private fun api(r: Req) {
        val (code, msg, data) = try {
            Triple(0, "", route(r))
        } catch (e: Refused) {
            Triple(e.code, e.message.orEmpty(), e.data)
        }
        if (code != 0) log += "  -> $code $msg"
        val env = buildJsonObject { put("code", code); put("msg", msg); put("data", data) }
        raw(r.ex, 200, "application/json; charset=utf-8", env.toString().toByteArray())
    }

    private fun route(r: Req): JsonElement {
        val p = r.path.removePrefix("/api/v1")
        // Every answer but boot and the version check says so when this build is too old.
        if (r.build < minCode && p != "/app/boot" && p != "/app/version") throw Refused(42601, "当前版本太旧了", offer(r.build) ?: JsonNull)
        return when ("${r.method} $p") {
            "GET /app/boot" -> buildJsonObject {
                put("server_time", System.currentTimeMillis())
                put("register", buildJsonObject {
                    put("require_invite_code", requireInviteCode); put("require_email_code", requireEmailCode)
                    put("password_min_len", passwordMinLen)
                })
                put("agreements", buildJsonArray {
                    add(agreement("user", "用户协议", userVersion)); add(agreement("privacy", "隐私政策", privacyVersion))
                })
                put("update", offer(r.build) ?: JsonNull)
                put("ping_seconds", pingSeconds)
                put("landing_base", landingBase())
            }
            "GET /app/version" -> buildJsonObject { put("update", offer(r.build) ?: JsonNull) }
            "POST /device/hello" -> {
                val key = r.header("X-Device-Id") + "|" + LocalDate.now()
                if (key !in hellos) hellos += key
                JsonObject(emptyMap())
            }
            "POST /invite/claim" -> {
                val inviter = users.firstOrNull { it.inviteCode == r.str("code") } ?: throw Refused(40401, "邀请码不存在")
                invite(inviter, r.str("source"))
            }
            "GET /invite/prefill" -> landingVisits[r.ex.remoteAddress.address.hostAddress]
                ?.let { c -> invite(users.first { it.inviteCode == c }, "landing") } ?: JsonObject(emptyMap())
            "GET /invite/check" -> buildJsonObject {
                put("inviter", users.firstOrNull { it.inviteCode == r.query["code"] }?.let { inviterJson(it) } ?: JsonNull)
            }
            "POST /captcha/new" -> newPuzzle(r.str("scene"))
            "POST /captcha/verify" -> verifyPuzzle(r)
            "POST /auth/send-code" -> sendCode(r)
            "POST /auth/register" -> register(r)
            "POST /auth/login" -> {
                val u = users.firstOrNull { it.email == r.str("email") }
                if (u == null || u.pwHash != hash(r.str("password"))) throw Refused(40003, "邮箱或密码不对")
                session(u)
            }
            "POST /auth/login-code" -> {
                val u = users.firstOrNull { it.email == r.str("email") } ?: throw Refused(40402, "这个邮箱还没注册")
                takeCode("login", u.email, r.str("code"))
                session(u)
            }
            "POST /auth/reset-password" -> {
                val u = users.firstOrNull { it.email == r.str("email") } ?: throw Refused(40402, "这个邮箱还没注册")
                checkPassword(r.str("password"))
                takeCode("reset", u.email, r.str("code"))
                u.pwHash = hash(r.str("password"))
                sessions.values.removeAll { it == u.id }   // every session of this user ends
                JsonObject(emptyMap())
            }
            else -> me(r, p, user(r))
        }
    }

    /** Endpoints of the logged-in user. */
    private fun me(r: Req, p: String, u: User): JsonElement = when ("${r.method} $p") {
        "GET /me" -> profile(u)
        "GET /me/ping" -> buildJsonObject { put("unread", unread(u)); put("ping_seconds", pingSeconds) }
        "POST /auth/logout" -> { sessions.remove(token(r)); JsonObject(emptyMap()) }
        "POST /me/avatar" -> {
            if (!r.type.startsWith("image/jpeg") || r.raw.size < 4 || r.raw[0] != 0xFF.toByte() || r.raw[1] != 0xD8.toByte())
                throw Refused(40005, "只收 JPEG 图片")
            val path = "/avatar/${u.id}-${avatars.size + 1}.jpg"
            avatars[path] = r.raw
            u.avatarUrl = base + path
            buildJsonObject { put("avatar_url", u.avatarUrl) }
        }
        "POST /me/nickname" -> {
            val n = r.str("nickname").trim()
            if (n.length !in 2..12) throw Refused(40004, "昵称要 2～12 个字")
            u.nickname = n
            buildJsonObject { put("nickname", n) }
        }
        "GET /messages" -> {
            val limit = r.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20
            val before = r.query["cursor"]?.toLongOrNull() ?: Long.MAX_VALUE
            val mine = notices.filter { it.userId == u.id && it.id < before }.sortedByDescending { it.id }
            val page = mine.take(limit)
            buildJsonObject {
                put("list", buildJsonArray {
                    page.forEach { n ->
                        add(buildJsonObject {
                            put("id", n.id); put("title", n.title); put("body", n.body); put("created_at", n.createdAt); put("read", n.read)
                        })
                    }
                })
                put("next_cursor", if (mine.size > limit) page.last().id.toString() else "")
                put("unread", unread(u))
            }
        }
        "POST /messages/read" -> {
            val all = r.json["all"]?.jsonPrimitive?.contentOrNull == "true"
            val ids = r.json["ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.longOrNull }.orEmpty()
            notices.filter { it.userId == u.id && (all || it.id in ids) }.forEach { it.read = true }
            buildJsonObject { put("unread", unread(u)) }
        }
        else -> throw Refused(40400, "没有这个接口")
    }

    private fun agreement(slug: String, title: String, v: Int) = buildJsonObject {
        put("slug", slug); put("title", title); put("version", v); put("url", "$base/agreement/$slug")
    }

    private fun offer(build: Int): JsonObject? = if (latestCode <= build) null else buildJsonObject {
        put("version_code", latestCode); put("version_name", latestName); put("force", build < minCode)
        put("url", "$base/download/kkjl-$latestCode.apk"); put("size", apk.size)
        put("sha256", advertisedSha ?: sha256(apk)); put("changelog", "修了一些问题，体验更顺滑")
    }

    private fun invite(inviter: User, source: String) = buildJsonObject {
        put("code", inviter.inviteCode); put("source", source); put("inviter", inviterJson(inviter))
    }

    private fun inviterJson(u: User) = buildJsonObject {
        put("id", u.id); put("nickname", u.nickname); put("avatar_url", u.avatarUrl); put("code", u.inviteCode)
    }

    private fun token(r: Req) = r.header("Authorization").removePrefix("Bearer ")
    private fun user(r: Req): User {
        val id = sessions[token(r)] ?: throw Refused(40101, "登录已失效，请重新登录")
        return users.first { it.id == id }
    }

    private fun unread(u: User) = notices.count { it.userId == u.id && !it.read }

    private fun profile(u: User) = buildJsonObject {
        put("id", u.id); put("nickname", u.nickname); put("avatar_url", u.avatarUrl); put("email", u.email)
        put("invite_code", u.inviteCode); put("invite_link", "${landingBase()}/${u.inviteCode}")
        put("inviter_nickname", users.firstOrNull { it.id == u.inviterId }?.nickname.orEmpty())
        put("created_at", u.createdAt); put("unread", unread(u))
    }

    private fun session(u: User): JsonObject {
        val t = randomString(32)
        sessions[t] = u.id
        return buildJsonObject { put("token", t); put("user_id", u.id) }
    }

    // ── puzzle ──
    private fun newPuzzle(scene: String): JsonObject {
        val w = 340; val h = 190; val size = 60
        val gapX = Random.nextInt(size + 20, w - size - 10)
        val y = Random.nextInt(10, h - size - 10)
        val id = randomString(16)
        captchas[id] = Captcha(scene, gapX)
        val (bg, piece) = PuzzleImages.draw(w, h, size, gapX, y)
        return buildJsonObject {
            put("id", id); put("bg", bg); put("piece", piece); put("piece_y", y)
            put("width", w); put("height", h); put("piece_size", size)
        }
    }

    /** One try per puzzle: x within 6 of the gap, with a drag track, gives a one-use token for its scene. */
    private fun verifyPuzzle(r: Req): JsonObject {
        val c = captchas.remove(r.str("id")) ?: throw Refused(40006, "拼图已过期，换一张吧")
        val x = r.json["x"]?.jsonPrimitive?.floatOrNull ?: -1f
        val track = r.json["track"]?.jsonArray.orEmpty()
        if (abs(x - c.gapX) > 6 || track.size < 2) throw Refused(40002, "没对上，已为你换一道")
        val t = randomString(24)
        captchaTokens[t] = c.scene
        return buildJsonObject { put("token", t) }
    }

    // ── codes and accounts ──
    private fun sendCode(r: Req): JsonObject {
        val email = r.str("email").trim().lowercase()
        val scene = r.str("scene")
        if (captchaTokens.remove(r.str("captcha_token")) != scene) throw Refused(40007, "请先完成拼图验证")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refused(40008, "邮箱格式不对")
        val known = users.any { it.email == email }
        if (scene == "register" && known) throw Refused(40901, "这个邮箱已经注册过了")
        if (scene != "register" && !known) throw Refused(40402, "这个邮箱还没注册")
        val key = "$scene|$email"
        val left = cooldownSeconds - (System.currentTimeMillis() - (lastSent[key] ?: 0)) / 1000
        if (left > 0) throw Refused(42901, "发得太频繁了，${left} 秒后再试")
        val code = Random.nextInt(100000, 1000000).toString()
        codes[key] = code; lastSent[key] = System.currentTimeMillis()
        mails += email to code
        return buildJsonObject { put("cooldown", cooldownSeconds) }
    }

    private fun takeCode(scene: String, email: String, code: String) {
        if (code.isEmpty() || codes["$scene|$email"] != code) throw Refused(40001, "验证码不对")
        codes.remove("$scene|$email")
    }

    private fun checkPassword(pw: String) {
        if (pw.length < passwordMinLen) throw Refused(40009, "密码至少 $passwordMinLen 位")
    }

    private fun register(r: Req): JsonObject {
        val email = r.str("email").trim().lowercase()
        if (users.any { it.email == email }) throw Refused(40901, "这个邮箱已经注册过了")
        checkPassword(r.str("password"))
        val ic = r.str("invite_code").trim()
        if (ic.isEmpty() && requireInviteCode) throw Refused(40010, "请填写邀请码")
        val inviter = if (ic.isEmpty()) null else users.firstOrNull { it.inviteCode == ic } ?: throw Refused(40401, "邀请码不存在")
        if (requireEmailCode) takeCode("register", email, r.str("code"))
        return session(addUser(email, r.str("password"), inviter))
    }

    /** Creates an account as registration does, with the welcome notice in its inbox. */
    @Synchronized fun addUser(email: String, password: String, inviter: User? = null): User {
        val id = nextId++
        var code: String
        do code = randomString(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") while (users.any { it.inviteCode == code })
        val u = User(id, email, hash(password), "看客$id", code, inviter?.id, now())
        users += u
        notify(id, "欢迎来到看客精灵", "注册成功，邀请好友一起来攒收益吧。")
        return u
    }

    /** A logged-in session for the user, as a login would give. */
    @Synchronized fun login(u: User): String = session(u)["token"]!!.jsonPrimitive.content

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
    private fun hash(s: String) = sha256(s.toByteArray())
    private fun randomString(n: Int, chars: String = "abcdefghijklmnopqrstuvwxyz0123456789") =
        String(CharArray(n) { chars[Random.nextInt(chars.length)] })

    companion object {
        fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }
}
