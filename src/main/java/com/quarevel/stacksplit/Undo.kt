/*
 * Sealed set of three undo records keyed by id; two also carry a NewExpense.
 */
package com.quarevel.stacksplit

sealed interface Undo {
    data class Delete(val id: String) : Undo
    data class Post(val id: String, val body: NewExpense) : Undo
    data class Put(val id: String, val body: NewExpense) : Undo
}
