/*
 * Serializable group payload of a name, member strings and a currency that defaults to "COP" when
 * absent.
 */
package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

@Serializable
data class NewGroup(val name: String, val members: List<String>, val currency: String = "COP")
