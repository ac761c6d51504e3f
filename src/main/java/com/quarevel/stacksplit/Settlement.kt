package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

/** One payment of the settle-up plan: [from] pays [to] [amount] cents. */
@Serializable
data class Settlement(val from: String, val to: String, val amount: Long)
