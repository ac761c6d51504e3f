package com.quarevel.stacksplit

/**
 * A line in the chat, either from the user or not.
 *
 * [expenseId] optionally points to the expense this line refers to; lines
 * without one leave it null.
 */
data class ChatTurn(
    val fromUser: Boolean,
    val text: String,
    val expenseId: String? = null,
)
