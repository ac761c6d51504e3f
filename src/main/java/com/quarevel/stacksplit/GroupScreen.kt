/*
 * Renders one group's screen: a scrolling list with a cover banner, a balances block and the
 * expenses grouped by month and day, with a top bar drawn over it and dialogs and sheets for
 * adding, editing, removing and settling. GroupScreen holds the flags for those dialogs and sheets
 * as remembered state and hands them down through GroupContent and groupContent. Callbacks lower
 * down only flip the flags, and GroupScreen renders the matching dialog after its Scaffold. A
 * seekable transition keyed by the viewed expense id switches between the list and ExpenseScreen,
 * and a predictive back gesture can scrub that switch. The list's scroll position drives the top
 * bar's colours, and model.flash scrolls to and briefly lights up the named expenses.
 */
package com.quarevel.stacksplit

import android.os.SystemClock
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val FLASH_MS = 2_400L
/**
 * How long after flash.at a row that enters composition may still light up, measured on the
 * SystemClock.uptimeMillis clock. For example, a row composed 3_500 ms after the flash glows, but
 * one composed 4_001 ms after it does not.
 */
private const val FLASH_WINDOW_MS = 4_000L

/**
 * The banner is item 0 and the balances block is item 1. So an expense at flattened index 2 (month
 * header, day header, expense) is list item 4.
 */
private const val FIRST_ROW = 2 // fixed rows ahead of the first month in the list

/**
 * Most UI flags are plain remembered state, so they reset when this screen leaves composition.
 * viewingId is the exception: it is saveable, so an open expense survives recreation. The
 * Scaffold, the flash scroll and the back handling also run while the group is still null.
 * Everything after the early return needs a loaded group.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupScreen(model: AppModel, snackbar: SnackbarHostState) {
    val group = model.group
    val target = model.screen as? Screen.GroupDetail
    val myEmail = model.email
    // Rebuilt only when the signed-in email or the group changes, so the lambda handed down keeps
    // its identity across other recompositions. The user's own address reads as "You", and every
    // other address goes through displayName with the current member list.
    val who = remember(myEmail, group) {
        { email: String -> if (email == myEmail) "You" else displayName(email, group?.members.orEmpty()) }
    }
    // Each of the first four flags opens one piece of UI rendered at the end of this function: the
    // add-expense dialog, the add-member dialog, the settle-up sheet and the people sheet.
    // removing and editing instead hold the member email or the expense their dialog is about, and
    // null means closed.
    val addingExpense = remember { mutableStateOf(false) }
    val addingMember = remember { mutableStateOf(false) }
    val settling = remember { mutableStateOf(false) }
    val people = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf<String?>(null) }
    // Set to true by BalanceChart after its first showing. Because it lives here and not in the
    // list, bars grow in only once while this screen stays composed, even when the list leaves
    // composition to show an expense and comes back.
    val barsShown = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<Expense?>(null) }
    // Saveable, unlike the other flags, so the open expense is restored after recreation; the
    // group may still be loading at that moment.
    val viewingId = rememberSaveable { mutableStateOf<String?>(null) }
    // The expense being viewed, kept past clearing the id for as long as the exit animation runs.
    val lastViewed = remember { mutableStateOf<Expense?>(null) }
    // Shared by the list, the flash scroll and the two derived states below, all of which read the
    // first visible item and its offset.
    val listState = rememberLazyListState()
    val reduced = reducedMotion()
    // Outlives the back handler's own coroutine, which is cancelled when the gesture is abandoned,
    // so the settle-back animation in the catch block is launched here.
    val swipeScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    // Keyed on the notice and on the size of the notice queue, so a new notice, or any change in
    // that count, cancels the snackbar being shown and starts over. showSnackbar suspends until
    // the snackbar is dismissed or its action is tapped. Only then is the notice marked shown and,
    // if the action was tapped, undone. A cancelled effect throws out of showSnackbar, so neither
    // call runs for it.
    model.notice?.let { notice ->
        LaunchedEffect(notice, model.notices.size) {
            val result = snackbar.showSnackbar(
                notice.text,
                actionLabel = if (notice.undo != null) "Undo" else null,
                duration = SnackbarDuration.Long,
            )
            model.noticeShown(notice)
            if (result == SnackbarResult.ActionPerformed) model.undo(notice)
        }
    }
    // Looked up on every composition. A found expense is copied into lastViewed, so the detail can
    // still render it for its exit after it drops out of the group.
    val viewing = group?.expenses?.find { it.id == viewingId.value }
    if (viewing != null) lastViewed.value = viewing
    // Clears a stale id only once the group has loaded and no longer holds that expense. While the
    // group is null, a restored viewingId is kept so the detail can open once loading ends.
    LaunchedEffect(group, viewingId.value) {
        if (group != null && viewingId.value != null && viewing == null) viewingId.value = null
    }
    // State of the list/detail switch: null stands for the list, and an expense id for that
    // expense's detail.
    val detail = remember { SeekableTransitionState<String?>(null) }
    // Every change of the viewed id animates the transition to the new target. This is also how a
    // completed back gesture finishes, because it clears the id.
    LaunchedEffect(viewingId.value) { detail.animateTo(viewingId.value) }
    // Enabled only while an expense is open. Each back event seeks the transition toward null by
    // the gesture's progress: at 0.4, the switch from the detail to the list is 40% done. When the
    // event flow completes, viewingId is cleared and the effect above runs the rest of the way to
    // null.
    PredictiveBackHandler(viewingId.value != null) { progress ->
        try {
            progress.collect { event -> detail.seekTo(event.progress, targetState = null) }
            viewingId.value = null
        } catch (e: CancellationException) {
            // A cancelled gesture settles back on the open expense.
            swipeScope.launch { detail.animateTo(viewingId.value) }
            // Rethrowing keeps the cancellation propagating to the handler after the settle-back
            // has been launched on swipeScope.
            throw e
        }
    }
    // AnimatedContent in GroupContent reads this transition, so both animateTo and seekTo on the
    // state above drive the same content switch.
    val transition = rememberTransition(detail, label = "detail")
    // Starts at 1 until the banner item reports its measured height through onBanner. Until then,
    // bannerHeight minus barHeight is negative, and overBanner stays false.
    val bannerHeight = remember { mutableIntStateOf(1) }
    val density = LocalDensity.current
    // The 120.dp bar height in pixels. It serves both as the threshold in overBanner and, negated,
    // as the scroll offset that keeps a flashed row below the bar.
    val barHeight = with(density) { 120.dp.roundToPx() }
    val nudge = with(density) { 8.dp.roundToPx() }
    // True only while the banner is the first visible item and has scrolled less than 8.dp. This
    // gives the top bar a small dead zone before its banner tint starts.
    val atTop = remember {
        derivedStateOf {
            listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset < nudge
        }
    }
    // The status bar only sits on chrome once the banner's own text is under the glass bar.
    val overBanner = remember {
        derivedStateOf {
            // Example: with a 900 px banner and a 330 px bar the limit is 570 px. At a scroll
            // offset of 570 px the banner's bottom edge meets the bottom of the bar, and
            // overBanner turns false.
            listState.firstVisibleItemIndex == 0 &&
                listState.firstVisibleItemScrollOffset < bannerHeight.intValue - barHeight
        }
    }
    // Passes false whenever an expense's detail is open, whatever the list's scroll position.
    StatusBarOver(viewingId.value == null && overBanner.value)

    // contentWindowInsets of zero lets the list draw under the status bar, while the banner and
    // the top bar add statusBarsPadding themselves. The padding handed to the content therefore
    // comes from the bottom bar, and both sides use it only as bottom spacing.
    Scaffold(
        bottomBar = { groupMembers(group, model) },
        snackbarHost = { groupSnackbar(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        GroupContent(
            transition = transition,
            reduced = reduced,
            group = group,
            model = model,
            myEmail = myEmail,
            who = who,
            viewingId = viewingId,
            lastViewed = lastViewed,
            target = target,
            listState = listState,
            barsShown = barsShown,
            focusManager = focusManager,
            bannerHeight = bannerHeight,
            addingExpense = addingExpense,
            addingMember = addingMember,
            settling = settling,
            overBanner = overBanner,
            atTop = atTop,
            people = people,
            editing = editing,
            padding = padding,
        )
    }
    // Restarts whenever model.flash changes, and does nothing for a null flash or a null group.
    // The row order is rebuilt with the same months and days grouping that ExpenseList emits, so
    // an index here plus FIRST_ROW is the LazyColumn index.
    LaunchedEffect(model.flash) {
        val flash = model.flash ?: return@LaunchedEffect
        val zone = ZoneId.systemDefault()
        // Month headers, day headers and expenses, in the order the list shows them.
        val rows = group?.let { months(it.expenses, zone) }.orEmpty().flatMap { month ->
            listOf(month) + days(month.expenses, zone).flatMap { (date, items) -> listOf(date) + items }
        }
        // Only the first listed expense named by the flash is scrolled to. With no match the
        // effect ends and the list stays put.
        val index = rows.indexOfFirst { it is Expense && it.id in flash.ids }.takeIf { it >= 0 }
            ?: return@LaunchedEffect
        val item = index + FIRST_ROW
        // The -barHeight offset lands the row just below the top bar instead of under it. Under
        // reduced motion the list jumps instead of animating.
        if (reduced) listState.scrollToItem(item, -barHeight)
        else listState.animateScrollToItem(item, -barHeight)
    }

    // The dialogs and sheets below need a loaded group. While it is null they are not composed,
    // but their flags keep whatever values they hold.
    if (group == null) return
    val emails = group.members.map { it.email }

    // A new expense starts with the user as payer and split among every current member.
    if (addingExpense.value) {
        ExpenseDialog(
            group,
            who,
            ExpenseForm(payer = myEmail, among = emails.toSet()),
            false,
            model::addExpense,
            { addingExpense.value = false },
        )
    }
    // editForm fills the form from the existing expense, and the save callback captures that
    // expense so the model knows which one to change. Dismissing clears editing, which closes the
    // dialog.
    editing.value?.let { expense ->
        ExpenseDialog(
            group,
            who,
            editForm(expense, emails, group.currency),
            true,
            { model.editExpense(expense, it) },
            { editing.value = null },
        )
    }
    if (addingMember.value) {
        // Remembered inside the if, so the typed address is dropped when the dialog closes and
        // each opening starts with an empty field.
        val email = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { addingMember.value = false },
            confirmButton = { addMemberButton(model, email, addingMember) },
            dismissButton = { cancelMemberButton(addingMember) },
            title = ComposableSingletonsGroupScreen.addPeopleLabel,
            text = { memberEmailField(email) },
        )
    }
    // Dismissing the sheet by swipe or scrim clears the flag. The sheet's own buttons also clear
    // it before opening other dialogs.
    if (people.value) ModalBottomSheet({ people.value = false }) {
        peopleSheetContent(group, people, addingMember, myEmail, who, model, removing)
    }
    // The same confirmation dialog serves both leaving and removing, and mine picks the wording.
    // The confirm button uses the error colour.
    removing.value?.let { email ->
        val mine = email == myEmail
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton(
                    {
                        // confirmRemoval closes this dialog and the people sheet before the model
                        // call, so neither stays open over the change.
                        confirmRemoval(model, email, removing, people)
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text(if (mine) "Leave" else "Remove") }
            },
            dismissButton = { TextButton({ removing.value = null }) { Text("Cancel") } },
            title = { Text(if (mine) "Leave this group?" else "Remove ${who(email)}?") },
            text = {
                Text(
                    if (mine) "You can be added back later."
                    else "They'll no longer be part of this group.",
                )
            },
        )
    }
    if (settling.value) {
        // Remembered outside the sheet and handed to SettleUpSheet, which requests focus on it
        // when the sheet opens.
        val title = remember { FocusRequester() }
        ModalBottomSheet({ settling.value = false }) {
            SettleUpSheet(title, group, myEmail, who, model, settling)
        }
    }
}

private fun getAddingExpense(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setAddingExpense(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getAddingMember(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setAddingMember(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getSettling(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setSettling(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getPeople(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setPeople(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getRemoving(state: MutableState<String?>): String? {
    return state.value
}
private fun setRemoving(state: MutableState<String?>, value: String?) { state.value = value }
private fun getEditing(state: MutableState<Expense?>): Expense? {
    return state.value
}
private fun setEditing(state: MutableState<Expense?>, value: Expense?) { state.value = value }
private fun getViewingId(state: MutableState<String?>): String? {
    return state.value
}
private fun setViewingId(state: MutableState<String?>, value: String?) { state.value = value }
private fun getLastViewed(state: MutableState<Expense?>): Expense? {
    return state.value
}
private fun setLastViewed(state: MutableState<Expense?>, value: Expense?) { state.value = value }
private fun getOverBanner(state: State<Boolean>): Boolean {
    return state.value
}
private fun getAtTop(state: State<Boolean>): Boolean {
    return state.value
}

@Composable
private fun groupSnackbar(snackbar: SnackbarHostState) {
            SnackbarHost(snackbar)
}

/**
 * The members bar appears only once the group has loaded and has more than one member. Otherwise
 * the Scaffold's bottom bar is empty and contributes no bottom padding.
 */
@Composable
private fun groupMembers(
    group: Group?,
    model: AppModel,
) {
                // Members bar + panel
                val peopleBar = group != null && group.members.size > 1
                if (peopleBar) Composer(model, group)
                            }

/**
 * Switches between the expense list and one expense's ExpenseScreen through AnimatedContent on the
 * detail transition. The switch sits inside a SharedTransitionLayout, so both sides get the
 * shared-transition and visibility scopes and can animate elements between the tapped row and the
 * detail. The Scaffold's bottom padding is passed to both sides.
 */
@Composable
private fun GroupContent(
    transition: Transition<String?>,
    reduced: Boolean,
    group: Group?,
    model: AppModel,
    myEmail: String,
    who: (String) -> String,
    viewingId: MutableState<String?>,
    lastViewed: MutableState<Expense?>,
    target: Screen.GroupDetail?,
    listState: LazyListState,
    barsShown: MutableState<Boolean>,
    focusManager: FocusManager,
    bannerHeight: MutableIntState,
    addingExpense: MutableState<Boolean>,
    addingMember: MutableState<Boolean>,
    settling: MutableState<Boolean>,
    overBanner: State<Boolean>,
    atTop: State<Boolean>,
    people: MutableState<Boolean>,
    editing: MutableState<Expense?>,
    padding: PaddingValues,
) {
    val bottom = padding.calculateBottomPadding()
    SharedTransitionLayout {
                transition.AnimatedContent(
                    // View and back are skipped under reduced motion.
                    transitionSpec = remember<AnimatedContentTransitionScope<String?>.() -> ContentTransform>(reduced) {
                        {
                            // The transition spec is rebuilt only when the reduced-motion setting
                            // changes. Zero-length fades keep the same ContentTransform shape but
                            // make the switch instant. Otherwise the outgoing side fades out in
                            // 120 ms, and the incoming side fades in over 300 ms after an 80 ms
                            // delay, so the old content is mostly gone before the new one shows.
                            if (reduced) (
                                    fadeIn(tween(durationMillis = 0)) togetherWith
                                        fadeOut(tween(durationMillis = 0))
                                    )
                            else (
                                    fadeIn(
                                        animationSpec = tween(
                                            durationMillis = 300,
                                            delayMillis = 80
                                        )
                                    ) togetherWith
                                        fadeOut(
                                            animationSpec = tween(
                                                durationMillis = 120
                                            )
                                        )
                                    )
                        }
                    }) { id ->
                    // If the clicked expense is still in the list, show it;
                    // otherwise (e.g. a proposal declined out of existence)
                    // keep showing the last viewed one so the sheet's exit
                    // animation has content instead of disappearing empty.
                    val e =
                        id?.let { id -> group?.expenses?.firstOrNull { it.id == id } ?: getLastViewed(lastViewed)?.takeIf { it.id == id }
                        }
                    // Both values must be non-null. A null id, or an id matching neither a group
                    // expense nor lastViewed, shows the list. The callbacks are remembered, so
                    // ExpenseScreen receives stable lambdas. onBack only clears the id, and the
                    // transition does the rest.
                    if (e != null && group != null) {
                        // Full expense details (animated from tapped expense)
                        ExpenseScreen(
                            e, group.currency, myEmail, who, group.members, bottom,
                            onBack = remember(viewingId) { { setViewingId(viewingId, null) } },
                            onEdit = remember(e) { { startEditing(e, editing) } },
                            onDelete = remember(model, e, viewingId) { { deleteViewed(model, e, viewingId) } },
                            transitionScope = this@SharedTransitionLayout,
                            visibilityScope = this@AnimatedContent,
                        )
                    } else Refreshable(model, true, Modifier, true) { groupContent(model, group, target, listState, who, bottom, barsShown, focusManager, viewingId, sharedScope = this@SharedTransitionLayout, animScope = this@AnimatedContent, bannerHeight = bannerHeight, startAdding = addingExpense, startAddingMember = addingMember, settling = settling, myEmail = myEmail, overBanner = overBanner, atTop = atTop, people = people) }
                }
            }
}

/**
 * List side of the switch: the expense list, with GroupTopBar composed after it in the same Box so
 * the bar draws on top. Its callbacks only flip the flags owned by GroupScreen. onOpen also clears
 * focus, sets the viewed id that drives the transition, and passes the expense to model.focusOn.
 */
@Composable
private fun BoxScope.groupContent(
    model: AppModel, g: Group?, route: Screen.GroupDetail?,
    listState: LazyListState, who: (String) -> String, bottom: Dp,
    barsShown: MutableState<Boolean>,
    focus: FocusManager, viewing: MutableState<String?>,
    sharedScope: SharedTransitionScope, animScope: AnimatedContentScope,
    bannerHeight: MutableIntState,
    startAdding: MutableState<Boolean>, startAddingMember: MutableState<Boolean>,
    settling: MutableState<Boolean>, myEmail: String,
    overBanner: State<Boolean>, atTop: State<Boolean>, people: MutableState<Boolean>,
) {
            ExpenseList(
                model, g, route, listState, who, bottom,
                { bannerHeight.intValue = it }, barsShown,
                onAddExpense = { startAdding.value = true },
                onAddMember = { startAddingMember.value = true },
                onSettle = { settling.value = true },
                onOpen = {
                    focus.clearFocus()
                    viewing.value = it.id
                    model.focusOn(it)
                },
                sharedScope, animScope
            )

            // Falls back to the name in the user's group list while the group itself isn't loaded.
            val detailTitle = g?.name
                ?: model.me?.groups?.firstOrNull { it.id == route?.id }?.name ?: ""
            // The visible and spoken hero lines for the bar's balance text, paired; null until the
            // group has loaded.
            val peek = g?.let { hero(it, myEmail, who) to hero(it, myEmail, who, true) }
            // Empty until a route is known. It is used only to pick the banner art behind the bar.
            val groupId = route?.id ?: ""
            // Adding an expense from the bar does nothing until the group has loaded, since the
            // add dialog needs it. Add member and People open their UI regardless.
            GroupTopBar(
                title = detailTitle,
                balance = peek,
                groupId = groupId,
                model = model,
                overBanner = overBanner.value,
                atTop = atTop.value,
                onAddExpense = { g?.let { startAdding.value = true } },
                onAddMember = { startAddingMember.value = true },
                onPeople = { people.value = true },
            )
                    }

/**
 * Opens the edit dialog in GroupScreen while the detail stays open underneath.
 */
private fun startEditing(e: Expense, editing: MutableState<Expense?>) {
    editing.value = e
}

/**
 * Clears the viewed id right after asking the model to delete. The screen returns to the list
 * without relying on the stale-id effect in GroupScreen.
 */
private fun deleteViewed(model: AppModel, e: Expense, viewing: MutableState<String?>) {
    model.deleteExpense(e.id)
    viewing.value = null
}

@Composable
private fun memberEmailField(email: MutableState<String>) {
    // Single-line field with the email keyboard. It writes straight into the state that the
    // confirm button checks and reads.
    OutlinedTextField(
        value = email.value,
        onValueChange = { email.value = it },
        label = ComposableSingletonsGroupScreen.emailLabel,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
    )
}

/**
 * Enabled only once the text contains an @. Surrounding spaces are trimmed and the address
 * lowercased before it reaches the model. The dialog closes right after the call, without waiting
 * for a result.
 */
@Composable
private fun addMemberButton(model: AppModel, email: MutableState<String>, startAddingMember: MutableState<Boolean>) {
    TextButton(
        onClick = {
            model.addMember(email.value.trim().lowercase())
            startAddingMember.value = false
        },
        enabled = "@" in email.value,
        content = ComposableSingletonsGroupScreen.addButtonLabel,
    )
}

@Composable
private fun cancelMemberButton(startAddingMember: MutableState<Boolean>) {
    TextButton(onClick = { startAddingMember.value = false }, content = ComposableSingletonsGroupScreen.cancelButtonLabel)
}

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
    removing: MutableState<String?>,
) {
    // "+ Add" closes the people sheet before opening the add-member dialog, so the two are never
    // shown together.
    Row(
        Gutter.fillMaxWidth().padding(bottom = 8.dp),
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
    // sortedBy on a Boolean puts false first and is stable, so everyone after the user keeps the
    // group's order.
    members.forEach { member ->
        val isYou = member.email == myEmail
        // Evenness is judged by isEven for the group's currency. Only an even member offers the
        // remove or leave button in the trailing slot.
        val settled = isEven(member.net, group.currency)
        val name = who(member.email)
        // A negative net means the member owes, and the amount shown is its magnitude. For
        // example, a net of -1500 reads "owes" followed by formatCents(1500), or "owe" when it is
        // the user.
        val balance = when {
            settled -> if (isYou) "You're even" else "Even"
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
                        // Even balances get no override, so the visible words are what is spoken.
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
                { MemberRemoveButton(member, model, removing, isYou) }
            } else null,
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
    // The note appears when at least one member, the user included, is not even, which is when
    // some remove button is missing.
    if (group.members.any { !isEven(it.net, group.currency) }) {
        Text(
            "People with a balance can leave or be removed once they're even.",
            modifier = Gutter.padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    Spacer(Modifier.height(16.dp))
}

// Asks to remove a member, or to leave the group when the member is the current user.
@Composable
private fun MemberRemoveButton(member: Member, model: AppModel, removing: MutableState<String?>, self: Boolean) {
    // Only records which email to remove. The removal waits for the confirmation dialog in
    // GroupScreen. The button is disabled while the model is busy.
    TextButton(
        onClick = remember(member) { { removing.value = member.email } },
        enabled = !model.busy,
    ) { Text(if (self) "Leave group" else "Remove") }
}

/**
 * Runs from the confirmation dialog. Both flags are cleared first, so the UI closes before the
 * model starts the removal.
 */
private fun confirmRemoval(
    model: AppModel,
    email: String,
    removing: MutableState<String?>,
    people: MutableState<Boolean>,
) {
    removing.value = null
    people.value = false
    model.removeMember(email)
}

/**
 * Lists each settlement that isn't already even, for the currency. Only settlements paid by the
 * user get a Record button. That button records the settlement through the model and closes the
 * sheet in the same click. The button is disabled while the model is busy.
 */
@Composable
fun ColumnScope.SettleUpSheet(
    title: FocusRequester,
    group: Group,
    myEmail: String,
    who: (String) -> String,
    model: AppModel,
    settling: MutableState<Boolean>,
) {
    Text(
        "Fewest payments to settle everyone",
        style = MaterialTheme.typography.titleLarge,
        modifier = Gutter.padding(bottom = 8.dp).focusRequester(title).focusable().semantics { heading() },
    )
    // Move focus to the sheet's title once it opens.
    LaunchedEffect(Unit) { title.requestFocus() }
    group.settlements.filterNot { isEven(it.amount, group.currency) }.forEach { settlement ->
        val mine = settlement.from == myEmail
        ListItem(
            modifier = Modifier.heightIn(min = 64.dp),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            headlineContent = {
                SettlementLine(who, settlement, mine, group)
            },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // SettlementLine's description already speaks the amount, so this visible copy
                    // is kept out of accessibility to avoid reading it twice.
                    Text(
                        formatCents(settlement.amount, group.currency),
                        style = MaterialTheme.typography.bodyLarge.money,
                        color = MaterialTheme.colorScheme.onSurface,
                        // Hidden from accessibility services.
                        modifier = Modifier.clearAndSetSemantics { },
                    )
                    if (mine) {
                        // Remembered per model and settlement, so the button keeps one lambda
                        // across recompositions.
                        val settle = remember(model, settlement) {
                            {
                                model.settle(settlement)
                                settling.value = false
                            }
                        }
                        FilledTonalButton(
                            onClick = settle,
                            enabled = !model.busy,
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .heightIn(min = 48.dp),
                            content = ComposableSingletonsGroupScreen.recordButtonLabel,
                        )
                    }
                }
            },
        )
    }
    Spacer(Modifier.height(16.dp))
}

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
    // A user missing from the member list counts as a net of 0.
    val my = g.members.firstOrNull { it.email == me }?.net ?: 0L
    // The first member who isn't the user is passed to heroText as the other party. It is empty
    // when the user is the only member.
    val other = g.members.firstOrNull { it.email != me }?.email?.let(who).orEmpty()
    val mag = abs(my)
    // Spaces in the formatted amount become non-breaking.
    val amount = if (spoken) spokenCents(mag, g.currency) else formatCents(mag, g.currency).replace(' ', '\u00a0')
    // spoken selects both the amount's spoken form above and the spoken wording from heroText.
    // GroupBanner and GroupTopBar call this twice to get the visible and spoken lines.
    return heroText(heroState(g.members, me, g.currency, g.expenses.isNotEmpty()), other, amount, spoken)
}

/**
 * Top bar drawn over the list. While over the banner it is transparent with white content;
 * otherwise it uses the surface container with onSurface content. Each colour animates with
 * Motion.effects. The balance line is hidden while the bar is over the banner. A 3 dp slot under
 * the row holds either a progress bar, while the model is busy with a loaded group, or a spacer of
 * the same height, so the bar's height does not change.
 */
@Composable
private fun GroupTopBar(
    title: String,
    balance: Pair<String, String>?,
    groupId: String,
    model: AppModel,
    overBanner: Boolean,
    atTop: Boolean,
    onAddExpense: () -> Unit,
    onAddMember: () -> Unit,
    onPeople: () -> Unit,
) {
    val reduced = reducedMotion()
    val cs = MaterialTheme.colorScheme
    val bar by animateColorAsState(
        if (overBanner) Color.Transparent else cs.surfaceContainer,
        Motion.effects(reduced),
        label = "bar",
    )
    val content by animateColorAsState(
        if (overBanner) Color.White else cs.onSurface,
        Motion.effects(reduced),
        label = "barContent"
    )
    // Banner art fades in behind the bar while it is over the banner but scrolled away from the top.
    val tint by animateFloatAsState(
        if (overBanner && !atTop) 1f else 0f,
        Motion.effects(reduced), label = "tint"
    )
    var menu by remember { mutableStateOf(false) }

    // The animated colour is read inside drawBehind, so the background repaints without
    // recomposing the bar's content.
    Box(Modifier.fillMaxWidth().drawBehind { drawRect(bar) }) {
        // The group's banner art behind the bar, faded by the tint.
        if (tint > 0f) Box(Modifier.matchParentSize().graphicsLayer { alpha = tint }.groupBanner(groupId))
        Column(Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.statusBarsPadding().height(64.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                IconButton(onClick = { model.open(Screen.Groups) }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = content)
                }
                // The icon depends on the kind that groupKindOf derives from the title. It is
                // decorative, so it has no description.
                Icon(
                    painter = painterResource(groupIcon(groupKindOf(title))),
                    contentDescription = null,
                    tint = content,
                    modifier = Modifier.padding(start = 4.dp, end = 8.dp).size(24.dp)
                )
                // animateContentSize smooths the height change when the balance line appears or
                // hides.
                Column(Modifier.weight(1f).animateContentSize(Motion.spatial(reduced))) {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.semantics { heading() },
                        color = content,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The visible value is the formatted hero line, and the spoken phrase from the
                    // pair replaces it for accessibility.
                    if (!overBanner && balance != null) {
                        val (value, phrase) = balance
                        Text(
                            value,
                            style = MaterialTheme.typography.labelMedium.money,
                            color = content.copy(alpha = 0.8f),
                            maxLines = 1,
                            modifier = Modifier.semantics { contentDescription = phrase })
                    }
                }
                IconButton(onClick = onAddExpense) {
                    Icon(Icons.Filled.Add, "Add expense", tint = content)
                }
                // The Box anchors the dropdown menu to the overflow button.
                Box {
                    IconButton(onClick = { menu = true }) {
                        Icon(Icons.Filled.MoreVert, "More options", tint = content)
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        dropdownItems(onPeople, onAddMember, { menu = it }, this)
                    }
                }
            }
            // The 3 dp height is the same in both branches, so showing progress never shifts the
            // content below.
            if (model.busy && model.group != null) {
                LinearProgressIndicator(Modifier.fillMaxWidth().height(3.dp))
            } else {
                Spacer(Modifier.height(3.dp))
            }
        }
    }
}

/** The group menu's items: People and Add a member, each closing the menu first. */
@Composable
private fun dropdownItems(onPeople: () -> Unit, onAddMember: () -> Unit, setMenu: (Boolean) -> Unit, scope: ColumnScope) {
    DropdownMenuItem(text = ComposableSingletonsGroupScreen.peopleLabel, onClick = { setMenu(false); onPeople() })
    DropdownMenuItem(text = { Text("Add a member") }, onClick = { setMenu(false); onAddMember() })
}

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
    // Any tint above 0 switches to the tinted colours outright. The value is not used to blend
    // between the two.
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
    // Menu state is local to the bar and resets when the bar leaves composition.
    val menuOpen = remember { mutableStateOf(false) }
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
                // Both items close the menu before calling back, the same order as in the other
                // bar's menu.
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
    target: Screen.GroupDetail?,
    listState: LazyListState,
    who: (String) -> String,
    bottom: Dp,
    onBanner: (Int) -> Unit,
    barsShown: MutableState<Boolean>,
    onAddExpense: () -> Unit,
    onAddMember: () -> Unit,
    onSettle: () -> Unit,
    onOpen: (Expense) -> Unit,
    transitionScope: SharedTransitionScope,
    visibilityScope: AnimatedVisibilityScope,
) {
    // Empty when nobody is signed in. The banner, balances and rows all compare member emails
    // against it.
    val me = model.email
    // Cached once for the whole list.
    val zone = remember { ZoneId.systemDefault() }
    LazyColumn(
        Modifier.fillMaxSize(),
        listState,
        contentPadding = PaddingValues(bottom = bottom + 16.dp),
    ) {
        // The banner rides as the first item so it scrolls away with the content,
        // and reports its height through onBanner.
        item(key = "banner", contentType = "banner") {
            // The banner shows its skeleton only while there is no load error. The height reported
            // here is what overBanner in GroupScreen compares against.
            GroupBanner(
                g,
                target,
                me,
                who,
                loading = model.loadError == null,
                modifier =
                    Modifier.onSizeChanged { size -> onBanner(size.height) })
        }

        // Without a group, only the banner plus either the error row or five skeleton rows are
        // emitted. The return skips balances and expenses.
        if (g == null) {
            val failed = model.loadError
            if (failed != null) {
                // Retry reloads the group.
                expenseListLoadError(failed, model)
            } else {
                // Loading skeleton.
                items(5, itemContent = ComposableSingletonsGroupScreen.skeletonRowItem)
            }
            return@LazyColumn
        }

        // The balances block is item 1, right after the banner, and FIRST_ROW counts on that.
        item(key = "balances", contentType = "balances") {
            BalancesBlock(g, me, who, barsShown, onAddExpense, onAddMember, onSettle)
        }
        // Emits a month header, then for each day a header followed by its expenses. This is the
        // order the flash scroll in GroupScreen rebuilds, so the two must stay in step.
        for (month in months(g.expenses, zone)) {
            expenseListMonthHeader(month, g)
            for ((date, list) in days(month.expenses, zone)) {
                expenseListDayHeader(date, zone)
                // The item content is built once per day group and called with each row's position
                // in that group. Keys come from the expense ids.
                val content = ExpenseItemContent(list, transitionScope, g, me, who, model, zone, visibilityScope, onOpen)
                items(
                    list.size,
                    key = ExpenseItemKey({ it.id }, list),
                    contentType = ExpenseItemContentType({ "expense" }, list),
                ) { index -> with(content) { invoke(index) } }
            }
        }
    }

}

// List items of the expense list: a load error with a retry action, a month header and a day header.

internal fun LazyListScope.expenseListLoadError(failed: String, model: AppModel) {
    item {
        // The retry callback is remembered per model, so LoadError keeps one function reference
        // across recompositions.
        LoadError("Couldn't load this group", failed, remember(model) { model::reload })
    }
}

internal fun LazyListScope.expenseListMonthHeader(m: Month, g: Group) {
    item {
        // animateItem lets headers slide into place when items around them are added or removed.
        MonthHeader(m, g.currency, Modifier.animateItem())
    }
}

internal fun LazyListScope.expenseListDayHeader(day: LocalDate?, zone: ZoneId) {
    // The item is added even for a null date, where DayHeader draws nothing. The list therefore
    // keeps one header slot per day group, matching the flash index.
    item {
        DayHeader(day, zone, Modifier.animateItem())
    }
}

/**
 * Cover-art banner for a group: the group's key art under a dark bottom
 * scrim, with the member count and the hero line on top (or a skeleton
 * while the group is still loading).
 */
@Composable
private fun GroupBanner(
    g: Group?,
    target: Screen.GroupDetail?,
    me: String,
    who: (String) -> String,
    loading: Boolean,
    modifier: Modifier,
) {
    val shape = RectangleShape
    val banner = Color.White
    val name = g?.name.orEmpty()
    // Falls back to the route's id, so the art can show while the group is still loading; it is
    // empty when neither id is known.
    val banGroupId = g?.id ?: target?.id ?: ""
    Box(
        modifier
            .fillMaxWidth()
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Key art for the group, with a gradient from transparent (30%) to
        // 35% black at the bottom so the white text stays legible.
        Box(
            Modifier.matchParentSize()
                .sharedGroupArt(banGroupId, shape)
                .groupBanner(banGroupId),
        )
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0.30f to Color.Transparent,
                    1.0f to Color.Black.copy(alpha = 0.35f),
                ),
            ),
        )
        // Settled decoration only when every balance in the group is settled.
        if (g != null &&
            heroState(g.members, me, g.currency, g.expenses.isNotEmpty()) ==
            Hero.AllSettled
        ) {
            // Aligned to the banner's bottom-right corner, under the text column composed after
            // it.
            SettledArt(
                groupName = name,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = 4.dp),
            )
        }
        // Top padding of 64 dp plus the status bar matches the top bar's 64 dp row below its own
        // status bar padding, so the text starts under the bar.
        Column(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 20.dp, top = 64.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With no group and a load error, loading is false and the column stays empty, leaving
            // only the art and scrim.
            if (g != null) {
                // "person" is used for exactly one member and "people" for any other count,
                // including zero.
                Text(
                    "${g.members.size} ${if (g.members.size == 1) "person" else "people"}",
                    color = banner.copy(alpha = 0.9f),
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(4.dp))
                // The banner is scrimmed dark, so the hero renders in white;
                // the spoken form of the hero is the accessibility label.
                Text(
                    hero(g, me, who),
                    modifier = Modifier.semantics {
                        // As a polite live region, the hero's new text is announced after a
                        // balance change without cutting off other speech.
                        heading()
                        liveRegion = LiveRegionMode.Polite
                        contentDescription = hero(g, me, who, true)
                    },
                    color = banner,
                    style = MaterialTheme.typography.displaySmall,
                )
            } else if (loading) {
                // A skeleton shaped like the hero while the group loads.
                val boneA = banner.copy(alpha = 0.16f)
                // The placeholder is announced as one "Loading the group" label instead of a set
                // of empty boxes.
                Column(
                    modifier = Modifier
                        .shimmer(banner.copy(alpha = 0.22f))
                        .clearAndSetSemantics {
                            contentDescription = "Loading the group"
                        },
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Box(
                        Modifier
                            .size(width = 72.dp, height = 14.dp)
                            .bone(boneA),
                    )
                    Box(
                        Modifier
                            .size(width = 220.dp, height = 36.dp)
                            .bone(boneA),
                    )
                }
            }
        }
    }
}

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
    // A single heroState value drives the note, the action and whether the chart appears.
    // AllSettled gets a note but no button or chart. YouEven gets both a note and the chart. Owe
    // and GetBack get the chart alone.
    val state = heroState(g.members, me, g.currency, g.expenses.isNotEmpty())
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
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
            modifier = Gutter.padding(bottom = 12.dp),
        )
    }
    when (state) {
        Hero.NoExpenses -> Button(
            onAddExpense, modifier = Gutter.heightIn(min = 48.dp),
            content = ComposableSingletonsGroupScreen.addExpenseButtonLabel,
        )
        Hero.JustYou -> Button(
            onAddMember, modifier = Gutter.heightIn(min = 48.dp),
            content = ComposableSingletonsGroupScreen.addPeopleButtonLabel,
        )
        Hero.YouEven, Hero.Owe, Hero.GetBack -> {
            BalanceChart(g, me, who, barsShown)
        }
        else -> {}
    }
    // Settle up is only offered while some transfer is not yet even.
    val hasTransfers = g.settlements.any { !isEven(it.amount, g.currency) }
    // Shown independently of the hero state, so it can appear alongside a note such as "Others
    // still have balances."
    if (hasTransfers) FilledTonalButton(
        onSettle, modifier = Gutter.padding(top = 8.dp).heightIn(min = 48.dp),
        content = ComposableSingletonsGroupScreen.settleUpButtonLabel,
    )
    }
}

/** The group's artwork, sliding in from the left and fading in; under
 *  reduced motion it is shown in place right away. */
@Composable
private fun SettledArt(groupName: String, modifier: Modifier) {
    // The kind comes from the group's name, the same way the top bar picks its icon.
    val kind = groupKindOf(groupName)
    val reduced = reducedMotion()
    // The initial value is read once. Under reduced motion the art starts at rest (0) and the
    // effect leaves it there.
    val reveal = remember { Animatable(if (reduced) 0f else -1f) }
    LaunchedEffect(Unit) {
        if (!reduced) reveal.animateTo(0f, tween(1100, delayMillis = 400, easing = FastOutSlowInEasing))
    }
    // Moto groups get a dedicated drawable; every other kind reuses its group icon.
    val art = if (kind == GroupKind.Moto) R.drawable.ill_moto_lean else groupIcon(kind)
    // At reveal -1 the art sits four of its own widths to the left at alpha 0. Halfway, at -0.5,
    // it is two widths left at alpha 0.5. At 0 it is in place and opaque.
    Icon(
        painterResource(art), null, modifier = modifier.size(104.dp).graphicsLayer {
            // Offset by up to four widths, reaching its place when the reveal ends
            translationX = reveal.value * size.width * 4f
            // Fades in along with the slide
            alpha = 1f + reveal.value
        }, tint = Color.White.copy(alpha = 0.9f),
    )
}

@Composable
private fun BalanceChart(g: Group, me: String, who: (String) -> String, barsShown: MutableState<Boolean>) {
    // Scales every bar against the largest absolute net among all members, not just the rows
    // shown. Expanding a large group therefore keeps bar lengths unchanged.
    val b = balances(g.members, g.currency)
    val many = g.members.size >= 12               // large group: show top rows until expanded
    var all by rememberSaveable { mutableStateOf(false) }
    // topRows receives the user's email along with all rows and picks the subset shown before
    // "Show all".
    val rows = if (many && !all) topRows(b.rows, me) else b.rows
    val max = b.rows.maxOfOrNull { abs(it.net) }?.toFloat() ?: 1f
    // True only on the chart's first showing in this screen. It turns off through the effect below
    // once that composition has happened.
    val first = !barsShown.value
    // The widest owes/gets-back label plus the widest amount among the shown rows, plus 8 dp.
    // Every row's trailing column gets this same width, so the bars start and end at the same x in
    // each row.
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
    // After this runs, later appearances of the chart pass first = false, so rows start at their
    // target width with no stagger.
    LaunchedEffect(Unit) { barsShown.value = true }
    SectionTitle("Balances with the group", Gutter.padding(bottom = 4.dp))
    rows.forEachIndexed { i, r ->
        key(r.email) {
            // Rows are keyed by email, so each keeps its own animation and open state when the
            // order changes. On the first showing each row starts 30 ms after the one before; the
            // fifth row (index 4) waits 120 ms. partial marks the paid figure as recent when the
            // group holds EXPENSE_PAGE expenses or more.
            BalanceRow(
                who(r.email), r.email == me, r.net, g.currency, abs(r.net) / max,
                delay = if (first) i * 30 else 0, first = first,
                paidShare = paidAndShare(g.expenses, r.email), partial = g.expenses.size >= EXPENSE_PAGE,
                trailing = amountWidth,
            )
        }
    }
    if (many && !all) {
        TextButton(onClick = { all = true }, modifier = Modifier.padding(horizontal = 4.dp)) {
            Text("Show all ${g.members.size}")
        }
    } else {
        // The user is left out of the even names, and an empty result from evenLine shows nothing.
        val even = b.even.filter { it.email != me }.map { who(it.email) }
        val line = evenLine(even)
        if (line.isNotEmpty()) {
            Text(
                line, Gutter.padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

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
    // Starts from zero only on the first showing with motion on; otherwise it starts at its
    // target, so a row that reappears does not grow again.
    val animated =
        remember { Animatable(if (first && !reducedMotion) 0f else fraction) }
    // Keyed on fraction, so a changed balance animates from the current width to the new one,
    // after the row's stagger delay. Under reduced motion it jumps.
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
    val recentPrefix = if (partial) "Recent: " else ""
    // The spoken summary adds the paid and share amounts only while the breakdown is open, with
    // "Recent: " before them when partial.
    val summary = spokenBalance(name, net, currency) +
        if (open) ". $recentPrefix" + "Paid ${spokenCents(paid, currency)}, share ${spokenCents(share, currency)}" else ""
    val variant = MaterialTheme.colorScheme.onSurfaceVariant
    // The three slots are built once and placed by whichever layout below applies.
    val nameCol: @Composable (Modifier) -> Unit = { balanceRowName(isMe, name, it) }
    val bar: @Composable (Modifier) -> Unit = { balanceRowBar(animated, net, it) }
    val amount: @Composable (Modifier) -> Unit = { balanceRowAmount(net, isMe, variant, currency, it) }
    // The whole row is one button, and a tap toggles the breakdown. Accessibility gets the summary
    // plus Expanded or Collapsed in place of the inner texts.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clickable(
                onClickLabel = "Show paid and share",
                role = Role.Button,
                onClick = { open = !open },
            )
            .clearAndSetSemantics {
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
        // At 1.5x font scale or more, the bar moves to its own full-width line under the name and
        // amount. Below that scale, name, bar and a fixed-width amount share one row, with weights
        // of 1 and 1.8 for the name and bar.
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
   // Passes a lambda, not the value, so the animated width is read only when the bar draws.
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
   // The verb depends on the sign and on whether the row is the user's, and the amount is always
   // the magnitude. A net of exactly 0 takes the "get back" wording.
   Row(
      modifier,
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.CenterVertically,
   ) {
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
   val stroke = 1.dp.toPx()
   val left = stroke / 2
   val top = stroke / 2
   val itemWidth = (size.width - stroke).toDouble()
   val itemHeight = (size.height - stroke).toDouble()
   // read the animated fraction in the draw phase, so the bar animates without recomposing
   val measuredWidth = width()
   val itemWidthAbs = abs(measuredWidth).toDouble()
   drawRoundRect(
      color,
      Offset(left, top),
      Size(
         if (measuredWidth < 0f) {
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
   val open = remember { mutableStateOf(false) }
   val width = remember { Animatable(0f) }
   LaunchedEffect(fraction) {
      width.animateTo(fraction)
   }
   val variant = MaterialTheme.colorScheme.onSurfaceVariant
   Column(
      modifier = Modifier
         .fillMaxWidth()
         .clickable { setBalanceRowOpen(open, !balanceRowIsOpen(open)) }
         .padding(vertical = 6.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
   ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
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
   // Owing and getting back use separate bar colours from the theme. The outline colour draws the
   // centre line.
   val color = if (owes) MaterialTheme.colorScheme.owesBar else MaterialTheme.colorScheme.getsBackBar
   val line = MaterialTheme.colorScheme.outlineVariant
   Spacer(
      modifier
         .height(20.dp)
         .drawBehind { drawBalanceBar(width, color, owes, line) },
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

/**
 * English month and year for month headers, whatever the device locale.
 */
private val MonthName = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)

/**
 * Diverging bar around the centre line: owing grows left and getting back grows right, each
 * reaching half the width at fraction 1. For example, a 200 px wide bar at fraction 0.5 is 50 px
 * long. It spans 50 to 100 px when owing and 100 to 150 px otherwise.
 */
private fun DrawScope.drawBalanceBar(width: () -> Float, color: Color, owes: Boolean, line: Color) {
    val half = size.width / 2f
    // The 2 dp floor keeps a sliver visible at fraction 0, so an even member still shows a mark on
    // its side.
    val barWidth = (width() * half).coerceAtLeast(2.dp.toPx())
    val barHeight = 10.dp.toPx()
    val barTop = (size.height - barHeight) / 2f
    val left = if (owes) half - barWidth else half
    drawRoundRect(
        color = color,
        topLeft = Offset(left, barTop),
        size = Size(barWidth, barHeight),
        cornerRadius = CornerRadius(4.dp.toPx())
    )
    // Square off the bar's end that touches the centre line.
    val notchWidth = minOf(4.dp.toPx(), barWidth)
    // The notch never exceeds the bar's own width, so a very short bar is not drawn past its end.
    val notchLeft = if (owes) half - notchWidth else half
    drawRect(
        color = color,
        topLeft = Offset(notchLeft, barTop),
        size = Size(notchWidth, barHeight)
    )
    // Drawn last, so the centre line stays visible on top of the bar over the row's full height.
    drawLine(
        color = line,
        start = Offset(half, 0f),
        end = Offset(half, size.height),
        strokeWidth = 1.dp.toPx()
    )
}

/**
 * The visible month name and total are replaced by one spoken phrase, and the row is marked as a
 * heading.
 */
@Composable
private fun MonthHeader(m: Month, currency: String, modifier: Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 6.dp)
            .clearAndSetSemantics {
                heading()
                // Read the month and its total as one spoken phrase.
                contentDescription = "${m.month.format(MonthName)}, ${spokenCents(m.total, currency)} spent"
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
    // Expenses without a date get no visible header, though their list item still exists.
    if (day == null) return
    // dayLabel receives today's date in the same zone as the expenses. It is read at each
    // composition.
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
    // net is this expense's effect on the user. For example, a net of -1250 gives "your share"
    // with format(1250, currency), and a net of 800 gives "you get back" with format(800,
    // currency).
    val net = impact(e, me)
    val cur = format(abs(net), currency)
    // Paybacks that involve the user report the whole expense amount, not the user's net. The verb
    // depends on whether the user was the payer.
    return if (categoryOf(e.description) == Category.Payback && involved(e, me)) {
        (if (e.paidBy == me) "you paid back" else "paid you back") to format(e.amount, currency)
    } else when {
        net > 0 -> "you get back" to cur
        net < 0 -> "your share" to cur
        // A net of zero splits two ways: "just yours" when the user is involved and "not yours"
        // otherwise, both with no amount.
        involved(e, me) -> "just yours" to null
        else -> "not yours" to null
    }
}

@Composable
fun impactColor(e: Expense, me: String): Color {
    // Mirrors impactWords' branches: paybacks and a zero net use the neutral variant colour, and
    // the sign picks getsBack or owes.
    val net = impact(e, me)
    val cs = MaterialTheme.colorScheme
    return if (categoryOf(e.description) == Category.Payback) cs.onSurfaceVariant
    else when {
        net > 0 -> cs.getsBack
        net < 0 -> cs.owes
        else -> cs.onSurfaceVariant
    }
}

/**
 * English month and day, without the year, for the row's spoken sentence.
 */
private val SpokenDate: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM d", Locale.ENGLISH)

/** One expense row, with a cosmetic highlight while [flash] covers it. */
@Composable
internal fun ExpenseRow(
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
    // glow runs from 1 down to 0. It scales both the wash and the leading edge drawn behind the
    // row.
    val glow = remember { Animatable(0f) }
    LaunchedEffect(flash) {
        // Runs each time the row enters composition or the flash changes. A lazy row scrolled back
        // into view is composed afresh, and the window check stops an old flash from lighting it
        // again. flash.at is compared on the uptimeMillis clock.
        if (flash != null && flash.ids.contains(e.id) &&
            SystemClock.uptimeMillis() - flash.at <= FLASH_WINDOW_MS
        ) {
            glow.snapTo(1f)
            delay(800L)
            // The full glow is held for 800 ms. It then fades over 1600 ms, or clears at once
            // under reduced motion.
            if (reduced) glow.snapTo(0f) else glow.animateTo(0f, tween(1600))
        }
    }
    val wash = MaterialTheme.colorScheme.primary
    val interaction = remember { MutableInteractionSource() }
    // May be null; the spoken sentence then leaves out the date.
    val date = localDate(e.createdAt, zone)
    val (label, amount) = impactWords(e, me, currency)
    val impactTone = impactColor(e, me)
    // Parts are joined with commas in a fixed order: description, date, payer and amount, then the
    // spoken impact. listOfNotNull drops the date when it is missing.
    val spoken = listOfNotNull(
        e.description,
        date?.format(SpokenDate),
        "${who(e.paidBy)} paid ${spokenCents(e.amount, currency)}",
        impactWords(e, me, currency, ::spokenCents)
            .let { (a, b) -> if (b != null) "$a $b" else a },
    ).joinToString(", ")
    // The background is drawn before the glow, so the wash tints the row's own colour instead of
    // whatever lies behind it.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            // The pressed row scales down a touch (see pressScale).
            .then(pressScale(interaction))
            // The row's own background, drawn under the glow.
            .background(MaterialTheme.colorScheme.background)
            .drawBehind {
                // At glow 0.5 the wash is drawn at alpha 0.11 over the whole row and the 4 dp
                // leading strip at alpha 0.5.
                if (glow.value > 0f) {
                    // Softer wash plus a firmer leading edge: the row stays
                    // discoverable without smothering its body text.
                    drawRect(wash.copy(alpha = glow.value * 0.22f))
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
            // At 1.3x font scale or more, the payer line may wrap to a second line before it is
            // ellipsized.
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
            amount?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.titleSmall.money,
                    color = impactTone,
                )
            }
        }
    }
}

/** Shimmering placeholder row: a square bone, two text lines and a trailing figure. */
@Composable
internal fun SkeletonRow(index: Int) {
    // The row shimmers against the background colour, and its bones use the highest surface
    // container colour.
    val c = MaterialTheme.colorScheme.surfaceContainerHighest
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .shimmer(MaterialTheme.colorScheme.background)
            .clearAndSetSemantics { },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(44.dp).bone(c, MaterialTheme.shapes.medium))
        // Indexes 0, 1 and 2 give first-line widths of 0.6, 0.5 and 0.4, and the cycle then
        // repeats.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Vary the first line's width so consecutive rows don't look identical
            Box(Modifier.fillMaxWidth(0.6f - (index % 3) * 0.1f).height(14.dp).bone(c))
            Box(Modifier.fillMaxWidth(0.4f).height(12.dp).bone(c))
        }
        Box(Modifier.size(64.dp, 14.dp).bone(c))
    }
}
