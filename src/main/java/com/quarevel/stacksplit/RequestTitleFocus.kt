package com.quarevel.stacksplit

import androidx.compose.ui.focus.FocusRequester

/** Moves focus to the title field. */
private fun FocusRequester.requestTitleFocus() {
  // Requesting focus only works once the requester is attached to a composed field.
  this.requestFocus()
}
