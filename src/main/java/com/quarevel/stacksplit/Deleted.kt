/*
 * Serializable record that wraps a single expense as a deleted entry.
 */
package com.quarevel.stacksplit

import kotlinx.serialization.Serializable

@Serializable
data class Deleted(val expense: Expense)
