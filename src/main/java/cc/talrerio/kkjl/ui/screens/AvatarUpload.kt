/*
 * Compresses a picked image off the main thread, posts the JPEG bytes as the new avatar, and puts
 * the returned URL on the loaded profile. The caller raises the shared uploading flag, and run
 * always lowers it on exit.
 */
package cc.talrerio.kkjl.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cc.talrerio.kkjl.net.Api
import cc.talrerio.kkjl.net.AvatarResp
import cc.talrerio.kkjl.ui.AppState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在相册选定图后执行：压缩→上传，更新头像。压缩放 IO 线程。 */
internal class AvatarUpload(private val app: AppState, private val ctx: Context, private val uri: Uri, private val uploading: MutableState<Boolean>) {
    suspend fun run() {
        try {
            val bytes = withContext(Dispatchers.IO) { compressAvatar(ctx, uri) }
                ?: throw IllegalStateException()
            val r = Api.call(
                AvatarResp.serializer(),
                "POST",
                "/api/v1/me/avatar",
                emptyMap(),
                bytes,
                "image/jpeg",
            )
            // If no profile is loaded, nothing is set and profile stays null.
            app.profile = app.profile?.copy(avatarUrl = r.avatarUrl)
            app.toast("头像换好了")
        } catch (e: CancellationException) {
            throw e // 离开页面取消上传不算读图失败
        } catch (e: IllegalStateException) {
            app.toast("这张图片读不了，换一张试试")
        } catch (e: Exception) {
            app.fail(e)
        } finally {
            uploading.value = false
        }
    }
}
