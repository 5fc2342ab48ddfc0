/*
 * Covers start-up: first-install consent, a boot failure with retry, privacy-version updates, an
 * ended session and the unread count from pings. It also covers the three ways an invite code
 * reaches the app: an APK comment, a landing-page visit and the clipboard. Each test tunes the
 * Backend settings or the device state before the activity starts, often inside launch's before
 * hook.
 */
package cc.talrerio.kkjl

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.talrerio.kkjl.core.Store
import cc.talrerio.kkjl.net.Api
import cc.talrerio.kkjl.stub.Backend
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BootTest : AppTest() {
    @Test fun firstInstallConsentThenBootToLogin() {
        launch(consented = false)
        rule.find("欢迎来到看客精灵")
        assertTrue("no request before consent", backend.log.isEmpty())
        rule.tap("同意")
        rule.find("登录看客精灵")
        assertEquals(1, Store.consentVersion)
        // The backend keeps one hello per device id and day, so a single boot gives exactly one
        // entry.
        rule.await(what = "device hello") { backend.hellos.size == 1 }
    }

    @Test fun firstInstallWithNoBackendShowsBootErrorThenRetrySucceeds() {
        // Takes a free port and releases it at once, so the app's first boot finds nothing
        // listening until late.start().
        val port = ServerSocket(0).use { it.localPort }
        val late = Backend(port)
        launch(consented = false) { Api.base = "http://127.0.0.1:$port" }
        rule.tap("同意")
        rule.find("网络不太好，再试一次")
        late.start()
        try {
            rule.tap("重试")
            rule.find("登录看客精灵")
        } finally { late.stop() }
    }

    @Test fun refusingConsentWarnsThenViewAgainOrExit() {
        launch(consented = false)
        rule.tap("不同意")
        rule.find("温馨提示")
        rule.tap("查看并同意")
        rule.find("欢迎来到看客精灵")
        rule.tap("不同意")
        rule.tap("退出 App")
        rule.await(what = "finish") { finishing() }
        assertTrue(backend.log.isEmpty())
    }

    @Test fun privacyUpdateNoticeStoresTheVersion() {
        // This is higher than the consentVersion of 1 that launch() stores, so the app shows the
        // update notice.
        backend.privacyVersion = 3
        launch()
        rule.find("隐私政策更新了")
        rule.tap("同意")
        rule.await(what = "consent stored") { Store.consentVersion == 3 }
        assertFalse(rule.seen("隐私政策更新了"))
    }

    @Test fun refusingThePrivacyUpdateLeavesTheApp() {
        backend.privacyVersion = 2
        launch()
        rule.tap("不同意")
        rule.await(what = "finish") { finishing() }
    }

    @Test fun endedTokenShowsSessionEndedAndLogin() {
        // The backend has no session for "ended", so any logged-in call is refused with 40101.
        launch { Store.token = "ended"; Store.userId = 5 }
        rule.find("需要重新登录")
        rule.tap("知道了")
        rule.find("登录看客精灵")
        assertEquals(null, Store.token)
    }

    @Test fun pingSetsTheUnreadCount() {
        val u = backend.addUser("ping@kk.cc", "password1")
        backend.pingSeconds = 10
        launch(user = u)
        rule.tap("我的")
        // The only unread notice is the welcome notice that addUser puts in the inbox.
        rule.find("1")
        backend.notify(u.id, "新通知", "内容")
        backend.notify(u.id, "又一条", "内容")
        // The two new notices raise the count to 3 once the next ping reports unread; pingSeconds
        // was cut to 10 so that ping comes soon.
        rule.find("3")
    }

    @Test fun apkInviteClaimFailingAtTransportReachesLoginThenRegisterAtNextStart() {
        val inviter = backend.addUser("a@kk.cc", "password1")
        // The claim gets a bare 502 with no JSON envelope, a transport failure rather than a
        // business refusal.
        backend.bare502Path = "/api/v1/invite/claim"
        launch {
            val apk = File.createTempFile("kkjl", ".apk")
            ctx.applicationInfo.sourceDir = apk.path
            // Writes the inviter's code as the zip comment of a fake APK that is then set as the
            // app's sourceDir.
            ZipOutputStream(apk.outputStream()).use { it.setComment(inviter.inviteCode); it.putNextEntry(ZipEntry("x")); it.closeEntry() }
        }
        rule.find("登录看客精灵")
        assertFalse(Store.apkInviteDone)
        scenario!!.close()
        backend.bare502Path = null
        // The backend answers normally now; apkInviteDone was left false by the failed claim, so
        // this start reads and claims the APK code again.
        launch()
        rule.find("已自动填好")
        rule.find("邀请人：${inviter.nickname}")
        assertTrue(Store.apkInviteDone)
    }

    @Test fun landingVisitPrefillsTheInvite() {
        val inviter = backend.addUser("b@kk.cc", "password1")
        URL("${backend.landingBase()}/${inviter.inviteCode}").readText()
        launch()
        rule.find("邀请人：${inviter.nickname}")
        rule.find(inviter.inviteCode)
    }

    @Test fun clipboardInviteMovesLoginToRegister() {
        val inviter = backend.addUser("c@kk.cc", "password1")
        launch {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("", "复制口令打开 App：kkjl:${inviter.inviteCode}"))
        }
        rule.find("邀请人：${inviter.nickname}")
        assertTrue(backend.log.contains("POST /api/v1/invite/claim"))
    }
}
