/*
 * Renders the assistant bar at the bottom of a group screen and routes whatever the user types or
 * dictates into model.ask. Typed and dictated text take the same path: both end in send, which
 * drops blank input, trims the rest and passes a callback that empties the field. The Talk button
 * chooses one of three routes: listen at once when RECORD_AUDIO is already granted, show the
 * one-time explanation, or open the system permission prompt. The thread rows and the
 * focused-expense row come from AppModel state, so they appear and vanish as the model changes.
 */
package com.quarevel.stacksplit

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Holds the fixed labels, icons and dialog texts that are used below as texts.*.
 */
private val texts = ComposableSingletonsComposer

/**
 * The group's assistant bar: the thread of requests and replies, which expense a request is about,
 * the request field with Send, Talk (dictation) and the language Talk listens for.
 */
@Composable
fun Composer(model: AppModel, group: Group) {
    val context = LocalContext.current
    // Keyed on the group id, so opening another group starts with an empty field. A half-typed
    // request survives rotation within the same group.
    val text = rememberSaveable(group.id) { mutableStateOf("") }
    // Uses plain remember, so after recreation the bar starts out not listening. The same state
    // object is handed to SpeechListener along with send and the field.
    val listening = remember { mutableStateOf(false) }
    var explaining by remember { mutableStateOf(false) }
    // Talk explains itself once; after that it asks for the microphone straight away.
    var explained by rememberSaveable { mutableStateOf(false) }
    // Starts at the first entry of VOICE_LANGUAGES and is kept in saved state. The language button
    // cycles through the list.
    var language by rememberSaveable { mutableStateOf(VOICE_LANGUAGES.first()) }
    // One Speech per context; a new context gives a new instance, and the DisposableEffect is
    // keyed on it.
    val speech = remember(context) { Speech(context) }
    // SpeechDisposable supplies what runs when the bar leaves composition or speech is replaced.
    DisposableEffect(speech) { SpeechDisposable(speech) }
    // Used by both Send and dictation. For example, "  pizza 45k " goes out as "pizza 45k", while
    // "   " sends nothing.
    val send: (String) -> Unit = { said -> if (said.isNotBlank()) model.ask(said.trim()) { text.value = "" } }
    // Marks listening before starting the recognizer, so Talk is disabled from the next
    // recomposition on.
    val listen = {
        listening.value = true
        speech.start(language, SpeechListener(listening, send, model, text))
    }
    // Result of the system prompt: if granted, listening starts at once; if denied, the bar stays
    // as it was.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) listen()
    }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Surface(tonalElevation = 3.dp) {
        // navigationBarsPadding and imePadding keep the field above the system bar and the
        // keyboard.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(horizontal = 8.dp, vertical = 4.dp)) {
            if (model.thread.isNotEmpty()) {
                Row(verticalAlignment = Alignment.Top) {
                    // Capped at 200dp and scrollable, so a long thread cannot push the field off
                    // screen.
                    Column(Modifier.weight(1f).heightIn(max = 200.dp).verticalScroll(rememberScrollState()).padding(8.dp)) {
                        // The user's own turns are right-aligned and muted; the assistant's are
                        // left-aligned in the normal text colour.
                        model.thread.forEach { turn ->
                            Text(
                                turn.text,
                                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                color = if (turn.fromUser) muted else MaterialTheme.colorScheme.onSurface,
                                textAlign = if (turn.fromUser) TextAlign.End else TextAlign.Start,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    // Remembered per model, so the click handler stays the same object across
                    // recompositions.
                    IconButton(onClick = remember(model) { CloseThreadAction(model) }) {
                        Icon(Icons.Filled.Close, "Close the thread", tint = muted)
                    }
                }
            }
            // Shown only while the model has a focused expense; the close button clears it with
            // focusOn(null).
            model.focus?.let { e ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "About ${e.description}",
                        Modifier.weight(1f).padding(start = 8.dp),
                        color = muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    IconButton(onClick = { model.focusOn(null) }) {
                        Icon(Icons.Filled.Close, "Not about ${e.description}", tint = muted)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Steps to the next language and wraps around: with three languages, index 2 gives
                // (2+1)%3 = 0. A saved language no longer in the list has indexOf -1, so it also
                // lands on index 0.
                IconButton(onClick = { language = VOICE_LANGUAGES[(VOICE_LANGUAGES.indexOf(language) + 1) % VOICE_LANGUAGES.size] }) {
                    Icon(painterResource(R.drawable.ic_language), "Talk language: $language")
                }
                OutlinedTextField(
                    text.value,
                    { text.value = it },
                    Modifier.weight(1f),
                    placeholder = { Text(if (listening.value) "Listening…" else "Ask the assistant", color = muted) },
                    maxLines = 4,
                )
                // Disabled while listening or while a request is in flight.
                IconButton(
                    onClick = {
                        when {
                            // Checked in order: if permission is held, listen now; otherwise the
                            // first tap explains, and later taps go straight to the system prompt.
                            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED -> listen()
                            !explained -> explaining = true
                            else -> microphone.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    enabled = !listening.value && !model.asking,
                ) {
                    Icon(
                        painterResource(R.drawable.ic_mic),
                        "Talk",
                        tint = if (listening.value) MaterialTheme.colorScheme.primary else LocalContentColor.current,
                    )
                }
                // Enabled only for non-blank text with no request in flight; send repeats the
                // blank check for the dictation path.
                IconButton(
                    onClick = { send(text.value) },
                    enabled = !model.asking && text.value.isNotBlank(),
                    content = texts.sendIcon,
                )
            }
        }
    }
    // Both buttons set explained, and only Continue goes on to the permission prompt. Dismissing
    // outside the buttons leaves explained false, so the next tap explains again.
    if (explaining) {
        AlertDialog(
            onDismissRequest = { explaining = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        explaining = false
                        explained = true
                        microphone.launch(Manifest.permission.RECORD_AUDIO)
                    },
                    content = texts.continueButtonLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { explaining = false; explained = true }, content = texts.notNowButtonLabel)
            },
            title = texts.talkTitle,
            text = texts.talkExplanation,
        )
    }
}
