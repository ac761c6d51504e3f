package com.quarevel.stacksplit

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp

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
            // The expense click clears focus first so any open keyboard or field focus is dropped
            // before the expense detail opens.
            ExpenseList(
                model, g, route, listState, who, bottom,
                { bannerHeight.intValue = it }, barsShown,
                onAddExpense = { startAdding.value = true },
                onAddMember = { startAddingMember.value = true },
                onSettleUp = { settling.value = true },
                onExpenseClick = {
                    focus.clearFocus()
                    viewing.value = it.id
                    model.focusOn(it)
                },
                sharedScope, animScope
            )

            // Falls back to the name in the user's group list while the group itself isn't loaded.
            val detailTitle = g?.name
                ?: model.me?.groups?.firstOrNull { it.id == route?.id }?.name ?: ""
            // Stays null until the group loads; otherwise pairs the hero text computed without and
            // with the extra true flag.
            val peek = g?.let { hero(it, myEmail, who) to hero(it, myEmail, who, true) }
            // An empty id is passed when there is no detail route, so the top bar never receives
            // null.
            val groupId = route?.id ?: ""
            // Adding an expense from the top bar does nothing until the group has loaded, while
            // adding a member works as soon as the route is known.
            GroupTopBar(
                title = detailTitle,
                peek = peek,
                groupId = groupId,
                model = model,
                overBanner = overBanner.value,
                atTop = atTop.value,
                onAddExpense = { g?.let { startAdding.value = true } },
                onAddMember = { startAddingMember.value = true },
                onPeople = { people.value = true },
            )
                    }

private fun startEditing(e: Expense, editing: MutableState<Expense?>) {
    editing.value = e
}

private fun deleteViewed(model: AppModel, e: Expense, viewing: MutableState<String?>) {
    // Clearing the viewed id after deleting closes the detail of the expense that no longer
    // exists.
    model.deleteExpense(e.id)
    viewing.value = null
}

@Composable
private fun memberEmailField(email: MutableState<String>) {
    OutlinedTextField(
        value = email.value,
        onValueChange = { email.value = it },
        label = { Text(stringResource(R.string.member_email)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
    )
}

@Composable
private fun addMemberButton(model: AppModel, email: MutableState<String>, startAddingMember: MutableState<Boolean>) {
    TextButton(
        onClick = {
            model.addMember(email.value.trim().lowercase())
            startAddingMember.value = false
        },
        enabled = "@" in email.value,
    ) { Text(stringResource(R.string.action_add)) }
}

@Composable
private fun cancelMemberButton(startAddingMember: MutableState<Boolean>) {
    TextButton(onClick = { startAddingMember.value = false }) { Text(stringResource(R.string.action_cancel)) }
}
