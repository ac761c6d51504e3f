package com.quarevel.stacksplit

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** One group member's net balance with a signed-diverging magnitude bar. */
@Composable
private fun BalanceRow(
    name: String,
    isMe: Boolean,
    net: Long,
    currency: String,
    fraction: Float,
    delay: Int,
    first: Boolean,
    paidShare: Pair<Long, Long>,
    partial: Boolean,
    trailing: Dp,
) {
    // Whether the paid and share breakdown is shown; survives recreation.
    var open by rememberSaveable { mutableStateOf(false) }
    val reducedMotion = reducedMotion()
    val animated =
        remember { Animatable(if (first && !reducedMotion) 0f else fraction) }
    // Restarts whenever fraction changes. The delay staggers rows, and reduced motion jumps
    // straight to the value.
    LaunchedEffect(fraction) {
        if (reducedMotion) {
            animated.snapTo(fraction)
        } else {
            animated.animateTo(
                fraction,
                tween(
                    durationMillis = 300,
                    delayMillis = delay,
                    easing = EmphasizedDecelerate,
                ),
            )
        }
    }
    val (paid, share) = paidShare
    // Shared by the spoken summary and the visible label, so both mark partial totals the same
    // way.
    val recentPrefix = if (partial) "Recent: " else ""
    val summary = spokenBalance(name, net, currency) +
        if (open) ". $recentPrefix" + "Paid ${spokenCents(paid, currency)}, share ${spokenCents(share, currency)}" else ""
    val variant = MaterialTheme.colorScheme.onSurfaceVariant
    val nameCol: @Composable (Modifier) -> Unit = {
        Column(modifier = it) {
            Text(
                text = if (isMe) "$name (you)" else name,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
    val bar: @Composable (Modifier) -> Unit = {
        Box(modifier = it) {
            Canvas(modifier = Modifier.fillMaxWidth().height(8.dp)) {
                val center = size.width / 2
                // The bar grows from the centre line. With a width of 200px and an animated value
                // of 0.5, half is 100 × 0.5 = 50px.
                val half = (size.width / 2) * animated.value
                // A zero balance is drawn in the success colour, since only a negative net picks
                // the error colour.
                val color = if (net < 0L) IowaColors.Error else IowaColors.Success
                drawRect(
                    color = color.copy(alpha = 0.3f),
                    topLeft = Offset(if (net < 0L) center - half else center, 0f),
                    size = Size(half, size.height),
                )
                drawRect(
                    color = color,
                    topLeft = Offset(if (net < 0L) center else center + half, 0f),
                    size = Size(half, size.height),
                )
                // Drawn last so the centre line stays visible on top of both rectangles.
                drawLine(
                    IowaColors.Ink.copy(alpha = 0.4f),
                    Offset(center, 0f),
                    Offset(center, size.height),
                    strokeWidth = 1.5f,
                )
            }
        }
    }
    val amount: @Composable (Modifier) -> Unit = {
        Box(modifier = it) {
            Text(
                text = formatSigned(net, currency),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodyMedium,
                color = variant,
                maxLines = 1,
            )
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth()
            .clickable(
                onClickLabel = "Show paid and share",
                role = Role.Button,
                onClick = { open = !open },
            )
            .clearAndSetSemantics {
                // Includes the paid and share amounts only while expanded, matching what is on
                // screen.
                contentDescription = summary
                stateDescription = if (open) "Expanded" else "Collapsed"
            }
            .animateContentSize(animationSpec = Motion.spatial(reducedMotion))
            .heightIn(min = 56.dp)
            .then(Gutter)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // At 1.5× font scale or larger, the bar moves to its own full-width line so the name and
        // amount keep room.
        if (LocalDensity.current.fontScale >= 1.5f) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                nameCol(Modifier.weight(1f))
                amount(Modifier.padding(start = 8.dp))
            }
            bar(Modifier.fillMaxWidth().padding(top = 4.dp))
        } else {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                nameCol(Modifier.weight(1f))
                bar(Modifier.weight(1.8f).padding(horizontal = 8.dp))
                // A fixed width keeps the bar's space independent of how long the amount text is.
                amount(Modifier.width(trailing))
            }
        }
        if (open) {
            // Breakdown of what this member paid and what their share is.
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                LabelledValue("${recentPrefix}Paid", formatCents(paid, currency))
                LabelledValue("Share", formatCents(share, currency))
            }
        }
    }
}
