/*
 * Base for the UI tests: each test instance starts its own Backend server as a field initializer.
 * launch() points Api at that server, prepares Store and Updater, and then starts MainActivity.
 * end() closes the activity and stops the server, and a failed test prints every request the
 * backend logged.
 */
package cc.talrerio.kkjl

import android.content.Context
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cc.talrerio.kkjl.core.Store
import cc.talrerio.kkjl.core.Updater
import cc.talrerio.kkjl.net.Api
import cc.talrerio.kkjl.stub.Backend
import org.junit.After
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/** Starts the backend replacement on a free port of this machine and the app against it. */
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val report = object : TestWatcher() {
        override fun failed(e: Throwable, d: Description) = println("${d.methodName}: backend saw ${backend.log}")
    }
    open val backend: Backend = Backend().start()
    var scenario: ActivityScenario<MainActivity>? = null
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** Launches MainActivity; [user] starts logged in, [consented] past the first-install consent. */
    fun launch(consented: Boolean = true, user: Backend.User? = null, before: () -> Unit = {}) {
        Api.base = backend.base
        Store.init(ctx)
        if (consented) Store.consentVersion = 1
        user?.let { Store.token = backend.login(it); Store.userId = it.id }
        Snapshot.withMutableSnapshot { Updater.error = null; Updater.ready = null }
        // The hook runs after the defaults so it can override them, as BootTest does when it sets
        // Api.base to a port where nothing listens yet.
        before()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Reads isFinishing on the main thread through onActivity; launch() must come first or the !!
     * throws.
     */
    fun finishing() = run { var f = false; scenario!!.onActivity { f = it.isFinishing }; f }

    @After fun end() {
        scenario?.close()
        backend.stop()
    }
}
