/*
 * Sends every backend request through one suspend call on the IO dispatcher. The URL is built from
 * base, path and non-null query values. The request carries version, build, device id,
 * skew-corrected time and bearer-token headers, and the common envelope is unwrapped from the
 * reply. A non-zero code becomes an ApiException, after a session-ended or must-update event is
 * emitted on the events flow for observers. body and element turn plain Kotlin values into JSON
 * request bodies.
 */
package cc.talrerio.kkjl.net

import cc.talrerio.kkjl.core.Device
import cc.talrerio.kkjl.core.Store
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 后端接口。每个应答都是同一个信封 {"code":0,"msg":"","data":...}；code 非 0 抛 ApiException。
 * 连不上、或 HTTP 错误不带信封时，抛 code 为 -1 的 ApiException。
 * 请求带登录令牌、App 版本与设备标识。
 */
object Api {
    /** 后端地址，启动时取自字符串资源 api_base（已设置则保留）。 */
    var base: String = ""

    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    /**
     * There is no replay and 8 extra buffer slots, so emit does not wait for collectors until 8
     * events are pending. With no collector, events are simply dropped.
     */
    private val _events = MutableSharedFlow<ApiEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<ApiEvent> = _events

    /** 会话失效（令牌未知、过期、被挤下线、账号被停用） */
    val SESSION_CODES = setOf(40101, 40102, 40103, 40301)
    /** 当前版本太旧，必须更新；data 为 UpdateInfo */
    const val MUST_UPDATE = 42601

    private val client by lazy { OkHttpClient() }
    fun httpClient(): OkHttpClient = client

    /**
     * This is server time minus local time, in milliseconds. For example, a server time of 1000500
     * against a local time of 1000000 gives 500, so X-Time is sent as local time plus 500. A
     * non-positive serverTime leaves the skew unchanged.
     */
    private var clockSkew = 0L
    /** 以服务端时间（毫秒）校准本地时钟，请求头 X-Time 用校准后的时间。 */
    fun syncClock(serverTime: Long) { if (serverTime > 0) clockSkew = serverTime - System.currentTimeMillis() }

    private val pkg by lazy { Device.appCtx.packageManager.getPackageInfo(Device.appCtx.packageName, 0) }
    fun appVersion(): String = pkg.versionName ?: ""
    @Suppress("DEPRECATION")
    fun appBuild(): Int = pkg.versionCode

    fun body(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to element(v) })

    /**
     * Iterables are converted element by element, and any other type falls back to its toString as
     * a JSON string.
     */
    private fun element(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Iterable<*> -> JsonArray(v.map { element(it) })
        else -> JsonPrimitive(v.toString())
    }

    /**
     * This reified form encodes the optional JSON body to bytes, sends it as application/json and
     * uses no query parameters.
     */
    suspend inline fun <reified T> call(method: String, path: String, body: JsonElement? = null): T =
        call(serializer<T>(), method, path, emptyMap(), body?.let { json.encodeToString(JsonElement.serializer(), it).toByteArray() }, "application/json")

    suspend fun <T> call(
        ser: KSerializer<T>, method: String, path: String, query: Map<String, Any?>, body: ByteArray?, contentType: String?,
    ): T = withContext(Dispatchers.IO) {
        // Trailing slashes on base are dropped before path is appended, and null query values are
        // skipped.
        val url = (base.trimEnd('/') + path).toHttpUrl().newBuilder()
            .apply { query.forEach { (k, v) -> if (v != null) addQueryParameter(k, v.toString()) } }.build()
        val req = Request.Builder().url(url)
            .header("X-App-Version", appVersion())
            .header("X-App-Build", appBuild().toString())
            .header("X-Device-Id", Device.id())
            .header("X-Time", (System.currentTimeMillis() + clockSkew).toString())
            .apply { Store.token?.let { header("Authorization", "Bearer $it") } }
            .method(method, body?.toRequestBody((contentType ?: "application/octet-stream").toMediaType()))
            .build()
        val text = try {
            client.newCall(req).execute().use { r ->
                val s = r.body?.string().orEmpty()
                // A failed HTTP status still passes through when the body starts with a brace, so
                // the server's own code and msg are used. Otherwise the failure counts as a
                // network error.
                if (!r.isSuccessful && !s.startsWith("{")) throw IOException("HTTP ${r.code}")
                s
            }
        } catch (e: IOException) { throw ApiException(-1, "网络不太好，再试一次") }
        val env = json.parseToJsonElement(text).jsonObject
        // A missing code counts as success, and missing data decodes from JsonNull.
        val code = env["code"]?.jsonPrimitive?.int ?: 0
        val data = env["data"] ?: JsonNull
        if (code != 0) {
            val msg = env["msg"]?.jsonPrimitive?.content.orEmpty()
            // Session events fire only while a token is stored, so rejections while logged out do
            // not trigger the session-ended flow.
            if (code in SESSION_CODES && Store.token != null) _events.emit(ApiEvent.SessionEnded(code, msg))
            // The must-update event is emitted even when data fails to decode as UpdateInfo; in
            // that case it carries null.
            if (code == MUST_UPDATE) _events.emit(ApiEvent.MustUpdate(runCatching { json.decodeFromJsonElement(UpdateInfo.serializer(), data) }.getOrNull()))
            // An empty msg is replaced by a generic message, and the raw data stays on the
            // exception.
            throw ApiException(code, msg.ifEmpty { "出了点问题，请稍后再试" }, data)
        }
        json.decodeFromJsonElement(ser, data)
    }
}
