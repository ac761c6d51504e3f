/*
 * Pairs a message text with an undo action, which may be null.
 */
package com.quarevel.stacksplit

data class Done(val text: String, val undo: Undo?)
