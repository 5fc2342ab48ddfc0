/*
 * Tests the update offer: skipping a version, a resumed and checked download that ends in an
 * install request, closing the offer mid-download, a hash mismatch, and forced updates. Raising
 * latestCode above the app's build makes the backend offer it, and raising minCode above the build
 * marks the offer as forced. The forced offer comes either at boot or inside the 42601 refusal to
 * a later API call.
 */
package cc.talrerio.kkjl

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.talrerio.kkjl.core.Store
import cc.talrerio.kkjl.core.Updater
import cc.talrerio.kkjl.stub.Backend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateTest : AppTest() {
    @Test fun laterSkipsThatVersion() {
        backend.latestCode = 5; backend.latestName = "0.1.4"
        launch()
        rule.find("发现新版本 0.1.4")
        rule.tap("以后再说")
        rule.await(what = "dialog closed") { !rule.seen("发现新版本 0.1.4") }
        assertEquals(5, Store.skippedUpdate)
    }

    @Test fun downloadResumesChecksAndAsksToInstall() {
        backend.latestCode = 5; backend.latestName = "0.1.4"
        launch {
            val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
            // A partial file holding the first 50,000 bytes makes the app resume, which the log
            // shows as Range=bytes=50000-.
            File(dir, "kkjl-5.apk.part").writeBytes(backend.apk.copyOf(50_000))
        }
        rule.tap("立即更新")
        rule.find("立即安装")
        assertTrue(backend.log.toString(), backend.log.contains("GET /download/kkjl-5.apk Range=bytes=50000-"))
        val apk = File(ctx.cacheDir, "updates/kkjl-5.apk")
        // The resumed part joined to the partial file must hash the same as the backend's full
        // package.
        assertEquals(Backend.sha256(backend.apk), Backend.sha256(apk.readBytes()))
        // Unknown sources are not allowed yet: the app opens that settings page.
        val next = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.action)
    }

    @Test fun closingTheOfferMidDownloadIsNoFailureAtTheNextStart() {
        backend.latestCode = 5; backend.latestName = "0.1.4"
        launch()
        // handle() synchronizes on the Backend object, so holding its monitor here stalls every
        // request until the block ends.
        synchronized(backend) { // the backend answers nothing until the dialog is closed
            rule.tap("立即更新")
            rule.await(what = "download running") { Updater.downloading }
            Espresso.pressBack()
            rule.await(what = "dialog closed") { !rule.seen("发现新版本 0.1.4") }
        }
        rule.await(what = "download ended") { !Updater.downloading }
        scenario!!.close()
        // The app is relaunched without launch(), so Store and Updater keep what the first run
        // left in them.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.find("发现新版本 0.1.4")
        rule.find("立即更新")
    }

    @Test fun wrongHashGivesItsError() {
        backend.latestCode = 6; backend.latestName = "0.1.5"
        // advertisedSha replaces the package's real hash in the offer, so the app's check after
        // the download fails.
        backend.advertisedSha = "0".repeat(64)
        launch()
        rule.tap("立即更新")
        rule.find("安装包校验没通过，请重新下载")
        rule.find("重新下载")
    }

    @Test fun forcedUpdateFromBootCannotBeClosed() {
        backend.latestCode = 5; backend.minCode = 5
        launch()
        rule.find("需要更新才能继续用")
        assertFalse(rule.seen("以后再说"))
        Espresso.pressBackUnconditionally()
        rule.find("需要更新才能继续用")
    }

    @Test fun mustUpdateAnswerForcesTheUpdate() {
        val u = backend.addUser("old@kk.cc", "password1")
        launch(user = u)
        rule.tap("我的")
        rule.find(u.nickname)
        // Raised after login, so the next API call other than boot and the version check is
        // refused with 42601, which carries a forced offer.
        backend.latestCode = 5; backend.minCode = 5
        rule.tap("消息")
        rule.find("需要更新才能继续用")
    }
}
