package com.quarevel.stacksplit.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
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
import org.robolectric.annotation.GraphicsMode

/**
 * STAND-IN for a phone's launcher: the README's start command. Starts the replacement server, then
 * MainActivity on the Robolectric phone, signed in to Google as -Dfake.google.account, and runs
 * commands from -Dstart.script=FILE, or typed on stdin with -Dstart.script=-, one a line:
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
        assumeTrue("set -Dstart.script=FILE, or - for stdin", script != null)
        StubServer().use {
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            val lines = if (script == "-") generateSequence { print("> "); readLine() } else File(script!!).readLines().asSequence()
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

    private fun shot(scenario: ActivityScenario<MainActivity>, file: String) = scenario.onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(file).absoluteFile.apply { parentFile.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
