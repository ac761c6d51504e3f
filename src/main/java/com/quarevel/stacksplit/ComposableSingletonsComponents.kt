/*
 * Holds fixed composable lambdas for common slots: empty actions and floating button, a back arrow
 * and a retry button body. Because each is a val of an object, every caller reuses one lambda
 * instance.
 */
package com.quarevel.stacksplit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsComponents {

    internal val emptyActions: @Composable RowScope.() -> Unit = { }

    internal val emptyFab: @Composable () -> Unit = { }

    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The icon passes null as its description because the Retry text beside it already labels the
     * button.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, null, Modifier.size(18.dp))
        Spacer(Modifier.size(8.dp))
        Text("Retry")
    }
}
