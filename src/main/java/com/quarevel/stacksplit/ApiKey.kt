/*
 * Wraps a single apiKey string so kotlinx serialization can encode and decode it.
 */
package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

@Serializable
data class ApiKey(
    val apiKey: String
)
