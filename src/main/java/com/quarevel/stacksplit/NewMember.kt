/*
 * Serializable payload holding one email string for a member.
 */
package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

@Serializable data class NewMember(val email: String)
