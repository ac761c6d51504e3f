package com.quarevel.stacksplit

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.rememberTransition
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

private const val FLASH_MS = 2_400L
private const val FLASH_WINDOW_MS = 4_000L

private const val FIRST_ROW = 2 // fixed rows ahead of the first month in the list
/**
 * These formatters use a fixed English locale, so month names do not follow the device language.
 */
private val MonthName = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)
private val SpokenDate = DateTimeFormatter.ofPattern("MMMM d", Locale.ENGLISH)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupScreen(model: AppModel, snackbar: SnackbarHostState) {
    val group = model.group
    val target = model.screen as? Screen.GroupDetail
    val myEmail = model.email
    // Your own address is always shown as "You". The mapping is rebuilt only when the email or the
    // group changes.
    val who = remember(myEmail, group) {
        { email: String -> if (email == myEmail) "You" else displayName(email, group?.members.orEmpty()) }
    }
    val addingExpense = remember { mutableStateOf(false) }
    val addingMember = remember { mutableStateOf(false) }
    val settling = remember { mutableStateOf(false) }
    val people = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf<String?>(null) }
    val barsShown = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<Expense?>(null) }
    // Only the open expense's id survives recreation. The other flags here reset to closed.
    val viewingId = rememberSaveable { mutableStateOf<String?>(null) }
    // The expense being viewed, kept past clearing the id for as long as the exit animation runs.
    val lastViewed = remember { mutableStateOf<Expense?>(null) }
    val listState = rememberLazyListState()
    val reduced = reducedMotion()
    val swipeScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    model.notice?.let { notice ->
        LaunchedEffect(notice, model.notices.size) {
            val result = snackbar.showSnackbar(
                notice.text,
                actionLabel = if (notice.undo != null) "Undo" else null,
                duration = SnackbarDuration.Long,
            )
            // The notice is marked shown before any undo runs, whether the snackbar timed out, was
            // dismissed or was acted on. Undo runs only when the action was pressed.
            model.noticeShown(notice)
            if (result == SnackbarResult.ActionPerformed) model.undo(notice)
        }
    }
    val viewing = group?.expenses?.find { it.id == viewingId.value }
    // This is updated during composition, so the exit animation still has the expense after the id
    // is cleared.
    if (viewing != null) lastViewed.value = viewing
    // The id is cleared only once the group has loaded and the expense is no longer in it. While
    // group is null, a restored id is kept, because the expense may still appear.
    LaunchedEffect(group, viewingId.value) {
        if (group != null && viewingId.value != null && viewing == null) viewingId.value = null
    }
    val detail = remember { SeekableTransitionState<String?>(null) }
    LaunchedEffect(viewingId.value) { detail.animateTo(viewingId.value) }
    // Back gestures are handled only while an expense is open. Each progress event seeks the
    // transition toward the home list, and a completed gesture clears the id.
    PredictiveBackHandler(viewingId.value != null) { progress ->
        try {
            progress.collect { event -> detail.seekTo(event.progress, targetState = null) }
            viewingId.value = null
        } catch (e: CancellationException) {
            // A cancelled gesture settles back on the open expense.
            swipeScope.launch { detail.animateTo(viewingId.value) }
            // Rethrown so the cancellation still reaches the handler.
            throw e
        }
    }
    val transition = rememberTransition(detail, label = "detail")
    // Starts at 1 rather than 0 until the banner is measured. With 1, the overBanner limit (1 -
    // barHeight) is negative, so overBanner stays false before measurement.
    val bannerHeight = remember { mutableIntStateOf(1) }
    val density = LocalDensity.current
    val barHeight = with(density) { 120.dp.roundToPx() }
    val nudge = with(density) { 8.dp.roundToPx() }
    val atTop = remember {
        derivedStateOf {
            // The first row scrolled by less than 8dp still counts as the top.
            listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset < nudge
        }
    }
    // The status bar only sits on chrome once the banner's own text is under the glass bar.
    val overBanner = remember {
        derivedStateOf {
            listState.firstVisibleItemIndex == 0 &&
                listState.firstVisibleItemScrollOffset < bannerHeight.intValue - barHeight
        }
    }
    // The status bar styling applies only on the home list, never while an expense is open.
    StatusBarOver(viewingId.value == null && overBanner.value)

    Scaffold(
        bottomBar = {
            Column(Modifier.fillMaxWidth()) {
                // Pulse gets lambdas rather than values, so it reads the current currency and
                // group each time it asks.
                group?.let { g -> Pulse(model, { g.currency }) { model.group } }
                Surface(
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 0.5.dp,
                ) {
                    NavigationBar(windowInsets = NavigationBarDefaults.windowInsets) {
                        Screen.Groups(null).Destinations().forEach { destination ->
                            NavigationBarItem(
                                selected = false,
                                onClick = destination.onClick,
                                icon = { ChromeGlyph(destination.tag) },
                                label = { Text(destination.label, style = MaterialTheme.typography.labelSmall) },
                            )
                        }
                    }
                }
            }
        },
        snackbarHost = { StackSnackbar(snackbar) },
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
            paddingValues = padding,
        )
    }
    LaunchedEffect(model.flash) {
        val flash = model.flash ?: return@LaunchedEffect
        val zone = ZoneId.systemDefault()
        // Month headers, day headers and expenses, in the order the list shows them.
        val rows = group?.let { months(it.expenses, zone) }.orEmpty().flatMap { month ->
            listOf(month) + days(month.expenses, zone).flatMap { (date, items) -> listOf(date) + items }
        }
        // indexOfFirst returns -1 when no flashed id is listed, and then nothing scrolls.
        val index = rows.indexOfFirst { it is Expense && it.id in flash.ids }.takeIf { it >= 0 }
            ?: return@LaunchedEffect
        // Example: a flashed expense at rows index 3 (month, day, expense, expense) becomes list
        // item 5.
        val item = index + FIRST_ROW
        // The negative offset stops the row one bar height below the top, so it is not hidden
        // under the bar. Reduced motion jumps instead of animating.
        if (reduced) listState.scrollToItem(item, -barHeight)
        else listState.animateScrollToItem(item, -barHeight)
    }

    // The dialogs and sheets below need a loaded group. The effects above still run without one.
    if (group == null) return
    val emails = group.members.map { it.email }

    if (addingExpense.value) {
        ExpenseDialog(
            group,
            who,
            ExpenseForm(members = myEmail, include = emails.toSet()),
            false,
            model::addExpense,
            { addingExpense.value = false },
        )
    }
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
        // Remembered inside the if, so the field is empty each time the dialog opens.
        val email = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { addingMember.value = false },
            confirmButton = {
                Button(
                    enabled = email.value.isNotBlank(),
                    onClick = { model.addMember(email.value); addingMember.value = false },
                ) { Text("Add") }
            },
            dismissButton = { TextButton({ addingMember.value = false }) { Text("Cancel") } },
            title = { Text("Invite someone") },
            text = { TextField(email.value, { email.value = it }, label = { Text("Their email") }, singleLine = true) },
        )
    }
    if (people.value) ModalBottomSheet({ people.value = false }) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("People", style = MaterialTheme.typography.headlineMedium)
            Text("Who splits and for how much. Tap a weight to adjust it.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
        }
        // The member grid takes the space left between the header and the footer.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            GroupFacts(group.members, myEmail, who, model.authed, { addingMember.value = true }, { removing.value = it })
        }
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            // Closes the sheet as it opens the invite dialog, so the two are never shown together.
            if (!model.authed) Button({ addingMember.value = true; people.value = false }, Modifier.fillMaxWidth()) {
                Text("Invite someone")
            }
        }
    }
    removing.value?.let { email ->
        val mine = email == myEmail
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton(
                    {
                        // Removing also closes the People sheet, so it does not stay open on a
                        // list that has just changed.
                        model.removeMember(email)
                        removing.value = null
                        people.value = false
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
        val title = remember { FocusRequester() }
        ModalBottomSheet({ settling.value = false }) {
            Column(
                Modifier.fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Settle up", style = MaterialTheme.typography.headlineMedium)
                Text("Record a payment to balance out who owes whom.")
                group.plan().forEachIndexed { index, move ->
                    ListItem(
                        headlineContent = { Text("${who(move.from)} pays ${who(move.to)}") },
                        trailingContent = {
                            Text(Money.format(move.cents, group.currency), fontWeight = FontWeight.Medium)
                        },
                    )
                    ListItem(
                        headlineContent = {
                            Text(
                                "Mark paid " + who(move.from),
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable { model.markPaid(move); settling.value = false }.padding(vertical = 4.dp)
                                    .then(if (index == 0) Modifier.focusRequester(title) else Modifier),
                            )
                        },
                    )
                }
                if (group.plan().isEmpty()) {
                    Text(
                        "All settled.",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(vertical = 12.dp),
                    )
                }
                val glossary = group.glossary()
                if (glossary.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Short for: " + glossary.joinToString("  -  ") { (letter, label) ->
                            "$letter $label"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

// The group's page: its home list, or the open expense sliding over it.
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
    paddingValues: PaddingValues,
) {
    Box(Modifier.fillMaxSize().padding(paddingValues)) {
        transition.AnimatedContent(
            contentAlignment = Alignment.TopStart,
            transitionSpec = {
                predictiveParallax(initialState != null, 400, 0, reduced)
            },
            modifier = Modifier.fillMaxSize().clipToBounds(),
        ) { detail ->
            if (detail == null) GroupHome(
                group = group,
                model = model,
                myEmail = myEmail,
                who = who,
                viewingId = viewingId,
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
            )
            else model.group?.let { current ->
                val backwards = transition.targetState == null
                // The screen is already gone; lastViewed is only kept so the exit can run.
                val viewing = current.expenses.find { it.id == detail } ?: lastViewed.value
                // Nothing is drawn if the expense is gone and no previous one was kept.
                if (viewing != null) Box(Modifier.graphicsLayer {
                    // These values apply only while the transition runs; once it settles, the page
                    // draws plainly. An opening page sits at 70% of its width (700px on a 1000px
                    // page), and a closing one is drawn at 0.7 alpha.
                    if (transition.isRunning) {
                        translationX = if (backwards) 0f else size.width * 0.7f
                        alpha = if (backwards) 0.7f else 1f
                        shadowElevation = 36f
                        clip = true
                    }
                }) {
                    ExpenseScreen(
                        model,
                        viewing,
                        who,
                        current.currency,
                        myEmail,
                        { viewingId.value = null },
                        goals = target?.onGoals ?: false,
                        onOpen = { model.openGoal(it) },
                    )
                }
            }
        }
    }
}
