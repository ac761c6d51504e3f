/*
 * Covers the group list and the flows reached from it. These are ordering and balance lines, a
 * failed first load with Retry, creating a group, signing out, deleting the account and the update
 * prompt. Each test seeds the server and the saved session before launch, because the list loads
 * on start. Outcomes are checked on the server, through the Api client or through Robolectric
 * shadows, as well as on screen.
 */
package com.quarevel.stacksplit

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.quarevel.stacksplit.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GroupsTest : AppTest() {
    /**
     * Waits for the empty state first, so it suits only accounts with no groups.
     */
    private fun menu(item: String) {
        waitForText("No groups yet")
        compose.onNodeWithContentDescription("More options").performClick()
        tap(item)
    }

    @Test
    fun listsGroupsInOrderWithBalanceLinesAndTotals() {
        val me = signedIn("ana@example.com").email
        val even = server.createGroup("Cine", listOf(me, "bo@example.com"))
        // The whole 20,000 is Ana's own share, so she paid what she owes and Cine is even for
        // everyone.
        server.addExpense(even, me, NewExpense("Boletas", 2_000_000, me, splits = mapOf(me to 2_000_000)))
        val owed = server.createGroup("Finca", listOf(me, "bo@example.com"))
        // 60,000 split between two leaves Ana 30,000 to get back.
        server.addExpense(owed, me, NewExpense("Mercado", 6_000_000, me, splitAmong = listOf(me, "bo@example.com")))
        launch()
        waitForText("Finca")
        // A smaller top is higher on screen.
        val finca = compose.onNodeWithText("Finca").fetchSemanticsNode().boundsInRoot.top
        val cine = compose.onNodeWithText("Cine").fetchSemanticsNode().boundsInRoot.top
        assertTrue("the open balance comes first", finca < cine)
        assertEquals(2, compose.onAllNodes(hasText("You get back $ 30.000")).fetchSemanticsNodes().size) // total and line
        compose.onNodeWithText("Settled up").assertExists()
    }

    @Test
    fun failedLoadShowsTheErrorAndRetryLoads() {
        // The session is saved directly so the app skips sign-in, and the closed server makes the
        // first load fail.
        server.close()
        SessionStore(app).save(Session("t-1", "ana@example.com"))
        launch()
        waitForText("Check your internet connection and try again.")
        // A fresh server that accepts token t-1 for Ana, so Retry can succeed.
        server = StubServer().apply { signIn("ana@example.com", "t-1") }
        tap("Retry")
        waitForText("No groups yet")
    }

    @Test
    fun newGroupNeedsANameAndIsCreatedOnTheServer() {
        val session = signedIn("ana@example.com")
        launch()
        tap("New group")
        compose.onNodeWithText("Create").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Playa")
        // Mixed case, padding and an empty entry are typed. The server ends with trimmed,
        // lowercase emails, the blank dropped and the creator first.
        compose.onNode(hasSetTextAction() and hasText("Friends' emails, comma-separated")).performTextInput(" Bo@Example.com, ,cy@example.com")
        tap("Create")
        waitForText("Playa")
        // Reads through the Api client with the session token. single() also asserts that exactly
        // one group exists.
        val ref = kotlinx.coroutines.runBlocking { Api(BuildConfig.API_BASE_URL) { session.session }.me() }.groups.single()
        assertEquals(listOf("ana@example.com", "bo@example.com", "cy@example.com"), ref.members!!.map { it.email })
    }

    @Test
    fun signOutEndsTheSessionOnTheServer() {
        val session = signedIn("ana@example.com")
        launch()
        menu("Sign out")
        waitForText("Sign in with Google")
        assertFalse(server.isSignedIn(session.session))
    }

    @Test
    fun deleteAccountAsksFirst() {
        signedIn("ana@example.com")
        launch()
        menu("Delete account")
        tap("Cancel")
        assertTrue(server.isAccount("ana@example.com"))
        menu("Delete account")
        waitForText("Delete your account?")
        tap("Delete")
        waitForText("Sign in with Google")
        assertFalse(server.isAccount("ana@example.com"))
    }

    @Test
    fun newerReleaseShowsInstall() {
        signedIn("ana@example.com")
        launch()
        // Install shows without any change to the release, so the server's default release is
        // newer than this build.
        tap("Install")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The opened link is the site URL joined with the release's apk path.
        assertEquals(BuildConfig.SITE_URL + server.release.apk, opened.dataString)
    }

    @Test
    fun sameReleaseShowsNothing() {
        // An equal version code means there is nothing to install.
        server.release = server.release.copy(versionCode = BuildConfig.VERSION_CODE)
        signedIn("ana@example.com")
        launch()
        waitForText("No groups yet")
        compose.onNodeWithText("Install").assertDoesNotExist()
    }
}
