package com.quarevel.stacksplit

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Fixed English month names, so the spoken date does not follow the device locale.
 */
private val SpokenDate: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM d", Locale.ENGLISH)

/** One expense row, with a cosmetic highlight while [flash] covers it. */
@Composable
private fun ExpenseRow(
    e: Expense,
    currency: String,
    me: String,
    who: (String) -> String,
    flash: Flash?,
    zone: ZoneId,
    modifier: Modifier,
    tile: Modifier,
    onClick: () -> Unit
) {
    // Glow: rows named by a recent flash light up in the primary colour
    // and fade out. In reduced motion nothing animates: the row gets a
    // solid tint instead and clears after the same hold.
    val reduced = reducedMotion()
    val glow = remember { Animatable(0f) }
    // Keyed on flash, so a new flash cancels any running glow and starts over. It lights only rows
    // the flash names and only if flash.at, measured on the uptimeMillis clock, is at most 4000 ms
    // old, so a row composed later does not relight.
    LaunchedEffect(flash) {
        if (flash != null && flash.ids.contains(e.id) &&
            SystemClock.uptimeMillis() - flash.at <= 4000L
        ) {
            glow.snapTo(1f)
            // Full strength holds for 800 ms, then fades over 1600 ms, about 2400 ms in all;
            // reduced motion clears it after the same hold.
            delay(800L)
            if (reduced) glow.snapTo(0f) else glow.animateTo(0f, tween(1600))
        }
    }
    val wash = MaterialTheme.colorScheme.primary
    // Shared by pressScale and clickable, so the scale and the ripple follow the same press.
    val interaction = remember { MutableInteractionSource() }
    val date = e.createdAt.localDate(zone)
    val (label, who_value) = impactWords(e, me, currency)
    val impactTone = impactColor(e, me)
    val spokenImpact = remember { ::spokenCents }
    // A null date is dropped rather than spoken, and an impact without an amount is spoken as its
    // label alone.
    val spoken = listOfNotNull(
        e.description,
        date?.format(SpokenDate),
        "${who(e.paidBy)} paid ${spokenCents(e.amount, currency)}",
        impactWords(e, me, currency, spokenImpact)
            .let { (a, b) -> if (b != null) "$a $b" else a },
    ).joinToString(", ")
    // Padding comes after clickable, so the padded area is part of the touch target.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            // The pressed row scales down a touch (see pressScale).
            .then(pressScale(interaction))
            // The row's own background, drawn under the glow.
            .background(MaterialTheme.colorScheme.background)
            .drawBehind {
                if (glow.value > 0f) {
                    // Softer wash plus a firmer leading edge: the row stays
                    // discoverable without smothering its body text.
                    drawRect(wash.copy(alpha = glow.value * 0.22f))
                    // Leading strip 4 dp wide at full glow alpha, while the wash above uses 22% of
                    // it (glow 0.5 gives a wash alpha of 0.11).
                    drawRect(
                        wash.copy(alpha = glow.value),
                        size = size.copy(width = 4.dp.toPx()),
                    )
                }
            }
            // A tap opens the details, with a ripple and a button role.
            .clickable(
                interactionSource = interaction,
                indication = ripple(),
                onClickLabel = "Open details",
                role = Role.Button,
                onClick = onClick,
            )
            // One spoken sentence in place of the row's separate parts.
            .clearAndSetSemantics { contentDescription = spoken }
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        CategoryTile(categoryOf(e.description), tile)
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp)
        ) {
            Text(
                e.description,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // From font scale 1.3 up, the payer line may wrap to two lines.
            Text(
                // Non-breaking spaces keep the formatted amount on one line.
                "${who(e.paidBy)} paid ${formatCents(e.amount, currency).replace(' ', '\u00A0')}",
                style = MaterialTheme.typography.bodyMedium.money,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = if (LocalDensity.current.fontScale >= 1.3f) 2 else 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Impact: a label and, when there is one, an amount, both in the
        // impact colour.
        Column(horizontalAlignment = Alignment.End) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = impactTone,
            )
            who_value?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.titleSmall.money,
                    color = impactTone,
                )
            }
        }
    }
}
