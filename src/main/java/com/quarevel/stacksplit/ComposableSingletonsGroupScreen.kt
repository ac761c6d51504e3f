/*
 * Holds fixed button labels, field labels, an icon-plus-text button body and a loading-skeleton
 * list item as composable lambda values. Lambdas with a RowScope receiver fit button content
 * slots, the receiverless ones fit label slots, and the LazyItemScope one takes an item index.
 * None reads outer state, so each value is created once, when the object is first accessed.
 */
package com.quarevel.stacksplit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Non-capturing composables hoisted outside [GroupScreen] so Compose reuses the same
 * lambda instances across recompositions (see Compose `ComposableSingletons` pattern).
 */
internal object ComposableSingletonsGroupScreen {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so the Text is placed
     * in the button's row.
     */
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val addButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Add")
    }
    /**
     * No receiver, matching plain label parameters such as a text field's label.
     */
    val emailLabel: @Composable () -> Unit = {
        Text("Email")
    }
    val addPeopleLabel: @Composable () -> Unit = {
        Text("Add people")
    }
    val cancelTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val recordButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Record")
    }
    val addPeopleTextLabel: @Composable () -> Unit = {
        Text("Add people")
    }
    /**
     * The icon and text share the button's row, and the 8dp start padding spaces the text from the
     * 18dp icon. The null contentDescription leaves the text as the only accessible label.
     */
    val addPeopleIconButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Text("Add people", modifier = Modifier.padding(start = 8.dp))
    }
    val peopleLabel: @Composable () -> Unit = {
        Text("People")
    }
    /**
     * This matches the itemContent signature of LazyListScope.items(count), so items(3) would call
     * SkeletonRow with 0, 1 and 2.
     */
    val skeletonRowItem: @Composable LazyItemScope.(Int) -> Unit = { idx ->
        SkeletonRow(idx)
    }
    val addExpenseButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Add expense")
    }
    val addPeopleButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Add people")
    }
    val settleUpButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Settle up")
    }
}
