package com.quarevel.stacksplit

/** Maps a list index to the content type of the expense at that index. */
class ExpenseItemContentType(private val contentType: (Expense) -> Any?, private val items: List<Expense>)
  : (Int) -> Any? {
  /**
   * A null content type is passed through unchanged from the expense mapping.
   */
  override fun invoke(index: Int) = contentType(items[index])
}
