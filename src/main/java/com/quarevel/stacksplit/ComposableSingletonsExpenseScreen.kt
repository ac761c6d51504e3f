/*
 * Holds fixed composable lambdas for the expense screen's icons and text labels, each built once
 * when the object is first loaded, so every use receives the identical instance.
 */
package com.quarevel.stacksplit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Capture-free composable lambdas shared by the expense screen, so every use
 * gets the same instance.
 */
internal object ComposableSingletonsExpenseScreen {

    /**
     * The string is the icon's content description, which accessibility services announce in place
     * of the image.
     */
    internal val backIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

    internal val editIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.Edit, "Edit expense") }

    internal val deleteIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.Delete, "Delete expense") }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, which lay their
     * content out in a row.
     */
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Cancel") }

    internal val descriptionLabel: @Composable () -> Unit =
        { Text("Description") }

    internal val splitEquallyButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Split equally instead") }
}
