/*
 * Exercises the logged-in screens: the mine tab, the profile (invite code, avatar upload,
 * nickname), the message center with paging and read marks, settings with the agreement page and
 * update check, and logout. loggedIn() creates an inviter and a user invited by it, starts logged
 * in and opens the mine tab. webView() searches the activity's view tree so the agreement URL can
 * be read from Robolectric's shadow.
 */
package cc.talrerio.kkjl

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.talrerio.kkjl.stub.Backend
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainTest : AppTest() {
    private fun clip() = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    private fun loggedIn(): Backend.User {
        val boss = backend.addUser("boss@kk.cc", "password1")
        val u = backend.addUser("me@kk.cc", "password1", inviter = boss)
        launch(user = u)
        rule.tap("我的")
        rule.find(u.nickname)
        return u
    }

    @Test fun mineTabCopiesInviteCodeAndLinkAndShowsTheInviter() {
        val u = loggedIn()
        rule.tap("复制")
        rule.find("邀请码已复制")
        assertEquals(u.inviteCode, clip())
        rule.tap("复制链接 ›")
        rule.find("邀请链接已复制，发给好友就行")
        assertEquals("${backend.landingBase()}/${u.inviteCode}", clip())
        rule.tap("我的邀请人")
        // The backend names every new user 看客 followed by its id, so this text is the inviter's
        // default nickname.
        rule.find("你的邀请人是 看客${u.inviterId}")
    }

    @Test fun profileCopiesInviteCodeAndUploadsTheAvatar() {
        val u = loggedIn()
        rule.tap("个人资料")
        rule.find("注册时间")
        rule.tap("复制")
        rule.find("邀请码已复制")
        assertEquals(u.inviteCode, clip())
        rule.tap("头像")
        val img = File.createTempFile("pick", ".jpg")
        ImageIO.write(BufferedImage(900, 700, BufferedImage.TYPE_INT_RGB), "jpg", img)
        scenario!!.onActivity {
            // No real picker runs under Robolectric, so the test answers the activity the app
            // started for a result with a URI to a generated JPEG.
            val asked = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(img)))
        }
        rule.find("头像换好了")
        // The backend stored the upload under /avatar/ and set avatarUrl on the same User object
        // the test holds; the next await checks that the app then fetched that image.
        assertTrue(u.avatarUrl.startsWith("${backend.base}/avatar/"))
        rule.await(what = "avatar shown") { backend.log.contains("GET " + u.avatarUrl.removePrefix(backend.base)) }
    }

    @Test fun nicknameSavesAndAnEmptyOneIsRefused() {
        val u = loggedIn()
        rule.tap("个人资料")
        rule.tap("昵称")
        rule.find("修改昵称")
        // type() finds the field by its text, which here is the current nickname.
        rule.type(u.nickname, "")
        rule.tap("保存")
        // The app refuses the empty name itself, because the backend's refusal for a bad length
        // has a different message.
        rule.find("昵称不能为空")
        rule.type("2～12 个字", "小明同学")
        rule.tap("保存")
        rule.find("昵称改好了")
        rule.find("小明同学")
        assertEquals("小明同学", u.nickname)
    }

    @Test fun messagesPageOpenAndMarkAllRead() {
        val u = loggedIn()
        // Together with the welcome notice that makes 25, more than one page, since the backend
        // defaults to 20 per page.
        repeat(24) { backend.notify(u.id, "通知 $it", "第 $it 条") }
        rule.tap("消息中心")
        rule.find("通知 23")
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        // Two GETs of messages mean that scrolling near the end asked for the next page with the
        // cursor.
        rule.await(what = "second page") { backend.log.count { it == "GET /api/v1/messages" } == 2 }
        rule.await(what = "second page shown") { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(24) }.isSuccess }
        // The welcome notice is the oldest, so it only appears once the second page has loaded.
        rule.tap("欢迎来到看客精灵")
        rule.find("注册成功，邀请好友一起来攒收益吧。")
        rule.await(what = "read") { backend.log.contains("POST /api/v1/messages/read") }
        Espresso.pressBack()
        rule.tap("全部已读")
        rule.await(what = "all read") { !rule.seen("全部已读") }
        // One read comes from opening the welcome notice and one from marking all as read.
        assertEquals(2, backend.log.count { it == "POST /api/v1/messages/read" })
    }

    @Test fun settingsAgreementUpdateCheckAndAbout() {
        loggedIn()
        rule.tap("设置")
        rule.tap("用户协议")
        rule.await(what = "web page") { webView()?.let { shadowOf(it).lastLoadedUrl } == "${backend.base}/agreement/user?embed=1" }
        Espresso.pressBack()
        rule.tap("检查更新")
        // The backend offers nothing while latestCode, 4 by default, is not above the app's build.
        rule.find("已经是最新版本")
        backend.latestCode = 5; backend.latestName = "0.1.4"
        rule.tap("检查更新")
        rule.find("发现新版本 0.1.4")
        rule.tap("以后再说")
        rule.tap("关于看客精灵")
        rule.find("版本 0.1.3（4）")
    }

    @Test fun logoutAfterConfirmThenBackLeavesTheApp() {
        loggedIn()
        rule.tap("设置")
        rule.tap("退出登录")
        rule.tap("退出")
        rule.find("登录看客精灵")
        assertTrue(backend.log.contains("POST /api/v1/auth/logout"))
        Espresso.pressBackUnconditionally()
        rule.await(what = "finish") { finishing() }
    }

    private fun webView(): WebView? {
        var found: WebView? = null
        fun walk(v: View) { if (v is WebView) found = v else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        scenario!!.onActivity { walk(it.window.decorView) }
        return found
    }
}
