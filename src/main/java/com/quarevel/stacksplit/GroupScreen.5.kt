package com.quarevel.stacksplit

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription

// One settlement row: shows "from → to" and reads the full payment aloud instead.
@Composable
private fun SettlementLine(who: (String) -> String, s: Settlement, mine: Boolean, g: Group) {
    Text(
        "${who(s.from)} \u2192 ${who(s.to)}",
        modifier = Modifier.clearAndSetSemantics {
            contentDescription = "${who(s.from)} ${if (mine) "pay" else "pays"} ${who(s.to)} ${spokenCents(s.amount, g.currency)}"
        },
    )
}

// The balance statement for the current member, built by heroState / heroText.
private fun hero(g: Group, me: String, who: (String) -> String, spoken: Boolean = false): String {
    // A current member missing from the list counts as a zero balance.
    val my = g.members.firstOrNull { it.email == me }?.net ?: 0L
    // Only the first other member is named; empty when there is no one else.
    val other = g.members.firstOrNull { it.email != me }?.email?.let(who).orEmpty()
    // Sign is dropped here; heroState carries whether the balance is owed or owing.
    val mag = kotlin.math.abs(my)
    // Spaces in the formatted amount become non-breaking.
    val amount = if (spoken) spokenCents(mag, g.currency) else formatCents(mag, g.currency).replace(' ', '\u00a0')
    return heroText(heroState(g.members, me, g.currency, g.expenses.isNotEmpty()), other, amount, spoken)
}
