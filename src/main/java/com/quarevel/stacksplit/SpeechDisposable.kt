/*
 * Compose effect cleanup that cancels the given speech session when disposed.
 */
package com.quarevel.stacksplit

import androidx.compose.runtime.DisposableEffectResult

internal class SpeechDisposable(private val speech: Speech) : DisposableEffectResult {
    override fun dispose() {
        speech.cancel()
    }
}
