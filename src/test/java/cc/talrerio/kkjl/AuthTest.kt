/*
 * Drives registration, password login, code login and password reset through the UI against the
 * Backend server. To get an email code, the test opens the slider puzzle and asks the backend for
 * the puzzle's true gap through gapOf. It drags the piece there and then reads the code back from
 * backend.mails, where sendCode records each code it would mail.
 */
package cc.talrerio.kkjl

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.talrerio.kkjl.core.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthTest : AppTest() {
    /** 获取验证码 -> puzzle dragged to the gap -> the code the backend "mailed". */
    private fun codeFor(email: String): String {
        rule.tap("获取验证码")
        // gapOf gives the open puzzle's real gap x, and verifyPuzzle accepts a drop within 6 units
        // of it, so landing exactly on it passes.
        rule.dragPuzzle(backend.gapOf(awaitPuzzle())!!)
        rule.await(what = "code mailed") { backend.mails.any { it.first == email } }
        // The backend mails before it answers: wait until the app has the answer (sending is over).
        rule.await(what = "send-code answered") {
            rule.seen("s 后重发", substring = true) || rule.onAllNodes(hasText("获取验证码") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        return backend.lastCode(email)
    }

    private fun awaitPuzzle(): String {
        rule.await(what = "puzzle") { backend.lastPuzzle() != null }
        // Loaded once the canvas spinner has given way to the picture.
        rule.await(what = "puzzle shown") {
            rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
        }
        return backend.lastPuzzle()!!
    }

    @Test fun registerWithCodeAndInviteLogsIn() {
        val inviter = backend.addUser("boss@kk.cc", "password1")
        launch()
        rule.tap("注册新账号")
        rule.type("邮箱", "new@kk.cc")
        val code = codeFor("new@kk.cc")
        rule.type("邮箱验证码", code)
        rule.type("密码（至少 8 位）", "secret123")
        rule.type("邀请码（选填）", inviter.inviteCode)
        // The nickname appears before registering, so the invite code is looked up as it is typed,
        // not on submit.
        rule.find("邀请人：${inviter.nickname}")
        rule.tap("注册")
        rule.find("赚钱")
        // addUser appends to users, so the last entry is the account just registered.
        val u = backend.users.last()
        assertEquals(inviter.id, u.inviterId)
        assertEquals(u.id, Store.userId)
        assertEquals("new@kk.cc", Store.lastEmail)
    }

    @Test fun wrongPasswordShowsTheBackendMessageThenTheRightOneLogsIn() {
        backend.addUser("me@kk.cc", "password1")
        launch()
        rule.type("邮箱", "me@kk.cc")
        rule.type("密码", "password2")
        rule.tap("登录")
        // The backend's login route refuses a wrong password with code 40003 and this message, and
        // the app shows it unchanged.
        rule.find("邮箱或密码不对")
        // The field keeps what was typed, shown as one dot a character.
        rule.type("•".repeat("password2".length), "password1")
        rule.tap("登录")
        rule.find("赚钱")
    }

    @Test fun loginByCode() {
        backend.addUser("me@kk.cc", "password1")
        launch()
        rule.tap("验证码登录")
        rule.type("邮箱", "me@kk.cc")
        rule.type("邮箱验证码", codeFor("me@kk.cc"))
        rule.tap("登录")
        rule.find("赚钱")
    }

    @Test fun resetPasswordThenLoginWithTheNewOne() {
        backend.addUser("me@kk.cc", "password1")
        launch()
        rule.tap("忘记密码？")
        rule.type("邮箱", "me@kk.cc")
        rule.type("邮箱验证码", codeFor("me@kk.cc"))
        rule.type("新密码", "brandnew9")
        rule.tap("改好了，去登录")
        rule.find("密码改好了，用新密码登录吧")
        rule.type("密码", "brandnew9")
        rule.tap("登录")
        rule.find("赚钱")
    }

    @Test fun wrongDragRefreshAndCloseThePuzzle() {
        launch()
        rule.tap("注册新账号")
        rule.type("邮箱", "new@kk.cc")
        rule.tap("获取验证码")
        val first = awaitPuzzle()
        val gap = backend.gapOf(first)!!
        // Lands 80 units off the gap, far past the 6-unit tolerance. The side is chosen to stay
        // inside the picture: gaps run from 80 to 269, so a gap of 200 gives 120 and a gap of 100
        // gives 180.
        rule.dragPuzzle(if (gap > 150) gap - 80 else gap + 80)
        rule.find("没对上，已为你换一道")
        // verifyPuzzle removes a puzzle even on a failed try, so the app has to fetch a new one,
        // and this id differs from the first.
        val second = awaitPuzzle()
        rule.tap("换一张")
        rule.await(what = "another puzzle") { backend.lastPuzzle() != second }
        rule.tap("关闭")
        rule.await(what = "sheet closed") { !rule.seen("把缺的那块拼上") }
        assertNotEquals(first, second)
        // No code was ever mailed, because sendCode requires a token that only a solved puzzle
        // gives.
        assertEquals(emptyList<Pair<String, String>>(), backend.mails)
    }
}
