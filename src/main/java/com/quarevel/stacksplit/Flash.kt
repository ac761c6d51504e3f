package com.quarevel.stacksplit

import android.os.SystemClock

/** Expenses that just changed, to light up; [at] is on the uptimeMillis clock. */
data class Flash(val ids: Set<String>, val at: Long = SystemClock.uptimeMillis())
