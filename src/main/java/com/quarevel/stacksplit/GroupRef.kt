/*
 * Serializable group record; currency, net and members default to null when absent.
 */
package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

@Serializable
data class GroupRef(
    val id: String,
    val name: String,
    val currency: String? = null,
    val net: Long? = null,
    val members: List<Member>? = null
)
