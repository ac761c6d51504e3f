/*
 * Wraps a single name string; kotlinx serialization encodes it under its property name.
 */
package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

@Serializable
data class Alias(
    val name: String
)
