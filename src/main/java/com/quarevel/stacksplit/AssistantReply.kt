package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

/**
 * The assistant's answer: a [message], or an [action] ("created", "updated", "deleted") on
 * [expense]; an update carries the [previous] version.
 */
@Serializable
data class AssistantReply(
    val message: String? = null,
    val action: String? = null,
    val expense: Expense? = null,
    val previous: Expense? = null,
)
