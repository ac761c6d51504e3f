package com.quarevel.stacksplit

/** Function object delegating to [formatCents]. */
private object FormatCentsReference : (Long, String) -> String {
  /**
   * The cents and currency values pass straight through to formatCents, unchanged.
   */
  override fun invoke(cents: Long, currency: String) = formatCents(cents, currency)
}
