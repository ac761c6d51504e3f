package com.quarevel.stacksplit

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.time.ZoneId

// List items of the expense list: a load error with a retry action, a month header and a day header.

internal fun LazyListScope.expenseListLoadError(failed: String, model: AppModel) {
    item {
        // The reload reference is remembered per model, so a new one is made only when model
        // changes.
        LoadError("Couldn't load this group", failed, remember(model) { model::reload })
    }
}

internal fun LazyListScope.expenseListMonthHeader(m: Month, g: Group) {
    item {
        // animateItem lets headers animate as the list changes.
        MonthHeader(m, g.currency, Modifier.animateItem())
    }
}

internal fun LazyListScope.expenseListDayHeader(day: LocalDate, zone: ZoneId) {
    item {
        DayHeader(day, zone, Modifier.animateItem())
    }
}
