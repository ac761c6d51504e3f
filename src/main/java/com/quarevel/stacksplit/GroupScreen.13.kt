package com.quarevel.stacksplit

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.abs

private fun balanceRowIsOpen(
   open: MutableState<Boolean>,
): Boolean = open.value

private fun setBalanceRowOpen(
   open: MutableState<Boolean>,
   value: Boolean,
) {
   open.value = value
}

@Composable
private fun balanceRowName(
   isMe: Boolean,
   name: String,
   modifier: Modifier,
) {
   // Single line, ellipsized when the name is too long for its cell.
   Text(
      name,
      modifier = modifier,
      fontWeight = if (isMe) FontWeight.Bold else null,
      style = MaterialTheme.typography.bodyLarge,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
   )
}

@Composable
private fun balanceRowBar(
   width: Animatable<Float, AnimationVector1D>,
   net: Long,
   modifier: Modifier,
) {
   // The width is passed as a lambda, so the animated value is read only inside the draw block and
   // not during composition.
   BalanceBar(
      width = { width.value },
      owes = net < 0,
      modifier = modifier,
   )
}

@Composable
private fun balanceRowAmount(
   net: Long,
   isMe: Boolean,
   variant: Color,
   currency: String,
   modifier: Modifier,
) {
   Row(
      modifier,
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.CenterVertically,
   ) {
      // A net of zero takes the "gets back" wording and is shown with an amount of zero.
      Text(
         if (net < 0) {
            if (isMe) "owe" else "owes"
         } else {
            if (isMe) "get back" else "gets back"
         },
         color = variant,
         maxLines = 1,
         style = MaterialTheme.typography.bodyMedium,
      )
      // The wording above carries the sign, so only the magnitude is formatted.
      Text(
         formatCents(abs(net), currency),
         modifier = Modifier.padding(start = 8.dp),
         maxLines = 1,
         style = MaterialTheme.typography.bodyLarge.money,
      )
   }
}

private fun DrawScope.balanceBarDraw(
   width: () -> Float,
   color: Color,
   owes: Boolean,
   line: Color,
) {
   // The outline is inset by half the stroke, because a stroke is centred on the shape's edge and
   // would otherwise be clipped by the bounds.
   val stroke = 1.dp.toPx()
   val left = stroke / 2
   val top = stroke / 2
   // One full stroke is removed from each dimension, half per side; a 20 dp bar with a 1 dp stroke
   // gives a shape 19 dp tall.
   val itemWidth = (size.width - stroke).toDouble()
   val itemHeight = (size.height - stroke).toDouble()
   // read the animated fraction in the draw phase, so the bar animates without recomposing
   val measuredWidth = width()
   val itemWidthAbs = abs(measuredWidth).toDouble()
   // A corner radius equal to the full height is more than half of it, so both ends are drawn
   // fully rounded.
   drawRoundRect(
      color,
      Offset(left, top),
      Size(
         if (measuredWidth < 0f) {
            // Only a negative value shortens the outline, scaled by its magnitude; zero and
            // positive values draw the full inner width.
            itemWidth * itemWidthAbs
         } else {
            itemWidth
         }.toFloat(),
         itemHeight.toFloat(),
      ),
      CornerRadius(itemHeight.toFloat()),
      style = Stroke(width = stroke),
   )
}

@Composable
private fun BalanceRow(
   name: String,
   net: Long,
   currency: String,
   maxNet: Long,
   isMe: Boolean,
   breakdown: List<String>,
) {
   // Scaled to the largest net (0..1).
   val fraction = if (maxNet > 0) abs(net) / maxNet.toFloat() else 0f
   // The open flag and the bar width are remembered with no key, so both stay tied to this row's
   // place in the composition across recompositions.
   val open = remember { mutableStateOf(false) }
   val width = remember { Animatable(0f) }
   // This restarts whenever fraction changes, and the animation runs from the current value. For
   // example, net -2500 with maxNet 10000 gives 0.25, and on first show the bar animates up from
   // 0.
   LaunchedEffect(fraction) {
      width.animateTo(fraction)
   }
   val variant = MaterialTheme.colorScheme.onSurfaceVariant
   // Tapping anywhere in the row toggles the breakdown below it.
   Column(
      modifier = Modifier
         .fillMaxWidth()
         .clickable { setBalanceRowOpen(open, !balanceRowIsOpen(open)) }
         .padding(vertical = 6.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
   ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
         // Equal weights split the row into three equal cells for the name, the bar and the
         // amount.
         balanceRowName(isMe = isMe, name = name, modifier = Modifier.weight(1f))
         balanceRowBar(width = width, net = net, modifier = Modifier.weight(1f))
         balanceRowAmount(
            net = net,
            isMe = isMe,
            variant = variant,
            currency = currency,
            modifier = Modifier.weight(1f),
         )
      }
      AnimatedVisibility(visible = balanceRowIsOpen(open)) {
         Column(
            modifier = Modifier
               .fillMaxWidth()
               .padding(top = 4.dp)
               .background(
                  MaterialTheme.colorScheme.surfaceVariant,
                  RoundedCornerShape(8.dp),
               )
               .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
         ) {
            breakdown.forEach { line ->
               Text(line, style = MaterialTheme.typography.bodySmall)
            }
         }
      }
   }
}

@Composable
private fun BalanceBar(
   width: () -> Float,
   owes: Boolean,
   modifier: Modifier,
) {
   // The colour follows the sign of net. Negative uses owesBar, and zero or positive uses
   // getsBackBar.
   val color = if (owes) MaterialTheme.colorScheme.owesBar else MaterialTheme.colorScheme.getsBackBar
   val line = MaterialTheme.colorScheme.outlineVariant
   Spacer(
      modifier
         .height(20.dp)
         .drawBehind { balanceBarDraw(width, color, owes, line) },
   )
}

@Composable
private fun LabelledValue(
   label: String,
   value: String,
) {
   Row(verticalAlignment = Alignment.CenterVertically) {
      Text(label, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
      Text(
         value,
         modifier = Modifier.padding(start = 6.dp),
         style = MaterialTheme.typography.bodyMedium.money,
      )
   }
}
