/*
 * Holds the fixed pieces of the groups screen (icons, menu and button labels, dialog titles and
 * text, and two lazy-list item bodies), each as a composable lambda stored in a val of a singleton
 * object. Each lambda is therefore created once, when the object is first used, and callers get
 * the same instance every time they pass it into a content slot. The receiver types decide where a
 * lambda fits: plain lambdas fit title or icon slots, RowScope ones fit button content, and
 * LazyItemScope ones fit lazy list items. Nothing here holds state.
 */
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
object ComposableSingletonsGroupsScreen {
    internal val moreOptionsIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, contentDescription = "More options")
    }

    internal val changeNameLabel: @Composable () -> Unit = {
        Text("Change your name")
    }

    internal val connectAssistantLabel: @Composable () -> Unit = {
        Text("Connect an AI assistant")
    }

    internal val signOutLabel: @Composable () -> Unit = {
        Text("Sign out")
    }

    /**
     * Reads the error color from the theme at composition time, so this destructive action follows
     * the current color scheme.
     */
    internal val deleteAccountLabel: @Composable () -> Unit = {
        Text("Delete account", color = MaterialTheme.colorScheme.error)
    }

    /**
     * A null content description marks this icon as decorative for accessibility services, unlike
     * the more-options icon, which is announced.
     */
    internal val newGroupIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = null)
    }

    internal val newGroupLabel: @Composable () -> Unit = {
        Text("New group")
    }

    internal val installButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Install")
    }

    /**
     * Forwards the index that the lazy list supplies for each item straight to SkeletonTile.
     */
    internal val skeletonTileItem: @Composable LazyItemScope.(Int) -> Unit = { index ->
        SkeletonTile(index)
    }

    internal val noGroupsItem: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Gutter.padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("No groups yet", style = MaterialTheme.typography.titleLarge)
            // onSurfaceVariant gives the hint lower emphasis than the titleLarge heading.
            Text(
                "Start one for the friends you share coffees and Ubers with. Tap New group.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    internal val cancelDeletionButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val deleteAccountTitle: @Composable () -> Unit = {
        Text("Delete your account?")
    }

    internal val deleteAccountText: @Composable () -> Unit = {
        Text("This deletes your name, sessions and API key. Expenses you shared stay in their groups so your friends' balances still add up. You can sign in again later as a new account.")
    }

    internal val createButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Create")
    }

    /**
     * This is kept apart from the deletion dialog's Cancel label, even though both show the same
     * text.
     */
    internal val cancelNewGroupButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val newGroupTitle: @Composable () -> Unit = {
        Text("New group")
    }

    internal val nameLabel: @Composable () -> Unit = {
        Text("Name")
    }

    internal val emailsLabel: @Composable () -> Unit = {
        Text("Friends' emails, comma-separated")
    }
}
