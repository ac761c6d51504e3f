package com.quarevel.stacksplit

import android.app.Application
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import com.quarevel.stacksplit.stubs.StubServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The real app on the Robolectric phone, against the replacement server on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var server: StubServer
    private var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        server = StubServer()
        // A screen that never settles fails in seconds rather than after the default minute.
        IdlingPolicies.setMasterPolicyTimeout(15, TimeUnit.SECONDS)
    }

    @After
    fun stopServer() {
        // The activity closes before the server, so the app stops before its server goes away.
        scenario?.close()
        server.close()
    }

    /** [email] signed in on the phone, with a name so the name prompt stays shut. */
    fun signedIn(email: String, name: String? = email.substringBefore('@').replaceFirstChar { it.uppercase() }): Session {
        // A null name leaves it unset, for tests that want the name prompt to show.
        name?.let { server.setName(email, it) }
        // Saved before launch, so the app starts signed in.
        return server.signIn(email).also { SessionStore(app).save(it) }
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Lets the app's requests and the main thread run until [condition] holds. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each check runs after pending composition and main-thread work have settled.
            compose.waitForIdle()
            if (condition()) return
            if (System.currentTimeMillis() > end) {
                // The failure prints the whole tree, to show what was on screen instead.
                throw AssertionError("Timed out waiting for $what on:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            }
            // A short pause lets background requests make progress between checks.
            Thread.sleep(5)
        }
    }

    // Unmerged, so a text that its button hides from the merged tree (the FAB's) is found too.
    fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, substring: Boolean = false) = waitFor("\"$text\"") { shown(text, substring) }

    fun tap(text: String) {
        waitForText(text)
        // Only the first match is tapped, since the same text may appear more than once.
        compose.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick()
    }
}
