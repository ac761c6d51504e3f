package com.quarevel.stacksplit

import java.time.YearMonth

/** Derived view of one month: its expenses and the total (cents). */
data class Month(val month: YearMonth, val total: Long, val expenses: List<Expense>)
