/*
 * Runs the API key flow end to end against the stub server. It generates a key, copies the key and
 * its instructions, then generates again and checks that the old key stops working.
 */
package com.quarevel.stacksplit

import android.content.ClipboardManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiKeyTest : AppTest() {
    /**
     * True when a me() call authorized with key returns without throwing; any failure counts as
     * rejected.
     */
    private fun accepted(key: String) = runCatching { runBlocking { Api(BuildConfig.API_BASE_URL) { key }.me() } }.isSuccess
    /**
     * Text of the clipboard's first item; throws when the clipboard holds nothing.
     */
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun generateCopyAndReplaceTheKey() {
        signedIn("ana@example.com")
        launch()
        waitForText("No groups yet")
        compose.onNodeWithContentDescription("More options").performClick()
        tap("Connect an AI assistant")
        tap("Generate API key")
        waitForText("Copy key")
        tap("Copy key")
        val first = clipboard
        assertTrue(accepted(first))
        tap("Copy instructions")
        assertTrue(clipboard.contains("Bearer $first") && clipboard.contains(BuildConfig.API_BASE_URL))
        tap("Generate API key")
        // The old key leaving the screen marks that the replacement has arrived.
        waitFor("a new key") { !shown(first) }
        tap("Copy key")
        assertTrue(accepted(clipboard))
        assertEquals(false, accepted(first))
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("No groups yet")
    }
}
