package com.quarevel.stacksplit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// People section of the group sheet: the member list with balances, the
// note about leaving with a balance and the add-member button.
@Composable
private fun ColumnScope.peopleSheetContent(
    group: Group,
    people: MutableState<Boolean>,
    addingMember: MutableState<Boolean>,
    myEmail: String,
    who: (String) -> String,
    model: AppModel,
    removing: MutableState<Member?>,
) {
    Row(
        gutter.fillMaxWidth().padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "People",
            modifier = Modifier.weight(1f).semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
        )
        TextButton(onClick = {
            people.value = false
            addingMember.value = true
        }) { Text("+ Add") }
    }
    // The current user is listed first.
    val members = group.members.sortedBy { it.email != myEmail }
    // sortedBy is stable, so everyone after the current user keeps their order from group.members.
    members.forEach { member ->
        val isYou = member.email == myEmail
        // Settlement is decided by isEven with the group currency rather than by net being zero.
        // The same test decides the spoken label, the remove button and the note below.
        val settled = isEven(member.net, group.currency)
        val name = who(member.email)
        val balance = when {
            settled -> if (isYou) "You're even" else "Even"
            // A negative net means the member owes. The amount is negated so it shows without a
            // sign, e.g. net -1250 is formatted from 1250.
            member.net < 0 ->
                "${if (isYou) "owe" else "owes"} ${formatCents(-member.net, group.currency)}"
            else ->
                "${if (isYou) "get back" else "gets back"} ${formatCents(member.net, group.currency)}"
        }
        ListItem(
            headlineContent = {
                Text(
                    name,
                    fontWeight = if (isYou) FontWeight.Bold else null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            supportingContent = {
                // Screen readers get a spoken form of the balance instead of the visible words.
                Text(
                    balance,
                    modifier = Modifier.semantics {
                        // Settled rows keep their visible "Even" text as what screen readers
                        // announce.
                        if (!settled) {
                            contentDescription = spokenBalance(name, member.net, group.currency)
                        }
                    },
                    style = MaterialTheme.typography.bodyMedium.money,
                )
            },
            leadingContent = {
                Avatar(
                    displayName(member.email, group.members),
                    hueOf(member.email, group.members),
                )
            },
            trailingContent = if (settled) {
                { memberRemoveButton(member, model, removing, isYou) }
            } else null,
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
    // Uses the same isEven test as the rows, so the note appears exactly when some member has no
    // remove button.
    if (group.members.any { !isEven(it.net, group.currency) }) {
        Text(
            "People with a balance can leave or be removed once they're even.",
            modifier = gutter.padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    Spacer(Modifier.height(16.dp))
}
