/*
 * Downloads an update package into the cache's updates directory, resuming a partial file with
 * HTTP Range requests, checks its SHA-256 when one is given, and hands it to the system installer
 * through FileProvider. download drives the flow: it retries fetch into a ".part" file, hashes it,
 * renames it and publishes the result in ready. install only works after that, since it reads
 * ready. The Compose state fields are shared with the UI, which observes progress, errors and
 * readiness.
 */
package cc.talrerio.kkjl.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import cc.talrerio.kkjl.net.Api
import cc.talrerio.kkjl.net.UpdateInfo
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用内更新：用 Range 断点续传下载安装包，按 SHA-256 校验，再通过 FileProvider 调起系统安装。
 */
object Updater {

    /**
     * While true, download returns at once; the finally block always clears it.
     */
    var downloading by mutableStateOf(false)
    var progress by mutableFloatStateOf(0f)   // 0..1
    var error by mutableStateOf<String?>(null)
    /**
     * Set only after the hash matched (when a hash is given) and the rename; install reads it.
     */
    var ready by mutableStateOf<File?>(null)   // 已下载（有校验值时已校验通过），等待安装

    /**
     * The name is keyed by versionCode, so a finished file for the same version is found again by
     * the check in download.
     */
    private fun fileFor(ctx: Context, u: UpdateInfo): File {
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        return File(dir, "kkjl-${u.versionCode}.apk")
    }

    // 失败最多重试 MAX_TRIES 次，每次等待时间递增，已下载的部分用 Range 接着下。
    suspend fun download(ctx: Context, u: UpdateInfo) {
        if (downloading) return
        error = null; ready = null
        val dst = fileFor(ctx, u)
        // With an empty sha256 this never matches, so the package is downloaded again; lowercase
        // is needed because sha256() returns lowercase hex.
        if (dst.exists() && u.sha256.isNotEmpty() && sha256(dst) == u.sha256.lowercase()) {
            ready = dst; progress = 1f; return
        }
        downloading = true; progress = 0f
        try {
            withContext(Dispatchers.IO) {
                val tmp = File(dst.path + ".part")
                // 只留当前目标和它的临时文件，其它旧版底包清掉，缓存目录不会越堆越大
                dst.parentFile?.listFiles()?.forEach { if (it != dst && it != tmp) it.delete() }
                val client = Api.httpClient().newBuilder().readTimeout(Duration.ofSeconds(60)).build()
                var tries = 0
                while (tries < MAX_TRIES) {
                    try {
                        // Only IOException is retried; an IllegalStateException from error() in
                        // fetch skips the loop and goes straight to the outer handler.
                        fetch(client, u, tmp); break
                    } catch (e: IOException) {
                        if (++tries >= MAX_TRIES) throw e
                        // Waits 1.5 s, 3 s and so on up to 10.5 s after the seventh failure; the
                        // eighth failure is rethrown.
                        delay(1_500L * tries)
                    }
                }
                if (u.sha256.isNotEmpty() && sha256(tmp) != u.sha256.lowercase()) {
                    tmp.delete()
                    error("安装包校验没通过，请重新下载")
                }
                tmp.renameTo(dst)
            }
            ready = dst; progress = 1f
        } catch (e: CancellationException) {
            throw e // 关掉更新窗不算失败
        } catch (e: Exception) {
            // IllegalStateException carries the messages passed to error(), which are shown as is;
            // other failures get a generic network message.
            error = if (e is IllegalStateException) e.message
            else "下载失败，请检查网络后重试"
        } finally {
            downloading = false
        }
    }

    private const val MAX_TRIES = 8

    private fun fetch(client: OkHttpClient, u: UpdateInfo, tmp: File) {
        // tmp.length() is 0 when the file does not exist, so pos starts from zero.
        if (u.size > 0 && tmp.length() == u.size) return // 之前已全下完，只差校验
        if (u.size > 0 && tmp.length() > u.size) tmp.delete() // 比正式包还大，肯定是坏的
        val pos = if (tmp.exists()) tmp.length() else 0L
        val req = Request.Builder().url(u.url)
            .header("User-Agent", "kkjl-android/${Api.appVersion()}")
        if (pos > 0) req.header("Range", "bytes=$pos-")
        client.newCall(req.build()).execute().use { r ->
            if (r.code == 416) return // 已经全下完了
            if (!r.isSuccessful) error("下载失败（${r.code}）")
            val body = r.body ?: error("下载失败")
            // A 200 reply to a Range request sends the whole file, so it overwrites from 0 instead
            // of appending.
            val append = (r.code == 206 && pos > 0)
            val start = if (append) pos else 0L
            // With size unknown, resuming at 1000 with contentLength 500 gives total 1500;
            // contentLength -1 counts as 0.
            val total = if (u.size > 0) u.size else start + body.contentLength().coerceAtLeast(0)
            var got = start
            body.byteStream().use { input ->
                FileOutputStream(tmp, append)
                    .use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            out.write(buf, 0, n); got += n
                            if (total > 0) progress = (got.toFloat() / total).coerceIn(0f, 1f)
                        }
                    }
            }
            // EOFException is an IOException, so the retry loop resumes from the new tmp length.
            if (total > 0 && got < total) throw EOFException("没下完")
        }
    }

    /**
     * 调起系统安装确认页。返回 false 表示没有可安装的包、还需要先开「允许安装应用」权限（会跳转设置），或调起失败
     */
    fun install(ctx: Context): Boolean {
        val f = ready ?: return false
        val pm = ctx.packageManager
        // Opens the per-app unknown-sources settings page, so install must be called again after
        // the user grants it.
        if (!pm.canRequestPackageInstalls()) {
            val s = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { ctx.startActivity(s) }
            return false
        }
        // The authority must match a FileProvider that exposes this cache path.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return runCatching { ctx.startActivity(i) }.isSuccess
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val b = ByteArray(64 * 1024)
            while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) }
        }
        // Two lowercase hex digits per byte, 64 characters in all.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
