/*
 * Drives the assistant bar on a group screen. It covers typed requests that create, update and
 * delete an expense, a request that fails, dictation through Robolectric's speech recognizer
 * shadow, and the Talk explanation. Results are read back from the stub server through expenses(),
 * not only from the screen.
 */
package com.quarevel.stacksplit

import android.Manifest
import android.os.Bundle
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class ComposerTest : AppTest() {
    private val ana = "ana@example.com"
    private lateinit var finca: String

    /**
     * Sets up Ana's group Finca with Bo and one Dinner of 9 000 000 cents split between them. It
     * then waits for a text field, which is taken to be the composer.
     */
    private fun open() {
        signedIn(ana)
        finca = server.createGroup("Finca", listOf(ana, "bo@example.com"))
        server.addExpense(finca, ana, NewExpense("Dinner", 9_000_000, ana, splitAmong = listOf(ana, "bo@example.com")))
        launch()
        tap("Finca")
        waitFor("the composer") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Types into the composer's field, then taps Send, found by its content description.
     */
    private fun ask(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send to the assistant").performClick()
    }

    /**
     * Maps description to amount in cents; if a description repeats, the last one's amount is
     * kept.
     */
    private fun expenses() = server.group(finca, ana).expenses.associate { it.description to it.amount }
    /**
     * Builds a recognizer result Bundle holding one candidate under RESULTS_RECOGNITION.
     */
    private fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    @Test
    fun typedRequestCreatesAnExpenseAndUndoRemovesIt() {
        open()
        ask("pizza 45k")
        // "45k" must land as 4 500 000 cents, which the reply shows as $ 45.000.
        waitFor("the pizza") { expenses()["pizza"] == 4_500_000L }
        waitForText("Created pizza $ 45.000")
        tap("Undo")
        waitFor("the undo") { "pizza" !in expenses() }
    }

    @Test
    fun requestAboutYourExpenseChangesThenDeletesIt() {
        open()
        // Tapping the Dinner row focuses it, so the next requests are about that expense.
        compose.onNodeWithContentDescription("Dinner,", substring = true).performClick()
        waitForText("About Dinner")
        ask("60000")
        waitFor("the change") { expenses()["Dinner"] == 6_000_000L }
        waitForText("Updated Dinner $ 60.000")
        ask("borra")
        waitFor("the delete") { "Dinner" !in expenses() }
    }

    @Test
    fun failedRequestIsTakenBackOutOfTheThread() {
        open()
        // With the server gone, the request cannot connect.
        server.close()
        ask("pizza 45k")
        waitForText("Failed to connect", substring = true)
        // Only the field still holds it.
        assertEquals(1, compose.onAllNodes(hasText("pizza 45k")).fetchSemanticsNodes().size)
    }

    @Test
    fun talkDictatesARequest() {
        // Granting the permission first means Talk listens without showing the explanation.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        compose.onNodeWithContentDescription("Talk").performClick()
        compose.waitForIdle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Reports es_CO as installed on the device; the recognizer's intent must then ask for
        // es_CO.
        recognizer.triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("es_CO")).build())
        compose.waitForIdle()
        assertEquals("es_CO", recognizer.lastRecognizerIntent.getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE))
        // A partial result shows in the bar before the final one is sent as a request.
        recognizer.triggerOnPartialResults(results("cena"))
        waitForText("cena")
        recognizer.triggerOnResults(results("cena 30k"))
        waitFor("the dictated expense") { expenses()["cena"] == 3_000_000L }
    }

    @Test
    fun recognizerErrorIsShown() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        compose.onNodeWithContentDescription("Talk").performClick()
        compose.waitForIdle()
        // Without on-device support the phone's regular recognizer listens.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)
        compose.waitForIdle()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        waitForText(speechError(SpeechRecognizer.ERROR_NO_MATCH))
    }

    @Test
    fun talkExplainsItselfAndNotNowDoesNotListen() {
        open()
        compose.onNodeWithContentDescription("Talk").performClick()
        waitForText("Talk to add expenses")
        tap("Not now")
        waitFor("the explanation to close") { !shown("Talk to add expenses") }
        // Not now must not create any recognizer.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }
}
