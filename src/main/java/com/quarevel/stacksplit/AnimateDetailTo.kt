package com.quarevel.stacksplit

import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.runtime.MutableState

/** Animates the detail transition to the currently viewed id. */
private suspend fun animateDetailTo(detail: SeekableTransitionState<String?>, viewingId: MutableState<String?>) {
  // The value is read once at call time; later changes need another call.
  detail.animateTo(viewingId.value)
}
