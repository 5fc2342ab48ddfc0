/*
 * Keeps the application context and reads device facts from it: ANDROID_ID as the device id, and
 * an environment snapshot with boolean flags plus supporting details. init must run before id() or
 * detect(), because both read the lateinit appCtx.
 */
package cc.talrerio.kkjl.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Debug
import android.provider.Settings
import java.io.File

/**
 * 设备信息与运行环境检测（随每日设备统计上报）。
 */
object Device {
    lateinit var appCtx: Context
        private set

    /**
     * Only the application context is kept, so this singleton never holds the activity passed in.
     */
    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    /** 设备标识，随每个请求发给服务端。 */
    @SuppressLint("HardwareIds")
    fun id(): String = Settings.Secure.getString(appCtx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** flags：各项检测是否命中；details：命中时的依据。 */
    class Env(val flags: Map<String, Boolean>, val details: Map<String, String>)

    fun detect(): Env {
        /**
         * This is the first listed su path that exists, or null. A match sets the root flag and is
         * also copied into details.
         */
        val su = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su").firstOrNull { File(it).exists() }
        /**
         * The emulator guess rests only on build properties: a generic fingerprint, goldfish or
         * ranchu hardware, or sdk in the product name.
         */
        val emulator = Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish") ||
            Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk")
        val adb = Settings.Global.getInt(appCtx.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        val flags = mapOf(
            "emulator" to emulator,
            "root" to (su != null),
            "debugger" to Debug.isDebuggerConnected(),
            "debuggable" to (appCtx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0),
            "adb" to adb,
        )
        /**
         * Fingerprint and hardware are always included, and the su key appears only when a path
         * was found.
         */
        val details = buildMap {
            put("fingerprint", Build.FINGERPRINT)
            put("hardware", Build.HARDWARE)
            if (su != null) put("su", su)
        }
        return Env(flags, details)
    }
}
