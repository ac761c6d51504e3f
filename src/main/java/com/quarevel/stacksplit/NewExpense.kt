package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

/**
 * An expense to send. Either [splitAmong] (an equal split) or [splits] (exact cents) is set; the
 * nulls are left out of the sent JSON.
 */
@Serializable
data class NewExpense(
    val description: String,
    val amount: Long,
    val paidBy: String,
    val splitAmong: List<String>? = null,
    val splits: Map<String, Long>? = null,
    val requestId: String? = null,
)
