/*
 * Reads an invite code from two sources. The first is the installed package's zip comment,
 * accepted only when the whole trimmed comment is 4 to 32 ASCII letters or digits. The second is
 * the clipboard, where the code must follow a fixed prefix with either colon form. Any read
 * failure gives null.
 */
package cc.talrerio.kkjl.core

import android.content.ClipboardManager
import android.content.Context
import java.util.zip.ZipFile

/**
 * 读取邀请码：安装包的 zip 注释（分包时写入），或剪贴板里落地页复制的口令「kkjl:邀请码」。
 */
object InviteReader {
    private val code = Regex("^[A-Za-z0-9]{4,32}$")
    private val token = Regex("kkjl[:：]([A-Za-z0-9]{4,32})")

    fun fromApk(ctx: Context): String? = runCatching {
        ZipFile(ctx.applicationInfo.sourceDir).use { it.comment?.trim() }
    }.getOrNull()?.takeIf { code.matches(it) }

    fun fromClipboard(ctx: Context): String? {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = runCatching { cm.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString() }.getOrNull() ?: return null
        return token.find(text)?.groupValues?.get(1)
    }
}
