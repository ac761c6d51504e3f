package com.quarevel.stacksplit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Static composable content shared by the groups screen.
object `ComposableSingletons$GroupsScreenKt` {
    /**
     * Each lambda is built once as a shared value, so every use of it passes the same instance and
     * holds no per-call state.
     */
    internal val `lambda$_1472589069`: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, contentDescription = "More options")
    }

    internal val `lambda$1066436778`: @Composable () -> Unit = {
        Text("Change your name")
    }

    internal val `lambda$_1972419309`: @Composable () -> Unit = {
        Text("Connect an AI assistant")
    }

    internal val `lambda$_1199377358`: @Composable () -> Unit = {
        Text("Sign out")
    }

    /**
     * The error color marks account deletion as destructive, unlike the other menu entries.
     */
    internal val `lambda$_426335407`: @Composable () -> Unit = {
        Text("Delete account", color = MaterialTheme.colorScheme.error)
    }

    /**
     * The description is null because the icon sits beside the "New group" label, which already
     * names the action.
     */
    internal val `lambda$_1977518751`: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = null)
    }

    internal val `lambda$_1225969598`: @Composable () -> Unit = {
        Text("New group")
    }

    internal val `lambda$868110884`: @Composable RowScope.() -> Unit = {
        Text("Install")
    }

    /**
     * The Int is the item index, passed on to SkeletonTile so each placeholder tile can differ by
     * position.
     */
    internal val `lambda$817025846`: @Composable LazyItemScope.(Int) -> Unit = { index ->
        SkeletonTile(index)
    }

    /**
     * Shown in place of the list when there are no groups; the hint names the "New group" action
     * the user should tap.
     */
    internal val `lambda$_1275118261`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Gutter.padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("No groups yet", style = MaterialTheme.typography.titleLarge)
            Text(
                "Start one for the friends you share coffees and Ubers with. Tap New group.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    internal val `lambda$_2139222495`: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    internal val `lambda$1449148195`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$483354152`: @Composable () -> Unit = {
        Text("Delete your account?")
    }

    /**
     * This text states which data deletion removes and which it keeps, so it must stay in line
     * with what account deletion actually does.
     */
    internal val `lambda$_2017427799`: @Composable () -> Unit = {
        Text("This deletes your name, sessions and API key. Expenses you shared stay in their groups so your friends' balances still add up. You can sign in again later as a new account.")
    }

    internal val `lambda$_1985186038`: @Composable RowScope.() -> Unit = {
        Text("Create")
    }

    internal val `lambda$1875275660`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1460136273`: @Composable () -> Unit = {
        Text("New group")
    }

    internal val `lambda$1360998434`: @Composable () -> Unit = {
        Text("Name")
    }

    /**
     * The label tells the user to separate emails with commas.
     */
    internal val `lambda$_840725287`: @Composable () -> Unit = {
        Text("Friends' emails, comma-separated")
    }
}
