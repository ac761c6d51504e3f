package com.quarevel.stacksplit

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

/**
 * These helpers only read or write the holder's value, so callers share one state with the
 * caller's remember.
 */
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

@Composable
private fun groupMembers(
    group: Group?,
    model: AppModel,
) {
                // Members bar + panel
                val peopleBar = group != null && group.members.size > 1
                // The members bar only appears for a loaded group with at least two members; a
                // null group shows nothing.
                if (peopleBar) Composer(model, group)
                            }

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
    target: Screen.GroupDetail,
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
    // Bottom inset is read once and handed to both the details and list screens so they pad alike.
    val bottom = padding.calculateBottomPadding()
    // Both branches get this scope and the AnimatedContent scope so shared elements can move
    // between the tapped list item and the details screen.
    SharedTransitionLayout {
                // Content is keyed by the viewed expense id, so setting or clearing that id is
                // what moves between list and details.
                transition.AnimatedContent(
                    // View and back are skipped under reduced motion.
                    transitionSpec = remember<AnimatedContentTransitionScope<String?>.() -> ContentTransform>(reduced) {
                        {
                            // Reduced motion swaps screens with zero-length fades; otherwise the
                            // incoming screen fades in over 300 ms after an 80 ms delay while the
                            // outgoing one fades out in 120 ms, so the two overlap only between 80
                            // and 120 ms.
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
                    // Both the expense and the group are needed for details; a null id, an expense
                    // missing from the group and a non-matching last viewed one all fall back to
                    // the list.
                    if (e != null && group != null) {
                        // Full expense details (animated from tapped expense)
                        ExpenseScreen(
                            e, group.currency, myEmail, who, group.members, bottom,
                            onBack = remember(viewingId) { { setViewingId(viewingId, null) } },
                            onEdit = remember(e) { { editExpense(e, editing) } },
                            onDelete = remember(model, e, viewingId) { { viewExpense(model, e, viewingId) } },
                            scope = this@SharedTransitionLayout,
                            anim = this@AnimatedContent,
                        )
                    } else Refreshable(model, true, null, true) { GroupList(model, group, target, listState, who, bottom, barsShown, focusManager, viewingId, scope = this@SharedTransitionLayout, anim = this@AnimatedContent, bannerHeight = bannerHeight, addingExpense = addingExpense, addingMember = addingMember, settling = settling, myEmail = myEmail, overBanner = overBanner, atTop = atTop, people = people) }
                }
            }
}
