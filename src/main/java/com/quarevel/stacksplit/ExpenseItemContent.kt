package com.quarevel.stacksplit

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.ZoneId

/** Renders the expense at a list index as a row with shared bounds and a shared tile element. */
class ExpenseItemContent(private val items: List<Expense>, private val transitionScope: SharedTransitionScope, private val group: Group, private val me: String, private val who: (String) -> String,
                         private val model: AppModel, private val zone: ZoneId, private val visibilityScope: AnimatedVisibilityScope, private val onOpen: (Expense) -> Unit) {
  /** Expects a lazy item scope in this receiver. */
  @Composable operator fun LazyItemScope.invoke(index: Int) {
    val item = items[index]
    // The key embeds the expense id, so two items sharing an id would collide in the shared
    // transition.
    val sharedEntry = with (transitionScope) { Modifier.animateItem().sharedBounds(rememberSharedContentState(key = "expense-${item.id}"), visibilityScope) }
    // The tile key uses a different prefix from the row key, so both can animate at once.
    val sharedTile = with (transitionScope) { Modifier.sharedElement(rememberSharedContentState(key = "tile-${item.id}"), visibilityScope) }
    ExpenseRow(item, group.currency, me, who, model.flash, zone, sharedEntry, sharedTile) { onOpen(item) }
  }
}
