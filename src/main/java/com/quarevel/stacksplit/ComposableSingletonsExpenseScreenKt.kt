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
internal object `ComposableSingletons$ExpenseScreenKt` {

    /**
     * Holding the lambda in a val lets every composition reuse one instance, so Compose can
     * compare the parameter by reference and skip recomposing the caller's icon slot.
     */
    internal val lambda_1466966057: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

    internal val lambda_1122461390: @Composable () -> Unit =
        { Icon(Icons.Filled.Edit, "Edit expense") }

    internal val lambda_1916149335: @Composable () -> Unit =
        { Icon(Icons.Filled.Delete, "Delete expense") }

    /**
     * RowScope receiver matches button content slots, which lay out children in a row.
     */
    internal val lambda_1316602541: @Composable RowScope.() -> Unit =
        { Text("Cancel") }

    internal val lambda_1749246377: @Composable () -> Unit =
        { Text("Description") }

    /**
     * Button label, so the receiver is RowScope like the Cancel label.
     */
    internal val lambda_223993305: @Composable RowScope.() -> Unit =
        { Text("Split equally instead") }
}
