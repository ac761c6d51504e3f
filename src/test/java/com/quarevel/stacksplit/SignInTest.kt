/*
 * Covers Google sign-in through a shadowed credential manager, the name prompt for accounts with
 * no name, a test receiver that writes or clears the saved session, and sign-out when the server
 * rejects a saved token. Each outcome is checked on the session persisted by SessionStore or on
 * the name the server returns, besides screen text.
 */
package com.quarevel.stacksplit

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.quarevel.stacksplit.stubs.ShadowCredentialManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {
    /**
     * Reads the account's name from the server through the Api client, using the session token.
     */
    private fun nameOnServer(session: Session) = runBlocking { Api(BuildConfig.API_BASE_URL) { session.session }.me().name }

    @Test
    fun signingInSavesTheSessionAndOpensGroups() {
        // A name already on the server, so no prompt is expected.
        server.setName("ana@example.com", "Ana")
        ShadowCredentialManager.accountEmail = "ana@example.com"
        launch()
        tap("Sign in with Google")
        waitForText("No groups yet")
        val saved = SessionStore(app).load()!!
        assertEquals("ana@example.com", saved.email)
        assertTrue(server.isSignedIn(saved.session))
    }

    @Test
    fun noAccountOnThePhoneSaysWhy() {
        // No account is set on the shadow credential manager for this test.
        launch()
        tap("Sign in with Google")
        waitForText("No Google account available")
        assertNull(SessionStore(app).load())
    }

    @Test
    fun namePromptOpensOnceAndSaveSetsTheName() {
        ShadowCredentialManager.accountEmail = "new@example.com"
        launch()
        tap("Sign in with Google")
        waitForText("What should your friends call you?")
        // A blank name can't be saved.
        compose.onNode(hasSetTextAction() and hasText("Your name")).performTextInput("   ")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // The text is appended to the spaces, making "   Nico", yet the server gets "Nico", so the
        // name is trimmed.
        compose.onNode(hasSetTextAction() and hasText("Your name")).performTextInput("Nico")
        tap("Save")
        val session = SessionStore(app).load()!!
        waitFor("the name on the server") { nameOnServer(session) == "Nico" }
        waitFor("the prompt to close") { !shown("What should your friends call you?") }
    }

    @Test
    fun laterClosesThePromptAndChangeYourNameReopensIt() {
        // A null name makes the prompt open at launch.
        signedIn("new@example.com", name = null)
        launch()
        tap("Later")
        waitFor("the prompt to close") { !shown("What should your friends call you?") }
        // Reloading the list doesn't open it again.
        tap("No groups yet")
        compose.onNodeWithText("What should your friends call you?").assertDoesNotExist()
        compose.onNodeWithContentDescription("More options").performClick()
        tap("Change your name")
        waitForText("What should your friends call you?")
    }

    @Test
    fun testBroadcastSavesAndClearsTheSession() {
        val receiver = Intent(app, TestSignInReceiver::class.java)
        app.sendBroadcast(Intent(receiver).putExtra("token", "t-1").putExtra("email", "ana@example.com"))
        waitFor("the session") {
            // Broadcasts run on the main looper, so it is drained on every poll.
            shadowOf(Looper.getMainLooper()).idle()
            SessionStore(app).load() == Session("t-1", "ana@example.com")
        }
        // An empty token clears the session.
        app.sendBroadcast(Intent(receiver).putExtra("token", ""))
        waitFor("the session to clear") {
            shadowOf(Looper.getMainLooper()).idle()
            SessionStore(app).load() == null
        }
    }

    @Test
    fun rejectedSessionSignsOutWithAMessage() {
        // The server never signed in this token, so the first load is rejected.
        SessionStore(app).save(Session("revoked", "ana@example.com"))
        launch()
        waitForText("You were signed out. Please sign in again.")
        waitForText("Sign in with Google")
        assertNull(SessionStore(app).load())
    }
}
