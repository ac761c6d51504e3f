package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

/** A request to the assistant, optionally about one expense. */
@Serializable
data class AssistantAsk(val text: String, val expenseId: String? = null, val history: List<Turn>? = null)
