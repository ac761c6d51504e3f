/*
 * Routes speech recognition callbacks into Compose state: recognized text fills the text field,
 * and a final result or an error ends listening.
 */
package com.quarevel.stacksplit

import androidx.compose.runtime.MutableState

internal class SpeechListener(
    private val listeningState: MutableState<Boolean>,
    private val send: (String) -> Unit,
    private val model: AppModel,
    private val textState: MutableState<String>,
) : Speech.Listener {
    override fun onPartial(text: String) {
        // Partials that arrive after a result or error are dropped, not shown.
        if (listeningState.value) {
            setText(text)
        }
    }

    override fun onResult(text: String) {
        listeningState.value = false
        setText(text)
        // send gets the full text, not the capped copy.
        send(text)
    }

    override fun onError(message: String) {
        listeningState.value = false
        model.fail(message)
    }

    // Recognized speech is capped at 500 characters.
    fun setText(said: String) {
        textState.value = said.take(500)
    }
}
