package cc.talrerio.kkjl

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

/** The start command (`mvn -B test -Dtest=StartApp`): the app from MainActivity against the backend replacement. */
@RunWith(AndroidJUnit4::class)
class StartApp : AppTest() {
    @Test fun start() {
        launch(consented = false)
        rule.find("欢迎来到看客精灵")
        rule.tap("同意")
        rule.find("登录看客精灵")
        println("App started against ${backend.base}: " + backend.log)
    }
}
