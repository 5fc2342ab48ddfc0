package cc.talrerio.kkjl

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.talrerio.kkjl.net.Api
import java.net.ServerSocket
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    init {
        // A port of this machine with nothing listening: every request fails.
        Api.base = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun firstInstallShowsConsentThenBootErrorWithRetry() {
        rule.find("看客精灵")
        rule.find("欢迎来到看客精灵")
        rule.tap("同意")
        rule.find("重试")
        rule.find("启动失败，请稍后再试")
    }
}
