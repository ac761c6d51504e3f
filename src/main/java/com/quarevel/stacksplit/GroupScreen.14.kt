package com.quarevel.stacksplit

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * A fixed locale keeps month names in English on every device.
 */
private val MonthName = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)

private fun DrawScope.drawBalanceBar(width: () -> Float, color: Color, owes: Boolean, line: Color) {
    val half = size.width / 2f
    // Half the canvas is the full scale, so the bar grows from the centre; the 2dp floor keeps
    // even a zero balance visible. For example, width() = 0.5 on a 200px canvas gives a 50px bar.
    val barWidth = (width() * half).coerceAtLeast(2.dp.toPx())
    val barHeight = 10.dp.toPx()
    val barTop = (size.height - barHeight) / 2f
    // A debt grows left of the centre line and a credit grows right.
    val left = if (owes) half - barWidth else half
    drawRoundRect(
        color = color,
        topLeft = Offset(left, barTop),
        size = Size(barWidth, barHeight),
        cornerRadius = CornerRadius(4.dp.toPx())
    )
    // Square off the bar's end that touches the centre line.
    val notchWidth = minOf(4.dp.toPx(), barWidth)
    // The notch must sit on the centre side, matching the bar's direction.
    val notchLeft = if (owes) half - notchWidth else half
    drawRect(
        color = color,
        topLeft = Offset(notchLeft, barTop),
        size = Size(notchWidth, barHeight)
    )
    // Drawn last so the centre line stays on top of the bar.
    drawLine(
        color = line,
        start = Offset(half, 0f),
        end = Offset(half, size.height),
        strokeWidth = 1.dp.toPx()
    )
}

@Composable
private fun MonthHeader(m: Month, currency: String, modifier: Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 6.dp)
            .clearAndSetSemantics {
                heading()
                // Read the month and its total as one spoken phrase.
                contentDescription = "${m.month.format(MonthName)}, ${m.total.spokenCents(currency)} spent"
            },
        verticalAlignment = Alignment.Bottom
    ) {
        Text(m.month.format(MonthName), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        Text(
            "${formatCents(m.total, currency)} spent",
            style = MaterialTheme.typography.labelLarge.money,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun DayHeader(day: LocalDate?, zone: ZoneId, modifier: Modifier) {
    if (day == null) return
    val text = dayLabel(day, LocalDate.now(zone))
    Text(
        text,
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp)
            .semantics { heading() },
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Words describing how an expense affects [me], paired with the formatted amount
 * (or null when there is no amount to show).
 */
fun impactWords(e: Expense, me: String, currency: String, format: (Long, String) -> String = ::formatCents): Pair<String, String?> {
    val net = impact(e, me)
    // The sign is dropped here because the words carry the direction.
    val cur = format(abs(net), currency)
    // Paybacks show the whole amount rather than the net share, and take priority over the sign of
    // net.
    return if (categoryOf(e.description) == Category.Payback && involved(e, me)) {
        (if (e.paidBy == me) "you paid back" else "paid you back") to format(e.amount, currency)
    } else when {
        net > 0 -> "you get back" to cur
        net < 0 -> "your share" to cur
        // Zero net while involved means the expense covers only my own share.
        involved(e, me) -> "just yours" to null
        else -> "not yours" to null
    }
}

@Composable
fun impactColor(e: Expense, me: String): Color {
    val net = impact(e, me)
    val cs = MaterialTheme.colorScheme
    // A payback always takes the neutral colour, whatever its net effect.
    return if (categoryOf(e.description) == Category.Payback) cs.onSurfaceVariant
    else when {
        net > 0 -> cs.getsBack
        net < 0 -> cs.owes
        else -> cs.onSurfaceVariant
    }
}
