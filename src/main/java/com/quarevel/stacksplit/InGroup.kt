package com.quarevel.stacksplit

/**
 * Runs [action] against the group on [target] and re-fetches it in full. Each result is
 * applied only while [target] is still the displayed screen: a non-null [Done] from the
 * action is appended to [notices]; then the changed expenses are flashed, the fresh [Group]
 * is adopted and [focus] is re-pointed at the fresh copy of the focused expense.
 */
internal suspend fun AppModel.inGroup(target: Screen.GroupDetail, action: suspend (String) -> Done?) {
    // The action's notice is dropped if the user navigated away while it ran.
    action(target.id)?.let { done ->
        if (screen == target) notices += done
    }
    // Refetched even when the action returned null, so a plain refresh still reloads the group.
    val fresh = api.group(target.id)
    // The screen may have changed during the fetch; stale data must not overwrite another screen.
    if (screen != target) return
    // Flashing needs a previous copy to compare, so nothing flashes on first load.
    group?.let { previous ->
        changedIds(previous.expenses, fresh.expenses).takeIf { it.isNotEmpty() }?.let { flash = Flash(it) }
    }
    group = fresh
    // Focus becomes null if the focused expense no longer exists in the fresh group.
    focus = focus?.let { current -> fresh.expenses.find { it.id == current.id } }
}
