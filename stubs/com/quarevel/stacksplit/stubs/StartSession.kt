package com.quarevel.stacksplit.stubs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.quarevel.stacksplit.MainActivity
import java.io.File
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * STAND-IN for a phone's launcher: the README's start command. Starts the replacement server, then
 * MainActivity on the Robolectric phone, signed in to Google as -Dfake.google.account, and runs
 * commands from -Dstart.script=FILE (a file, a pipe, or /dev/tty to type them), one a line:
 *   tap TEXT | type LABEL = TEXT | back | wait MS | texts | shot FILE.png | quit
 * Its name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    @get:Rule
    val compose = createEmptyComposeRule()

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
                        "tap" -> compose.onAllNodesWithText(arg, useUnmergedTree = true).onFirst().performClick()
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
