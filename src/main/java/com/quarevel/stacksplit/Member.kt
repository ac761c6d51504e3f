/*
 * Records one member's email, net amount and optional display name.
 */
package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing name field falls back to null.
 */
@Serializable
data class Member(val email: String, val net: Long, val name: String? = null)
