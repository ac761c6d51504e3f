package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

/**
 * An expense as the server holds it. Amounts are cents; createdAt and updatedAt are ISO-8601
 * instants, and updatedAt stays null until the expense is first edited.
 */
@Serializable
data class Expense(
    val id: String,
    val description: String,
    val amount: Long,
    val paidBy: String,
    val splits: Map<String, Long>,
    val createdBy: String,
    val createdAt: String,
    val updatedAt: String? = null,
)
