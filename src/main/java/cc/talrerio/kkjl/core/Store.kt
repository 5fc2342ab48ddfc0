/*
 * Wraps one private SharedPreferences file in typed properties. Each getter reads the file
 * directly, and each setter writes asynchronously through apply(). init must run first, because sp
 * is lateinit. Absent keys fall back to defaults: a null token, user id 0, consent version 0,
 * false flags, skipped update 0 and an empty email.
 */
package cc.talrerio.kkjl.core

import android.content.Context
import android.content.SharedPreferences

/**
 * 本地持久化：登录态、协议同意版本、每日统计、邀请领取标记、跳过的更新、上次登录邮箱。
 */
object Store {
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        sp = ctx.applicationContext.getSharedPreferences("kkjl", Context.MODE_PRIVATE)
    }

    /**
     * Assigning null removes the stored token, since putString with null is treated as a remove.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()
    var userId: Long
        get() = sp.getLong("user_id", 0L)
        set(v) = sp.edit().putLong("user_id", v).apply()
    var consentVersion: Int
        get() = sp.getInt("consent_version", 0)
        set(v) = sp.edit().putInt("consent_version", v).apply()
    var helloDay: String?
        get() = sp.getString("hello_day", null)
        set(v) = sp.edit().putString("hello_day", v).apply()
    var apkInviteDone: Boolean
        get() = sp.getBoolean("apk_invite_done", false)
        set(v) = sp.edit().putBoolean("apk_invite_done", v).apply()
    var clipboardInviteDone: Boolean
        get() = sp.getBoolean("clipboard_invite_done", false)
        set(v) = sp.edit().putBoolean("clipboard_invite_done", v).apply()
    var skippedUpdate: Int
        get() = sp.getInt("skipped_update", 0)
        set(v) = sp.edit().putInt("skipped_update", v).apply()
    var lastEmail: String
        get() = sp.getString("last_email", "") ?: ""
        set(v) = sp.edit().putString("last_email", v).apply()
}
