/*
 * Holds a serializable user record; if name or groups are missing from the input, they default to
 * null and an empty list.
 */
package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

@Serializable
data class Me(val email: String, val name: String? = null, val groups: List<GroupRef> = emptyList())
