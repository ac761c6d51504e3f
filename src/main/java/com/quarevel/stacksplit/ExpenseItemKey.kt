package com.quarevel.stacksplit

/** Maps a list index to the key of the expense at that index. */
class ExpenseItemKey(private val key: (Expense) -> Any, private val items: List<Expense>)
  : (Int) -> Any {
  /**
   * The index must be in range of items, or the list lookup throws.
   */
  override fun invoke(index: Int) = key(items[index])
}
