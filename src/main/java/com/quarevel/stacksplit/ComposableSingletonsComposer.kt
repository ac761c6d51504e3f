/*
 * Keeps the composer's fixed composable slots as vals of one object, so each use shares a single
 * lambda instance instead of building a new one.
 */
package com.quarevel.stacksplit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable slots of the composer: the send icon and the texts and buttons of the
 * voice input explanation.
 */
object ComposableSingletonsComposer {

    /**
     * The second argument is the icon's content description, which screen readers announce.
     */
    internal val sendIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Send,
            "Send to the assistant",
        )
    }

    internal val talkTitle: @Composable () -> Unit = {
        Text("Talk to add expenses")
    }

    internal val talkExplanation: @Composable () -> Unit = {
        Text("StackSplit uses the microphone only while you tap Talk, so you can say things like \"I paid 45k for dinner with everyone\". You can always type instead.")
    }

    /**
     * Continue and Not now are RowScope lambdas so they fit a button's content slot, while the
     * title and explanation take plain slots.
     */
    internal val continueButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    internal val notNowButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }
}
