/*
 * Serializable record of one group's identity, members, currency and its Long spent, paid and
 * share amounts.
 */
package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

/**
 * When decoding, missing currency becomes "COP" and missing members an empty list.
 */
@Serializable
data class SummaryGroup(
    val id: String,
    val name: String,
    val currency: String = "COP",
    val members: List<Member> = emptyList(),
    val spent: Long,
    val paid: Long,
    val share: Long
)
