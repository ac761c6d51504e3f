package com.quarevel.stacksplit

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat

/**
 * Dictation through the phone's [SpeechRecognizer]: partial text while the user speaks, then the
 * final text, or an error in [speechError]'s words. Where the phone recognizes speech on the
 * device, an installed on-device language close to the wanted one is used ([onDeviceTag]).
 */
class Speech(private val context: Context) {
    interface Listener {
        fun onPartial(text: String)
        fun onResult(text: String)
        fun onError(message: String)
    }

    private var recognizer: SpeechRecognizer? = null

    /** Starts listening for [tag] (e.g. "es-CO"), cancelling any earlier listening first. */
    fun start(tag: String, listener: Listener) {
        cancel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
            val onDevice = use(SpeechRecognizer.createOnDeviceSpeechRecognizer(context), listener)
            onDevice.checkRecognitionSupport(recognizerIntent(tag), ContextCompat.getMainExecutor(context), object : RecognitionSupportCallback {
                override fun onSupportResult(support: RecognitionSupport) {
                    if (recognizer !== onDevice) return
                    val installed = onDeviceTag(support.installedOnDeviceLanguages, tag)
                    // Without the language on the device, the phone's regular recognizer takes it.
                    if (installed != null) onDevice.startListening(recognizerIntent(installed)) else listenOnline(tag, listener)
                }

                override fun onError(error: Int) {
                    if (recognizer === onDevice) listenOnline(tag, listener)
                }
            })
        } else {
            listenOnline(tag, listener)
        }
    }

    fun cancel() {
        recognizer?.let {
            it.cancel()
            it.destroy()
        }
        recognizer = null
    }

    private fun listenOnline(tag: String, listener: Listener) {
        cancel()
        use(SpeechRecognizer.createSpeechRecognizer(context), listener).startListening(recognizerIntent(tag))
    }

    private fun use(created: SpeechRecognizer, listener: Listener): SpeechRecognizer {
        created.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(partialResults: Bundle) {
                first(partialResults)?.let(listener::onPartial)
            }

            override fun onResults(results: Bundle) {
                val text = first(results)
                if (text.isNullOrBlank()) listener.onError(speechError(SpeechRecognizer.ERROR_NO_MATCH)) else listener.onResult(text)
            }

            override fun onError(error: Int) = listener.onError(speechError(error))

            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        recognizer = created
        return created
    }

    private fun first(results: Bundle): String? =
        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
}

/**
 * Languages the recognizer listens for. On Android 14+ this set is passed
 * as the allowed languages for automatic language detection.
 */
val VOICE_LANGUAGES = listOf("es-CO", "en-US")

/** Intent for [android.speech.SpeechRecognizer]: free-form dictation with
 * partial results and a single best result. [tag] is the preferred
 * transcription language; on Android 14+ language detection is enabled
 * over [VOICE_LANGUAGES]. */
internal fun recognizerIntent(tag: String): Intent {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    // Below API 34 only EXTRA_LANGUAGE steers the language.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true)
        intent.putStringArrayListExtra(
            RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES,
            ArrayList(VOICE_LANGUAGES),
        )
    }
    return intent
}

// Normalizes a language tag so that es_US and es-US compare equal.
private fun onDeviceTagKey(tag: String) = tag.replace('_', '-').lowercase()

/** Best installed on-device tag for [wanted] (a Settings tag like "es-CO"),
 * or null if no installed tag shares its language. Matching is
 * separator-insensitive (es_US = es-US) and, among tags of the same
 * language, an installed es-US > es-419 > es-MX beats anything else.
 * Empty support lists are safe. */
fun onDeviceTag(installed: List<String>, wanted: String): String? {
    // An exact match wins over any preference and returns the installed spelling, so "es_CO" is
    // returned for a wanted "es-CO".
    installed.firstOrNull { onDeviceTagKey(it) == onDeviceTagKey(wanted) }?.let { return it }
    // Language subtag only, for example "es-CO" gives "es" and "en" stays "en".
    val lang = onDeviceTagKey(wanted).substringBefore('-')
    val sameLang = installed.filter {
        val k = onDeviceTagKey(it)
        // The "-" in the prefix keeps a language like "est" from matching "es", while a bare "es"
        // still counts.
        k == lang || k.startsWith("$lang-")
    }
    // These preferences only ever match Spanish; for other languages the loop finds nothing and
    // falls through to the first same-language tag.
    for (pref in listOf("es-us", "es-419", "es-mx")) {
        sameLang.firstOrNull { onDeviceTagKey(it) == pref }?.let { return it }
    }
    // Null when nothing installed shares the language, including an empty list.
    return sameLang.firstOrNull()
}

/**
 * Unlisted codes fall to the generic message, which includes the raw code.
 */
fun speechError(code: Int): String = when (code) {
    SpeechRecognizer.ERROR_NETWORK,
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
    SpeechRecognizer.ERROR_SERVER,
        -> "Speech recognition needs the internet. Type it instead."
    SpeechRecognizer.ERROR_NO_MATCH,
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
        -> "Didn't catch that. Try again or type it."
    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
        -> "Speech recognition in this language isn't available on this phone. Try the other language or type it."
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
    SpeechRecognizer.ERROR_TOO_MANY_REQUESTS,
        -> "The recognizer is busy. Try again."
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS,
        -> "StackSplit needs the microphone permission to hear you."
    else -> "Speech recognition failed ($code). Try again or type it."
}
