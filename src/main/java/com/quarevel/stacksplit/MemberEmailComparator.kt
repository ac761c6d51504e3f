package com.quarevel.stacksplit

import kotlin.comparisons.compareValues

/** Orders the member with the given email before all others. */
class MemberEmailComparator(private val myEmail: String) : Comparator<Member> {
  /**
   * false sorts before true, so the member with myEmail comes first; the others keep equal rank.
   */
  override fun compare(a: Member, b: Member) = compareValues(a.email != myEmail, b.email != myEmail)
}
