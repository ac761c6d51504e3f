package com.quarevel.stacksplit

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.ZoneId

/** The group's top bar, with an overflow menu for people and adding a member. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupTopBar(
    title: @Composable () -> Unit,
    onPeople: () -> Unit,
    onAddMember: () -> Unit,
    modifier: Modifier = Modifier,
    scrollBehavior: TopAppBarScrollBehavior? = null,
    /** 0 = the base `surface` color; above 0 = the tinted container color. */
    tint: Float = 0f,
) {
    // Only whether tint is above 0 matters. Its size is ignored, and 0 or negative values both
    // give surface.
    val barColor by animateColorAsState(
        if (tint > 0f) {
            MaterialTheme.colorScheme.surfaceContainer
        } else {
            MaterialTheme.colorScheme.surface
        },
    )
    // Icons/title go with the bar: onSurface by default, primary when tinted.
    val contentColor by animateColorAsState(
        if (tint > 0f) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurface
        },
    )
    val menuOpen = remember { mutableStateOf(false) }
    // scrolledContainerColor is always surfaceContainer, so once scrollBehavior reports scrolled
    // content, tint no longer decides the bar color.
    TopAppBar(
        title = title,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = barColor,
            scrolledContainerColor = MaterialTheme.colorScheme.surfaceContainer,
            titleContentColor = contentColor,
            actionIconContentColor = contentColor,
        ),
        scrollBehavior = scrollBehavior,
        modifier = modifier,
        actions = {
            IconButton(onClick = { menuOpen.value = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Group actions")
            }
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false },
            ) {
                // The menu is closed before the callback runs.
                DropdownMenuItem(
                    text = { Text("People") },
                    onClick = {
                        menuOpen.value = false
                        onPeople()
                    },
                )
                DropdownMenuItem(
                    text = { Text("Add a member") },
                    onClick = {
                        menuOpen.value = false
                        onAddMember()
                    },
                )
            }
        },
    )
}

/** The group's scrolling list: banner, balances, then expenses grouped by month and day. */
@Composable
private fun ExpenseList(
    model: AppModel,
    g: Group?,
    target: Screen.GroupDetail,
    listState: LazyListState,
    who: (String) -> String,
    bottom: Dp,
    onBanner: (Int) -> Unit,
    barsShown: MutableState<Boolean>,
    onAddExpense: () -> Unit,
    onAddMember: () -> Unit,
    onSettle: () -> Unit,
    onOpen: (Expense) -> Unit,
    transitionScope: SharedTransitionScope?,
    visibilityScope: AnimatedVisibilityScope?,
) {
    val me = model.email
    // Cached once for the whole list.
    val zone = remember { ZoneId.systemDefault() }
    // The extra 16.dp on top of bottom keeps the last row clear of whatever covers the bottom
    // edge.
    LazyColumn(
        Modifier.fillMaxSize(),
        listState,
        contentPadding = PaddingValues(bottom = bottom + 16.dp),
    ) {
        // The banner rides as the first item so it scrolls away with the content,
        // and reports its height through onBanner.
        item(key = "banner", contentType = "banner") {
            // loading is true whenever model.loadError is null, whether or not g has arrived yet.
            GroupBanner(
                g,
                target,
                me,
                who,
                loading = model.loadError == null,
                modifier =
                    Modifier.onSizeChanged { size -> onBanner(size.height) })
        }

        // A null group means either a failed load or one still in progress, and a recorded error
        // wins over the skeleton.
        if (g == null) {
            val failed = model.loadError
            if (failed != null) {
                item(key = "error") {
                    // Retry calls model.refresh().
                    ExpenseListStatus(
                        message = failed,
                        actionLabel = "Retry",
                        actionIcon = Icons.Default.Refresh,
                        modifier =
                        Modifier.padding(
                            horizontal = StackSplitTheme.dimens.space24,
                            vertical = StackSplitTheme.dimens.space24
                        ),
                        onAction = { model.refresh() },
                    )
                }
            } else {
                // Loading skeleton.
                items(5) { placeholderRow() }
            }
            // This ends the list builder early, so only the banner and the status rows are
            // emitted; the balances and expense items need a non-null g.
            return@LazyColumn
        }

        item(key = "balances", contentType = "balances") {
            BalancesBlock(g, me, who, barsShown, onAddExpense, onAddMember, onSettle)
        }
        // months and days use the same zone, so an expense sits under the month and day header
        // computed for that zone.
        for (month in months(g.expenses, zone)) {
            // Lazy list keys must be unique across the whole list, so each month value may appear
            // only once. The "month-" and "day-" prefixes keep month and day keys apart.
            item(key = "month-${month.month}", contentType = "month") {
                expenseListMonthItem(month, g)
            }
            for ((date, list) in days(month.expenses, zone)) {
                item(key = "day-$date", contentType = "day") {
                    expenseListDayItem(date, zone)
                }
                // Keying rows by expense id keeps each row's state attached to its expense when
                // the list changes. Ids must therefore be unique across all months and days.
                items(list, key = { it.id }, contentType = { "expense" }) { e ->
                    expenseRow(
                        item = e,
                        transitionScope = transitionScope,
                        group = g,
                        me = me,
                        who = who,
                        model = model,
                        zone = zone,
                        visibilityScope = visibilityScope,
                        onOpen = onOpen,
                    )
                }
            }
        }
    }

}
