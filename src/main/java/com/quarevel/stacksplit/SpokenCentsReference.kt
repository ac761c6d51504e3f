package com.quarevel.stacksplit

/** Function object delegating to [spokenCents]. */
private object SpokenCentsReference : (Long, String) -> String {
  /**
   * The cents and currency values pass straight through to spokenCents, unchanged.
   */
  override fun invoke(cents: Long, currency: String) = spokenCents(cents, currency)
}
