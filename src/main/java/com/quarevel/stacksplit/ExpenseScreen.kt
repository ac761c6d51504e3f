/*
 * Shows one expense read-only and provides the Add/Edit expense form dialog. ExpenseScreen stacks
 * a back/action row and a hero block (category tile, description, amount, added and edited dates).
 * Below the hero come YourImpact, SplitTree and, for non-creators, a lock note. The screen's
 * bounds and the tile are shared-transition elements keyed by the expense id, so the ledger row
 * must use the same "expense-" and "tile-" keys. ExpenseDialog keeps one ExpenseForm in state,
 * replaces it by copy on every edit, and re-derives validity from it on each recomposition. Saving
 * hands the built NewExpense to onSave and then calls onDismiss.
 */
package com.quarevel.stacksplit

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Long English date format: abbreviated month, day, year. */
private val LongDate: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)

/**
 * Read-only expense detail: impact line, the split tree, added/edited dates, the view-only
 * note for non-creators — plus creator-only Edit/Delete. The screen bounds and the category tile
 * are shared elements with the ledger row.
 */
@Composable
fun ExpenseScreen(
    e: Expense,
    currency: String,
    me: String,
    who: (String) -> String,
    members: List<Member>,
    bottom: Dp,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    transitionScope: SharedTransitionScope,
    visibilityScope: AnimatedVisibilityScope,
) {
    val scheme = MaterialTheme.colorScheme
    // Plain string equality against the viewer's id decides both whether Edit/Delete appear and
    // whether the lock note is shown, so exactly one of the two is rendered.
    val isCreator = e.createdBy == me
    // Read once per composition and reused for both the added and edited dates, so the two are
    // converted in the same zone.
    val zone = ZoneId.systemDefault()
    StatusBarOver(false)
    // Brings sharedBounds, sharedElement and rememberSharedContentState into scope, since they are
    // members of SharedTransitionScope.
    with(transitionScope) {
        // sharedBounds comes before background so the animated bounds carry the background.
        // verticalScroll comes before padding so the bottom inset plus 24dp is part of the
        // scrolled content rather than a fixed margin.
        Column(
            Modifier
                .fillMaxSize()
                .sharedBounds(rememberSharedContentState("expense-${e.id}"), visibilityScope)
                .background(scheme.background)
                .verticalScroll(rememberScrollState())
                .padding(bottom = bottom + 24.dp),
        ) {
            // Back + creator-only actions (a little right cluster scrolls away with the hero).
            Row(
                Modifier.statusBarsPadding().height(64.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, content = ComposableSingletonsExpenseScreen.backIcon)
                // The weighted spacer takes all free width, pushing any action buttons to the
                // row's right end.
                Spacer(Modifier.weight(1f))
                if (isCreator) {
                    IconButton(onClick = onEdit, content = ComposableSingletonsExpenseScreen.editIcon)
                    IconButton(onClick = onDelete, content = ComposableSingletonsExpenseScreen.deleteIcon)
                }
            }

            Column(Modifier.padding(horizontal = 24.dp)) {
                // The category comes only from the description text, so the same description
                // always yields the same tile here, in the dialog icon and presumably in the
                // ledger.
                val category = categoryOf(e.description)
                // The tile's key "tile-${e.id}" pairs it with the tile of the same expense on the
                // other side of the transition.
                CategoryTile(
                    category,
                    Modifier.sharedElement(
                        rememberSharedContentState("tile-${e.id}"),
                        visibilityScope,
                    ),
                    64.dp,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    e.description,
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.headlineMedium,
                )
                // The visible text uses the formatted amount; the contentDescription swaps in the
                // spoken form for screen readers.
                Text(
                    text = formatCents(e.amount, currency),
                    modifier = Modifier.semantics {
                        contentDescription = spokenCents(e.amount, currency)
                    },
                    style = MaterialTheme.typography.displayMedium.hero,
                )
                Spacer(Modifier.height(4.dp))
                // If the creation time can't be turned into a date, added is null and the sentence
                // simply ends after the creator's name.
                val added = localDate(e.createdAt, zone)?.format(LongDate)
                // Only the exact label "You" is lowercased, giving "Added by you"; every other
                // display name is kept as is.
                val creator = who(e.createdBy).let { if (it == "You") "you" else it }
                Text(
                    "Added by $creator${if (added != null) " on $added" else ""}",
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The edited line appears only when updatedAt is set and converts to a date;
                // otherwise nothing is drawn.
                e.updatedAt?.let { localDate(it, zone) }?.let { edited ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Edit, null, Modifier.size(14.dp), scheme.onSurfaceVariant)
                        Text(
                            "Edited ${edited.format(LongDate)}",
                            Modifier.padding(start = 4.dp),
                            color = scheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))
                YourImpact(e, me, currency)

                Spacer(Modifier.height(28.dp))
                SplitTree(e, currency, me, who, members)

                // Non-creators get this note in place of the Edit/Delete buttons hidden above.
                if (!isCreator) {
                    Row(
                        Modifier.padding(top = 24.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Lock, null, Modifier.size(16.dp), scheme.onSurfaceVariant)
                        Text(
                            "Only ${who(e.createdBy)} can change this.",
                            Modifier.padding(start = 8.dp),
                            color = scheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

/** The viewer's own stake in the expense, tinted by [impactColor]. */
@Composable
private fun YourImpact(e: Expense, me: String, currency: String) {
    // impactWords gives a label and an optional amount; a null amount means the row shows the
    // label alone.
    val (label, amount) = impactWords(e, me, currency)
    // Same words, with the amount in its spoken form for screen readers.
    val spoken = impactWords(e, me, currency, ::spokenCents).second
    // The tint depends only on the expense and viewer, not on the formatted text.
    val color = impactColor(e, me)
    // Only the first character is uppercased, so a label "you owe" becomes "You owe".
    val words = label.replaceFirstChar { it.uppercase() }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the Text's own semantics, so a screen reader hears
                // this single description with the spoken amount instead of the formatted one.
                contentDescription = if (spoken == null) words else "$words $spoken"
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (amount == null) words else "$words $amount",
            color = color,
            style = MaterialTheme.typography.titleSmall.money,
        )
    }
}

/** Payer header, then each participant's share indented under a drawn guide line. */
@Composable
private fun SplitTree(
    e: Expense,
    currency: String,
    me: String,
    who: (String) -> String,
    members: List<Member>,
) {
    // Read outside drawBehind because the draw lambda is not composable and can't access
    // MaterialTheme.
    val guide = MaterialTheme.colorScheme.outlineVariant
    Row(
        Modifier.clearAndSetSemantics {
            // Replaces the avatar and text semantics with one sentence that uses the spoken
            // amount.
            contentDescription = "${who(e.paidBy)} paid ${spokenCents(e.amount, currency)}"
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar's name and hue are looked up in members by the payer's id.
        Avatar(displayName(e.paidBy, members), hueOf(e.paidBy, members))
        Text(
            "${who(e.paidBy)} paid ${formatCents(e.amount, currency)}",
            Modifier.padding(start = 12.dp),
            style = MaterialTheme.typography.titleMedium.money,
        )
    }
    // Copied to a list so each row knows its index and can tell whether it is the last; rows
    // follow the map's iteration order.
    val rows = e.splits.entries.toList()
    rows.forEachIndexed { index, (email, cents) ->
        val isLast = index == rows.lastIndex
        // The viewer's own row reads "Your share"; others read "<name>'s share".
        val owes = if (email == me) "Your share" else "${who(email)}'s share"
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .drawBehind { // vertical guide, ending at mid-height on the last row, plus a branch toward the avatar
                    val x = 20.dp.toPx()
                    val stroke = 1.5.dp.toPx()
                    // Non-last rows draw the vertical line the full height so consecutive rows
                    // join. The last row stops at mid-height, forming an L; for a 52dp row the
                    // line runs from 0 to 26dp.
                    val cornerY = if (isLast) size.height / 2f else size.height
                    drawLine(guide, Offset(x, 0f), Offset(x, cornerY), stroke)
                    // The branch runs from x=20dp to 44dp at mid-height, leaving an 8dp gap before
                    // the avatar, which starts at the 52dp padding.
                    drawLine(guide, Offset(x, size.height / 2f), Offset(44.dp.toPx(), size.height / 2f), stroke)
                }
                .padding(start = 52.dp)
                .clearAndSetSemantics { contentDescription = "$owes ${spokenCents(cents, currency)}" },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The smaller 28dp avatar sets child rows apart from the payer header.
            Avatar(displayName(email, members), hueOf(email, members), size = 28.dp)
            Text(
                owes,
                Modifier.weight(1f).padding(start = 10.dp),
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                formatCents(cents, currency),
                style = MaterialTheme.typography.bodyLarge.money,
            )
        }
    }
    Spacer(Modifier.width(1.dp))
}

/** The Add / Edit expense form, inside a dialog (pure — all side effects in [onSave]/[onDismiss]). */
@Composable
fun ExpenseDialog(
    g: Group,
    who: (String) -> String,
    initial: ExpenseForm,
    editing: Boolean,
    onSave: (NewExpense) -> Unit,
    onDismiss: () -> Unit,
) {
    // Member ids in group order; both the payer menu and the equal-split checkboxes list them in
    // this order.
    val members = g.members.map { it.email }
    // Any currency other than COP uses decimal input. COP uses whole pesos with the grouping
    // transformation and a number keyboard.
    val intl = g.currency != "COP"
    // Keyed on initial, so a new initial form resets the state, while edits survive other
    // recompositions.
    var form by remember(initial) { mutableStateOf(initial) }
    var payerMenu by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition from the current form; a null result disables the confirm
    // button.
    val ready = form.toExpense(members, g.currency)
    // A non-null splits map means exact-split mode. The amount field is then hidden and the total
    // is the sum of the map.
    val custom = form.splits
    // The error shows only in equal-split mode for non-blank text that parseCents rejects, so an
    // empty field is never marked as an error.
    val badAmount = custom == null && form.amount.isNotBlank() &&
        parseCents(form.amount, g.currency) == null

    // Confirm passes the built expense to onSave and then always calls onDismiss, so the dialog
    // closes after saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = ready != null,
                onClick = { ready?.let(onSave); onDismiss() },
            ) { Text(if (editing) "Save" else "Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsExpenseScreen.cancelButtonLabel) },
        icon = { CategoryTile(categoryOf(form.description)) },
        title = { Text(if (editing) "Edit expense" else "Add expense") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = form.description,
                    onValueChange = { form = form.copy(description = it) },
                    label = ComposableSingletonsExpenseScreen.descriptionLabel,
                    singleLine = true,
                )
                // In equal mode the amount is typed; in exact mode it is derived and shown
                // read-only.
                if (custom == null) {
                    OutlinedTextField(
                        value = form.amount,
                        onValueChange = { form = form.copy(amount = it) },
                        label = { Text(if (intl) "Amount (${g.currency})" else "Amount (pesos)") },
                        supportingText = {
                            if (badAmount) {
                                Text(if (intl) "A positive amount with up to 2 decimals" else "Whole pesos, like 45.000")
                            }
                        },
                        isError = badAmount,
                        textStyle = MaterialTheme.typography.bodyLarge.money,
                        visualTransformation = if (intl) VisualTransformation.None else PesosGrouping,
                        keyboardOptions = KeyboardOptions(keyboardType = if (intl) KeyboardType.Decimal else KeyboardType.Number),
                        singleLine = true,
                    )
                } else {
                    // For example, splits of 1500 and 2500 cents display a total of 4000 cents in
                    // the group currency.
                    Text(
                        "Amount: ${formatCents(custom.values.sum(), g.currency)}",
                        style = MaterialTheme.typography.titleMedium.money,
                    )
                }

                Text("Paid by", style = MaterialTheme.typography.labelLarge)
                Box {
                    // The button shows the current payer's display name and opens the menu;
                    // choosing a member sets payer and closes it.
                    OutlinedButton(onClick = { payerMenu = true }) {
                        Text(who(form.payer), Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Icon(Icons.Filled.ArrowDropDown, null)
                    }
                    DropdownMenu(expanded = payerMenu, onDismissRequest = { payerMenu = false }) {
                        members.forEach { m ->
                            DropdownMenuItem(
                                text = { Text(who(m)) },
                                onClick = { form = form.copy(payer = m); payerMenu = false },
                            )
                        }
                    }
                }

                if (custom == null) {
                    Text("Split equally among", style = MaterialTheme.typography.labelLarge)
                    members.forEach { m ->
                        val checked = m in form.among
                        // The whole row, at least 48dp tall, is the toggle target. The Checkbox
                        // gets a null onCheckedChange so it neither handles clicks itself nor
                        // toggles a second time.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .toggleable(value = checked, role = Role.Checkbox) {
                                    form = form.copy(among = if (it) form.among + m else form.among - m)
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = checked, onCheckedChange = null)
                            Text(who(m), Modifier.padding(start = 8.dp))
                        }
                    }
                } else {
                    Text("Exact split", style = MaterialTheme.typography.labelLarge)
                    // Exact amounts are listed read-only; mergeDescendants makes each name and
                    // amount read as one item.
                    custom.forEach { (email, cents) ->
                        Row(
                            Modifier.semantics(mergeDescendants = true) {},
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(who(email), Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                            Text(formatCents(cents, g.currency), style = MaterialTheme.typography.bodyMedium.money)
                        }
                    }
                    // Switches to equal mode. The amount text is rebuilt from the exact total via
                    // centsToInput, among becomes the people in the exact split, and the
                    // per-person amounts are removed from the form.
                    TextButton(onClick = {
                        form = form.copy(
                            amount = centsToInput(custom.values.sum(), g.currency),
                            among = custom.keys,
                            splits = null,
                        )
                    }, content = ComposableSingletonsExpenseScreen.splitEquallyButtonLabel)
                }
            }
        },
    )
}
