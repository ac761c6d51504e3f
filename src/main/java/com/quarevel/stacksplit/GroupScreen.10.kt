package com.quarevel.stacksplit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Balances of the group: a short note for the empty and even states, the
 *  matching action (Add expense, Add people) or the balance chart, and
 *  Settle up while any transfer is still open. */
@Composable
private fun BalancesBlock(
    g: Group,
    me: String,
    who: (String) -> String,
    barsShown: MutableState<Boolean>,
    onAddExpense: () -> Unit,
    onAddMember: () -> Unit,
    onSettle: () -> Unit,
) {
    val state = heroState(g.members, me, g.currency, g.expenses.isNotEmpty())
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
    // Owe and GetBack get no note, only the chart; YouEven gets both the note and the chart.
    val note = when (state) {
        Hero.NoExpenses -> "Add one to start tracking who owes what."
        Hero.JustYou -> "Invite people to start splitting."
        Hero.AllSettled -> "Everyone's even."
        Hero.YouEven -> "Others still have balances."
        else -> null
    }
    if (note != null) {
        Text(
            note, style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = gutter.padding(bottom = 12.dp),
        )
    }
    when (state) {
        Hero.NoExpenses -> Button(
            onAddExpense, modifier = gutter.heightIn(min = 48.dp),
        ) { Icon(Tabler.Plus, null, Modifier.size(ButtonDefaults.IconSize)); Text("  " + stringResource(R.string.add_expense_cta)) }
        Hero.JustYou -> Button(
            onAddMember, modifier = gutter.heightIn(min = 48.dp),
        ) { Icon(Tabler.UserPlus, null, Modifier.size(ButtonDefaults.IconSize)); Text("  " + stringResource(R.string.add_more_people)) }
        Hero.YouEven, Hero.Owe, Hero.GetBack -> {
            BalanceChart(g, me, who, barsShown)
        }
        else -> {}
    }
    // Settle up is only offered while some transfer is not yet even.
    val hasTransfers = g.settlements.any { !isEven(it.amount, g.currency) }
    if (hasTransfers) FilledTonalButton(
        onSettle, modifier = gutter.padding(top = 8.dp).heightIn(min = 48.dp),
    ) { Icon(Tabler.CoinEuro, null, Modifier.size(ButtonDefaults.IconSize)); Text("  " + stringResource(R.string.settle_up_cta)) }
    }
}

/** The group's artwork, sliding in from the left and fading in; under
 *  reduced motion it is shown in place right away. */
@Composable
private fun SettledArt(groupName: String, modifier: Modifier) {
    val kind = groupKindOf(groupName)
    val reduced = reducedMotion()
    // Under reduced motion the reveal starts at its end value 0, so the art is drawn in place and
    // the effect below never animates.
    val reveal = remember { Animatable(if (reduced) 0f else -1f) }
    // Keyed on Unit, so the slide runs once each time this enters composition: 400ms delay, then
    // 1100ms, 1.5s in all.
    LaunchedEffect(Unit) {
        if (!reduced) reveal.animateTo(0f, tween(1100, delayMillis = 400, easing = FastOutSlowInEasing))
    }
    // Moto groups get their own drawable; every other kind uses the shared group icon.
    val art = if (kind == GroupKind.Moto) R.drawable.ill_moto_lean else groupIcon(kind)
    // At reveal -1 a 104dp icon is shifted 416dp left with alpha 0. At -0.5 it is 208dp left at
    // alpha 0.5, and at 0 it is in place and opaque.
    Icon(
        painterResource(art), null, modifier = modifier.size(104.dp).graphicsLayer {
            // Offset by up to four widths, reaching its place when the reveal ends
            translationX = reveal.value * size.width * 4f
            // Fades in along with the slide
            alpha = 1f + reveal.value
        }, tint = Color.White.copy(alpha = 0.9f),
    )
}
