package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

/** One line of the assistant history sent to the server; [role] is "user" or "assistant". */
@Serializable
data class Turn(val role: String, val text: String)
