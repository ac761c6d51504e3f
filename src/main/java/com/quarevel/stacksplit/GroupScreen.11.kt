package com.quarevel.stacksplit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@Composable
private fun BalanceChart(g: Group, me: String, who: (String) -> String, barsShown: MutableState<Boolean>) {
    val b = balances(g.members, g.currency)
    val many = g.members.size >= 12               // large group: show top rows until expanded
    var all by rememberSaveable { mutableStateOf(false) }
    val rows = if (many && !all) topRows(b.rows, me) else b.rows
    // Scale bars against every member, not just the shown rows, so widths stay the same after
    // expanding. 1f is used only when there are no rows.
    val max = b.rows.maxOfOrNull { abs(it.net) }?.toFloat() ?: 1f
    // Read before the effect below flips barsShown, so only the first composition staggers the
    // bars, e.g. row 5 gets delay 150.
    val first = !barsShown.value
    // One trailing width for all shown rows (widest label plus widest amount, plus 8dp) keeps the
    // amounts aligned in a column.
    val amountWidth = rememberTextMeasurer().let { measurer ->
        val bodyLarge = MaterialTheme.typography.bodyLarge
        val labelPx = rows.maxOf {
            measurer.measure(if (it.net < 0) "owes" else "gets back", MaterialTheme.typography.bodyMedium).size.width
        }
        val amountPx = rows.maxOf {
            measurer.measure(formatCents(abs(it.net), g.currency), bodyLarge.money).size.width
        }
        with(LocalDensity.current) { (labelPx + amountPx).toDp() } + 8.dp
    }
    LaunchedEffect(Unit) { barsShown.value = true }
    SectionTitle("Balances with the group", gutter.padding(bottom = 4.dp))
    rows.forEachIndexed { i, r ->
        key(r.email) {
            BalanceRow(
                who(r.email), r.email == me, r.net, g.currency, abs(r.net) / max,
                delay = if (first) i * 30 else 0, first = first,
                paidShare = paidAndShare(g.expenses, r.email), partial = g.expenses.size >= 100,
                trailing = amountWidth,
            )
        }
    }
    if (many && !all) {
        TextButton(onClick = { all = true }, modifier = Modifier.padding(horizontal = 4.dp)) {
            Text("Show all ${g.members.size}")
        }
    } else {
        // The current user is never listed among those settled up.
        val even = b.even.filter { it.email != me }.map { who(it.email) }
        val line = evenLine(even)
        if (line.isNotEmpty()) {
            Text(
                line, gutter.padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
