/*
 * Serializable pair of a session string and an email string.
 */
package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

@Serializable
data class Session(val session: String, val email: String)
