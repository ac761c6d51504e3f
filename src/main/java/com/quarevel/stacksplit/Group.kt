package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

/**
 * A group with its members, settlements and expenses. The currency defaults to COP.
 */
@Serializable
data class Group(
    val id: String,
    val name: String,
    val currency: String = "COP",
    val members: List<Member> = emptyList(),
    val settlements: List<Settlement> = emptyList(),
    val expenses: List<Expense> = emptyList(),
)
