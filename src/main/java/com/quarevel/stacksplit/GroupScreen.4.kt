package com.quarevel.stacksplit

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Asks to remove a member, or to leave the group when the member is the current user.
@Composable
private fun MemberRemoveButton(member: Member, model: AppModel, removing: MutableState<String?>, self: Boolean) {
    // A tap only records the email to ask for confirmation; nothing is removed here.
    TextButton(
        onClick = remember(member) { { removing.value = member.email } },
        enabled = !model.busy,
    ) { Text(if (self) "Leave group" else "Remove") }
}

/**
 * Runs after the user confirms removing or leaving.
 */
private fun confirmRemoval(
    model: AppModel,
    email: String,
    removing: MutableState<String?>,
    people: MutableState<Boolean>,
) {
    // Dialog and people sheet close before removeMember runs, so they stay closed even if it
    // throws.
    removing.value = null
    people.value = false
    model.removeMember(email)
}

@Composable
fun ColumnScope.SettleUpSheet(
    title: FocusRequester,
    group: Group,
    myEmail: String,
    who: (String) -> String,
    model: AppModel,
    settling: MutableState<Boolean>,
) {
    // Focusable so the LaunchedEffect below can move focus onto it.
    Text(
        "Fewest payments to settle everyone",
        style = MaterialTheme.typography.titleLarge,
        modifier = gutter.padding(bottom = 8.dp).focusRequester(title).focusable().semantics { heading() },
    )
    // Move focus to the sheet's title once it opens.
    LaunchedEffect(Unit) { title.requestFocus() }
    // Settlements for which isEven returns true are left out, so the sheet lists only the
    // remaining payments.
    group.settlements.filterNot { isEven(it.amount, group.currency) }.forEach { settlement ->
        val mine = settlement.from == myEmail
        ListItem(
            modifier = Modifier.heightIn(min = 64.dp),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            headlineContent = {
                SettlementRow(who, settlement, mine, group)
            },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        formatCents(settlement.amount, group.currency),
                        style = MaterialTheme.typography.bodyLarge.getMoney(),
                        color = MaterialTheme.colorScheme.onSurface,
                        // Hidden from accessibility services.
                        modifier = Modifier.clearAndSetSemantics { },
                    )
                    // Only the payer, whose email matches myEmail, gets a settle button; other
                    // rows are display-only.
                    if (mine) {
                        // Keyed on model and settlement so a reused row never settles a stale
                        // settlement.
                        val settle = remember(model, settlement) {
                            {
                                model.settle(settlement)
                                // The sheet closes as soon as settle returns, without waiting for
                                // busy to clear.
                                settling.value = false
                            }
                        }
                        // 48dp is the minimum touch-target height for Material controls.
                        FilledTonalButton(
                            onClick = settle,
                            enabled = !model.busy,
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .heightIn(min = 48.dp),
                        ) { SettleLabel() }
                    }
                }
            },
        )
    }
    Spacer(Modifier.height(16.dp))
}
