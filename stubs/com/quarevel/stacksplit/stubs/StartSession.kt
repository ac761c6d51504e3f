package com.quarevel.stacksplit.stubs

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.quarevel.stacksplit.MainActivity
import java.io.File
import java.util.Locale
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * STAND-IN for a phone's launcher: the README's start command. Starts the replacement server, then
 * MainActivity on the Robolectric phone, signed in to Google as -Dfake.google.account, and runs
 * commands from -Dstart.script=FILE (a file, a pipe, or /dev/tty to type them), one a line:
 *   tap TEXT | type LABEL = TEXT | back | wait MS | texts | shot FILE.png | allow | say TEXT | quit
 * `allow` and `say` stand in for the phone's permission dialog and its microphone.
 * Its name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var answered: ShadowActivity.PermissionsRequest? = null

    @Test
    fun run() {
        val script = System.getProperty("start.script")
        assumeTrue("set -Dstart.script=FILE, or /dev/tty to type", script != null)
        StubServer().use {
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            // Read a line at a time, so a terminal (/dev/tty) or a pipe can feed commands as they are typed.
            val reader = File(script!!).bufferedReader()
            println("StartSession: reading commands from $script")
            val lines = generateSequence { reader.readLine() }
            for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val arg = line.substringAfter(' ', "")
                try {
                    when (line.substringBefore(' ')) {
                        "tap" -> tap(arg)
                        "type" -> compose.onNode(hasSetTextAction() and hasText(arg.substringBefore(" = ")))
                            .performTextInput(arg.substringAfter(" = "))
                        "back" -> Espresso.pressBackUnconditionally()
                        "wait" -> {
                            val end = System.currentTimeMillis() + arg.toLong()
                            while (System.currentTimeMillis() < end) {
                                compose.waitForIdle()
                                Thread.sleep(5)
                            }
                        }
                        "texts" -> println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
                        "shot" -> shot(scenario, arg)
                        "allow" -> scenario.onActivity(::allow)
                        "say" -> say(arg)
                        "quit" -> break
                        else -> println("unknown command: $line")
                    }
                    compose.waitForIdle()
                    println("ok: $line")
                } catch (e: Throwable) {
                    println("failed: $line: $e")
                }
            }
            scenario.close()
        }
    }

    // A node whose text or content description (an icon button's) is [text]. Dialogs and menus are
    // windows above the screen, registered after it: the last window that holds a match is the top.
    private fun tap(text: String) {
        val nodes = compose.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true)
        val found = nodes.fetchSemanticsNodes()
        check(found.isNotEmpty()) { "nothing shows \"$text\"" }
        val top = window(found.last())
        nodes[found.indexOfFirst { window(it) == top }].performClick()
    }

    private fun window(node: SemanticsNode) = generateSequence(node) { it.parent }.last().id

    // The phone's permission dialog, tapped Allow: the permissions granted, the result handed back.
    @Suppress("DEPRECATION")
    private fun allow(activity: MainActivity) {
        // Unlike the real dialog, this grants every requested permission; denying is not possible.
        val request = shadowOf(activity).lastRequestedPermission
        check(request != null && request !== answered) { "no permission request is pending" }
        answered = request
        val permissions = request.requestedPermissions
        shadowOf(activity.application).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    // The microphone: a recognizer still checking its on-device languages hears that the phone has
    // its own language installed, then the one that listens hears [text], in part and then whole.
    private fun say(text: String) {
        // Reports exactly one installed on-device language, the default locale's, where a phone
        // reports whatever language packs it has downloaded.
        ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }
            ?.takeIf { !it.isDestroyed && it.lastRecognizerIntent == null }
            ?.triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf(Locale.getDefault().toLanguageTag())).build())
        compose.waitForIdle()
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }
        check(recognizer != null && !recognizer.isDestroyed && recognizer.lastRecognizerIntent != null) { "nothing is listening" }
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        recognizer.triggerOnPartialResults(heard)
        compose.waitForIdle()
        recognizer.triggerOnResults(heard)
    }

    // The window as the phone's display shows it: Compose draws with render nodes, so a software
    // Canvas can't take it; PixelCopy renders them (Robolectric's hardware rendering mode).
    private fun shot(scenario: ActivityScenario<MainActivity>, file: String) = scenario.onActivity { activity ->
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, { result ->
            if (result == PixelCopy.SUCCESS) {
                File(file).absoluteFile.apply { parentFile.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } else {
                println("failed: shot $file: PixelCopy $result")
            }
        }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
