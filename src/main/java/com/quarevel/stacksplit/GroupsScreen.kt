/*
 * Shows the signed-in user's groups as a lazy list inside Page, with the account menu in the top
 * bar and a button that opens the new-group dialog. Which items appear follows model state checked
 * in order: an update banner when updateUrl is set, then a load error, skeleton tiles before me
 * arrives, an empty notice, or per-currency totals followed by the ordered group tiles. The
 * creating flag survives recreation, while the menu and the delete confirmation close on it. The
 * actual work (creating, deleting, signing out, navigating) is handed to AppModel.
 */
package com.quarevel.stacksplit

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

/**
 * Holds the fixed labels, icons, list items and dialog texts that are used below as texts.*.
 */
private val texts = ComposableSingletonsGroupsScreen

/** The groups list: totals, each group with its art and balance line, and the account menu. */
@Composable
fun GroupsScreen(model: AppModel, snackbar: SnackbarHostState) {
    // menu and deleting use plain remember, so an open menu or an open delete confirmation closes
    // when the activity is recreated.
    var menu by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // Saved, so the new-group dialog reopens after rotation.
    var creating by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    Page(
        title = stringResource(R.string.app_name),
        model = model,
        snackbar = snackbar,
        actions = {
            Box {
                IconButton(onClick = { menu = true }, content = texts.moreOptionsIcon)
                // Every entry closes the menu before acting. Delete account only opens the
                // confirmation below; it does not delete anything yet.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = texts.changeNameLabel, onClick = { menu = false; model.editName() })
                    DropdownMenuItem(text = texts.connectAssistantLabel, onClick = { menu = false; model.open(Screen.ApiKey) })
                    DropdownMenuItem(text = texts.signOutLabel, onClick = { menu = false; model.signOut() })
                    DropdownMenuItem(text = texts.deleteAccountLabel, onClick = { menu = false; deleting = true })
                }
            }
        },
        fab = {
            ExtendedFloatingActionButton(
                text = texts.newGroupLabel,
                icon = texts.newGroupIcon,
                onClick = { creating = true },
            )
        },
        refreshable = true,
    ) {
        // The update banner comes first whenever the model has an update URL. Install opens that
        // URL with ACTION_VIEW, so whichever app handles the link takes it.
        model.updateUrl?.let { url ->
            item(key = "update") {
                Row(Gutter.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("A new version of ${stringResource(R.string.app_name)} is out.", Modifier.weight(1f))
                    TextButton(
                        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                        content = texts.installButtonLabel,
                    )
                }
            }
        }
        val me = model.me
        val failed = model.loadError
        // The branches are checked in order, so a load error wins even when group data is present.
        // A null me with no error means the groups are still loading.
        when {
            // Retrying goes through model::reload.
            failed != null -> item(key = "error") { LoadError("Couldn't load your groups", failed, model::reload) }
            // Nothing loaded yet: placeholders shaped like the tiles.
            me == null -> items(4, itemContent = texts.skeletonTileItem)
            // A loaded account with zero groups gets a single notice item instead of tiles.
            me.groups.isEmpty() -> item(key = "empty", content = texts.noGroupsItem)
            else -> {
                // Gives one net figure per currency, destructured below; the totals item is
                // skipped when there are none.
                val sums = totals(me.groups)
                if (sums.isNotEmpty()) item(key = "totals") {
                    Column(Gutter.padding(bottom = 8.dp)) {
                        sums.forEach { (currency, net) ->
                            Text(youText(net, currency), style = MaterialTheme.typography.titleMedium.money)
                        }
                    }
                }
                // Tiles are keyed by group id, so when groupOrder reorders groups, each tile keeps
                // its identity.
                items(groupOrder(me.groups), key = { it.id }) { g ->
                    GroupTile(g) { model.open(Screen.GroupDetail(g.id)) }
                }
            }
        }
    }
    // The dialog calls close after creating as well as on cancel, and either way this clears
    // creating.
    if (creating) NewGroupDialog(model) { creating = false }
    // The account is deleted only through this confirmation's Delete button, which closes the
    // dialog before calling deleteAccount.
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            confirmButton = {
                TextButton(onClick = { deleting = false; model.deleteAccount() }, content = texts.deleteButtonLabel)
            },
            dismissButton = { TextButton(onClick = { deleting = false }, content = texts.cancelDeletionButtonLabel) },
            title = texts.deleteAccountTitle,
            text = texts.deleteAccountText,
        )
    }
}

/**
 * Draws one row per group: the art on the left, then the name and the balance line. A group with
 * no currency is shown in COP, and a missing net is passed as 0.
 */
@Composable
private fun GroupTile(g: GroupRef, onOpen: () -> Unit) {
    val currency = g.currency ?: "COP"
    // Gutter comes after clickable, so any space it adds is still part of the tap target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).then(Gutter).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GroupArt(g, Modifier.size(56.dp), iconSize = 28.dp)
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(g.name, style = MaterialTheme.typography.titleMedium)
            Text(
                groupLine(g, g.net ?: 0L, currency),
                style = MaterialTheme.typography.bodyMedium.money,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A new group's name and the friends' emails, comma-separated (trimmed, lowercased, blanks dropped). */
@Composable
private fun NewGroupDialog(model: AppModel, close: () -> Unit) {
    // Both fields are saved, so a half-filled dialog survives rotation.
    var name by rememberSaveable { mutableStateOf("") }
    var emails by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank(),
                onClick = {
                    model.createGroup(name.trim(), emails.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() })
                    close()
                },
                content = texts.createButtonLabel,
            )
        },
        dismissButton = { TextButton(onClick = close, content = texts.cancelNewGroupButtonLabel) },
        title = texts.newGroupTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, label = texts.nameLabel, singleLine = true)
                OutlinedTextField(emails, { emails = it }, label = texts.emailsLabel)
            }
        },
    )
}

/** Placeholder group tile while the list loads, shaped like a tile; [index] varies its width. */
@Composable
internal fun SkeletonTile(index: Int) {
    // c is the bone colour, while the shimmer is drawn against the background colour.
    val c = MaterialTheme.colorScheme.surfaceContainerHighest
    // An empty clearAndSetSemantics block hides the placeholder from accessibility services and
    // from text lookups while loading.
    Row(
        Gutter.padding(vertical = 8.dp).shimmer(MaterialTheme.colorScheme.background).clearAndSetSemantics { },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(56.dp).bone(c, MaterialTheme.shapes.medium))
        Column(Modifier.weight(1f).padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The first bar's width cycles with index: 0 gives 0.5, 1 gives 0.4, 2 gives 0.3, and
            // 3 starts again at 0.5.
            Box(Modifier.fillMaxWidth(0.5f - (index % 3) * 0.1f).height(16.dp).bone(c))
            Box(Modifier.fillMaxWidth(0.35f).height(12.dp).bone(c))
        }
    }
}
