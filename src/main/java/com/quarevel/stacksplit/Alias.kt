package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

/**
 * Serialized form holds only the name; kotlinx.serialization maps the property to a "name" field.
 */
@Serializable
private data class Alias(
    val name: String
)
