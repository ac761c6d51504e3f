/*
 * Checks picking an on-device recognizer language from the available tags, and turning
 * SpeechRecognizer error codes into messages.
 */
package com.quarevel.stacksplit

import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SpeechTest {
    @Test
    fun onDeviceTagPrefersTheExactTagThenSpanishVariantsThenTheLanguage() {
        // The exact tag matches even with "_" in place of "-".
        assertEquals("es_CO", onDeviceTag(listOf("en-US", "es_CO"), "es-CO"))
        assertEquals("es_US", onDeviceTag(listOf("es-MX", "es_US"), "es-CO"))
        // Without the exact tag, es-419 is preferred over es-ES and es-MX.
        assertEquals("es-419", onDeviceTag(listOf("es-ES", "es-419", "es-MX"), "es-CO"))
        // "est" is not taken for "es"; any tag with the same language is used.
        assertEquals("en-GB", onDeviceTag(listOf("est", "en-GB"), "en-US"))
        assertNull(onDeviceTag(listOf("est-EE"), "es-CO"))
        assertNull(onDeviceTag(emptyList(), "en-US"))
    }

    @Test
    fun speechErrorsInWords() {
        assertEquals("Speech recognition needs the internet. Type it instead.", speechError(SpeechRecognizer.ERROR_NETWORK))
        assertEquals("StackSplit needs the microphone permission to hear you.", speechError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS))
        // An unknown code is shown in the message.
        assertEquals("Speech recognition failed (99). Try again or type it.", speechError(99))
    }
}
