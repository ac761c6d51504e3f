package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

/** A month's summary, split into groups. */
@Serializable
data class Summary(val month: String, val groups: List<SummaryGroup> = listOf())
