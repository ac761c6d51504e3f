package com.quarevel.stacksplit

/** Members with an open balance, in chart order, and the members who are even. */
data class Balances(val rows: List<Member>, val even: List<Member>)
